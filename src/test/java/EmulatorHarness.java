import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet Chatbox once per test JVM in MicroEmulator's headless device, with the record
 * stores in memory, the way org.microemu.app.Main starts it in the phone window.
 */
public final class EmulatorHarness {

    private static Chatbox chatbox;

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
            while (!ran[0]) {
                done.wait(10000);
            }
        }
    }
}
