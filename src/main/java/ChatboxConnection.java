/*
 * Each public method builds a CSP primitive as an XmlElement tree and queues it with an action
 * code; run takes entries in order, post wraps each in a Session and Transaction and sends it as
 * WBXML, and every Transaction of the reply goes through handle. handle routes the server's own
 * requests by primitive name, and results by the action of the request that was sent, often
 * reading ids and names back from that request. login must come first: it sets presence and starts
 * the worker, and until a Login-Response brings sessionId, requests go Outband and no idle polls
 * are sent. Some results queue follow-up requests from the worker, such as GetList after login and
 * a presence subscription after a contact is added, which then wait behind anything already
 * queued.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Connection to the Chatbox server: an OMA IMPS (Wireless Village) CSP 1.2 client that posts
 * WBXML messages over HTTP to the address in the setting chatbox.server. Requests wait in a queue
 * and one worker thread sends them one at a time, so no caller ever blocks. While the queue is
 * empty the worker polls the server every few seconds, which also keeps the session alive, and
 * at once again when a response says more is waiting (Poll). Results and the server's own
 * requests (new messages, presence changes, add requests, invitations) go to listener.
 */
public final class ChatboxConnection implements Runnable {
    /**
     * Called only from the worker thread, starting with the first request, so it has to be set
     * before login.
     */
    public ChatHandler listener;
    /**
     * Set by login; createGroup, listId and the PRESENCE and CREATE_GROUP results read its user
     * name and alias.
     */
    public Presence presence;
    public String yahooServer = NetworkConfig.getServerHost();

    // What a queued request is for, which decides what its response is taken to mean
    private static final int LOGIN = 0, POLL = 1, LOGOUT = 2, PRESENCE = 3, LISTS = 4, LOAD_LIST = 5, SUBSCRIBE = 6,
            MESSAGE = 7, CREATE_LIST = 8, RENAME_LIST = 9, DELETE_LIST = 10, ADD_CONTACT = 11, REMOVE_CONTACT = 12,
            RENAME_CONTACT = 13, MOVE_ADD = 14, MOVE_REMOVE = 15, BLOCK = 16, UNBLOCK = 17, AUTH = 18, GET_FILE = 19,
            SEND_FILE = 20, SEARCH_USER = 21, SEARCH_GROUP = 22, CREATE_GROUP = 23, JOIN_GROUP = 24, LEAVE_GROUP = 25,
            INVITE = 26;
    /**
     * Milliseconds the worker waits on an empty queue before it sends a Polling-Request.
     */
    private static final long POLL_INTERVAL = 3000L;

    /**
     * Entries are Object[] { Integer action, XmlElement request }; the vector's own monitor guards
     * it and is also the wait and notify object between send, cancel and run.
     */
    private final Vector queue = new Vector();
    /**
     * Ids of the known contact lists: added from the GetList and CreateList results, removed on
     * delete, and all named by loadComplete.
     */
    private final Vector lists = new Vector();
    /**
     * Volatile because cancel and handle clear it while the worker's loop reads it.
     */
    private volatile boolean running;
    /**
     * Set by cancelPending and cleared by the worker before each entry; while set, only
     * transactions the server itself started are handled and no error is shown.
     */
    private volatile boolean skipResult;
    /**
     * Set when a response says more is waiting; the worker then skips the wait. Only the worker
     * reads and writes it.
     */
    private boolean pollNow;
    /**
     * Null until a successful Login-Response; it chooses Outband or Inband sessions and whether
     * idle polls are sent.
     */
    private String sessionId;
    /**
     * Counts the posted transactions; the first one gets 1.
     */
    private int transactionId;

    /**
     * Starts the worker with a Login-Request. An id without a domain gets the default one, as
     * ChatCanvas does for contacts; the alias is published as the Alias presence attribute.
     */
    public final void login(String userId, String password, String alias) {
        WvAddress address = WvAddress.parse(userId);
        // Only when parsing finds no id part and the text is not already a "wv:" address is the
        // default added, and userId is rebuilt from the address, so presence and every later
        // request use the full form.
        if (address.id == null && !userId.startsWith("wv:")) {
            address.id = "carrier.example";
            userId = address.toString();
        }
        presence = new Presence(userId, alias);
        XmlElement request = new XmlElement("Login-Request", node("UserID", userId));
        request.addChild(new XmlElement("ClientID", node("URL", "Chatbox")));
        request.addChild(node("Password", password));
        SessionManager.session = this;
        // Set before the thread starts so its loop does not end at once.
        running = true;
        // Queued before the thread starts, so its first pass takes the login at once instead of
        // waiting out the poll interval.
        send(LOGIN, request);
        new Thread(this).start();
    }

