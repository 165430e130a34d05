/**
 * A callback set with no behaviour of its own. Each implementer decides what the session, list,
 * contact, message and group events do with the string ids passed in.
 */
public interface ChatHandler {

    void showNotice(int type, String message);
    void disconnected(String reason);
    void handleContactEvent(ContactEvent event);
    void confirmAddRequest(String userName);
    void setListProperty(String name, String property, String value);
    void updateContact(String listName, String userName, String displayName);
    void receiveMessage(String from, String mimeType, String encoding, String body);

    void receiveGroupMessage(String sender, String groupId, String mimeType, String encoding, String body);

    void receivePrivateMessage(String member, String groupId, String mimeType, String body);
    void confirmFileOffer(String transferId, String from, String groupSender, int size);
    void updatePresence(String userName, String displayName, boolean online, int availability, int mood, String message);
    void setBlocked(String userName, boolean blocked);

    void invitationRejected(String userName);
    void updateGroup(String groupId, String name, String nickname, String welcome, String owner, boolean joined);
    void addSearchResult(String result);
    void updateGroupMember(String groupId, String member, int change);

    void confirmInvitation(String invitationId, String from, String groupId, String message);

    void groupChatRemoved(String groupId);
    void showError(String message);
}
