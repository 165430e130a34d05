import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 2, 7, 8, 13 and 20 through ChatboxConnection against the IMPS stand-in, started here on a
 * free port with the users of stubs/chatbox-users.txt.
 */
public class ChatboxConnectionTest {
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

    static ImpsRecorder login(String user, String password, String alias) throws Exception {
        ImpsRecorder client = new ImpsRecorder(new ChatboxConnection());
        client.connection().login(user, password, alias);
        return client;
    }

    @Test
    public void wrongPasswordShowsTheRefusal() throws Exception {
        assertEquals("removeItem|Invalid password", login("alice", "wrong", "Alice").await("removeItem"));
    }

    @Test
    public void unreachableServerShowsTheReason() throws Exception {
        String address = System.getProperty("chatbox.server");
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("chatbox.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();
        try {
            assertEquals("removeItem|Koneksi gagal", login("alice", "alice1", "Alice").await("removeItem"));
        } finally {
            System.setProperty("chatbox.server", address);
        }
    }

    @Test
    public void listsPresenceStatusAndMessagesBetweenTwoUsers() throws Exception {
        ImpsRecorder carol = login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        carol.await("addRecord|wv:carol/Teman@carrier.example|DisplayName|Teman");
        carol.await("updateRecord|wv:carol/Teman@carrier.example|wv:alice@carrier.example|Alice");
        carol.await("addConfiguredEntry|wv:carol@carrier.example|Carol|true|0|0|");
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alice|false|");

        ImpsRecorder alice = login("alice", "alice1", "Alice");
        alice.await("addConfiguredEntry|wv:carol@carrier.example|Carol|true|0|0|");
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alice|true|0|0|");

        alice.connection().setStatus(1, -1, null, null);
        alice.connection().setStatus(-1, 7, null, "Ngantuk");
        alice.await("addConfiguredEntry|wv:alice@carrier.example|null|true|1|-1|null");
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alice|true|1|7|Ngantuk");

        alice.connection().sendMessage("wv:carol@carrier.example", null, "Halo Carol, apa kabar?");
        carol.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Halo Carol, apa kabar?");
        carol.connection().sendMessage("wv:alice@carrier.example", null, "Baik!");
        alice.await("receiveMessage|wv:carol@carrier.example|text/plain|null|Baik!");

        alice.connection().logout();
        alice.await("removeItem|null");
        carol.await("addConfiguredEntry|wv:alice@carrier.example|Alice|false|");
        carol.connection().logout();
        carol.await("removeItem|null");
    }

    @Test
    public void cancelledLoginCallsNothingMore() throws Exception {
        ImpsRecorder dave = login("dave", "dave1", "Dave");
        dave.connection().cancel();
        Thread.sleep(1000);
        assertEquals(-1, dave.calls.toString().indexOf("showNotice|3"));
    }

    @Test
    public void contactListsCreateRenameDeleteAndMessageAList() throws Exception {
        ImpsRecorder bob = login("bob", "bob1", "Bob");
        ImpsRecorder carol = login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        bob.connection().createContactList("Kuliah", false);
        bob.await("handleContactEvent|4|wv:bob/Kuliah@carrier.example|wv:null|Kuliah");
        bob.connection().renameContactList("wv:bob/Kuliah@carrier.example", "Kampus");
        bob.await("handleContactEvent|6|wv:bob/Kuliah@carrier.example|wv:null|Kampus");
        bob.connection().removeContactList("wv:bob/Kuliah@carrier.example");
        bob.await("handleContactEvent|5|wv:bob/Kuliah@carrier.example");
        bob.connection().sendMessage(null, "wv:bob/Teman@carrier.example", "Halo semua");
        carol.await("receiveMessage|wv:bob@carrier.example|text/plain|null|Halo semua");
        bob.connection().logout();
        carol.connection().logout();
        carol.await("removeItem|null");
    }

    @Test
    public void addRequestSearchAndContactDetail() throws Exception {
        ImpsRecorder dave = login("dave", "dave1", "Dave");
        ImpsRecorder bob = login("bob", "bob1", "Bob");
        bob.await("showNotice|3");
        dave.await("showNotice|3");
        dave.connection().searchUser("bo", null, null, null, 10);
        dave.await("addSearchResult|wv:bob@carrier.example");
        dave.await("addSearchResult|null");
        dave.connection().createContactList("Teman", true);
        dave.await("handleContactEvent|4");
        dave.connection().addContact("wv:bob@carrier.example", "Bobby", "wv:dave/Teman@carrier.example");
        dave.await("handleContactEvent|0|wv:dave/Teman@carrier.example|wv:bob@carrier.example|Bobby");
        bob.await("confirmAddRequest|wv:dave@carrier.example");
        bob.connection().setAllowAdd("wv:dave@carrier.example", true);
        dave.await("addConfiguredEntry|wv:bob@carrier.example|Bob|true");
        dave.connection().renameContact("wv:bob@carrier.example", "Bob B", "wv:dave/Teman@carrier.example");
        dave.await("updateRecord|wv:dave/Teman@carrier.example|wv:bob@carrier.example|Bob B");
        dave.connection().createContactList("Kerja", false);
        dave.connection().moveContact("wv:bob@carrier.example", "Bob B", "wv:dave/Teman@carrier.example", "wv:dave/Kerja@carrier.example");
        dave.await("handleContactEvent|30|wv:dave/Kerja@carrier.example|wv:bob@carrier.example|Bob B");
        dave.await("handleContactEvent|30|wv:dave/Teman@carrier.example|wv:bob@carrier.example|null");
        bob.connection().blockContact("wv:dave@carrier.example");
        bob.await("setBlocked|wv:dave@carrier.example|true");
        dave.connection().sendMessage("wv:bob@carrier.example", null, "blocked?");
        dave.connection().setStatus(-1, -1, null, "sent");
        dave.await("addConfiguredEntry|wv:dave@carrier.example|null|true|-1|-1|sent");
        bob.connection().unblockContact("wv:dave@carrier.example");
        bob.await("setBlocked|wv:dave@carrier.example|false");
        dave.connection().sendMessage("wv:bob@carrier.example", null, "now?");
        bob.await("receiveMessage|wv:dave@carrier.example|text/plain|null|now?");
        assertEquals(-1, bob.calls.toString().indexOf("blocked?"));
        dave.connection().removeContact("wv:bob@carrier.example", "wv:dave/Kerja@carrier.example");
        dave.await("handleContactEvent|1|wv:dave/Kerja@carrier.example|wv:bob@carrier.example|null");
        dave.connection().logout();
        bob.connection().logout();
        bob.await("removeItem|null");
    }

    @Test
    public void fileOfferAcceptedAndRefused() throws Exception {
        ImpsRecorder alice = login("alice", "alice1", "Alice");
        ImpsRecorder bob = login("bob", "bob1", "Bob");
        bob.await("showNotice|3");
        alice.connection().sendFile("wv:bob@carrier.example", "image/png", new byte[] { 1, 2, 3, 4, 5 });
        alice.await("handleContactEvent|null");
        String offer = bob.await("confirmFileOffer|");
        assertEquals("wv:alice@carrier.example|null|8", offer.substring(offer.indexOf('|', 17) + 1));
        bob.connection().acceptFile(offer.split("\\|")[1], true);
        bob.await("receiveMessage|wv:alice@carrier.example|image/png|BASE64|" + Base64Codec.encode(new byte[] { 1, 2, 3, 4, 5 }));
        alice.connection().logout();
        bob.connection().logout();
        bob.await("removeItem|null");
    }

    @Test
    public void groupChat() throws Exception {
        ImpsRecorder alice = login("alice", "alice1", "Alice");
        ImpsRecorder bob = login("bob", "bob1", "Bob");
        ImpsRecorder carol = login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        String group = "wv:alice/Ngobrol@carrier.example";
        alice.connection().createGroup("Ngobrol", "Selamat datang");
        alice.await("updateGroup|" + group + "|Ngobrol|Alice|null|T");
        bob.connection().searchGroup("alice", null, 10);
        bob.await("addSearchResult|" + group);
        alice.connection().inviteToGroup(group, "Ikutan yuk", new String[] { "wv:bob@carrier.example", "wv:carol@carrier.example" });
        String invitation = bob.await("confirmInvitation|");
        assertEquals("wv:alice@carrier.example|" + group + "|Ikutan yuk", invitation.substring(invitation.indexOf('|', 18) + 1));
        String refused = carol.await("confirmInvitation|");
        carol.connection().respondToInvitation(refused.split("\\|")[1], null, null, false);
        alice.await("invitationRejected|wv:carol@carrier.example");
        bob.connection().respondToInvitation(invitation.split("\\|")[1], null, null, true);
        bob.connection().joinGroup(group, "Bobby");
        bob.await("updateGroup|" + group + "|null|Bobby|null|null");
        bob.await("updateGroupMember|" + group + "|Alice|0");
        bob.await("updateGroup|" + group + "|null|null|Selamat datang|null");
        alice.await("updateGroupMember|" + group + "|Bobby|0");
        alice.connection().sendGroupMessage(group, "Halo grup");
        bob.await("receiveGroupMessage|Alice|" + group + "|text/plain|Halo grup");
        bob.connection().sendPrivateMessage("Alice", group, "Psst");
        alice.await("receivePrivateMessage|Bobby|" + group + "|Psst");
        bob.connection().leaveGroup(group);
        bob.await("groupChatRemoved|" + group);
        alice.await("updateGroupMember|" + group + "|Bobby|1");
        alice.connection().deleteGroup(group);
        alice.await("groupChatRemoved|" + group);
        alice.connection().logout();
        bob.connection().logout();
        carol.connection().logout();
        carol.await("removeItem|null");
    }
}
