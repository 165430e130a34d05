/**
 * A callback set with no behaviour of its own. Each implementer decides what the entry, record,
 * flag and name operations do with the string ids passed in.
 */
public interface ChatHandler {

    void showNotice(int l, String j);
    void removeItem(String b);
    void handleContactEvent(ContactEvent en);
    void confirmAddRequest(String i);
    void addRecord(String re, String s, String b);
    void updateRecord(String re, String s, String v);
    void receiveMessage(String p, String id, String pr, String d2);

    void receiveGroupMessage(String a, String b, String c, String d, String e);

    void receivePrivateMessage(String pl, String id, String pr, String d2);
    void confirmFileOffer(String pl, String id, String pr, int loc);
    void addConfiguredEntry(String id, String s, boolean f, int st, int len, String sb);
    void setBlocked(String id, boolean f);

    void invitationRejected(String id);
    void updateGroup(String s, String i, String pr, String d, String ph, boolean f);
    void addSearchResult(String id);
    void updateGroupMember(String s, String i, int n);

    void confirmInvitation(String p, String id, String pr, String d2);

    void groupChatRemoved(String c);
    void addName(String n);
}
