/*
 * Runs end-to-end scenarios against a local YMSG server. Each test opens one or more ChatCanvas
 * screens on the shared Chatbox, logs in through the Yahoo tab's menu commands, and waits on await
 * conditions for what another screen sees. Before each test, startServer starts the server, points
 * the Yahoo host, port and file-transfer system properties at it, and captures the current screen
 * and saved login fields. After each test, stopServer closes every opened session, stops the
 * server and restores the captured login and screen. All tests share one Chatbox, so this restore
 * keeps them independent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 21-25 started from ChatCanvas's menu items on its Yahoo tab in the emulator, through
 * YahooSession to the YMSG stand-in (stubs/YmsgServer) on free ports of 127.0.0.1; the other user
 * is a second chat screen, scripted where its own screen is not what is checked.
 */
public class YahooSessionTest extends EmulatorHarness {

    private YmsgServer server;
    /**
     * Every screen a test opens is listed here so stopServer can close its session.
     */
    private final List<ChatCanvas> canvases = new ArrayList<ChatCanvas>();
    private Displayable shown;
    /** The saved login the Yahoo! form (802 in mode 15) rewrites, put back after each test. */
    private Object[] savedLogin;

    @Before
    public void startServer() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        shown = Display.getDisplay(chatbox).getCurrent();
        savedLogin = new Object[] {chatbox.userId, chatbox.password, chatbox.selfName, chatbox.autoLogin, chatbox.saveAccount,
                chatbox.yahooId, chatbox.yahooPassword, chatbox.yahooAutoLogin};
        server = new YmsgServer("stubs/yahoo-users.txt");
        // Zeros are passed and the ports are read back with getPort and getHttpPort, so the
        // properties hold the ports actually bound.
        server.start(0, 0);
        System.setProperty("chatbox.yahooHost", "127.0.0.1");
        System.setProperty("chatbox.yahooPort", String.valueOf(server.getPort()));
        System.setProperty("chatbox.fileTransferHost", "127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void stopServer() throws Exception {
        for (ChatCanvas canvas : canvases) {
            YahooSession session = session(canvas);
            // A screen that never logged in, or whose login was refused, has no session.
            if (session != null) {
                session.close();
            }
        }
        server.stop();
        Chatbox chatbox = EmulatorHarness.start();
        chatbox.userId = (String) savedLogin[0];
        chatbox.password = (String) savedLogin[1];
        chatbox.selfName = (String) savedLogin[2];
        chatbox.autoLogin = (Boolean) savedLogin[3];
        chatbox.saveAccount = (Boolean) savedLogin[4];
        chatbox.controller.setStatus((String) savedLogin[5], (String) savedLogin[6], (Boolean) savedLogin[7]);
        Display.getDisplay(chatbox).setCurrent(shown);
    }

    private static YahooSession session(ChatCanvas canvas) throws Exception {
        return (YahooSession) get(canvas, "yahooSession");
    }

    private static ChatListModel contacts(ChatCanvas canvas) throws Exception {
        return (ChatListModel) get(canvas, "yahooContacts");
    }

    /** Null until the session's thread has opened the chat: getChatItem here would open it too. */
    private static String lastText(ChatCanvas canvas, String friend) throws Exception {
        // Returns the text of the newest part, or null when there is no contact, no chat or an
        // empty chat.
        Conversation chat = contacts(canvas).findContact(friend) == null ? null : contacts(canvas).getChatItem(friend);
        return chat == null || chat.getPartCount() == 0 ? null : chat.getPart(chat.getPartCount() - 1).text;
    }

    /** A fresh chat screen, as the Chatbox login opens it, on its Yahoo tab (RIGHT from the Chatbox tab). */
    private ChatCanvas open() throws Exception {
        final Chatbox chatbox = EmulatorHarness.start();
        final ChatCanvas[] canvas = new ChatCanvas[1];
        EmulatorHarness.onEventThread(new Runnable() {
            public void run() {
                // The screen is built on the event thread with a new ChatboxConnection, as the
                // other UI work in these tests is.
                canvas[0] = new ChatCanvas(chatbox, new ChatboxConnection(), null);
            }
        });
        canvases.add(canvas[0]);
        keys(canvas[0], -Canvas.RIGHT);
        return canvas[0];
    }

    /** Yahoo! Login (120) opens the form (mode 15); Login (802) sends it. */
    private ChatCanvas open(String id, String password) throws Exception {
        ChatCanvas canvas = open();
        command(canvas, 120);
        assertEquals(15, mode(canvas));
        form(canvas, id, password);
        command(canvas, 802);
        return canvas;
    }

