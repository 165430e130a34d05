import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * All setup runs in the constructor. startApp and pauseApp do nothing, so resuming after a pause
 * rebuilds nothing.
 */
public class Chatbox extends MIDlet {

    public Display display;

    public boolean directTextEditing = true;
    public boolean showOffline = true;
    public boolean vibrateAlert = true;

    public int themeIndex = 0;

    // controller
    public ChatController controller;

    public ColorThemes colorThemes;

    // the current theme
    public Theme theme;

    public String imageUpdateTime;

    // images
    public Image loadingImage;

    public String tickerUpdateTime;
    public String userId = "";
    public String password = "";
    public String tickerText;
    public String selfName = "Me";

    // screen size
    public int screenWidth = 0,
            screenHeight = 0;

    public String yahooId = "",
            yahooPassword = "";

    public boolean yahooAutoLogin = false;
    public boolean autoLogin = false;
    public boolean saveAccount = true;
    public boolean soundAlert = true;
    public int volume = 60;
    public int alertSound = 0;

    // constructor
    public Chatbox() {

        super();

        display = Display.getDisplay(this);
        colorThemes = new ColorThemes();

        // create controller
        controller = new ChatController(this);
        // The static cleanup runs before the new controller is initialised, and again in
        // destroyApp.
        ChatController.deleteCache();
        controller.loadLogin();
        controller.loadSettings();
        controller.loadAd();

        // This is read after the controller has started, so the theme follows whatever
        // themeIndex holds at that point.
        theme = colorThemes.getTheme(themeIndex);

        // splash screen
        display.setCurrent(new SplashCanvas(this, 5000));
    }

    // things to happen when the midlet is closed
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        ChatController.deleteCache();
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Stores the screen size and passes it on to the painters and screens.
     */
    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        ThemePainter.getInstance().setClipBottom(height);
        AlertDialog.obtain(0, "", "", null, -1, -1).setSize(width, height);
        LoadingScreen.getInstance().attach(this);
    }

    // create and display a textbox
    public final TextBox createTextBox(String label, String text, int maxSize,
            int modeFlags, Command[] commands, CommandListener listener) {
        // NON_PREDICTIVE is always added to the caller's flags, so predictive input cannot be
        // switched on through this method.
        TextBox textBox = new TextBox(label, text, maxSize, modeFlags | TextField.NON_PREDICTIVE);

        // add commands
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                textBox.addCommand(commands[i]);
            }
        }

        textBox.setCommandListener(listener);

        display.setCurrent(textBox);
        return textBox;
    }

    public final List createList(String title, ItemList itemList, Command[] commands,
            CommandListener listener) {
        List newList = new List(title, List.IMPLICIT);
        Token[] items;

        // Add all the items to the display
        if ((items = itemList.items) != null) {
            for (int i = 0; i < items.length; i++) {
                newList.append(items[i].text, null);
            }
        }

        // Check for an empty list!
        if (newList.size() > 0) {
            // itemList.count is the preselected index, and a negative or too large value selects
            // the first item. The size check above is needed because List.setSelectedIndex throws
            // on an empty list.
            if (itemList.count >= 0 && itemList.count < newList.size()) {
                newList.setSelectedIndex(itemList.count, true);
            } else {
                newList.setSelectedIndex(0, true);
            }
        }

        // Set the command listener and commands
        if (commands != null) {
            // The first command doubles as the select command, so a non-null but empty array
            // throws ArrayIndexOutOfBoundsException.
            newList.setSelectCommand(commands[0]);

            for (int i = 0; i < commands.length; i++) {
                newList.addCommand(commands[i]);
            }
        }
        newList.setCommandListener(listener);

        display.setCurrent(newList);
        return newList;
    }

    // play a sound
    public final void playSound(final int sound) {
        // play in its own thread
        (new Thread() {
            public final void run() {
                // Playback runs on its own thread so loading and prefetching do not block the
                // caller. Any failure, such as a missing resource or an absent volume control, is
                // swallowed silently, and the player is closed.
                Player player = null;
                try {

                    // load bytes
                    InputStream in = getClass().getResourceAsStream("/sounds/" + (String.valueOf(sound + 1)) + ".mid");

                    // Sound numbers are zero-based: sound 0 loads /sounds/1.mid and sound 4 loads
                    // /sounds/5.mid.
                    player = Manager.createPlayer(in, "audio/midi");
                    // The player, with the stream it reads, is closed once the sound has played.
                    player.addPlayerListener(new PlayerListener() {
                        public void playerUpdate(Player p, String event, Object data) {
                            if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
                                p.close();
                            }
                        }
                    });

                    // start a player (buffers the data)
                    player.prefetch();

                    // volume is read when the thread runs, not when playSound was called.
                    // VolumeControl levels run from 0 to 100.
                    VolumeControl fade = (VolumeControl) player.getControl("VolumeControl");

                    // set the volume
                    fade.setLevel(volume);

                    // sends data to the audio output device
                    player.start();

                } catch (Exception e) {
                    if (player != null) {
                        player.close();
                    }
                }
            }
        }).start();
    }

    public final void vibrate() {
        // Vibrates for 1000 ms, one second.
        display.vibrate(1000);
    }
}
