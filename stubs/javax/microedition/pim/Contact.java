package javax.microedition.pim;

/**
 * Stand-in for a JSR-75 contact (see PIM): a formatted name and one phone number.
 */
public class Contact implements PIMItem {

    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    private final String name;
    private final String tel;

    Contact(String name, String tel) {
        this.name = name;
        this.tel = tel;
    }

    /**
     * Like the phone, a field with no value throws IndexOutOfBoundsException.
     */
    public String getString(int field, int index) {
        String value = field == FORMATTED_NAME ? name : field == TEL ? tel : null;
        if (value == null || value.length() == 0 || index != 0) {
            throw new IndexOutOfBoundsException("no value");
        }
        return value;
    }

    public String[] getStringArray(int field, int index) {
        throw new IndexOutOfBoundsException("no value");
    }
}