    private ChatCanvas login(String id, String password) throws Exception {
        final ChatCanvas canvas = open(id, password);
        // The tests treat yahooState 2 as logged in, and the refused login below expects 0.
        await(id + " logged in", () -> ((Integer) get(canvas, "yahooState")).intValue() == 2);
        return canvas;
    }

    /**
     * Returns a condition instead of a boolean, so await evaluates it afresh on each poll. It
     * stays false while the friend is not in any group yet.
     */
    private static Check online(final ChatCanvas canvas, final String friend, final boolean online) {
        return () -> {
            Presence contact = contacts(canvas).findContactInGroups(friend);
            return contact != null && contact.statusSet == online;
        };
    }

    private static void selectFriend(ChatCanvas canvas, String friend) throws Exception {
        select(canvas, item -> item instanceof Presence && ((Presence) item).userName.equals(friend));
    }

    /** FIRE on the friend's row opens the chat; FIRE again opens its text input. */
    private static void chatWith(ChatCanvas canvas, String friend) throws Exception {
        selectFriend(canvas, friend);
        keys(canvas, -Canvas.FIRE);
        keys(canvas, -Canvas.FIRE);
    }

    @Test
    public void job21LoginGroupsAndLogout() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        assertNotNull(contacts(alice).findGroup("Friends"));
        assertNotNull(contacts(alice).findGroup("Work"));
        // Before the second account logs in, its entry is already in a group but not marked
        // online.
        assertTrue(!contacts(alice).findContactInGroups("bob").statusSet);

        ChatCanvas bob = login("bob", "banana");
        assertTrue("bob sees alice online in his group", contacts(bob).findContactInGroups("alice").statusSet);
        await("alice sees bob online", online(alice, "bob", true));

        // Logout is checked only from the other screen, through the presence it receives.
        command(bob, 0);
        command(bob, 3);
        await("alice sees bob offline", online(alice, "bob", false));

        // A saved Yahoo! account with automatic login, as loadLogin reads it (job 3): the next
        // chat screen logs in by itself.
        Chatbox chatbox = EmulatorHarness.start();
        // Set before open, these make the next screen log in by itself. Automatic login is
        // switched off right after, so later screens in this test do not log in on their own.
        chatbox.yahooId = "carol";
        chatbox.yahooPassword = "cherry";
        chatbox.yahooAutoLogin = true;
        final ChatCanvas carol = open();
        await("carol logged in automatically", () -> ((Integer) get(carol, "yahooState")).intValue() == 2);
        chatbox.yahooAutoLogin = false;
        await("alice sees carol online", online(alice, "carol", true));

