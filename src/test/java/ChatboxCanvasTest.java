/*
 * Runs the login form and the chat screen through the ImpsHarness setup, with a second user
 * scripted through ImpsRecorder whose recorded callbacks are awaited as text lines. The first test
 * covers a wrong password returning to the form with an alert. The second covers a full session:
 * presence, a status change, incoming and outgoing messages, the emoticon picker and logout. The
 * third covers a session ended by the same account logging in elsewhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 2, 7, 8, 13 and 20 as the program joins them: LoginCanvas's Login command, ChatCanvas
 * filled through ChatboxConnection from the IMPS stand-in, and a second user scripted through
 * ChatboxConnection.
 */
public class ChatboxCanvasTest extends ImpsHarness {

    @Test
    public void wrongPasswordComesBackToTheFormWithTheReason() throws Exception {
        LoginCanvas login = loginForm("alice", "salah");
        // Waits up to 10 s for mode to leave 2. It then expects mode 3, the alert over the form,
        // with a previous mode of 0.
        for (int i = 0; i < 100 && ((Integer) get(login, "mode")).intValue() == 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("alert over the form", 3, ((Integer) get(login, "mode")).intValue());
        assertEquals(0, ((Integer) get(login, "previousMode")).intValue());
    }

    @Test
    public void loginListsPresenceChatAndLogout() throws Exception {
        ImpsRecorder carol = new ImpsRecorder(new ChatboxConnection());
        carol.connection().login("carol", "carol1", "Carol");
        carol.await("showNotice|3");
        loginForm("alice", "alice1");
        ChatCanvas chat = (ChatCanvas) EmulatorHarness.waitFor(ChatCanvas.class, 10000);
        assertNotNull("ChatCanvas after login", chat);
        ChatListModel contacts = (ChatListModel) get(chat, "localContacts");
        for (int i = 0; i < 100 && contacts.findContactInGroups("wv:carol@carrier.example") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("carol is on alice's list", contacts.findContactInGroups("wv:carol@carrier.example"));
        ChatboxConnection connection = (ChatboxConnection) get(chat, "connection");
        for (int i = 0; i < 100 && !connection.presence.statusSet; i++) {
            Thread.sleep(100);
        }
        assertTrue("alice is online", connection.presence.statusSet);

        // Menu, then select on the Set Status row opens its submenu, down to Not Available (12).
        select(chat, item -> true);
        // Key code -6 opens the menu, and FIRE, DOWN, FIRE then enters the status submenu and
        // picks its second row.
        onEventThread(() -> chat.keyPressed(-6));
        keys(chat, -Canvas.FIRE, -Canvas.DOWN, -Canvas.FIRE);
        // The peer sees the change as a presence update for the logged-in user, after which the
        // local availability must read 1.
        carol.await("updatePresence|wv:alice@carrier.example|Alias alice|true|1|");
        assertEquals(1, connection.presence.availability);

        carol.connection().sendMessage("wv:alice@carrier.example", null, "Halo Alice");
        Presence contact = null;
        for (int i = 0; i < 100 && (contact == null || !contact.unread); i++) {
            Thread.sleep(100);
            contact = contacts.findContact("wv:carol@carrier.example");
        }
        assertTrue("a chat with an unread mark", contact != null && contact.unread);
        TextLayout layout = TextLayout.getInstance();
        assertEquals("a carriage return ends a line as a newline does", layout.layoutText("Halo\nAlice", new Region(0, 0, chat.getWidth()), 8, true, false).scrollY,
                layout.layoutText("Halo\rAlice", new Region(0, 0, chat.getWidth()), 8, true, false).scrollY);
        contacts.selectedItem = contact;
        keys(chat, -Canvas.FIRE, -Canvas.FIRE);
        command(chat, 902);
        EmoticonPicker picker = (EmoticonPicker) EmulatorHarness.waitFor(EmoticonPicker.class, 5000);
        int[] cellY = (int[]) get(picker, "cellY");
        // The gap above the first emoticon row (past the header line height and 6 px) and the gap
        // below cell 16 (down to the command bar, less 22 px) may differ by at most 1 px.
        int above = cellY[0] - ThemePainter.getInstance().lineHeight - 6;
        int below = ((Integer) get(picker, "height")).intValue() - ((CommandBar) get(picker, "commandBar")).getBarHeight() - cellY[16] - 22;
        assertTrue("the emoticons centred between header and bar: " + above + " " + below, Math.abs(above - below) <= 1);
        command(picker, 20);
        assertSame(chat, EmulatorHarness.waitFor(ChatCanvas.class, 5000));
        // The peer's mood 9 and text arrive as contact fields. Polling on mood waits for the
        // update before the text is checked.
        carol.connection().setStatus(-1, 9, null, "Senang");
        for (int i = 0; i < 100 && contact.mood != 9; i++) {
            Thread.sleep(100);
        }
        assertEquals("Senang", contact.message);
        connection.sendMessage("wv:carol@carrier.example", null, "Halo Carol");
        carol.await("receiveMessage|wv:alice@carrier.example|text/plain|null|Halo Carol");

        command(chat, 1);
        assertNotNull("back to the login form", EmulatorHarness.waitFor(LoginCanvas.class, 10000));
        // After logout, the peer must see the user's presence turn false.
        carol.await("updatePresence|wv:alice@carrier.example|Alias alice|false|");
        carol.connection().logout();
    }

    @Test
    public void aSessionTheServerEndedGoesBackToTheFormOnce() throws Exception {
        ChatCanvas chat = loginAs("alice", "alice1");
        ChatboxConnection connection = (ChatboxConnection) get(chat, "connection");
        until("alice is online", () -> connection.presence.statusSet);
        // Logging in again elsewhere makes the stand-in end the phone's session.
        ImpsRecorder again = user("alice");
        LoginCanvas login = (LoginCanvas) EmulatorHarness.waitFor(LoginCanvas.class, 10000);
        assertNotNull("back to the login form", login);
        assertEquals("with the reason over it", 3, ((Integer) get(login, "mode")).intValue());
        again.connection().logout();
    }
}
