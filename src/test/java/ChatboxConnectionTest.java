import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The login's error paths through ChatboxConnection against the IMPS stand-in, started by
 * ImpsHarness on a free port with the users of stubs/chatbox-users.txt; the jobs themselves are run from the
 * screens in ChatboxCanvasTest, ChatboxContactsTest and ChatboxGroupsTest.
 */
public class ChatboxConnectionTest extends ImpsHarness {

    static ImpsRecorder login(String user, String password, String alias) throws Exception {
        ImpsRecorder client = new ImpsRecorder(new ChatboxConnection());
        client.connection().login(user, password, alias);
        return client;
    }

    @Test
    public void unreachableServerShowsTheReason() throws Exception {
        String address = System.getProperty("chatbox.server");
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("chatbox.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();
        try {
            assertEquals("disconnected|Koneksi gagal", login("alice", "alice1", "Alice").await("disconnected"));
        } finally {
            System.setProperty("chatbox.server", address);
        }
    }

    @Test
    public void cancelledLoginCallsNothingMore() throws Exception {
        ImpsRecorder dave = login("dave", "dave1", "Dave");
        dave.connection().cancel();
        Thread.sleep(1000);
        assertEquals(-1, dave.calls.toString().indexOf("showNotice|3"));
    }
}
