/*
 * Drives alice's contact-list screen in the emulator through commands and keys, while other users,
 * logged in through ImpsRecorder, send, answer and check what reaches them. A single login in
 * logIn serves every test of the class, so each test runs on whatever lists the earlier tests left
 * behind; the lists Teman and Kantor that alice has at login are used throughout. Each step on
 * alice's side runs on the event thread through EmulatorHarness. Effects that arrive
 * asynchronously are polled with until, or with the recorder's await, before the next step relies
 * on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9, 10, 11, 12, 14 and 15 started from ChatCanvas's menu items in the emulator, logged in as
 * alice through the login form, with the other users scripted through ChatboxConnection.
 */
public class ChatboxContactsTest extends ImpsHarness {
    /**
     * These are shared by all tests because the login happens once per class; contacts is alice's
     * local list model, which the tests read directly to check results the screen does not expose.
     */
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

    static void selectContact(ChatCanvas chat, String user) throws Exception {
        select(chat, item -> item instanceof Presence && ((Presence) item).userName.equals(user));
    }

    /**
     * Matches list rows by key, which holds the list's shown name and so changes on rename, as
     * checked after command 73.
     */
    static void selectList(ChatCanvas chat, String name) throws Exception {
        select(chat, item -> item instanceof SortedEntryList && ((SortedEntryList) item).key.equals(name));
    }

    @Test
    public void contactListsCreateRenameDeleteAndMessageAList() throws Exception {
        ImpsRecorder bob = user("bob");
        ImpsRecorder carol = user("carol");
        String carolId = "wv:carol@carrier.example";
        // Carol's message opens a chat under Active Chats, so the section has a row to hide when
        // folded and show when unfolded.
        carol.connection().sendMessage("wv:alice@carrier.example", null, "Halo");
        until("carol's chat under Active Chats", () -> contacts.findContact(carolId) != null);
        select(chat, "AC"::equals);
        // FIRE on the Active Chats header folds it, so DOWN skips carol's row and lands on the
        // next list header.
        keys(chat, -Canvas.FIRE, -Canvas.DOWN);
        assertTrue("Active Chats folded", contacts.selectedItem instanceof SortedEntryList);
        keys(chat, -Canvas.UP, -Canvas.FIRE, -Canvas.DOWN);
        assertEquals("and unfolded", contacts.findContact(carolId), contacts.selectedItem);
        command(chat, 20);
        // The empty name is entered first; the group count checked below shows that it created
        // nothing.
        type(chat, "");
        command(chat, 20);
        type(chat, "Kuliah");
        String kuliah = "wv:alice/Kuliah@carrier.example";
        until("list created", () -> contacts.findGroup(kuliah) != null);
        // Two lists at login, as loginAlice waits for, plus Kuliah gives 3.
        assertEquals("the empty name made none", 3, contacts.getGroupCount());
        selectList(chat, "Kuliah");
        command(chat, 73);
        type(chat, "Kampus");
        // A rename keeps the list's id and changes only key, so a lookup by the Kuliah id still
        // finds it.
        until("list renamed", () -> "Kampus".equals(contacts.findGroup(kuliah).key));
        selectList(chat, "Teman");
        command(chat, 74);
        // Teman still has members, so the delete stops at an alert (mode 19), which 9999
        // dismisses; only the empty Kampus list is then deleted after confirming with 75.
        assertEquals("a list with members stays", 19, mode(chat));
        command(chat, 9999);
        selectList(chat, "Kampus");
        command(chat, 74);
        command(chat, 75);
        until("list deleted", () -> contacts.findGroup(kuliah) == null);

        selectList(chat, "Teman");
        command(chat, 72);
        keys(chat, -Canvas.DOWN);
        // DOWN is a key the inline field does not consume, so it closes the input and leaves
        // inTextInput false.
        assertEquals("a key the field leaves alone ends the input", Boolean.FALSE, get(chat, "inTextInput"));
        selectList(chat, "Teman");
        command(chat, 72);
        // The text typed on the Teman row goes to every member of that list, here bob and carol.
        type(chat, "Halo semua");
        bob.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Halo semua");
        carol.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Halo semua");
        bob.connection().logout();
        carol.connection().logout();
    }

