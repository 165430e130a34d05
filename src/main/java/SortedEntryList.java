import java.util.Enumeration;
import java.util.Vector;

/**
 * A named category with a list of presences, sorted by display name.
 */
public final class SortedEntryList {

    public boolean expanded = true;

    public String key;                // Name shown for the list, also its sort key
    public String id;                 // Id of the list
    public Vector entries;              // list of presences (ie contacts)

    public SortedEntryList(String anId, String aKey) {
        id = anId;
        key = aKey;
    }

    public final int size() {
        if (entries == null) {
            return 0;
        }

        return entries.size();
    }

    /**
     * Add a presence to the list
     */
    public final void insertSorted(Presence presence) {
        if (entries == null) {
            entries = new Vector();
            entries.addElement(presence);
            return;
        }

        // insert sorted
        int i = 0;
        Presence cursor;

        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            cursor = (Presence) e.nextElement();

            // Inserts before the first entry whose name is equal or greater, so equal names go
            // ahead of existing ones. With "Bob" and "Dan" present, "Cat" lands at index 1.
            // compareTo compares char codes, so "Zed" sorts before "amy". The order holds only
            // while entries are added through this method.
            if (presence.displayName.compareTo(cursor.displayName) <= 0) {
                break;
            }

            i++;
        }

        entries.insertElementAt(presence, i);
    }

    /**
     * Remove the first entry of a user.
     */
    public final void remove(String userName) {
        // Nothing to remove.
        if (entries == null) {
            return;
        }

        Presence cursor;

        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            cursor = (Presence) e.nextElement();

            // Matches userName exactly and removes only the first match, then returns so the
            // enumeration is not used after the change.
            if (cursor.userName.equals(userName)) {
                entries.removeElement(cursor);
                return;
            }
        }
    }

    /**
     * Searches for a presence.
     * @param userName unique id of the presence
     * @return presence or null if none found with this uid
     */
    public final Presence find(String userName) {
        // A null userName throws here. The lookup is lowercased but stored names are not, so only
        // entries stored in lower case can be found.
        final String lookUp = userName.toLowerCase();
        if (entries != null) {
            Presence cursor;

            for (Enumeration e = entries.elements(); e.hasMoreElements();) {
                cursor = (Presence) e.nextElement();

                if (cursor.userName.equals(lookUp)) {
                    return cursor;
                }
            }
        }
        return null;
    }

    /**
     * Get copies of the entries whose status is set.
     * @return the copied entries
     */
    public final Vector getOnlineEntries() {

        Vector displayElements = new Vector();
        Presence cursor;

        // Never returns null: an empty list gives an empty Vector.
        if (entries == null) {
            return displayElements;
        }

        for (Enumeration entryIter = entries.elements(); entryIter.hasMoreElements();) {
            cursor = (Presence) entryIter.nextElement();

            // only entries whose status is set
            if (cursor.statusSet) {
                // Copies carry only the user and display names, so changing them leaves the list
                // untouched.
                displayElements.addElement(new Presence(cursor.userName, cursor.displayName));
            }
        }

        return displayElements;
    }
}
