package javax.microedition.pim;

/**
 * Stand-in for a JSR-75 PIM item (see PIM): the getters ContactBrowser reads.
 */
public interface PIMItem {

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
