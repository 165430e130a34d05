/*
 * Starts a local HTTP server over the stubs/ads directory before the tests, points the
 * chatbox.adServer property at it, and stops it afterwards. The first test checks that loading the
 * loading-screen image stores the file's modification time. It also checks that a second load with
 * the same time keeps the same Image object. The second test logs in, runs the tick task once, and
 * waits for the header to show the ticker and scroll left. It then checks that another user's
 * login posts a status notice that clears after about two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 1 and 19: the loading-screen image and the header ticker from the ad stand-in.
 */
public class AdTickerTest extends ImpsHarness {
    static HttpServer ads;

    @BeforeClass
    public static void startAdServer() throws Exception {
        ads = AdServer.start(new File("stubs/ads"), freePort());
        // The base URL is built from the port the server actually bound, so it matches whatever
        // port freePort returned.
        System.setProperty("chatbox.adServer", "http://127.0.0.1:" + ads.getAddress().getPort() + "/ADV/");
    }

    @AfterClass
    public static void stopAdServer() {
        ads.stop(0);
    }

    @Test
    public void loadingScreenImageIsFetchedOncePerUpdateTime() throws Exception {
        Chatbox chatbox = EmulatorHarness.start();
        String updateTime = String.valueOf(new File("stubs/ads/loading_screen.png").lastModified());
        new AdLoader(chatbox).loadLoadingScreen();
        // Waits by polling up to 100 times at 50 ms, about 5 s, for the stored update time to
        // match the file's.
        for (int i = 0; i < 100 && !updateTime.equals(chatbox.imageUpdateTime); i++) {
            Thread.sleep(50);
        }
        assertEquals("the image's update time is stored", updateTime, chatbox.imageUpdateTime);
        Image shown = chatbox.loadingImage;
        assertEquals(120, shown.getWidth());

        new AdLoader(chatbox).loadLoadingScreen();
        Thread.sleep(1000);
        // Uses assertSame rather than assertEquals because any refetch creates a new Image object,
        // failing the check even if the pixels matched.
        assertSame("the same update time fetches nothing", shown, chatbox.loadingImage);
    }

    @Test
    public void tickerReachesTheHeaderAndScrollsAndNoticesClear() throws Exception {
        loginForm("bob", "bob1");
        ChatCanvas chat = (ChatCanvas) EmulatorHarness.waitFor(ChatCanvas.class, 10000);
        assertNotNull(chat);
        ChatListModel contacts = (ChatListModel) get(chat, "localContacts");
        ChatboxConnection connection = (ChatboxConnection) get(chat, "connection");
        until("bob's lists", () -> contacts.findContactInGroups("wv:carol@carrier.example") != null && connection.presence.statusSet);
        // Left alone: the presence of bob's contacts comes with the first polls, 3 s apart.
        Thread.sleep(4000);
        until("drawn", () -> !ChatCanvas.isFullRepaint(chat));

        // Running the task by hand advances the ticker without waiting for any timer.
        new ChatCanvasTickTask(chat).run();
        String ticker = "Selamat datang di Chatbox!";
        for (int i = 0; i < 100 && !String.valueOf(get(chat, "headerText")).startsWith(ticker); i++) {
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(get(chat, "headerText")).startsWith(ticker));
        until("drawn with no key pressed, so the scroll task goes on redrawing it", () -> !ChatCanvas.isFullRepaint(chat));
        int start = ChatCanvas.getHeaderScrollX(chat);
        Thread.sleep(1500);
        // A smaller X after 1.5 s means the header text moved left.
        assertTrue("the long header scrolls", ChatCanvas.getHeaderScrollX(chat) < start);

        ImpsRecorder alice = new ImpsRecorder(new ChatboxConnection());
        alice.connection().login("alice", "alice1", "Alice");
        for (int i = 0; i < 100 && get(chat, "statusMessage") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("a notice that alice is online", get(chat, "statusMessage"));
        Thread.sleep(2500);
        // Waiting 2.5 s leaves half a second of margin over the 2 s notice lifetime named in the
        // assertion.
        assertNull("the notice clears after 2 s", get(chat, "statusMessage"));
        alice.connection().logout();

        command(chat, 1);
        assertNotNull(EmulatorHarness.waitFor(LoginCanvas.class, 10000));
    }
}
