import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 17 started from ChatCanvas's menu items in the emulator, logged in as alice, with bob and
 * carol scripted through ChatboxConnection.
 */
public class ChatboxGroupsTest extends ImpsHarness {
    static ChatCanvas chat;
    static ChatListModel contacts;

    @BeforeClass
    public static void logIn() throws Exception {
        chat = loginAlice();
        contacts = (ChatListModel) get(chat, "localContacts");
    }

    @AfterClass
    public static void logOut() throws Exception {
        logOut(chat);
    }

    static void selectGroup(String group) throws Exception {
        // NameSet rows are group chats, matched by their full group id.
        select(chat, item -> item instanceof NameSet && ((NameSet) item).id.equals(group));
    }

    @Test
    public void createMessageInviteAndDeleteAGroup() throws Exception {
        ImpsRecorder bob = user("bob");
        ImpsRecorder carol = user("carol");
        // Bob and carol must both be online before the invite list is built from alice's contacts.
        until("both online", () -> contacts.collectContacts().size() == 2);
        select(chat, "G"::equals);
        keys(chat, -Canvas.FIRE);
        command(chat, 101);
        // Confirming the empty form first checks the alert for a missing group name.
        command(chat, 802);
        assertEquals("Group Name tidak boleh kosong", alert(chat));
        command(chat, 9999);
        form(chat, "Ngobrol", "Selamat datang");
        command(chat, 802);
        String group = "wv:alice/Ngobrol@carrier.example";
        until("the group's row", () -> contacts.findGroupChat(group) != null);
        select(chat, "G"::equals);
        // The group was created while the G row was folded, so DOWN finds nothing beneath it; FIRE
        // unfolds it.
        keys(chat, -Canvas.DOWN);
        assertEquals("made while Groups is folded, it is not listed yet", "G", contacts.selectedItem);
        keys(chat, -Canvas.FIRE, -Canvas.DOWN);
        assertEquals("and unfolded", contacts.findGroupChat(group), contacts.selectedItem);

        selectGroup(group);
        command(chat, 111);
        // Confirming with nobody checked raises an alert. The checks are then set to follow the
        // order of chat.invitees, so only carol is invited.
        command(chat, 802);
        assertEquals("Tidak ada teman yang diundang", alert(chat));
        command(chat, 9999);
        Vector invitees = chat.invitees;
        for (int i = 0; i < invitees.size(); i++) {
            ((boolean[]) get(chat, "fieldChecks"))[i] = ((Presence) invitees.elementAt(i)).userName.startsWith("wv:carol");
        }
        command(chat, 802);
        String invitation = carol.await("confirmInvitation|");
        // The recorded line is compared from the '|' that follows its leading fields: sender,
        // group id and invitation text.
        assertEquals("wv:alice@carrier.example|" + group + "|Ikutan yuk", invitation.substring(invitation.indexOf('|', 18) + 1));
        carol.connection().respondToInvitation(invitation.split("\\|")[1], null, null, false);
        until("carol's answer", () -> "carol has rejected your group chat invitation".equals(alert(chat)));
        command(chat, 9999);

        bob.connection().joinGroup(group, "Bobby");
        carol.connection().joinGroup(group, "Carol");
        // Bob's joining brings him the group's welcome text, which was set when the group was
        // created.
        bob.await("updateGroup|" + group + "|null|null|Selamat datang");
        until("members show in the group", () -> contacts.findGroupChat(group).size() == 2);
        selectGroup(group);
        // The first FIRE opens the group's chat and the second opens the inline field that type
        // fills.
        keys(chat, -Canvas.FIRE);
        keys(chat, -Canvas.FIRE);
        type(chat, "Halo grup");
        bob.await("receiveGroupMessage|Alias alice|" + group + "|text/plain|Halo grup");
        carol.await("receiveGroupMessage|Alias alice|" + group + "|text/plain|Halo grup");
        command(chat, 2);

        selectGroup(group);
        command(chat, 112);
        set(chat, "focusIndex", Integer.valueOf(contacts.findGroupChat(group).items.indexOf("Bobby")));
        command(chat, 801);
        keys(chat, -Canvas.FIRE);
        type(chat, "Psst");
        bob.await("receivePrivateMessage|Alias alice|" + group + "|Psst");
        bob.connection().sendGroupMessage(group, "Oke");
        carol.await("receiveGroupMessage|Bobby|" + group + "|text/plain|Oke");
        // Carol's calls must never contain the private text.
        assertEquals("only to Bobby", -1, carol.calls.toString().indexOf("Psst"));
        until("bob's message at alice", () -> contacts.chatStore.findByName(group) != null
                && "Oke".equals(contacts.chatStore.findByName(group).getPart(0).text));
        command(chat, 2);

        selectGroup(group);
        command(chat, 114);
        // Only the owner can delete the group, and every member is then told it was removed.
        command(chat, 116);
        until("the row is gone", () -> contacts.findGroupChat(group) == null);
        bob.await("groupChatRemoved|" + group);
        carol.await("groupChatRemoved|" + group);
        bob.connection().logout();
        carol.connection().logout();
    }

