/*
 * Shows one shared message box at a time. obtain() loads the dialog type, title and message into
 * the single instance and sets up the given command bar's soft keys. setSize() records the drawing
 * area. paint() tiles the background, measures the title and message with TextLayout to size a box
 * that sits above the command bar, and then draws the frame, an icon for the type and both texts
 * through ThemePainter. Call setSize before paint, because width and height start at 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertDialog {
    /**
     * Every obtain call reuses and overwrites this one object, so showing a new dialog replaces
     * the content of the previous one.
     */
    private static AlertDialog instance;
    /**
     * 0 draws the confirm icon, 1 failed, 2 info and 3 success; any other value draws no icon.
     */
    private int dialogType;
    private String title;
    private String message;
    private Image confirmIcon;
    private Image failedIcon;
    private Image infoIcon;
    private Image successIcon;
    private Image backgroundTile;
    private TextLayout textLayout;
    private ThemePainter theme;
    private int width;
    private int height;
    public int textColor;
    public int borderColor = 0xFFFFFF;

    private AlertDialog() {
        this.textColor = 0x222222;
        this.theme = ThemePainter.getInstance();
        this.textLayout = TextLayout.getInstance();
        try {
            // If loading fails, the exception is swallowed and backgroundTile stays null.
            this.backgroundTile = Image.createImage("/graphics/back.png");
        }
        catch (Exception exception) {}
    }

    /**
     * Returns the shared dialog and creates it on the first call. With a null commandBar only the
     * content changes. cancelCommandId is used only for type 0.
     */
    public static AlertDialog obtain(int type, String title, String message, CommandBar commandBar, int confirmCommandId, int cancelCommandId) {
        if (instance == null) {
            instance = new AlertDialog();
        }
        instance.dialogType = type;
        instance.title = title;
        instance.message = message;
        if (commandBar != null) {
            commandBar.leftCommand = null;
            // Type 0 is a yes/no question, every other type only needs OK.
            if (type == 0) {
                commandBar.setSingleItem(new Command2(confirmCommandId, "Yes"));
                commandBar.rightCommand = new Command2(cancelCommandId, "No");
            } else {
                commandBar.setSingleItem(new Command2(confirmCommandId, "OK"));
                commandBar.rightCommand = null;
            }
        }
        return instance;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics graphics) {
        int boxY;
        int x = 0;
        while (x < this.width) {
            int y = 0;
            while (y < this.height) {
                graphics.drawImage(this.backgroundTile, x, y, 20);
                y += 20;
            }
            x += 20;
        }
        // The confirm icon is loaded whatever the type, because its width and height shape the
        // title layout below.
        if (this.confirmIcon == null) {
            try {
                this.confirmIcon = Image.createImage("/graphics/confirm.png");
            }
            catch (Exception exception) {}
        }
        int titleHeight = 0;
        int messageHeight = 0;
        int boxHeight = 0;
        // The title starts to the right of the icon. With a 16-pixel icon and a width of 176, the
        // region gets x 31 and width 140.
        Region titleRegion = new Region(this.confirmIcon.getWidth() + 15, 0, this.width - 20 - this.confirmIcon.getWidth());
        Region messageRegion = new Region(15, 0, this.width - 25);
        // The scrollY of the region that layoutText returns is used as the text's laid-out height.
        titleHeight = this.textLayout.layoutText(this.title, titleRegion, 8, true, false).scrollY;
        if (this.confirmIcon.getHeight() > titleHeight) {
            titleHeight = this.confirmIcon.getHeight();
        }
        messageHeight = this.textLayout.layoutText(this.message, messageRegion, 8, true, false).scrollY;
        // The extra 20 pixels hold the 7-pixel top offset, the 5-pixel gap between title and
        // message, and the remaining margins. For example, a title height of 16 and a message
        // height of 30 give a box of 66.
        boxHeight = titleHeight + messageHeight + 20;
        // The box sits just above the command bar.
        boxY = this.height - this.theme.lineHeight - 4 - boxHeight - 3;
        // The fills overlap in this order, each painting over the last: an offset shadow, the
        // border at x 5, a white inset of 2 pixels and a gradient inset of 4. The order leaves
        // each layer visible as a ring.
        graphics.setColor(4473924);
        graphics.fillRect(7, boxY + 2, this.width - 10, boxHeight);
        graphics.setColor(this.borderColor);
        graphics.fillRect(5, boxY, this.width - 10, boxHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(7, boxY + 2, this.width - 14, boxHeight - 4);
        this.theme.drawGradient(graphics, 13421772, 0xFFFFFF, 9, boxY + 4, this.width - 18, boxHeight - 8, 1);
        // Failed, info and success icons load on the first paint of their type. If a load fails,
        // the icon stays null, nothing is drawn, and the next paint tries again.
        switch (this.dialogType) {
            case 0: {
                if (this.confirmIcon != null) {
                    graphics.drawImage(this.confirmIcon, 10, boxY + 5, 20);
                    break;
                }
                break;
            }
            case 1: {
                if (this.failedIcon == null) {
                    try {
                        this.failedIcon = Image.createImage("/graphics/failed.png");
                    }
                    catch (Exception exception) {}
                }
                if (this.failedIcon != null) {
                    graphics.drawImage(this.failedIcon, 10, boxY + 5, 20);
                    break;
                }
                break;
            }
            case 2: {
                if (this.infoIcon == null) {
                    try {
                        this.infoIcon = Image.createImage("/graphics/info.png");
                    }
                    catch (Exception exception) {}
                }
                if (this.infoIcon != null) {
                    graphics.drawImage(this.infoIcon, 10, boxY + 5, 20);
                    break;
                }
                break;
            }
            case 3: {
                if (this.successIcon == null) {
                    try {
                        this.successIcon = Image.createImage("/graphics/success.png");
                    }
                    catch (Exception exception) {}
                }
                if (this.successIcon != null) {
                    graphics.drawImage(this.successIcon, 10, boxY + 5, 20);
                    break;
                }
                break;
            }
        }
        // The y positions can only be set now, because boxY depends on the measured heights.
        titleRegion.y = boxY + 7;
        this.theme.drawParagraph(graphics, new StringBuffer("''").append(this.title).append("''").toString(), titleRegion, this.textColor, 0xFFFFFF, false, 0, false);
        // The message starts below the title row, which is at least as tall as the icon, plus a
        // 5-pixel gap.
        messageRegion.y = boxY + 7 + titleHeight + 5;
        this.theme.drawParagraph(graphics, this.message, messageRegion, this.textColor, 0xFFFFFF, true, 0, false);
    }
}
