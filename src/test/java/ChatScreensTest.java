/*
 * Drives a logged-in ChatCanvas through calling a contact, saving a conversation twice, browsing
 * and deleting saved threads in ChatScreen, and picking a number from ContactBrowser. A second
 * test checks that conversations saved directly through the controller read back. The first test
 * logs a second user in through ImpsRecorder, waits for that user to appear and send a message,
 * and uses the unread mark to open the conversation. Commands are sent by numeric id, and private
 * fields are read by name through get, so the assertions depend on those field names and ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 16 and 18 and the phone book, from a logged-in ChatCanvas: call, save a conversation, the
 * history browser (ChatScreen over ChatController's queries) and ContactBrowser over the PIM
 * stand-in.
 */
public class ChatScreensTest extends ImpsHarness {

    @Test
    public void callSaveBrowseDeleteAndPickFromThePhoneBook() throws Exception {
        ImpsRecorder carol = new ImpsRecorder(new ChatboxConnection());
        carol.connection().login("carol", "carol1", "Carol");
        // Awaiting the recorded notice makes sure the peer is online before the form logs in.
        carol.await("showNotice|3");
        loginForm("alice", "alice1", "Alice");
        ChatCanvas chat = (ChatCanvas) EmulatorHarness.waitFor(ChatCanvas.class, 10000);
        assertNotNull(chat);
        ChatListModel contacts = (ChatListModel) get(chat, "localContacts");
        for (int i = 0; i < 100 && contacts.findContactInGroups("wv:carol@carrier.example") == null; i++) {
            Thread.sleep(100);
        }
        carol.connection().sendMessage("wv:alice@carrier.example", null, "Halo Alice");
        Presence contact = null;
        for (int i = 0; i < 100 && (contact == null || !contact.unread); i++) {
            Thread.sleep(100);
            contact = contacts.findContact("wv:carol@carrier.example");
        }
        contacts.selectedItem = contact;
        keys(chat, -Canvas.FIRE);
        assertNotNull("the chat with carol", get(chat, "currentConversation"));

        // Clearing the recorded requests first means the first entry after command 180 is the
        // call.
        requests.removeAllElements();
        command(chat, 180);
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(requests), ((String) requests.elementAt(0)).endsWith("tel:+carol"));

        command(chat, 181);
        command(chat, 9999);
        // More than a second passes between the two saves; the history browser later has to show
        // two separate threads.
        Thread.sleep(1100);
        carol.connection().sendMessage("wv:alice@carrier.example", null, "Apa kabar?");
        Conversation saved = (Conversation) get(chat, "currentHistory");
        until("carol's second message", () -> saved.getPartCount() == 2);
        command(chat, 181);
        command(chat, 9999);
        command(chat, 40);
        ChatScreen history = (ChatScreen) EmulatorHarness.waitFor(ChatScreen.class, 5000);
        // The conversation's row is found by its subtitle and reached with that many DOWN presses
        // from the top.
        int row = ((Vector) get(history, "subtitles")).indexOf("Carol");
        assertTrue("the chat list", row >= 0);
        for (int i = 0; i < row; i++) {
            keys(history, -Canvas.DOWN);
        }
        command(history, 1);
        assertEquals("two saved threads", 2, ((Vector) get(history, "threads")).size());
        keys(history, -Canvas.DOWN);
        command(history, 1);
        assertTrue(String.valueOf(get(history, "messageLines")), ((String) ((Vector) get(history, "messageLines")).elementAt(0)).endsWith(" Halo Alice"));
        // The scroll range is read only once needsScrollInit is false, when the thread has been
        // measured; the newer thread is then measured the same way and must be longer.
        until("the older thread measured", () -> !((Boolean) get(history, "needsScrollInit")).booleanValue());
        int older = ((Integer) get(history, "scrollRange")).intValue();
        command(history, 0);
        command(history, 1);
        until("the newer thread measured", () -> !((Boolean) get(history, "needsScrollInit")).booleanValue());
        assertTrue("the scroll range is the newer, longer thread's", ((Integer) get(history, "scrollRange")).intValue() > older);
        command(history, 0);
        keys(history, -Canvas.DOWN);
        command(history, 0);
        command(history, 1);
        assertEquals("Select after Back opens the top chat", ((Vector) get(history, "titles")).elementAt(0), get(history, "chatName"));
        command(history, 0);
        for (int i = 0; i < row; i++) {
            keys(history, -Canvas.DOWN);
        }
        command(history, 1);
        command(history, 1);
        // Commands 3 then 4 delete the open thread, after which one of the two saved threads
        // remains.
        command(history, 3);
        command(history, 4);
        assertEquals("deleted", 1, ((Vector) get(history, "threads")).size());
        command(history, 0);
        command(history, 0);
        assertSame(chat, EmulatorHarness.waitFor(ChatCanvas.class, 5000));

