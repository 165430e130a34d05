import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 17 started from ChatCanvas's menu items in the emulator, logged in as alice, with bob and
 * carol scripted through ChatboxConnection.
 */
public class ChatboxGroupsTest {
    static HttpServer server;
    static ChatCanvas chat;
    static ChatListModel contacts;

    @BeforeClass
    public static void logIn() throws Exception {
        server = ChatboxContactsTest.start();
        chat = ChatboxContactsTest.loginAs("alice", "alice1");
        contacts = (ChatListModel) ChatboxContactsTest.get(chat, "localContacts");
        ChatboxContactsTest.until("alice's lists", () -> contacts.findContactInGroups("wv:carol@carrier.example") != null);
    }

    @AfterClass
    public static void logOut() throws Exception {
        ChatboxContactsTest.logOut(chat);
        server.stop(0);
    }

    static void command(int id) throws Exception {
        ChatboxContactsTest.command(chat, id);
    }

    static void selectGroup(String group) throws Exception {
        ChatboxContactsTest.select(chat, item -> item instanceof NameSet && ((NameSet) item).label.equals(group));
    }

    static void until(String what, ChatboxContactsTest.Check condition) throws Exception {
        ChatboxContactsTest.until(what, condition);
    }

    static String alert() throws Exception {
        return ChatboxContactsTest.alert(chat);
    }

    @Test
    public void createMessageInviteAndDeleteAGroup() throws Exception {
        ImpsRecorder bob = ChatboxContactsTest.user("bob");
        ImpsRecorder carol = ChatboxContactsTest.user("carol");
        until("both online", () -> contacts.collectContacts().size() == 2);
        command(101);
        command(802);
        assertEquals("Group Name tidak boleh kosong", alert());
        command(9999);
        ChatboxContactsTest.form(chat, "Ngobrol", "Selamat datang");
        command(802);
        String group = "wv:alice/Ngobrol@carrier.example";
        until("the group's row", () -> contacts.findInvitation(group) != null);

        selectGroup(group);
        command(111);
        command(802);
        assertEquals("Tidak ada teman yang diundang", alert());
        command(9999);
        Vector invitees = chat.invitees;
        for (int i = 0; i < invitees.size(); i++) {
            ((boolean[]) ChatboxContactsTest.get(chat, "fieldChecks"))[i] = ((Presence) invitees.elementAt(i)).userName.startsWith("wv:carol");
        }
        command(802);
        String invitation = carol.await("confirmInvitation|");
        assertEquals("wv:alice@carrier.example|" + group + "|Ikutan yuk", invitation.substring(invitation.indexOf('|', 18) + 1));
        carol.connection().respondToInvitation(invitation.split("\\|")[1], null, null, false);
        until("carol's answer", () -> "carol has rejected your group chat invitation".equals(alert()));
        command(9999);

        bob.connection().joinGroup(group, "Bobby");
        carol.connection().joinGroup(group, "Carol");
        bob.await("updateGroup|" + group + "|null|null|Selamat datang");
        until("members show in the group", () -> contacts.findInvitation(group).size() == 2);
        selectGroup(group);
        ChatboxContactsTest.key(chat, Canvas.FIRE);
        ChatboxContactsTest.key(chat, Canvas.FIRE);
        ChatboxContactsTest.type(chat, "Halo grup");
        bob.await("receiveGroupMessage|Alias alice|" + group + "|text/plain|Halo grup");
        carol.await("receiveGroupMessage|Alias alice|" + group + "|text/plain|Halo grup");
        command(2);

        selectGroup(group);
        command(112);
        ChatboxContactsTest.set(chat, "focusIndex", Integer.valueOf(contacts.findInvitation(group).items.indexOf("Bobby")));
        command(801);
        ChatboxContactsTest.key(chat, Canvas.FIRE);
        ChatboxContactsTest.type(chat, "Psst");
        bob.await("receivePrivateMessage|Alias alice|" + group + "|Psst");
        bob.connection().sendGroupMessage(group, "Oke");
        carol.await("receiveGroupMessage|Bobby|" + group + "|text/plain|Oke");
        assertEquals("only to Bobby", -1, carol.calls.toString().indexOf("Psst"));
        until("bob's message at alice", () -> contacts.chatStore.findByName(group) != null
                && "Oke".equals(contacts.chatStore.findByName(group).getPart(0).text));
        command(2);

        selectGroup(group);
        command(114);
        command(116);
        until("the row is gone", () -> contacts.findInvitation(group) == null);
        bob.await("groupChatRemoved|" + group);
        carol.await("groupChatRemoved|" + group);
        bob.connection().logout();
        carol.connection().logout();
    }

    @Test
    public void searchJoinLeaveAndAnswerInvitations() throws Exception {
        ImpsRecorder bob = ChatboxContactsTest.user("bob");
        String kelas = "wv:bob/Kelas@carrier.example";
        bob.connection().createGroup("Kelas", "Selamat belajar");
        bob.await("updateGroup|" + kelas);
        command(103);
        ChatboxContactsTest.form(chat, "", "bob");
        command(802);
        until("the results", () -> ChatboxContactsTest.mode(chat) == 14);
        command(805);
        ChatboxContactsTest.form(chat, kelas, "");
        command(802);
        assertEquals("Semua isian tidak boleh kosong", alert());
        command(9999);
        ChatboxContactsTest.form(chat, kelas, "Ali");
        command(802);
        bob.await("updateGroupMember|" + kelas + "|Ali|0");
        until("the welcome", () -> "Selamat belajar".equals(alert()));
        command(9999);
        selectGroup(kelas);
        command(113);
        command(115);
        bob.await("updateGroupMember|" + kelas + "|Ali|1");
        until("the row is gone", () -> contacts.findInvitation(kelas) == null);

        String rapat = "wv:bob/Rapat@carrier.example";
        bob.connection().createGroup("Rapat", "");
        for (int answer : new int[] { 105, 104 }) {
            bob.connection().inviteToGroup(rapat, "Rapat yuk", new String[] { "wv:alice@carrier.example" });
            until("invited", () -> ChatboxContactsTest.mode(chat) == 19 && alert().endsWith("Terima undangan?"));
            command(answer);
        }
        bob.await("invitationRejected|wv:alice@carrier.example");
        assertEquals(rapat, ((String[]) ChatboxContactsTest.get(chat, "fieldValues"))[0]);
        command(802);
        bob.await("updateGroupMember|" + rapat + "|Alias alice|0");
        until("the row", () -> contacts.findInvitation(rapat) != null);
        selectGroup(rapat);
        ChatboxContactsTest.key(chat, Canvas.FIRE);
        bob.connection().deleteGroup(rapat);
        until("the row is gone", () -> contacts.findInvitation(rapat) == null);
        assertEquals("and the tab", -2, ((Integer) ChatboxContactsTest.get(chat, "selection")).intValue());
        assertEquals(0, ((Vector) ChatboxContactsTest.get(chat, "conversations")).size());
        bob.connection().logout();
    }
}
