import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 16 and 18 and the phone book, from a logged-in ChatCanvas: call, save a conversation, the
 * history browser (ChatScreen over ChatController's queries) and ContactBrowser over the PIM
 * stand-in.
 */
public class ChatScreensTest {
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = ImpsServer.start("stubs/chatbox-users.txt", port);
        System.setProperty("chatbox.server", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static Object field(Object owner, String name) throws Exception {
        return LoginScreensTest.field(owner, name);
    }

    @Test
    public void callSaveBrowseDeleteAndPickFromThePhoneBook() throws Exception {
        ImpsRecorder carol = new ImpsRecorder(new ChatboxConnection());
        carol.connection().login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        LoginCanvas login = LoginScreensTest.loginForm();
        String[] fields = (String[]) field(login, "chatboxFields");
        fields[0] = "alice";
        fields[1] = "alice1";
        fields[2] = "Alice";
        LoginScreensTest.command(login, 0);
        ChatCanvas chat = (ChatCanvas) EmulatorHarness.waitFor(ChatCanvas.class, 10000);
        assertNotNull(chat);
        ChatListModel contacts = (ChatListModel) field(chat, "localContacts");
        for (int i = 0; i < 100 && contacts.findContactInGroups("wv:carol@carrier.example") == null; i++) {
            Thread.sleep(100);
        }
        carol.connection().sendMessage("wv:alice@carrier.example", null, "Halo Alice");
        Presence contact = null;
        for (int i = 0; i < 100 && (contact == null || !contact.pinned); i++) {
            Thread.sleep(100);
            contact = contacts.findContact("wv:carol@carrier.example");
        }
        contacts.selectedItem = contact;
        LoginScreensTest.keys(chat, -Canvas.FIRE);
        assertNotNull("the chat with carol", field(chat, "currentConversation"));

        LoginScreensTest.requests.removeAllElements();
        LoginScreensTest.command(chat, 180);
        for (int i = 0; i < 50 && LoginScreensTest.requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(LoginScreensTest.requests), ((String) LoginScreensTest.requests.elementAt(0)).endsWith("tel:+carol"));

        LoginScreensTest.command(chat, 181);
        LoginScreensTest.command(chat, 9999);
        LoginScreensTest.command(chat, 40);
        ChatScreen history = (ChatScreen) EmulatorHarness.waitFor(ChatScreen.class, 5000);
        int row = ((Vector) field(history, "subtitles")).indexOf("Carol");
        assertTrue("the chat list", row >= 0);
        for (int i = 0; i < row; i++) {
            LoginScreensTest.keys(history, -Canvas.DOWN);
        }
        LoginScreensTest.command(history, 1);
        assertEquals("one saved thread", 1, ((Vector) field(history, "threads")).size());
        LoginScreensTest.command(history, 1);
        assertTrue(String.valueOf(field(history, "messageLines")), ((String) ((Vector) field(history, "messageLines")).elementAt(0)).endsWith(" Halo Alice"));
        LoginScreensTest.command(history, 3);
        LoginScreensTest.command(history, 4);
        assertEquals("deleted", 0, ((Vector) field(history, "threads")).size());
        LoginScreensTest.command(history, 0);
        LoginScreensTest.command(history, 0);
        assertSame(chat, EmulatorHarness.waitFor(ChatCanvas.class, 5000));

        LoginScreensTest.command(chat, 804);
        ContactBrowser phoneBook = (ContactBrowser) EmulatorHarness.waitFor(ContactBrowser.class, 5000);
        for (int i = 0; i < 50 && ((Integer) field(phoneBook, "itemCount")).intValue() == 0; i++) {
            Thread.sleep(100);
        }
        LoginScreensTest.keys(phoneBook, '3');
        LoginScreensTest.command(phoneBook, 1);
        assertSame(chat, EmulatorHarness.waitFor(ChatCanvas.class, 5000));
        String[] picked = (String[]) field(chat, "fieldValues");
        assertEquals("6281234567004", picked[0]);
        assertEquals("Dewi Sartika", picked[1]);

        LoginScreensTest.command(chat, 1);
        assertNotNull("back to the login form", EmulatorHarness.waitFor(LoginCanvas.class, 10000));
        carol.connection().logout();
    }

    @Test
    public void savedGroupAndMemberChatsReadBack() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        Conversation group = new Conversation(1, "wv:grp/teman@carrier.example");
        group.address = "Teman";
        group.addPart(new ChatEntry("bob", "Hai semua"));
        group.addPart(new ChatEntry(2, "Halo"));
        Conversation member = new Conversation("wv:bob@carrier.example", "Teman");
        member.addPart(new ChatEntry(0, "Psst"));
        chatbox.controller.saveConversation(group);
        chatbox.controller.saveConversation(member);
        Vector threads = chatbox.controller.queryHistory(5, 3, group.name, "");
        Conversation saved = (Conversation) threads.elementAt(0);
        assertEquals("Hai semua", saved.getPart(0).text);
        assertEquals("Halo", saved.getPart(1).text);
        saved = (Conversation) chatbox.controller.queryHistory(5, 3, member.name, "Teman").elementAt(0);
        assertEquals("Psst", saved.getPart(0).text);
        chatbox.controller.deleteHistoryEntry(saved.date, member.name);
        chatbox.controller.deleteHistoryEntry(((Conversation) threads.elementAt(0)).date, group.name);
    }
}
