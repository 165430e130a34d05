/*
 * Drives the login form and the screens it opens in the emulator, mostly by sending numbered
 * commands and key codes through harness helpers. The tests read LoginCanvas and SettingsCanvas
 * fields by name. Persistence is checked by blanking the Chatbox fields and reloading them through
 * a new ChatController, then comparing with what was entered, as a restart would. The two
 * persistence tests write the saved values back at their end, because the stored data stays for
 * later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4, 5 and 6 from the login form's menu, as the program joins them: LoginCanvas with its
 * inline editor and TextBox, SettingsCanvas with ChooserThread, HelpCanvas, exit and update.
 */
public class LoginScreensTest extends ImpsHarness {

    /**
     * Waits up to five seconds for a TextBox to be shown. Then, on the event thread, it sets the
     * box's text and fires the form's first command against the box, as if the user had confirmed
     * the entry.
     */
    static void textBox(final LoginCanvas login, final String text) throws Exception {
        final TextBox box = (TextBox) EmulatorHarness.waitFor(TextBox.class, 5000);
        EmulatorHarness.onEventThread(new Runnable() {
            public void run() {
                box.setString(text);
                try {
                    // Runnable.run cannot throw checked exceptions, so reflection failures are
                    // rethrown unchecked.
                    login.commandAction(((Command[]) get(login, "commands"))[0], box);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void formEditsAndTheSavedAccountsComeBackAfterARestart() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        LoginCanvas login = loginForm();
        String[] fields = (String[]) get(login, "chatboxFields");
        // Cleared first so the typed characters become the whole value, whatever was saved before.
        fields[0] = "";
        command(login, 1);
        // Six characters are typed. The assertion after command 20 expects "Alice", so one
        // character is removed.
        keys(login, 'A', 'l', 'i', 'c', 'e', 'x');
        command(login, 20);
        command(login, 1);
        assertEquals("typed inline, one character cleared", "Alice", fields[0]);
        // With direct editing off, command 1 is expected to open a TextBox, which textBox fills
        // in. The finally block turns direct editing back on even if a step fails.
        chatbox.directTextEditing = false;
        try {
            keys(login, -Canvas.DOWN);
            command(login, 1);
            textBox(login, "salah");
            keys(login, -Canvas.DOWN);
            command(login, 1);
            textBox(login, "Alias");
        } finally {
            chatbox.directTextEditing = true;
        }
        assertEquals("salah", fields[1]);
        // The mask has one asterisk for each of the five letters in "salah".
        assertEquals("*****", get(login, "passwordMask"));
        keys(login, -Canvas.DOWN);
        // Toggled only when it is off, so the flag ends up on either way.
        if (!((Boolean) get(login, "saveAccountData")).booleanValue()) {
            command(login, 1);
        }
        command(login, 0);
        // Polls up to 100 times at 100 ms, about ten seconds, for mode to leave 2 after command 0.
        for (int i = 0; i < 100 && ((Integer) get(login, "mode")).intValue() == 2; i++) {
            Thread.sleep(100);
        }
        command(login, 9);

        command(login, 2);
        // The same editing steps are repeated on the second field set, yahooFields. The password
        // is assigned directly instead of typed.
        String[] yahoo = (String[]) get(login, "yahooFields");
        yahoo[0] = "";
        command(login, 1);
        keys(login, 'y', 'b', 'o', 'b');
        command(login, 1);
        yahoo[1] = "ypass";
        keys(login, -Canvas.DOWN, -Canvas.DOWN);
        // Same pattern as the save flag above: toggle only if off, so login is enabled at the end.
        if (!((Boolean) get(login, "yahooEnableLogin")).booleanValue()) {
            command(login, 1);
        }
        command(login, 6);
        assertEquals("back on the Chatbox form", 0, ((Integer) get(login, "mode")).intValue());

        // Blanking the in-memory values means anything asserted below can only have come from
        // loadLogin.
        chatbox.userId = chatbox.password = chatbox.yahooId = chatbox.yahooPassword = "";
        chatbox.yahooAutoLogin = false;
        new ChatController(chatbox).loadLogin();
        LoginCanvas restarted = new LoginCanvas(chatbox);
        // The id is expected in lower case as "alice", although "Alice" was typed.
        assertEquals("alice", ((String[]) get(restarted, "chatboxFields"))[0]);
        assertEquals("salah", ((String[]) get(restarted, "chatboxFields"))[1]);
        assertEquals("Alias", ((String[]) get(restarted, "chatboxFields"))[2]);
        assertEquals("ybob", ((String[]) get(restarted, "yahooFields"))[0]);
        assertEquals("ypass", ((String[]) get(restarted, "yahooFields"))[1]);
        assertTrue(((Boolean) get(restarted, "yahooEnableLogin")).booleanValue());
        // No saved Yahoo! account may log in automatically in the screens of later tests.
        chatbox.controller.setStatus("", "", false);
    }

    @Test
    public void settingsPlayASoundSaveAThemeAndComeBackAfterARestart() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        LoginCanvas login = loginForm();
        command(login, 3);
        SettingsCanvas settings = (SettingsCanvas) EmulatorHarness.waitFor(SettingsCanvas.class, 5000);
        // Kept so the end of the test can assert that the flag was flipped, and then put it back.
        boolean sound = chatbox.soundAlert;
        command(settings, 2);
        keys(settings, -Canvas.DOWN, -Canvas.RIGHT, -Canvas.DOWN);
        command(settings, 2);
        final javax.microedition.lcdui.List sounds = (javax.microedition.lcdui.List) EmulatorHarness.waitFor(javax.microedition.lcdui.List.class, 5000);
        // MIDletBridge keeps its players in a static field, which is why it is read with null as
        // the target. A larger count after Play shows that a player was started.
        Field playersField = MIDletBridge.class.getDeclaredField("players");
        playersField.setAccessible(true);
        final List players = (List) playersField.get(null);
        int playing = players.size();
        choose(sounds, 3, "Play");
        // Waits up to about five seconds for the player count to grow.
        for (int i = 0; i < 50 && players.size() == playing; i++) {
            Thread.sleep(100);
        }
        assertTrue("Play starts a player for /sounds/4.mid", players.size() > playing);
        choose(sounds, 3, "OK");
        assertSame(settings, EmulatorHarness.waitFor(SettingsCanvas.class, 5000));
        keys(settings, -Canvas.DOWN, -Canvas.DOWN, -Canvas.DOWN, -Canvas.DOWN);
        command(settings, 2);
        choose((javax.microedition.lcdui.List) EmulatorHarness.waitFor(javax.microedition.lcdui.List.class, 5000), 2, "OK");
        EmulatorHarness.waitFor(SettingsCanvas.class, 5000);
        int volume = chatbox.volume;
        command(settings, 0);
        assertSame("Save goes back to the login form", login, EmulatorHarness.waitFor(LoginCanvas.class, 5000));
        Theme blue = chatbox.colorThemes.getTheme(2);
        assertSame(blue, chatbox.theme);
        // The form may pick up the new palette after the screen change, so the test polls for up
        // to about five seconds before asserting.
        for (int i = 0; i < 50 && get(login, "palette") != blue; i++) {
            Thread.sleep(100);
        }
        assertSame("the login form paints in the new theme", blue, get(login, "palette"));

        chatbox.soundAlert = sound;
        // Zeroing these before loadSettings means each value asserted next must have been read
        // back from storage.
        chatbox.volume = chatbox.alertSound = chatbox.themeIndex = 0;
        new ChatController(chatbox).loadSettings();
        assertEquals(!sound, chatbox.soundAlert);
        // The key steps are expected to raise the volume by 10, capped at 100. For example, 95
        // becomes 100 and 40 becomes 50.
        assertEquals(Math.min(volume + 10, 100), chatbox.volume);
        assertEquals(3, chatbox.alertSound);
        assertEquals(2, chatbox.themeIndex);
        assertSame(blue, chatbox.theme);
        // Saves the original sound flag and volume again, with alert sound and theme index 0, so
        // later tests start from those values.
        chatbox.controller.saveSettings(sound, volume, 0, chatbox.vibrateAlert, chatbox.showOffline, chatbox.directTextEditing, 0);
    }

    /**
     * Selects an entry, then calls the List's registered CommandListener directly, taking it from
     * the Displayable field named listener. The Command is newly built with the given label.
     */
    static void choose(final javax.microedition.lcdui.List list, final int index, final String label) throws Exception {
        EmulatorHarness.onEventThread(new Runnable() {
            public void run() {
                list.setSelectedIndex(index, true);
                try {
                    // Reflection is needed because Displayable is an emulator library class whose
                    // listener field is not public.
                    Field listener = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
                    listener.setAccessible(true);
                    ((javax.microedition.lcdui.CommandListener) listener.get(list)).commandAction(new Command(label, Command.ITEM, 1), list);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void helpOpensScrollsAndGoesBack() throws Exception {
        LoginCanvas login = loginForm();
        command(login, 4);
        HelpCanvas help = (HelpCanvas) EmulatorHarness.waitFor(HelpCanvas.class, 5000);
        assertNotNull(help);
        keys(help, -Canvas.DOWN, -Canvas.DOWN, -Canvas.DOWN, -Canvas.DOWN);
        command(help, 1);
        Region content = (Region) get(help, "contentArea");
        int top = content.y;
        // The pause comes after command 1 and before the next scrolling keys.
        Thread.sleep(300);
        keys(help, -Canvas.DOWN, -Canvas.DOWN);
        assertEquals("two steps of 15 px", top - 30, content.y);
        // The first command 0 brings the content back to its position before scrolling. The second
        // one leaves help for the login form.
        command(help, 0);
        assertEquals(top, content.y);
        command(help, 0);
        assertSame(login, EmulatorHarness.waitFor(LoginCanvas.class, 5000));
    }

    @Test
    public void exitAsksFirstAndUpdateOpensTheLink() throws Exception {
        LoginCanvas login = loginForm();
        command(login, 5);
        assertEquals("the confirmation", 3, ((Integer) get(login, "mode")).intValue());
        CommandBar bar = (CommandBar) get(login, "menu");
        assertEquals("Yes exits", 8, ((Command2[]) get(bar, "items"))[0].id);
        command(login, 9);
        assertEquals(0, ((Integer) get(login, "mode")).intValue());
        // Cleared so the poll below sees only the request made by command 11.
        requests.removeAllElements();
        command(login, 11);
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Exactly one request is expected, and its text must end with the portal address.
        assertTrue(String.valueOf(requests), requests.size() == 1 && ((String) requests.elementAt(0)).endsWith("http://portal.example/chatbox"));
    }
}