        // This account logs in with "durian" later, so "plum" is refused. The session ends up null
        // and the state stays at 0.
        final ChatCanvas wrong = open("dave", "plum");
        await("a wrong password is refused", () -> session(wrong) == null);
        assertEquals(0, ((Integer) get(wrong, "yahooState")).intValue());
        assertEquals("Login gagal : Incorrect password", alert(wrong));
    }

    @Test
    public void job22Status() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        ChatCanvas bob = login("bob", "banana");
        await("alice sees bob", online(alice, "bob", true));

        // Each status command changes what the other screen holds for this contact: message,
        // availability or online flag.
        command(bob, 132);
        await("busy", () -> "Busy".equals(contacts(alice).findContactInGroups("bob").message));
        assertEquals(2, contacts(alice).findContactInGroups("bob").availability);

        command(bob, 135);
        assertEquals(17, mode(bob));
        command(bob, 801);
        type(bob, "In a meeting");
        set(bob, "focusIndex", Integer.valueOf(1));
        command(bob, 801);
        command(bob, 802);
        // startsWith allows for anything the status adds after the typed text.
        await("custom text", () -> contacts(alice).findContactInGroups("bob").message.startsWith("In a meeting"));
        assertEquals(2, contacts(alice).findContactInGroups("bob").availability);

        command(bob, 134);
        // Invisible must look offline to the friend, while available brings back online with
        // availability 0.
        await("invisible looks offline", online(alice, "bob", false));
        command(bob, 131);
        await("available again", online(alice, "bob", true));
        assertEquals(0, contacts(alice).findContactInGroups("bob").availability);
    }

    @Test
    public void job23ChatBuzzAndOfflineNotice() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        final ChatCanvas bob = login("bob", "banana");

        chatWith(alice, "bob");
        type(alice, "halo bob");
        // For a friend already on the list, the first command bar item of the open chat is
        // expected to be 181.
        assertEquals("a friend's chat offers no Add To Contact List", 181, ((Command2[]) get(get(alice, "commandBar"), "items"))[0].id);
        await("bob receives it", () -> "halo bob".equals(lastText(bob, "alice")));
        // Sent straight through the other session with font tags and an escape sequence. The
        // receiving chat must keep only the plain words.
        session(bob).sendMessage("alice", "<font face=\"Arial\">\u001B[1mhalo</font> alice");
        await("alice receives the cleaned text", () -> "halo alice".equals(lastText(alice, "bob")));
        session(bob).sendMessage("alice", "<ding>");
        await("alice is buzzed", () -> "''BUZZ!!!''".equals(lastText(alice, "bob")));

        // The message is typed while the recipient is still logged out. Her login afterwards must
        // still deliver it.
        command(alice, 191);
        type(alice, "carol");
        keys(alice, -Canvas.FIRE);
        type(alice, "see you");
        final ChatCanvas carol = login("carol", "cherry");
        await("carol gets the offline notice", () -> "see you".equals(lastText(carol, "alice")));
    }

    @Test
    public void job24Friends() throws Exception {
        final ChatCanvas carol = login("carol", "cherry");
        select(carol, item -> item instanceof SortedEntryList && ((SortedEntryList) item).id.equals("Friends"));
        command(carol, 151);
        type(carol, "dave");
        await("dave added to carol's group", () -> contacts(carol).findContactInGroups("dave") != null);

        final ChatCanvas dave = login("dave", "durian");
        await("dave is asked", () -> alert(dave) != null);
        assertEquals("Perbolehkan carol menambahkanmu ke daftar temannya?", alert(dave));
        // 9997 answers the add request, after which the asker sees the new friend online. Further
        // down, 190 is the answer that leads to the rejection notice.
        command(dave, 9997);
        await("carol sees dave after he accepts", online(carol, "dave", true));

        final ChatCanvas bob = login("bob", "banana");
        command(bob, 191);
        type(bob, "dave");
        CommandBar menu = (CommandBar) get(bob, "commandBar");
        // Both key presses run on the event thread. The await below checks that they reached mode
        // 16, the add form that 802 then sends.
        onEventThread(() -> {
            menu.handleKey(1);
            menu.handleKey(0);
        });
        await("the first item of the chat's menu adds dave", () -> mode(bob) == 16);
        command(bob, 802);
        await("dave is asked by bob", () -> alert(dave) != null && alert(dave).startsWith("Perbolehkan bob"));
        command(dave, 190);
        await("bob sees the rejection", () -> "dave menolak permintaanmu menambahkannya sebagai temanmu".equals(alert(bob)));

        selectFriend(carol, "dave");
        command(carol, 173);
        // Two commands in a row on the selected friend. The await checks that he is gone from
        // every group.
        command(carol, 174);
        await("dave removed", () -> contacts(carol).findContactInGroups("dave") == null);

        command(carol, 140);
        type(carol, "Kuliah");
        // Checked at once, without await, because the group is created locally.
        assertNotNull("a local group", contacts(carol).findGroup("Kuliah"));
    }

    @Test
    public void job25PhotoSentAndFileReceived() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        final ChatCanvas bob = login("bob", "banana");
        // PNG bytes from the contacts test are used as the photo.
        byte[] photo = ChatboxContactsTest.png();

        // This host has no camera: with the snapshot encodings property set, 81 in bob's chat with
        // alice sets up the recipient and starts the camera, which finds no player here; the
        // picture is handed back through sendPhoto, as CameraCanvas does after a capture.
        chatWith(bob, "alice");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        try {
            command(bob, 81);
        } finally {
            // Cleared in finally so later tests run without the snapshot encodings property.
            System.clearProperty("video.snapshot.encodings");
        }
        bob.sendPhoto(photo);
        // Both screens share the one AlertDialog, so bob's notice may replace the text of alice's
        // question: the offer is read from what alice's question is built from.
        await("alice is offered the photo", () -> alert(alice) != null && get(alice, "pendingFileTransfer") != null);
        // Only the first two field values, file name and sender, are compared.
        assertArrayEquals(new String[] {"foto.jpg", "bob"}, java.util.Arrays.copyOf((String[]) get(alice, "fieldValues"), 2));
        await("bob is told in the chat", () -> "File/foto berhasil dikirim".equals(lastText(bob, "alice")));

        command(alice, 175);
        // After 175 the received file appears in the chat as a part starting with the file name
        // and a pipe.
        assertTrue(lastText(alice, "bob").startsWith("foto.jpg|"));
        // With that part in the chat, chatWith now leads to ChatImageCanvas, which must hold a
        // decoded image.
        chatWith(alice, "bob");
        ChatImageCanvas viewer = (ChatImageCanvas) EmulatorHarness.waitFor(ChatImageCanvas.class, 5000);
        assertNotNull("the photo opens", viewer);
        assertNotNull("the photo decoded", get(viewer, "image"));
        command(viewer, 1);
    }
}