    @Test
    public void searchJoinLeaveAndAnswerInvitations() throws Exception {
        // A member who has opened no chat since logging in.
        logOut();
        // Bob creates Kelas and alice finds it by a search on "bob"; 805 carries the chosen result
        // into the join form.
        logIn();
        ImpsRecorder bob = user("bob");
        String kelas = "wv:bob/Kelas@carrier.example";
        bob.connection().createGroup("Kelas", "Selamat belajar");
        bob.await("updateGroup|" + kelas);
        command(chat, 103);
        form(chat, "", "bob");
        command(chat, 802);
        until("the results", () -> mode(chat) == 14);
        command(chat, 805);
        form(chat, kelas, "");
        command(chat, 802);
        // An empty nickname raises an alert, and joining succeeds only once both fields are
        // filled.
        assertEquals("Semua isian tidak boleh kosong", alert(chat));
        command(chat, 9999);
        form(chat, kelas, "Ali");
        command(chat, 802);
        // The trailing number in the member update differs between joining and leaving, as seen
        // again after 115.
        bob.await("updateGroupMember|" + kelas + "|Ali|0");
        until("the welcome", () -> "Selamat belajar".equals(alert(chat)));
        command(chat, 9999);
        selectGroup(kelas);
        command(chat, 114);
        // Alice is not the owner of Kelas, so the delete is refused and she can only leave it.
        assertEquals("Kamu tidak berhak menghapus group 'Kelas'", alert(chat));
        command(chat, 9999);
        command(chat, 113);
        assertEquals("Keluar dari group 'Kelas' ?", alert(chat));
        command(chat, 115);
        bob.await("updateGroupMember|" + kelas + "|Ali|1");
        until("the row is gone", () -> contacts.findGroupChat(kelas) == null);
        // After leaving, the selection returns to the G row, and the command bar shows groupMenu.
        until("the Groups row selected, with its menu", () -> "G".equals(contacts.selectedItem) && get(get(chat, "commandBar"), "items") == get(chat, "groupMenu"));

        String rapat = "wv:bob/Rapat@carrier.example";
        bob.connection().createGroup("Rapat", "");
        // Bob invites twice, answered with 105 and then 104: the first answer rejects the
        // invitation, and the second leaves the join form holding the group id.
        for (int answer : new int[] { 105, 104 }) {
            bob.connection().inviteToGroup(rapat, "Rapat yuk", new String[] { "wv:alice@carrier.example" });
            until("invited", () -> mode(chat) == 19 && alert(chat).endsWith("Terima undangan?"));
            command(chat, answer);
        }
        bob.await("invitationRejected|wv:alice@carrier.example");
        assertEquals(rapat, ((String[]) get(chat, "fieldValues"))[0]);
        command(chat, 802);
        // Alice joins under her login alias.
        bob.await("updateGroupMember|" + rapat + "|Alias alice|0");
        until("the row", () -> contacts.findGroupChat(rapat) != null);
        bob.connection().sendMessage("wv:alice@carrier.example", null, "Ke rapat?");
        until("bob's chat", () -> contacts.chatStore != null && contacts.chatStore.findByName("wv:bob@carrier.example") != null);
        selectGroup(rapat);
        // FIRE opens the group's tab and LEFT twice leaves it, so a later private chat opens after
        // that tab, at selection 1.
        keys(chat, -Canvas.FIRE, -Canvas.LEFT, -Canvas.LEFT);
        selectGroup(rapat);
        command(chat, 112);
        set(chat, "focusIndex", Integer.valueOf(contacts.findGroupChat(rapat).items.indexOf("bob")));
        command(chat, 801);
        assertEquals("a private chat after the group's tab", 1, ((Integer) get(chat, "selection")).intValue());
        // When bob deletes the group, its tab goes, the private chat moves down to selection 0,
        // and closing it with command 2 leaves no conversations.
        bob.connection().deleteGroup(rapat);
        until("the row is gone", () -> contacts.findGroupChat(rapat) == null);
        assertEquals("the group's tab is gone, the private chat stays selected", 0, ((Integer) get(chat, "selection")).intValue());
        assertEquals("three tabs left, all in the strip", -2, ((Integer) get(chat, "listOffset")).intValue());
        command(chat, 2);
        assertEquals(-2, ((Integer) get(chat, "selection")).intValue());
        assertEquals(0, ((Vector) get(chat, "conversations")).size());
        bob.connection().logout();
    }
}
