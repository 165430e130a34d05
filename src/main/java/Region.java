// Rectangular screen area
public final class Region {
    public int maxWidth, width, x, y, scrollY;
    public int scrollX, height;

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

        maxWidth = w;
        scrollX = 0;
    }

    /**
     * Resets both scroll offsets to 0 and maxWidth to the new width.
     */
    public final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.scrollY = 0;
        this.height = h;

        maxWidth = w;
        scrollX = 0;
    }

    public final void copyFrom(Region frame) {
        this.x = frame.x;
        this.y = frame.y;
        this.width = frame.width;
        this.scrollY = frame.scrollY;
        this.height = frame.height;

        this.maxWidth = frame.maxWidth;
        this.scrollX = frame.scrollX;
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

        region.maxWidth = frame.maxWidth;
        region.scrollX = frame.scrollX;

        return region;
    }

}