        // An empty phone book, then the stand-in's with a number-only entry.
        String stubBook = System.getProperty("chatbox.phonebook", "stubs/phonebook.txt");
        // An empty temporary file serves as the phone book. The original property value is kept in
        // stubBook and restored in the finally block below.
        File book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        System.setProperty("chatbox.phonebook", book.getPath());
        command(chat, 804);
        ContactBrowser empty = (ContactBrowser) EmulatorHarness.waitFor(ContactBrowser.class, 5000);
        until("the empty book read", () -> (Boolean) get(empty, "loaded"));
        command(empty, 1);
        assertSame("Select on no contacts stays", empty, EmulatorHarness.waitFor(ContactBrowser.class, 1000));
        command(empty, 0);
        // The rewritten book is the original text plus one line with nothing before the bar, a
        // number-only entry. The listing is then expected to hold 6 items.
        Files.write(book.toPath(), (new String(Files.readAllBytes(new File(stubBook).toPath()), "UTF-8") + " |081234567009\n").getBytes("UTF-8"));
        command(chat, 804);
        ContactBrowser phoneBook = (ContactBrowser) EmulatorHarness.waitFor(ContactBrowser.class, 5000);
        try {
            until("the number-only entry listed too", () -> ((Integer) get(phoneBook, "itemCount")).intValue() == 6);
        } finally {
            System.setProperty("chatbox.phonebook", stubBook);
        }
        // Six presses of 2 step through that key's letters and wrap around, which the assertion
        // expects to land on index 2.
        keys(phoneBook, '2', '2', '2', '2', '2', '2');
        assertEquals("2 after a, b, c and 2 starts again at a, then b", 2, ((Integer) get(phoneBook, "selected")).intValue());
        keys(phoneBook, '3');
        command(phoneBook, 1);
        assertSame(chat, EmulatorHarness.waitFor(ChatCanvas.class, 5000));
        // The pick returns to the chat screen with the number in fieldValues[0] and the name in
        // fieldValues[1].
        String[] picked = (String[]) get(chat, "fieldValues");
        assertEquals("6281234567004", picked[0]);
        assertEquals("Dewi Sartika", picked[1]);

        command(chat, 1);
        assertNotNull("back to the login form", EmulatorHarness.waitFor(LoginCanvas.class, 10000));
        carol.connection().logout();
    }

    @Test
    public void savedGroupAndMemberChatsReadBack() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        // Two conversations are saved directly without any login. The first is a group
        // conversation with two parts, one from a named sender and one by number; the second is a
        // member conversation tied to the group's title.
        Conversation group = new Conversation(1, "wv:grp/teman@carrier.example");
        group.address = "Teman";
        group.addPart(new ChatEntry("bob", "Hai semua"));
        group.addPart(new ChatEntry(2, "Halo"));
        Conversation member = new Conversation("wv:bob@carrier.example", "Teman");
        member.addPart(new ChatEntry(0, "Psst"));
        chatbox.controller.saveConversation(group);
        chatbox.controller.saveConversation(member);
        // Queries the group chat by name with an empty group, and the member chat by name with the
        // group's title. The arguments 5 and 3 are the same in both queries.
        Vector threads = chatbox.controller.queryHistory(5, 3, group.name, "");
        Conversation saved = (Conversation) threads.elementAt(0);
        assertEquals("Hai semua", saved.getPart(0).text);
        assertEquals("Halo", saved.getPart(1).text);
        saved = (Conversation) chatbox.controller.queryHistory(5, 3, member.name, "Teman").elementAt(0);
        assertEquals("Psst", saved.getPart(0).text);
        // Both saved entries are removed by their date and name once the checks pass.
        chatbox.controller.deleteHistoryEntry(saved.date, member.name);
        chatbox.controller.deleteHistoryEntry(((Conversation) threads.elementAt(0)).date, group.name);
    }
}
