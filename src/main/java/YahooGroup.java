import java.util.Vector;

/**
 * A Yahoo! buddy group: its name and its members (Buddy).
 */
public final class YahooGroup {
    public String name;
    public Vector members = new Vector();

    public YahooGroup(String name) {
        this.name = name;
    }
}