    /**
     * Stops the worker, as when the login is cancelled or the session is over.
     */
    public final void cancel() {
        // The notify wakes a worker waiting in run so it ends now rather than after up to
        // POLL_INTERVAL; a post already under way still finishes, but the loop over its
        // transactions stops because running is false.
        running = false;
        synchronized (queue) {
            queue.notify();
        }
    }

    /**
     * Drops the requests still waiting and the result of the one being sent.
     */
    public final void cancelPending() {
        // Both steps share the lock, so the worker cannot take an entry between them; the flag
        // stays set until the worker's next pass, which covers the request being posted now.
        synchronized (queue) {
            queue.removeAllElements();
            skipResult = true;
        }
    }

    public final void logout() {
        send(LOGOUT, new XmlElement("Logout-Request"));
    }

    /**
     * -1 and null leave availability, mood, alias or status text unchanged.
     */
    public final void setStatus(int availability, int mood, String displayName, String message) {
        // Only the given attributes are added, so the update carries just what changed; the
        // PRESENCE result reports these same attributes back from this request.
        XmlElement list = presenceList();
        if (availability != -1) {
            list.addChild(attribute("UserAvailability", Presence.availabilityName(availability)));
        }
        if (mood != -1) {
            list.addChild(attribute("StatusMood", Presence.moodName(mood)));
        }
        if (displayName != null) {
            list.addChild(attribute("Alias", displayName));
        }
        if (message != null) {
            list.addChild(attribute("StatusText", message));
        }
        send(PRESENCE, new XmlElement("UpdatePresence-Request", list));
    }

    /**
     * To one user, or with userId null to every member of the contact list listId.
     */
    public final void sendMessage(String userId, String listId, String text) {
        // With userId null, the recipient is the ContactList node holding listId.
        send(MESSAGE, message(userId != null ? new XmlElement("User", node("UserID", userId)) : node("ContactList", listId), "text/plain", null, text));
    }

    public final void sendGroupMessage(String groupId, String text) {
        send(MESSAGE, message(new XmlElement("Group", node("GroupID", groupId)), "text/plain", null, text));
    }

    /**
     * To the member with this nickname in the group only.
     */
    public final void sendPrivateMessage(String nickname, String groupId, String text) {
        // A ScreenName as recipient picks one member; receive recognizes such a message by the
        // ScreenName under Recipient.
        send(MESSAGE, message(new XmlElement("Group", screenName(nickname, groupId)), "text/plain", null, text));
    }

    /**
     * To a user, or to a group when the id names a channel.
     */
    public final void sendFile(String target, String mimeType, byte[] data) {
        // A target with a channel part is taken as a group id.
        XmlElement recipient = WvAddress.parse(target).channel == null ? new XmlElement("User", node("UserID", target))
                : new XmlElement("Group", node("GroupID", target));
        // The content is Base64 text, so ContentSize counts encoded characters: 3 file bytes give
        // 4.
        send(SEND_FILE, message(recipient, mimeType, "BASE64", Base64Codec.encode(data)));
    }

    /**
     * Answers a file offer: fetches the message or rejects it.
     */
    public final void acceptFile(String messageId, boolean accept) {
        // A rejection is queued as MESSAGE, which has no case in handle's switch, so only an error
        // result is acted on.
        send(accept ? GET_FILE : MESSAGE, new XmlElement(accept ? "GetMessage-Request" : "RejectMessage-Request", node("MessageID", messageId)));
    }

    /**
     * Loads the members and properties of one contact list; ChatCanvas asks for each in turn.
     */
    public final void loadList(String listId) {
        XmlElement request = new XmlElement("ListManage-Request", node("ContactList", listId));
        // T asks the server to return the list's properties and members, which the LOAD_LIST
        // result reads, with the list id taken from this request.
        request.addChild(node("ReceiveList", "T"));
        send(LOAD_LIST, request);
    }

    /**
     * All lists are loaded: subscribes to the presence of everyone on them.
     */
    public final void loadComplete() {
        XmlElement request = new XmlElement("SubscribePresence-Request");
        // Reads lists, so it only covers the lists whose GetList or CreateList results have
        // already been handled.
        for (int i = 0; i < lists.size(); i++) {
            request.addChild(node("ContactList", (String) lists.elementAt(i)));
        }
        request.addChild(presenceList());
        request.addChild(node("AutoSubscribe", "T"));
        send(SUBSCRIBE, request);
    }

