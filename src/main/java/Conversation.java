/*
 * A conversation record holding a type, a name, an optional address, a date string and an ordered
 * list of ChatEntry parts that is created only when the first part is added. The constructors
 * stamp today's date unless one is given, and the title-plus-address form always uses type 2.
 * getVisibleCount leaves out entries of types 3 and 4. Type-3 entries carry a number after '|',
 * which getIndexValues collects and then clears the whole list. copy builds a new list that shares
 * the same entry objects.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public final class Conversation {
    public int type;
    public String name;
    /**
     * Null until the first addPart; every reader treats null as an empty list.
     */
    public Vector parts; // of ChatEntry
    public String date;

    public String address; // can be null

    public Conversation(int type, String title) {
        this(type, title, null);
    }

    public Conversation(String title, String address) {
        this(2, title, address);
    }

    private Conversation(int type, String title, String address) {
        this.type = type;
        name = title;
        this.address = address;

        Calendar date = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Day and month are not zero-padded, so
        // single-digit values take one character.
        this.date = date.get(Calendar.DATE) + "/"
                    + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR);
    }

    public Conversation(int type, String title, String address, String date) {
        this.type = type;
        name = title;
        this.address = address;
        this.date = date;
    }

    public final int getPartCount() {
        if (parts == null) {
            return 0;
        }
        else {
            return parts.size();
        }
    }

    // counts entries whose type is neither 3 nor 4
    public final int getVisibleCount() {
        if (parts == null) {
            return 0;
        }

        int count = 0;
        Enumeration entries = parts.elements();
        while (entries.hasMoreElements()) {
            ChatEntry entry = (ChatEntry)entries.nextElement();
            if (entry.type != 3 && entry.type != 4) {
                ++count;
            }
        }

        return count;
    }

    public final void addPart(ChatEntry entry) {
        if (parts == null) {
            parts = new Vector();
        }

        parts.addElement(entry);
    }

    // Parses the number after '|' of each type-3 entry, then clears all entries
    public final int[] getIndexValues() {
        int[] indices = null;
        if (parts != null) {
            int indexCount;
            if ((indexCount = countIndexParts()) > 0) {
                Enumeration each = parts.elements();
                // Sized by a first counting pass, so the array holds the type-3 values in list
                // order with no empty slots. It stays null if parts is null or holds no type-3
                // entries.
                indices = new int[indexCount];
                int j = 0;
                while (each.hasMoreElements()) {
                    ChatEntry entry = (ChatEntry)each.nextElement();
                    if (entry.type == 3) {
                        int delimIdx = entry.text.indexOf('|');
                        // For an entry such as "x|42" this gives 42. Text with no '|' makes
                        // indexOf return -1, so the whole text is parsed. A NumberFormatException
                        // escapes before the list is cleared.
                        int value = Integer.parseInt(entry.text.substring(delimIdx + 1));
                        indices[j++] = value;
                    }
                }
            }

            parts.removeAllElements();
        }

        return indices;
    }

    private int countIndexParts() {
        int count = 0;
        if (parts.size() > 0) {
            Enumeration enumer = parts.elements();
            while (enumer.hasMoreElements()) {
                ChatEntry entry = (ChatEntry)enumer.nextElement();
                if (entry.type == 3) {
                    ++count;
                }
            }

            return count;
        }
        else {
            return count; // returns 0
        }
    }

    // WARNING: returns alias, not copy of ChatEntry
    public final ChatEntry getPart(int index) {
        // An index at or past the end gives null, but a negative index reaches elementAt, which
        // throws.
        if (parts != null && index < parts.size()) {
            return (ChatEntry)parts.elementAt(index);
        }

        return null;
    }

    public static Conversation copy(Conversation c) {
        // The private constructor stamps today's date, which the next line overwrites with the
        // source's date.
        Conversation conv = new Conversation(c.type, c.name, c.address);
        conv.date = c.date;

        if (c.getPartCount() > 0) {
            Enumeration e = c.parts.elements();
            while (e.hasMoreElements()) {
                ChatEntry entry = (ChatEntry)e.nextElement();
                // The copy gets its own Vector, so adding parts to one conversation does not
                // change the other, but both refer to the same ChatEntry objects.
                conv.addPart(entry);
            }
        }

        return conv;
    }

}