    @Test
    public void addContactFromThePhoneBookAndFromASearch() throws Exception {
        // user() logs in an id that starts with 62 with the password budi1 instead of id + "1".
        ImpsRecorder budi = user("6281234567002");
        ImpsRecorder erin = user("erin");
        selectList(chat, "Kantor");
        command(chat, 71);
        command(chat, 803);
        // Confirming the still empty form first checks the alert for a missing user id.
        assertEquals("User ID tidak boleh kosong", alert(chat));
        command(chat, 9999);
        command(chat, 804);
        ContactBrowser book = (ContactBrowser) EmulatorHarness.waitFor(ContactBrowser.class, 5000);
        // The phone book has five entries once it is read; DOWN picks the second, and command 1
        // copies its name into the form's alias field.
        until("phone book read", () -> ((Integer) get(book, "itemCount")).intValue() == 5);
        keys(book, -Canvas.DOWN);
        command(book, 1);
        assertEquals("Budi Santoso", ((String[]) get(chat, "fieldValues"))[1]);
        command(chat, 803);
        // The request stays pending at budi until he allows it; only then does alice get his
        // presence, with the name taken from the phone book.
        budi.await("confirmAddRequest|wv:alice@carrier.example");
        budi.connection().setAllowAdd("wv:alice@carrier.example", true);
        String kantor = "wv:alice/Kantor@carrier.example";
        until("Budi online on Kantor", () -> {
            Presence added = contacts.findContactInGroup("wv:6281234567002@carrier.example", kantor);
            return added != null && added.statusSet && added.displayName.equals("Budi Santoso");
        });

        command(chat, 30);
        // The search term goes in the second field, and the first field stays empty.
        form(chat, "", "eri");
        command(chat, 802);
        until("the results", () -> mode(chat) == 12);
        assertEquals("wv:erin@carrier.example", ((Vector) get(chat, "searchResults")).elementAt(0));
        // Taking a result fills only the id, so confirming at once raises the alert for a missing
        // alias.
        command(chat, 805);
        command(chat, 803);
        assertEquals("Alias tidak boleh kosong", alert(chat));
        command(chat, 9999);
        form(chat, "wv:erin@carrier.example", "Erin");
        command(chat, 803);
        erin.await("confirmAddRequest|wv:alice@carrier.example");
        until("Erin on Kantor", () -> contacts.findContactInGroup("wv:erin@carrier.example", kantor) != null);
        budi.connection().logout();
        erin.connection().logout();
    }

    @Test
    public void contactDetailRenameMoveBlockAndDelete() throws Exception {
        ImpsRecorder gita = user("gita");
        String id = "wv:gita@carrier.example";
        String teman = "wv:alice/Teman@carrier.example";
        String kantor = "wv:alice/Kantor@carrier.example";
        selectContact(chat, id);
        command(chat, 91);
        form(chat, "Gigi", null);
        command(chat, 802);
        until("renamed", () -> "Gigi".equals(contacts.findContactInGroup(id, teman).displayName));
        selectContact(chat, id);
        command(chat, 92);
        ((ItemList) get(chat, "contactChoices")).count = java.util.Arrays.asList(contacts.groupNames()).indexOf("Kantor");
        command(chat, 802);
        until("moved", () -> contacts.findContactInGroup(id, kantor) != null && contacts.findContactInGroup(id, teman) == null);

        // On i = 0 gita is blocked and sends "blocked?"; on i = 1 she is unblocked and sends
        // "now?". The history below must hold only the second message.
        for (int i = 0; i < 2; i++) {
            selectContact(chat, id);
            command(chat, 94);
            command(chat, 801);
            command(chat, 802);
            boolean blocked = i == 0;
            until("blocked " + blocked, () -> contacts.findContactInGroup(id, kantor).blocked == blocked);
            gita.connection().sendMessage("wv:alice@carrier.example", null, blocked ? "blocked?" : "now?");
        }
        until("the message after unblocking", () -> contacts.chatStore != null && contacts.chatStore.findByName(id) != null);
        Conversation history = contacts.chatStore.findByName(id);
        // A single part, reading "now?", shows that the message sent while she was blocked was not
        // stored.
        assertEquals(1, history.getPartCount());
        assertEquals("now?", history.getPart(0).text);

        selectContact(chat, id);
        command(chat, 95);
        command(chat, 98);
        until("deleted", () -> contacts.findContactInGroup(id, kantor) == null);
        gita.connection().logout();
    }

    @Test
    public void answerAddRequestsAllowAndDeny() throws Exception {
        ImpsRecorder dave = user("dave");
        ImpsRecorder fajar = user("fajar");
        ChatboxConnection alice = (ChatboxConnection) get(chat, "connection");
        String daveId = "wv:dave@carrier.example";
        dave.connection().sendMessage("wv:alice@carrier.example", null, "Halo");
        until("dave's chat, on no list", () -> contacts.findContact(daveId) != null);
        for (ImpsRecorder asker : new ImpsRecorder[] { dave, fajar }) {
            String list = "wv:" + (asker == dave ? "dave" : "fajar") + "/Teman@carrier.example";
            asker.connection().createContactList("Teman", true);
            asker.await("handleContactEvent|4");
            asker.connection().addContact("wv:alice@carrier.example", "Alice", list);
            String id = list.replace("/Teman", "");
            until("asked", () -> mode(chat) == 19 && id.equals(get(chat, "pendingTarget")));
            assertTrue(alert(chat).endsWith("Perbolehkan dan tambahkan dia ke daftar kontakmu?"));
            command(chat, asker == dave ? 96 : 97);
        }
        // Dave gets alice's presence, and alice is left in the Add Contact form with his id filled
        // in; fajar gets her message but never her presence.
        dave.await("updatePresence|wv:alice@carrier.example|Alias alice|true");
        assertEquals("the Add Contact form", 2, mode(chat));
        assertEquals(daveId, ((String[]) get(chat, "fieldValues"))[0]);
        form(chat, daveId, "Dave");
        command(chat, 803);
        until("dave on a list", () -> contacts.findContactInGroups(daveId) != null);
        alice.sendMessage("wv:fajar@carrier.example", null, "Maaf");
        fajar.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Maaf");
        assertEquals(-1, fajar.calls.toString().indexOf("updatePresence|wv:alice@carrier.example"));
        dave.connection().logout();
        fajar.connection().logout();
    }

