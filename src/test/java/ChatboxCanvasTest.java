import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 2, 7, 8, 13 and 20 as the program joins them: LoginCanvas's Login command, ChatCanvas
 * filled through ChatboxConnection from the IMPS stand-in, and a second user scripted through
 * ChatboxConnection.
 */
public class ChatboxCanvasTest {
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = ImpsServer.start("stubs/chatbox-users.txt", port);
        System.setProperty("chatbox.server", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void command(final EventListener screen, final int id) throws Exception {
        EmulatorHarness.onEventThread(new Runnable() {
            public void run() {
                screen.handle(new Command2(id, ""));
            }
        });
    }

    static LoginCanvas loginForm(String user, String password) throws Exception {
        EmulatorHarness.start();
        LoginCanvas login = (LoginCanvas) EmulatorHarness.waitFor(LoginCanvas.class, 15000);
        String[] fields = (String[]) field(login, "chatboxFields");
        fields[0] = user;
        fields[1] = password;
        fields[2] = "Alias " + user;
        command(login, 0);
        return login;
    }

    @Test
    public void wrongPasswordComesBackToTheFormWithTheReason() throws Exception {
        LoginCanvas login = loginForm("alice", "salah");
        for (int i = 0; i < 100 && ((Integer) field(login, "mode")).intValue() == 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("alert over the form", 3, ((Integer) field(login, "mode")).intValue());
        assertEquals(0, ((Integer) field(login, "previousMode")).intValue());
    }

    @Test
    public void loginListsPresenceChatAndLogout() throws Exception {
        ImpsRecorder carol = new ImpsRecorder(new ChatboxConnection());
        carol.connection().login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        loginForm("alice", "alice1");
        ChatCanvas chat = (ChatCanvas) EmulatorHarness.waitFor(ChatCanvas.class, 10000);
        assertNotNull("ChatCanvas after login", chat);
        ChatListModel contacts = (ChatListModel) field(chat, "localContacts");
        for (int i = 0; i < 100 && contacts.findContactInGroups("wv:carol@carrier.example") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("carol is on alice's list", contacts.findContactInGroups("wv:carol@carrier.example"));
        ChatboxConnection connection = (ChatboxConnection) field(chat, "connection");
        for (int i = 0; i < 100 && !connection.presence.statusSet; i++) {
            Thread.sleep(100);
        }
        assertTrue("alice is online", connection.presence.statusSet);

        command(chat, 12);
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alias alice|true|1|");
        assertEquals(1, connection.presence.availability);

        carol.connection().sendMessage("wv:alice@carrier.example", null, "Halo Alice");
        Presence contact = null;
        for (int i = 0; i < 100 && (contact == null || !contact.pinned); i++) {
            Thread.sleep(100);
            contact = contacts.findContact("wv:carol@carrier.example");
        }
        assertTrue("a chat with an unread mark", contact != null && contact.pinned);
        carol.connection().setStatus(-1, 9, null, "Senang");
        for (int i = 0; i < 100 && contact.detail != 9; i++) {
            Thread.sleep(100);
        }
        assertEquals("Senang", contact.message);
        connection.sendMessage("wv:carol@carrier.example", null, "Halo Carol");
        carol.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Halo Carol");

        command(chat, 1);
        assertNotNull("back to the login form", EmulatorHarness.waitFor(LoginCanvas.class, 10000));
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alias alice|false|");
        carol.connection().logout();
    }
}
