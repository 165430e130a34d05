// Rectangular screen area
public final class Region {
    // Despite the names, scrollY holds the area's height (layoutText returns the text's height
    // there), and height the indent of the first line for TextLayout and ThemePainter;
    // ChatImageCanvas keeps its viewport's height in height.
    public int lastLineWidth, width, x, y, scrollY;
    public int lastLineY, height;

    public Region() {
        this(0, 0, 0, 0, 0);
    }

    public Region(int x, int y, int w) {
        this(x, y, w, 0, 0);
    }

    public Region(int x, int y, int w, int scroll) {
        this(x, y, w, scroll, 0);
    }

    public Region(int x, int y, int w, int scroll, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.scrollY = scroll;
        this.height = h;

        lastLineWidth = w;
        lastLineY = 0;
    }

    /**
     * Resets scrollY and lastLineY to 0 and lastLineWidth to the new width.
     */
    public final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.scrollY = 0;
        this.height = h;

        lastLineWidth = w;
        lastLineY = 0;
    }

    public final void copyFrom(Region frame) {
        this.x = frame.x;
        this.y = frame.y;
        this.width = frame.width;
        this.scrollY = frame.scrollY;
        this.height = frame.height;

        this.lastLineWidth = frame.lastLineWidth;
        this.lastLineY = frame.lastLineY;
    }

    /**
     * Returns a separate instance, so changing the copy leaves the source unchanged.
     */
    public static Region copyOf(Region frame) {
        Region region = new Region();

        region.x = frame.x;
        region.y = frame.y;
        region.width = frame.width;
        region.scrollY = frame.scrollY;
        region.height = frame.height;

        region.lastLineWidth = frame.lastLineWidth;
        region.lastLineY = frame.lastLineY;

        return region;
    }

}