    /**
     * A blank 12 by 8 RGB image encoded as PNG with ImageIO, used as the file sent and received.
     */
    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Moves FileBrowser's selection onto the entry and presses FIRE.
     */
    static void open(FileBrowser browser, String entry) throws Exception {
        // Waits until the entry is listed, then presses DOWN until the entry at selectedIndex
        // matches it; the entry must lie at or below the current selection.
        Vector entries = (Vector) get(browser, "entries");
        until(entry + " listed", () -> entries.contains(entry));
        while (!entry.equals(entries.elementAt(((Integer) get(browser, "selectedIndex")).intValue()))) {
            keys(browser, -Canvas.DOWN);
        }
        keys(browser, -Canvas.FIRE);
    }

    @Test
    public void sendAPhotoAndAFileThenReceiveViewAndSaveOne() throws Exception {
        byte[] png = png();
        // This is MicroEmulator's c/ root under the user's home. The saved copy is deleted first,
        // so the byte comparison at the end reads what this run saved.
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        File sent = new File(folder, "kirim.png");
        File saved = new File(folder, ".png");
        folder.mkdirs();
        saved.delete();
        FileOutputStream out = new FileOutputStream(sent);
        out.write(png);
        out.close();
        ImpsRecorder bob = user("bob");
        String id = "wv:bob@carrier.example";
        selectContact(chat, id);
        command(chat, 81);
        assertEquals("no camera here", "HP kamu tidak mendukung fitur ini", alert(chat));
        command(chat, 9999);
        command(chat, 82);
        FileBrowser browser = (FileBrowser) EmulatorHarness.waitFor(FileBrowser.class, 5000);
        open(browser, "c/");
        open(browser, "kirim.png");
        until("sent", () -> "File/foto berhasil dikirim".equals(alert(chat)));
        command(chat, 9999);
        String offer = bob.await("confirmFileOffer|");
        // The second field of the recorded offer is the transfer id that bob accepts; the content
        // then arrives base64 encoded.
        bob.connection().acceptFile(offer.split("\\|")[1], true);
        bob.await("receiveMessage|wv:alice@carrier.example|image/png|BASE64|" + Base64Codec.encode(png));

        // Bob offers the file twice, answered with 84 and then 83; the history must end with one
        // part, so only one of the two answers keeps the file.
        for (int answer : new int[] { 84, 83 }) {
            bob.connection().sendFile("wv:alice@carrier.example", "image/png", png);
            until("asked", () -> mode(chat) == 19 && alert(chat).endsWith("Terima file?"));
            command(chat, answer);
        }
        until("the accepted file", () -> contacts.chatStore != null && contacts.chatStore.findByName(id) != null);
        assertEquals("only the accepted one", 1, contacts.chatStore.findByName(id).getPartCount());
        selectContact(chat, id);
        keys(chat, -Canvas.FIRE);
        keys(chat, -Canvas.FIRE);
        ChatImageCanvas viewer = (ChatImageCanvas) EmulatorHarness.waitFor(ChatImageCanvas.class, 5000);
        assertNotNull("the image decoded", get(viewer, "image"));
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(viewer.getWidth(), viewer.getHeight());
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        // The screen is filled black beforehand, so the white read back at its centre must come
        // from the viewer's paint.
        g.setColor(0);
        g.fillRect(0, 0, viewer.getWidth(), viewer.getHeight());
        onEventThread(() -> viewer.paint(g));
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, viewer.getWidth() / 2, viewer.getHeight() / 2, 1, 1);
        assertEquals("the space around the picture is cleared", 0xffffff, pixel[0] & 0xffffff);
        // Command 0 opens a FileBrowser; after entering c/, command 2 on the browser and then on
        // the viewer writes the file, whose bytes must equal the PNG.
        command(viewer, 0);
        FileBrowser saver = (FileBrowser) EmulatorHarness.waitFor(FileBrowser.class, 5000);
        open(saver, "c/");
        until("in c/", () -> "c/".equals(get(saver, "currentPath")));
        command(saver, 2);
        command(viewer, 2);
        assertEquals("File berhasil disimpan", get(get(viewer, "alert"), "message"));
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        command(viewer, 1);
        assertNotNull(EmulatorHarness.waitFor(ChatCanvas.class, 5000));
        // Command 2 closes the chat, and both files are removed so later runs start without them.
        command(chat, 2);
        sent.delete();
        saved.delete();
        bob.connection().logout();
    }
}