    public final void createContactList(String name, boolean isDefault) {
        // The list id is the own address with its channel part set to the display name.
        XmlElement request = new XmlElement("CreateList-Request", node("ContactList", listId(name)));
        // The CREATE_LIST result takes the first Value under these properties as the name, so
        // DisplayName has to stay the first property.
        XmlElement properties = new XmlElement("ContactListProperties", property("DisplayName", name));
        properties.addChild(property("Default", isDefault ? "T" : "F"));
        request.addChild(properties);
        send(CREATE_LIST, request);
    }

    public final void renameContactList(String listId, String name) {
        XmlElement request = new XmlElement("ListManage-Request", node("ContactList", listId));
        request.addChild(new XmlElement("ContactListProperties", property("DisplayName", name)));
        // F: a rename returns no list contents.
        request.addChild(node("ReceiveList", "F"));
        send(RENAME_LIST, request);
    }

    public final void removeContactList(String listId) {
        send(DELETE_LIST, new XmlElement("DeleteList-Request", node("ContactList", listId)));
    }

    /**
     * Adds the contact, then subscribes to its presence, which asks the user's permission.
     */
    public final void addContact(String userId, String nickname, String listId) {
        // The presence subscription is only queued by handle once this request succeeds.
        send(ADD_CONTACT, nickList(listId, "AddNickList", userId, nickname));
    }

    public final void removeContact(String userId, String listId) {
        send(REMOVE_CONTACT, nickList(listId, "RemoveNickList", userId, null));
    }

    public final void renameContact(String userId, String nickname, String listId) {
        // Reuses AddNickList with the new nickname; its result goes to updateContact rather than
        // to a ContactEvent.
        send(RENAME_CONTACT, nickList(listId, "AddNickList", userId, nickname));
    }

    public final void moveContact(String userId, String nickname, String fromList, String toList) {
        // Both requests are queued together, add first, so the remove is sent whatever the add's
        // result; each success gives a ContactEvent 30.
        send(MOVE_ADD, nickList(toList, "AddNickList", userId, nickname));
        send(MOVE_REMOVE, nickList(fromList, "RemoveNickList", userId, null));
    }

    public final void blockContact(String userId) {
        send(BLOCK, blockList("AddList", userId));
    }

    public final void unblockContact(String userId) {
        send(UNBLOCK, blockList("RemoveList", userId));
    }

    /**
     * Answers another user's request to see this user's presence.
     */
    public final void setAllowAdd(String userId, boolean allow) {
        XmlElement request = new XmlElement("PresenceAuth-User", node("UserID", userId));
        request.addChild(node("Acceptance", allow ? "T" : "F"));
        // AUTH has no case in handle's switch; only an error result is shown.
        send(AUTH, request);
    }

    /**
     * Null criteria are left out of the search.
     */
    public final void searchUser(String alias, String firstName, String userId, String email, int limit) {
        // Even slots name the search element and odd slots hold its value; search drops pairs
        // whose value is null.
        send(SEARCH_USER, search(new String[] { "USER_ALIAS", alias, "USER_FIRST_NAME", firstName, "USER_ID", userId, "USER_EMAIL_ADDRESS", email }, limit));
    }

    public final void searchGroup(String ownerId, String groupId, int limit) {
        send(SEARCH_GROUP, search(new String[] { "GROUP_USER_ID_OWNER", ownerId, "GROUP_ID", groupId }, limit));
    }

    /**
     * Creates the group under the own id and joins it with the own alias as nickname.
     */
    public final void createGroup(String name, String welcome) {
        WvAddress address = WvAddress.parse(presence.userName);
        // The group id is the own address with the group name as its channel part, as listId
        // builds list ids.
        address.channel = name;
        String groupId = address.toString();
        XmlElement request = new XmlElement("CreateGroup-Request", node("GroupID", groupId));
        request.addChild(new XmlElement("GroupProperties", property("Name", name)));
        request.addChild(node("JoinGroup", "T"));
        // Joins under the own alias, which the CREATE_GROUP result reports as creator and first
        // member.
        request.addChild(screenName(presence.displayName, groupId));
        XmlElement note = new XmlElement("WelcomeNote", node("ContentType", "text/plain"));
        note.addChild(node("ContentData", welcome));
        request.addChild(note);
        send(CREATE_GROUP, request);
    }

    public final void joinGroup(String groupId, String nickname) {
        XmlElement request = new XmlElement("JoinGroup-Request", node("GroupID", groupId));
        request.addChild(screenName(nickname, groupId));
        request.addChild(node("JoinedRequest", "T"));
        request.addChild(node("SubscribeNotification", "T"));
        send(JOIN_GROUP, request);
    }

