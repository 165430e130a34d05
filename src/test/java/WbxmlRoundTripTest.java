/*
 * Checks the WBXML encoding by writing XmlElement trees, with ChatboxConnection.write or a
 * hand-configured WbxmlWriter. It parses the bytes back with XmlTokenizer and XmlElement.parse and
 * compares the text forms of the trees. The csp helper wraps a primitive in the message, session,
 * transaction and content envelope, with xmlns attributes on two levels. One test also compares
 * the raw bytes with a fixed expected array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * CSP 1.2 messages written by WbxmlWriter read back the same through XmlTokenizer.
 */
public class WbxmlRoundTripTest {

    static XmlElement node(String name, String text) {
        XmlElement element = new XmlElement(name);
        element.text = text;
        return element;
    }

    static byte[] write(XmlElement message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChatboxConnection.write(message, out);
        return out.toByteArray();
    }

    /**
     * Reads the first token so parser.name holds the root tag, then lets the root parse its own
     * subtree. If parse returns false, the test fails.
     */
    static XmlElement read(byte[] wbxml) throws Exception {
        XmlTokenizer parser = new XmlTokenizer(new ByteArrayInputStream(wbxml));
        parser.next();
        XmlElement root = new XmlElement(parser.name);
        assertTrue(root.parse(parser));
        return root;
    }

    static XmlElement csp(XmlElement primitive) {
        // The transaction id is fixed, so every message built here carries the same descriptor.
        XmlElement transaction = new XmlElement("Transaction", new XmlElement("TransactionDescriptor", node("TransactionID", "7")));
        XmlElement content = new XmlElement("TransactionContent", primitive);
        content.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-TRC1.2");
        transaction.addChild(content);
        XmlElement message = new XmlElement("WV-CSP-Message", new XmlElement("Session", transaction));
        message.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-CSP1.2");
        return message;
    }

    @Test
    public void loginAndMessagesComeBackUnchanged() throws Exception {
        XmlElement login = new XmlElement("Login-Request", node("UserID", "wv:alice@carrier.example"));
        login.addChild(new XmlElement("ClientID", node("URL", "Chatbox")));
        login.addChild(node("Password", "alice1"));
        XmlElement info = new XmlElement("MessageInfo", node("ContentType", "text/plain"));
        info.addChild(node("ContentSize", "300"));
        info.addChild(new XmlElement("Recipient", new XmlElement("User", node("UserID", "wv:bob@carrier.example"))));
        XmlElement send = new XmlElement("SendMessage-Request", info);
        send.addChild(node("ContentData", "The Supercalifragilistic cat, Authentication ok: héllo!"));
        XmlElement status = new XmlElement("UpdatePresence-Request", new XmlElement("PresenceSubList",
                new XmlElement("UserAvailability", node("PresenceValue", "NOT_AVAILABLE"))));
        for (XmlElement primitive : new XmlElement[] { login, send, status }) {
            XmlElement message = csp(primitive);
            XmlElement back = read(write(message));
            // The xmlns attributes are removed from the expected tree before comparing, because
            // they are not in the parsed tree.
            message.attributes = null;
            ((XmlElement) message.getChild("Session").getChild("Transaction").getChild("TransactionContent")).attributes = null;
            // Comparing text forms checks names, nesting and text in a single assertion.
            assertEquals(message.toString(), back.toString());
        }
        // Markup characters in text must survive the round trip and show escaped in the text form.
        assertEquals("<Note>a &lt;b&gt; &amp; c</Note>", read(write(node("Note", "a <b> & c"))).toString());
    }

    @Test
    public void aReusedWriterStartsOnPageZeroAndSendsBase64AsBytes() throws Exception {
        // The writer is set up by hand: every tag page of XmlTokenizer.TAGS is registered, the EXT
        // value tokens go on page zero, and binaryMode is 1.
        WbxmlWriter writer = new WbxmlWriter();
        for (int page = 0; page < XmlTokenizer.TAGS.length; page++) {
            writer.addCodeTokens(page, XmlTokenizer.TAGS[page]);
        }
        writer.addValueTokens(0, XmlTokenizer.EXT);
        writer.binaryMode = 1;
        XmlElement send = new XmlElement("SendMessage-Request", new XmlElement("MessageInfo", node("ContentEncoding", "BASE64")));
        send.addChild(node("ContentData", Base64Codec.encode("hello world".getBytes())));
        send.addChild(node("DeliveryReport", "F"));
        // Two rounds on one writer. The second must give the same result, so open is expected to
        // reset state such as the current tag page.
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.open(out, null);
            writer.writeHeader(null);
            writer.writeElement(send);
            writer.writeDocument();
            // The raw bytes must contain the decoded content itself, not its Base64 text.
            assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("hello world"));
            // Reading back yields the Base64 text again, with ContentEncoding now None.
            assertEquals("<SendMessage-Request><MessageInfo><ContentEncoding>None</ContentEncoding></MessageInfo>"
                    + "<ContentData>aGVsbG8gd29ybGQ=</ContentData><DeliveryReport>F</DeliveryReport></SendMessage-Request>",
                    read(out.toByteArray()).toString());
        }
    }

    @Test
    public void tokensFollowTheCspTables() throws Exception {
        XmlElement result = new XmlElement("Result", node("Code", "200"));
        result.addChild(node("Description", "AVAILABLE"));
        byte[] wbxml = write(new XmlElement("Status", result));
        // header: WBXML 1.3, public id 0x01, UTF-8, empty string table; Status (page 0, 0x31)
        // with content; Result 0x2A; Code 0x0B as OPAQUE 0xC8; Description 0x12 as EXT_T_0 0x5F
        byte[] expected = { 3, 1, 0x6a, 0, 0x71, 0x6a, 0x4b, (byte) 0xc3, 1, (byte) 0xc8, 1, 0x52, (byte) 0x80, 0x5f, 1, 1, 1 };
        // Comparing Arrays.toString output makes a mismatch show byte by byte.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(wbxml));
        assertEquals("<Status><Result><Code>200</Code><Description>AVAILABLE</Description></Result></Status>", read(wbxml).toString());
    }
}
