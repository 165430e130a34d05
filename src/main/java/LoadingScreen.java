/*
 * A single shared splash screen that paints an optional logo from the attached Chatbox, a status
 * message and an animated spinner. The font and the spinner sprite strip are loaded once, in the
 * constructor. attach takes the screen size and centres the spinner, while layout places the logo,
 * message and spinner vertically in the space that is left. Each draw call paints one frame and
 * then steps the spinner to its next sprite, so repeated draws animate it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared splash screen. attach must be called before draw, because draw reads canvas.loadingImage.
 */
public final class LoadingScreen {
    public String message;

    private int width;
    private int height;
    private Chatbox canvas;
    private Font font;
    private Image spinner;

    private int spriteWidth;
    private int spriteHeight;
    private int spinnerX;
    private int spinnerY;
    private int spinnerStartX;

    private int messageY;
    private int textY;

    private static LoadingScreen instance;

    private LoadingScreen() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        message = "Loading...";

        try {
            // If the image fails to load, spinner stays null and both sprite sizes stay 0.
            spinner = Image.createImage("/graphics/loadingsprite.png");
            spriteWidth = spinner.getWidth();
            spriteHeight = spinner.getHeight();
        }
        catch (Exception e) {
            // do nothing
        }
    }

    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }

        // Layout is recomputed on every getInstance call, so it picks up a loading image set after
        // attach.
        instance.layout();

        return instance;
    }

    public final void attach(Chatbox canvas) {
        this.canvas = canvas;
        width = canvas.screenWidth;
        height = canvas.screenHeight;

        // Each frame is a square spriteHeight pixels wide, so the spinner is centred using that
        // size rather than the width of the whole strip.
        spinnerStartX = (width - spriteHeight) >> 1;
        spinnerX = spinnerStartX;

        layout();
    }

    // spinner and text always displayed
    private void layout() {
        int logoHeight = 110;
        int space = 15;

        if (canvas != null && canvas.loadingImage != null) {
            logoHeight = canvas.loadingImage.getHeight();
        }

        // Half of the height left over after two font lines, the sprite, the logo and 14 pixels.
        // For example, 320 - 30 - 30 - 110 - 14 = 136, giving 68.
        int empty = height - (font.getHeight() << 1) - spriteHeight - logoHeight - 14;
        empty >>= 1;

        if (empty < 0) empty = 0;

        if (canvas != null && canvas.loadingImage != null) {
            // Without a loading image, textY keeps its earlier value, which is 0 at first.
            textY = empty;
        }

        // With plenty of room, the spinner sits 30 pixels above the last text line, and the
        // message is placed 15 pixels below the logo.
        if (empty > 30) { // temporary magic num
            spinnerY = height - font.getHeight() - 30 - spriteHeight - 4;
            messageY = textY + logoHeight + space;
        }
        else {
            messageY = textY + logoHeight;
            spinnerY = height - font.getHeight() - empty - spriteHeight - 4;
            if (messageY > spinnerY) {
                // On a tight screen, this keeps the message from overlapping the spinner.
                messageY = spinnerY - 35; // magic number
            }
        }

        if (empty != 0) {
            messageY += 5;
        }
    }

    public final void setMessage(String newMessage) {
        // Restarts the animation at its first frame; a null message keeps the old text.
        spinnerX = spinnerStartX;
        if (newMessage != null) {
            message = newMessage;
        }
    }

    public final void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);

        if (canvas.loadingImage != null) {
            g.drawImage(canvas.loadingImage, width >> 1, textY, Graphics.HCENTER | Graphics.TOP);
        }

        // Clips to a single square frame at the start position. The whole strip is then drawn
        // shifted left by spinnerX, and the full-screen clip is restored afterwards.
        g.clipRect(spinnerStartX, spinnerY, spriteHeight, spriteHeight);
        g.drawImage(spinner, spinnerX, spinnerY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);

        g.setFont(font);
        g.drawString(message, width >> 1, messageY, Graphics.HCENTER | Graphics.TOP);

        // Moves one frame left until the strip's last frame is showing, then wraps around. With
        // start 100, a strip 240 wide and frames 30 high, spinnerX goes 100, 70, ..., -110 (8
        // frames) and then back to 100.
        if ((spinnerStartX - spriteWidth + spriteHeight) < spinnerX) {
            spinnerX -= spriteHeight;
        }
        else {
            spinnerX = spinnerStartX;
        }
    }

}
