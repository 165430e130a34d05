import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

/**
 * For the test classes that extend it, starts the IMPS stand-in on a free port with the users of
 * stubs/chatbox-users.txt before their own setup, points chatbox.server at it and stops it after;
 * with the helpers that log in from the login form and script other users.
 */
public abstract class ImpsHarness extends EmulatorHarness {
    static HttpServer server;

    @BeforeClass
    public static void startImpsServer() throws Exception {
        int port = freePort();
        server = ImpsServer.start("stubs/chatbox-users.txt", port);
        System.setProperty("chatbox.server", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopImpsServer() {
        server.stop(0);
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static LoginCanvas loginForm() throws Exception {
        start();
        LoginCanvas login = (LoginCanvas) waitFor(LoginCanvas.class, 15000);
        assertNotNull("the login form", login);
        return login;
    }

    static LoginCanvas loginForm(String user, String password) throws Exception {
        return loginForm(user, password, "Alias " + user);
    }

    /**
     * Fills the Chatbox form and presses Login.
     */
    static LoginCanvas loginForm(String user, String password, String alias) throws Exception {
        LoginCanvas login = loginForm();
        String[] fields = (String[]) get(login, "chatboxFields");
        fields[0] = user;
        fields[1] = password;
        fields[2] = alias;
        command(login, 0);
        return login;
    }

    static ChatCanvas loginAs(String user, String password) throws Exception {
        loginForm(user, password);
        return (ChatCanvas) waitFor(ChatCanvas.class, 10000);
    }

    /**
     * Logs alice in from the form and waits until both her contact lists are loaded.
     */
    static ChatCanvas loginAlice() throws Exception {
        ChatCanvas chat = loginAs("alice", "alice1");
        ChatListModel contacts = (ChatListModel) get(chat, "localContacts");
        until("alice's lists", () -> contacts.findContactInGroups("wv:carol@carrier.example") != null && contacts.getGroupCount() == 2);
        return chat;
    }

    static void logOut(ChatCanvas chat) throws Exception {
        command(chat, 9999);
        command(chat, 1);
        assertNotNull("back to the login form", waitFor(LoginCanvas.class, 10000));
    }

    /**
     * Another user, logged in through ChatboxConnection and scripted by the test.
     */
    static ImpsRecorder user(String id) throws Exception {
        ImpsRecorder user = new ImpsRecorder(new ChatboxConnection());
        user.connection().login(id, id.startsWith("62") ? "budi1" : id + "1", id);
        user.await("showNotice|3");
        return user;
    }
}