    public final void leaveGroup(String groupId) {
        send(LEAVE_GROUP, new XmlElement("LeaveGroup-Request", node("GroupID", groupId)));
    }

    public final void deleteGroup(String groupId) {
        // Queued as LEAVE_GROUP, so a successful delete removes the group chat just as leaving
        // does.
        send(LEAVE_GROUP, new XmlElement("DeleteGroup-Request", node("GroupID", groupId)));
    }

    public final void inviteToGroup(String groupId, String note, String[] userIds) {
        // The invitation id is the current time in milliseconds, so two invitations in one
        // millisecond share it.
        XmlElement request = new XmlElement("Invite-Request", node("InviteID", String.valueOf(System.currentTimeMillis())));
        request.addChild(node("InviteType", "GR"));
        request.addChild(node("GroupID", groupId));
        XmlElement recipient = new XmlElement("Recipient");
        for (int i = 0; i < userIds.length; i++) {
            recipient.addChild(new XmlElement("User", node("UserID", userIds[i])));
        }
        request.addChild(recipient);
        request.addChild(node("InviteNote", note));
        send(INVITE, request);
    }

    public final void respondToInvitation(String inviteId, String responseNote, String nickname, boolean accept) {
        XmlElement request = new XmlElement("InviteUser-Response", node("InviteID", inviteId));
        request.addChild(node("Acceptance", accept ? "T" : "F"));
        if (responseNote != null) {
            request.addChild(node("ResponseNote", responseNote));
        }
        if (nickname != null) {
            request.addChild(new XmlElement("ScreenName", node("SName", nickname)));
        }
        // Queued as MESSAGE, so only an error result is acted on.
        send(MESSAGE, request);
    }

