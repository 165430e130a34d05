package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for a JSR-75 PIM list (see PIM): the contacts read from the phone book file.
 */
public class PIMList {

    private final Vector items;

    PIMList(Vector items) {
        this.items = items;
    }

    public Enumeration items() {
        return items.elements();
    }

    /** The phone book file was read and closed at open, so nothing is left to release. */
    public void close() throws PIMException {
    }
}
