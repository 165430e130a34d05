import java.util.Enumeration;
import java.util.Vector;

/**
 * A group chat: its id and name, the own nickname, and the set of member nicknames.
 */
public final class NameSet {

    public String id;
    public Vector items;
    public String name;
    public String nickname;            // own nickname, never added to the items
    public boolean owned = false;      // Whether the own user owns the group
    public boolean unread;

    public NameSet(String anId, String aName, String nickname,
            boolean owned) {
        id = anId;
        name = aName;
        this.nickname = nickname;
        this.owned = owned;
    }

    public final int size() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    /**
     * Add an item unless it is the own nickname or already present.
     */
    public final void addItem(String member) {
        // Do not add the own nickname
        if (member.equals(nickname)) {
            return;
        }

        // Items are created lazily, and size() reports 0 until the first add.
        if (items == null) {
            items = new Vector();
        }
        // Do not add duplicates
        boolean found = false;
        // The duplicate check compares with equals and costs one pass over the items.
        if (items.size() > 0) {

            for (Enumeration e = items.elements();
                    !found && e.hasMoreElements();) {
                found = ((String) e.nextElement()).equals(member);
            }
        }
        if (!found) {
            items.addElement(member);
        }
    }

    public final void removeItem(String member) {
        if (items == null || items.size() <= 0) {
            return;
        }

        int index = 0;
        for (Enumeration e = items.elements();
                e.hasMoreElements(); index++) {
            // Removes the first match and returns at once, so the enumeration is never advanced
            // after the Vector changes.
            if (((String) e.nextElement()).equals(member)) {
                items.removeElementAt(index);
                return;
            }
        }
    }
}
