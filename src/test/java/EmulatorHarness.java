import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet Chatbox once per test JVM in MicroEmulator's headless device, with the record
 * stores in memory, the way org.microemu.app.Main starts it in the phone window; and the helpers
 * the tests that extend it share to read fields and press commands and keys on its screens.
 */
public class EmulatorHarness {

    private static Chatbox chatbox;
    /** What platformRequest asked MicroEmulator's headless device to open. */
    static final Vector requests = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
    }

    public static synchronized Chatbox start() throws Exception {
        if (chatbox == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Chatbox"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            for (long end = System.currentTimeMillis() + 20000; chatbox == null && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
                chatbox = (Chatbox) MIDletBridge.getCurrentMIDlet();
            }
        }
        return chatbox;
    }

    /**
     * Waits until the display shows a screen of this type, and returns it; null after the time.
     */
    public static Displayable waitFor(Class type, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Displayable current = Display.getDisplay(chatbox).getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Runs the action on the display's event thread, as key and command events run, and waits for it.
     */
    public static void onEventThread(final Runnable action) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(chatbox).callSerially(new Runnable() {
                public void run() {
                    try {
                        action.run();
                    } finally {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            });
            if (!ran[0]) {
                done.wait(10000);
            }
        }
        assertTrue("the event thread ran it", ran[0]);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void command(final EventListener screen, final int id) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.handle(new Command2(id, ""));
            }
        });
    }

    /**
     * Presses the keys on the event thread; a negative code stands for the key of that game action.
     */
    static void keys(final Canvas screen, final int... codes) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < codes.length; i++) {
                        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, codes[i] < 0 ? screen.getKeyCode(-codes[i]) : codes[i]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Checks up to 100 times 100 ms apart, then asserts the condition.
     */
    static void until(String what, Check condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.holds());
    }

    /**
     * Checks every 20 ms and fails once 5 s have passed without the condition.
     */
    static void await(String what, Check condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    static int mode(ChatCanvas chat) throws Exception {
        return ((Integer) get(chat, "mode")).intValue();
    }

    /** The message of the alert over the chat screen, null when none is up. */
    static String alert(ChatCanvas chat) throws Exception {
        return mode(chat) == 19 ? (String) get(get(chat, "alertDialog"), "message") : null;
    }

    /**
     * Moves the selection of the list tab on show (Chatbox or Yahoo) with the arrow keys onto the row
     * for which the test holds.
     */
    static void select(ChatCanvas chat, java.util.function.Predicate<Object> row) throws Exception {
        ChatListModel model = (ChatListModel) get(chat, ((Integer) get(chat, "selection")).intValue() == -1 ? "yahooContacts" : "localContacts");
        assertEquals("on the main screen", 0, mode(chat));
        for (int i = 0; i < 40 && model.selectedIndex > -1; i++) {
            keys(chat, -Canvas.UP);
        }
        assertEquals("at the top " + model.selectedItem + " " + get(chat, "selection") + " " + get(chat, "inTextInput"), -1, model.selectedIndex);
        for (int i = 0; i < 40 && !row.test(model.selectedItem); i++) {
            keys(chat, -Canvas.DOWN);
        }
        assertTrue("row on the list", row.test(model.selectedItem));
    }

    /**
     * Types into the open inline text field and presses Done.
     */
    static void type(ChatCanvas chat, String text) throws Exception {
        MultiTapTextField field = (MultiTapTextField) get(chat, "multiTapField");
        onEventThread(() -> {
            while (field.getText().length() > 0) {
                field.backspace();
            }
            field.insert(text);
        });
        command(chat, 900);
    }

    static void form(ChatCanvas chat, String first, String second) throws Exception {
        String[] values = (String[]) get(chat, "fieldValues");
        values[0] = first;
        values[1] = second;
    }
}