    /**
     * Sends the queued requests, or a Polling-Request when none came within the poll interval.
     */
    public final void run() {
        while (running) {
            Object[] entry = null;
            synchronized (queue) {
                // Waits only when nothing is queued and no poll is due; send or cancel ends the
                // wait early, and an interrupt counts as a timeout.
                if (queue.isEmpty() && !pollNow) {
                    try {
                        queue.wait(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                }
                // Cleared under the lock before the next entry is taken, so a later cancelPending
                // applies to the entry taken now.
                skipResult = false;
                if (!queue.isEmpty()) {
                    entry = (Object[]) queue.firstElement();
                    queue.removeElementAt(0);
                }
            }
            if (entry == null) {
                // Before login succeeds there is no session to poll, so an idle timeout just loops
                // again.
                if (sessionId == null) {
                    continue;
                }
                // Idle poll: a built entry with action POLL, so errors are not shown and handle
                // sees no request-specific action.
                entry = new Object[] { new Integer(POLL), new XmlElement("Polling-Request") };
            }
            // Cleared before posting and set again by any transaction in this reply that asks for
            // another poll.
            pollNow = false;
            int action = ((Integer) entry[0]).intValue();
            try {
                if (action == LOGIN) {
                    listener.showNotice(1, "Logging in...");
                }
                XmlElement session = post((XmlElement) entry[1]);
                // A reply can hold several Transactions, such as new messages beside the answer;
                // each one is handled with the action of the request sent.
                for (Enumeration e = session.children.elements(); e.hasMoreElements() && running;) {
                    XmlElement transaction = (XmlElement) e.nextElement();
                    if (!transaction.name.equals("Transaction")) {
                        continue;
                    }
                    if ("T".equals(transaction.getChild("TransactionDescriptor").getChildText("Poll"))) {
                        pollNow = true;
                    }
                    // Only the first element in TransactionContent is taken as the primitive.
                    XmlElement content = (XmlElement) transaction.getChild("TransactionContent").children.firstElement();
                    // While results are skipped, transactions the server started (mode Request)
                    // are still handled, so incoming messages are not lost.
                    if (!skipResult || "Request".equals(transaction.getChild("TransactionDescriptor").getChildText("TransactionMode"))) {
                        handle(action, (XmlElement) entry[1], content);
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a bad HTTP status, a parse error or a missing
                // element in handle, ends the worker during login; otherwise the loop goes on,
                // showing an error unless it was a poll or a cancelled request.
                if (running && action == LOGIN) {
                    running = false;
                    listener.disconnected("Koneksi gagal");
                } else if (running && action != POLL && !skipResult) {
                    listener.showError("Koneksi gagal");
                }
            }
        }
    }

    private void send(int action, XmlElement request) {
        synchronized (queue) {
            // Entry layout read back in run: slot 0 the action, slot 1 the primitive.
            queue.addElement(new Object[] { new Integer(action), request });
            queue.notify();
        }
    }

    /**
     * Acts on one transaction of a response: the server's own requests by their name, and the
     * answer to the request sent by what that request was for.
     */
    private void handle(int action, XmlElement request, XmlElement content) {
        String name = content.name;
        XmlElement result = content.getChild("Result");
        // A response without Result counts as 200; a non-numeric Code throws, which run's catch
        // handles. With code 404 and no Description the text becomes "Error 404".
        int code = result == null ? 200 : Integer.parseInt(result.getChildText("Code"));
        String description = result == null ? null : result.getChildText("Description");
        if (description == null) {
            description = "Error " + code;
        }
        if (name.equals("Login-Response")) {
            if (code != 200) {
                running = false;
                listener.disconnected(description);
                return;
            }
            // From here on posts are Inband and idle polling starts; the presence given at login
            // is published and GetList queued, whose result leads to the lists being loaded.
            sessionId = content.getChildText("SessionID");
            listener.showNotice(3, "Online");
            setStatus(presence.availability, presence.mood, presence.displayName, null);
            send(LISTS, new XmlElement("GetList-Request"));
        } else if (name.equals("Disconnect") || code == 604) {
            running = false;
            listener.disconnected(action == LOGOUT ? null : description);
        } else if (name.equals("NewMessage") || name.equals("GetMessage-Response")) {
            receive(content);
        } else if (name.equals("MessageNotification")) {
            XmlElement info = content.getChild("MessageInfo");
            // A ScreenName in Sender means the offer comes from a group: group id and nickname are
            // passed, otherwise the sender's UserID and a null nickname.
            XmlElement screen = find(info.getChild("Sender"), "ScreenName");
            listener.confirmFileOffer(info.getChildText("MessageID"), screen == null ? find(info.getChild("Sender"), "UserID").text
                    : screen.getChildText("GroupID"), screen == null ? null : screen.getChildText("SName"),
                    Integer.parseInt(info.getChildText("ContentSize")));
        } else if (name.equals("PresenceNotification-Request") || name.equals("GetPresence-Response")) {
            for (Enumeration e = content.children.elements(); e.hasMoreElements();) {
                XmlElement user = (XmlElement) e.nextElement();
                XmlElement list = user.getChild("PresenceSubList");
                String availability = value(list, "UserAvailability");
                String mood = value(list, "StatusMood");
                // Only children named Presence stand for a user; an absent availability or mood is
                // passed as -1, and any OnlineStatus other than T as offline.
                if (user.name.equals("Presence")) {
                    listener.updatePresence(user.getChildText("UserID"), value(list, "Alias"), "T".equals(value(list, "OnlineStatus")),
                            availability == null ? -1 : Presence.availabilityFromName(availability), mood == null ? -1 : Presence.moodFromName(mood),
                            value(list, "StatusText"));
                }
            }
        } else if (name.equals("PresenceAuth-Request")) {
            listener.confirmAddRequest(content.getChildText("UserID"));
        } else if (name.equals("InviteUser-Request")) {
            listener.confirmInvitation(content.getChildText("InviteID"), find(content.getChild("Sender"), "UserID").text,
                    content.getChildText("GroupID"), content.getChildText("InviteNote"));
        } else if (name.equals("Invite-Response")) {
            if (!"T".equals(content.getChildText("Acceptance"))) {
                listener.invitationRejected(find(content, "UserID").text);
            }
        } else if (name.equals("GroupChangeNotice")) {
            members(content.getChildText("GroupID"), content.getChild("Joined"), 0);
            members(content.getChildText("GroupID"), content.getChild("Left"), 1);
        } else if (code >= 300) {
            listener.showError(description);
        } else if (name.equals("LeaveGroup-Response")) {
            listener.groupChatRemoved(content.getChildText("GroupID"));
        } else if (name.equals("Search-Response")) {
            Vector found = new Vector();
            // Every UserID or GroupID anywhere in the response counts as one hit; the final null
            // marks the end of the results.
            collect(content, action == SEARCH_USER ? "UserID" : "GroupID", found);
            for (int i = 0; i < found.size(); i++) {
                listener.addSearchResult(((XmlElement) found.elementAt(i)).text);
            }
            listener.addSearchResult(null);
        } else {
            // The result primitives carry little, so list id, user id and nickname are read back
            // from the request that was sent.
            String list = request.getChildText("ContactList");
            XmlElement nick = find(request, "NickName");
            String userId = nick == null ? null : nick.getChildText("UserID");
            String nickname = nick == null ? null : nick.getChildText("Name");
            XmlElement properties = request.getChild("ContactListProperties");
            switch (action) {
                case PRESENCE:
                    // Reports the own new state from the attributes sent, always as online.
                    XmlElement own = request.getChild("PresenceSubList");
                    String availability = value(own, "UserAvailability");
                    String mood = value(own, "StatusMood");
                    listener.updatePresence(presence.userName, value(own, "Alias"), true,
                            availability == null ? -1 : Presence.availabilityFromName(availability), mood == null ? -1 : Presence.moodFromName(mood),
                            value(own, "StatusText"));
                    break;
                case LISTS:
                    for (Enumeration e = content.children.elements(); e.hasMoreElements();) {
                        XmlElement item = (XmlElement) e.nextElement();
                        if (item.name.equals("ContactList")) {
                            // Each ContactList child is one list id; the one equal to
                            // DefaultContactList gets Default T and the others F.
                            lists.addElement(item.text);
                            listener.setListProperty(item.text, "Default", item.text.equals(content.getChildText("DefaultContactList")) ? "T" : "F");
                        }
                    }
                    listener.showNotice(4, "0");
                    break;
                case LOAD_LIST:
                    Vector found = new Vector();
                    // Properties and then members of the list whose id the request named.
                    collect(content.getChild("ContactListProperties"), "Property", found);
                    for (int i = 0; i < found.size(); i++) {
                        XmlElement property = (XmlElement) found.elementAt(i);
                        listener.setListProperty(list, property.getChildText("Name"), property.getChildText("Value"));
                    }
                    found.removeAllElements();
                    collect(content.getChild("NickList"), "NickName", found);
                    for (int i = 0; i < found.size(); i++) {
                        XmlElement member = (XmlElement) found.elementAt(i);
                        listener.updateContact(list, member.getChildText("UserID"), member.getChildText("Name"));
                    }
                    listener.showNotice(4, "1");
                    break;
                case CREATE_LIST:
                    // Added so a later loadComplete also subscribes to this list.
                    lists.addElement(list);
                    listener.handleContactEvent(new ContactEvent(4, list, null, find(properties, "Value").text));
                    break;
                case RENAME_LIST:
                    listener.handleContactEvent(new ContactEvent(6, list, null, find(properties, "Value").text));
                    break;
                case DELETE_LIST:
                    lists.removeElement(list);
                    listener.handleContactEvent(new ContactEvent(5, list, null, null));
                    break;
                case ADD_CONTACT:
                    listener.handleContactEvent(new ContactEvent(0, list, userId, nickname));
                    // Subscribes to the new contact alone; queued from the worker, so it follows
                    // anything already waiting.
                    XmlElement subscribe = new XmlElement("SubscribePresence-Request", new XmlElement("User", node("UserID", userId)));
                    subscribe.addChild(presenceList());
                    send(SUBSCRIBE, subscribe);
                    break;
                case REMOVE_CONTACT:
                    // RemoveNickList holds a bare UserID without NickName, so it is found
                    // directly.
                    listener.handleContactEvent(new ContactEvent(1, list, find(request, "UserID").text, null));
                    break;
                case RENAME_CONTACT:
                    listener.updateContact(list, userId, nickname);
                    break;
                case MOVE_ADD:
                    listener.handleContactEvent(new ContactEvent(30, list, userId, nickname));
                    break;
                case MOVE_REMOVE:
                    listener.handleContactEvent(new ContactEvent(30, list, find(request, "UserID").text, null));
                    break;
                case BLOCK:
                case UNBLOCK:
                    listener.setBlocked(find(request, "UserID").text, action == BLOCK);
                    break;
                case SEND_FILE:
                    listener.handleContactEvent(null);
                    break;
                case CREATE_GROUP:
                    // The first Value in the request is the group's Name; the creator is marked
                    // with "T" and added as member.
                    String groupId = request.getChildText("GroupID");
                    listener.updateGroup(groupId, find(request, "Value").text, presence.displayName, null, "T", true);
                    listener.updateGroupMember(groupId, presence.displayName, 0);
                    break;
                case JOIN_GROUP:
                    groupId = request.getChildText("GroupID");
                    listener.updateGroup(groupId, null, find(request, "SName").text, null, "F", true);
                    // Members already in the group come from the response, each reported as
                    // joined.
                    members(groupId, content.getChild("Joined"), 0);
                    XmlElement welcome = content.getChild("WelcomeNote");
                    if (welcome != null) {
                        listener.updateGroup(groupId, null, null, welcome.getChildText("ContentData"), null, true);
                    }
                    break;
                case LEAVE_GROUP:
                    listener.groupChatRemoved(request.getChildText("GroupID"));
                    break;
            }
        }
    }

    /**
     * A message to a user comes from a user; one to a group, or to one member of it, from a
     * nickname in that group.
     */
    private void receive(XmlElement content) {
        XmlElement info = content.getChild("MessageInfo");
        // A ScreenName in Sender means the message comes from a group nickname, not from a user.
        XmlElement screen = find(info.getChild("Sender"), "ScreenName");
        String type = info.getChildText("ContentType");
        String data = content.getChildText("ContentData");
        if (screen == null) {
            listener.receiveMessage(find(info.getChild("Sender"), "UserID").text, type, info.getChildText("ContentEncoding"), data);
        } else if (find(info.getChild("Recipient"), "ScreenName") != null) {
            listener.receivePrivateMessage(screen.getChildText("SName"), screen.getChildText("GroupID"), type, data);
        } else {
            listener.receiveGroupMessage(screen.getChildText("SName"), screen.getChildText("GroupID"), type, info.getChildText("ContentEncoding"), data);
        }
    }

    private void members(String groupId, XmlElement users, int change) {
        Vector found = new Vector();
        // Every SName below users is one member; with users null, such as a notice without Left,
        // nothing is reported.
        collect(users, "SName", found);
        for (int i = 0; i < found.size(); i++) {
            listener.updateGroupMember(groupId, ((XmlElement) found.elementAt(i)).text, change);
        }
    }

    /**
     * Wraps the primitive in a session and a transaction, posts it and returns the Session of the
     * response.
     */
    private XmlElement post(XmlElement primitive) throws IOException, PositionedException {
        // Before login there is no session id, so the session is Outband and carries no SessionID.
        XmlElement descriptor = new XmlElement("SessionDescriptor", node("SessionType", sessionId == null ? "Outband" : "Inband"));
        if (sessionId != null) {
            descriptor.addChild(node("SessionID", sessionId));
        }
        XmlElement transactionDescriptor = new XmlElement("TransactionDescriptor", node("TransactionMode", "Request"));
        // Only the worker calls post, so the counter needs no lock.
        transactionDescriptor.addChild(node("TransactionID", String.valueOf(++transactionId)));
        XmlElement content = new XmlElement("TransactionContent", primitive);
        content.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-TRC1.2");
        XmlElement transaction = new XmlElement("Transaction", transactionDescriptor);
        transaction.addChild(content);
        XmlElement session = new XmlElement("Session", descriptor);
        session.addChild(transaction);
        XmlElement message = new XmlElement("WV-CSP-Message", session);
        message.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-CSP1.2");
        // Each request opens a new HTTP connection to the address in the chatbox.server setting.
        HttpConnection http = (HttpConnection) Connector.open(AppProperties.get("chatbox.server"));
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
            OutputStream out = http.openOutputStream();
            write(message, out);
            out.close();
            // Any status other than 200 becomes an IOException for run's catch.
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            InputStream in = http.openInputStream();
            XmlElement reply = read(in);
            in.close();
            return reply.getChild("Session");
        } finally {
            // Closed in finally, so a failed write or parse still releases the connection.
            http.close();
        }
    }

    /**
     * Writes a CSP message as WBXML with the CSP 1.2 token tables.
     */
    static void write(XmlElement message, OutputStream out) throws IOException {
        WbxmlWriter writer = new WbxmlWriter();
        // Every tag page from XmlTokenizer's tables, plus attribute and value tokens on page 0, so
        // the writer encodes with the same tables the reader decodes with.
        for (int page = 0; page < XmlTokenizer.TAGS.length; page++) {
            writer.addCodeTokens(page, XmlTokenizer.TAGS[page]);
        }
        writer.addAttrTokens(0, XmlTokenizer.ATTRS);
        writer.addValueTokens(0, XmlTokenizer.EXT);
        writer.open(out, "UTF-8");
        writer.writeHeader(null);
        writer.writeElement(message);
        writer.writeDocument();
    }

    /**
     * Reads a WBXML CSP message into a tree.
     */
    static XmlElement read(InputStream in) throws IOException, PositionedException {
        XmlTokenizer parser = new XmlTokenizer(in);
        // The first next moves to the root element, whose name starts the tree that parse then
        // fills.
        parser.next();
        XmlElement message = new XmlElement(parser.name);
        message.parse(parser);
        return message;
    }

    private String listId(String name) {
        WvAddress address = WvAddress.parse(presence.userName);
        address.channel = name;
        return address.toString();
    }

    private static XmlElement node(String name, String text) {
        XmlElement element = new XmlElement(name);
        element.text = text;
        return element;
    }

    private static XmlElement property(String name, String value) {
        XmlElement property = new XmlElement("Property", node("Name", name));
        property.addChild(node("Value", value));
        return property;
    }

    private static XmlElement screenName(String nickname, String groupId) {
        XmlElement screen = new XmlElement("ScreenName", node("SName", nickname));
        screen.addChild(node("GroupID", groupId));
        return screen;
    }

    private static XmlElement presenceList() {
        XmlElement list = new XmlElement("PresenceSubList");
        list.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-PA1.2");
        return list;
    }

    private static XmlElement attribute(String name, String value) {
        // Each presence attribute sent carries Qualifier T and its value.
        XmlElement attribute = new XmlElement(name, node("Qualifier", "T"));
        attribute.addChild(node("PresenceValue", value));
        return attribute;
    }

    /**
     * The PresenceValue of a presence attribute, "" when it is empty, null when it is absent.
     */
    private static String value(XmlElement list, String name) {
        // Null for a missing list, attribute or PresenceValue, and "" for a PresenceValue without
        // text, so callers can tell a cleared value from an absent one.
        XmlElement attribute = list == null ? null : list.getChild(name);
        if (attribute == null || attribute.getChild("PresenceValue") == null) {
            return null;
        }
        String value = attribute.getChildText("PresenceValue");
        return value == null ? "" : value;
    }

    private static XmlElement nickList(String listId, String change, String userId, String nickname) {
        XmlElement request = new XmlElement("ListManage-Request", node("ContactList", listId));
        // With a nickname the entry is NickName holding Name and then UserID; without one, a bare
        // UserID, which handle's REMOVE and MOVE_REMOVE cases look for.
        request.addChild(new XmlElement(change, nickname == null ? node("UserID", userId) : new XmlElement("NickName", node("Name", nickname))));
        if (nickname != null) {
            find(request, "NickName").addChild(node("UserID", userId));
        }
        request.addChild(node("ReceiveList", "F"));
        return request;
    }

    private static XmlElement blockList(String change, String userId) {
        XmlElement list = new XmlElement("BlockList", node("InUse", "T"));
        list.addChild(new XmlElement(change, node("UserID", userId)));
        return new XmlElement("BlockEntity-Request", list);
    }

    private static XmlElement search(String[] pairs, int limit) {
        XmlElement request = new XmlElement("Search-Request");
        for (int i = 0; i < pairs.length; i += 2) {
            // Null values are skipped: searchUser(null, "Ann", null, null, 10) sends one pair,
            // USER_FIRST_NAME with Ann, and SearchLimit 10.
            if (pairs[i + 1] != null) {
                XmlElement pair = new XmlElement("SearchPairList", node("SearchElement", pairs[i]));
                pair.addChild(node("SearchString", pairs[i + 1]));
                request.addChild(pair);
            }
        }
        request.addChild(node("SearchLimit", String.valueOf(limit)));
        return request;
    }

    private static XmlElement message(XmlElement recipient, String contentType, String encoding, String data) {
        XmlElement info = new XmlElement("MessageInfo", node("ContentType", contentType));
        if (encoding != null) {
            info.addChild(node("ContentEncoding", encoding));
        }
        // Counts characters of data, not encoded bytes.
        info.addChild(node("ContentSize", String.valueOf(data.length())));
        info.addChild(new XmlElement("Recipient", recipient));
        XmlElement request = new XmlElement("SendMessage-Request", node("DeliveryReport", "F"));
        request.addChild(info);
        request.addChild(node("ContentData", data));
        return request;
    }

    /**
     * The first element of this name at or below the given one, depth first.
     */
    private static XmlElement find(XmlElement element, String name) {
        // Gathers every match in pre-order and keeps the first, so the element itself wins over
        // its descendants.
        Vector found = new Vector();
        collect(element, name, found);
        return found.isEmpty() ? null : (XmlElement) found.firstElement();
    }

    private static void collect(XmlElement element, String name, Vector found) {
        // A null element yields nothing, so callers may pass a child that is missing.
        if (element == null) {
            return;
        }
        if (element.name.equals(name)) {
            found.addElement(element);
        }
        // Elements without children, whose list is null, end the descent.
        for (int i = 0; element.children != null && i < element.children.size(); i++) {
            collect((XmlElement) element.children.elementAt(i), name, found);
        }
    }
}
