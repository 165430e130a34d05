/**
 * A callback set with no behaviour of its own. Each implementer decides what the entry, record,
 * flag and name operations do with the string ids passed in.
 */
public interface ChatHandler {

    void showNotice(int l, String j);
    void removeItem(String b);
    void openPanel(ChatEvent en);
    void selectItem(String i);
    void addRecord(String re, String s, String b);
    void updateRecord(String re, String s, String v);
    void addEntry(String p, String id, String pr, String d2);

    void addDetailedEntry(String a, String b, String c, String d, String e);

    void updateEntry(String pl, String id, String pr, String d2);
    void addCountedEntry(String pl, String id, String pr, int loc);
    void addConfiguredEntry(String id, String s, boolean f, int st, int len, String sb);
    void setFlag(String id, boolean f);

    void removeRecord(String id);
    void addFlaggedEntry(String s, String i, String pr, String d, String ph, boolean f);
    void findRecord(String id);
    void addNumberedEntry(String s, String i, int n);

    void replaceEntry(String p, String id, String pr, String d2);

    void deleteRecord(String c);
    void addName(String n);
}
