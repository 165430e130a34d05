import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Chatbox server: an OMA IMPS (Wireless Village) CSP 1.2 server answering
 * WBXML over HTTP POST on 127.0.0.1, written from the program's own client (ChatboxConnection)
 * and using its WbxmlWriter, XmlTokenizer and XmlElement for the wire format. It checks
 * passwords, keeps each user's contact lists, presence, blocked users and permissions, sends
 * presence changes to the users that subscribed and may see them (asking permission first),
 * relays messages and files (files are offered first and fetched on acceptance), keeps what
 * arrives for an offline user until the user logs in, searches users and groups, and keeps
 * group chats with their members, messages and invitations. What it sends on its own waits for
 * the user's next Polling-Request. Everything lives in memory.
 *
 * Users and lists come from a data file (see stubs/chatbox-users.txt).
 *
 * Start: java -cp target/classes ImpsServer stubs/chatbox-users.txt [port] (default 8480);
 * the client's setting is then -Dchatbox.server=http://127.0.0.1:8480/
 */
public final class ImpsServer implements HttpHandler {
    static final int KEEP_ALIVE = 120;

    static final class User {
        String id, password, alias, defaultList;
        String availability = "AVAILABLE", mood = "HAPPY", text = "";
        Map<String, ContactList> lists = new LinkedHashMap<String, ContactList>();
        Set<String> watchers = new HashSet<String>(), allowed = new HashSet<String>(), denied = new HashSet<String>(),
                asked = new HashSet<String>(), blocked = new HashSet<String>();
        List<XmlElement> inbox = new ArrayList<XmlElement>();
        Session session;
    }

    static final class ContactList {
        String id, name;
        Map<String, String> members = new LinkedHashMap<String, String>();
    }

    static final class Session {
        String id;
        User user;
        long lastSeen;
        List<XmlElement> pending = new ArrayList<XmlElement>();
    }

    static final class Group {
        String id, name, owner, welcome;
        Map<String, String> joined = new LinkedHashMap<String, String>(); // user id -> nickname
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    final Map<String, XmlElement> offers = new HashMap<String, XmlElement>();
    final Map<String, String[]> invites = new HashMap<String, String[]>(); // invite id -> inviter, group
    String domain = "carrier.example";
    int counter;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8480;
        start(args[0], port);
        System.out.println("Chatbox IMPS stand-in on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(String dataFile, int port) throws IOException {
        ImpsServer server = new ImpsServer();
        server.load(dataFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", server);
        http.start();
        return http;
    }

    /**
     * Each data line is "domain name" or "user password alias list:member=nick,member ..."; a
     * member without "=nick" gets its id as nick, and the first list becomes the default.
     */
    void load(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] fields = line.trim().split("\\s+");
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (fields[0].equals("domain")) {
                domain = fields[1];
                continue;
            }
            User user = new User();
            user.id = id(fields[0]);
            user.password = fields[1];
            user.alias = fields[2];
            for (int i = 3; i < fields.length; i++) {
                String[] list = fields[i].split(":", 2);
                ContactList contacts = new ContactList();
                contacts.id = "wv:" + fields[0].toLowerCase() + "/" + list[0] + "@" + domain;
                contacts.name = list[0];
                for (String member : list.length > 1 && list[1].length() > 0 ? list[1].split(",") : new String[0]) {
                    String[] pair = member.split("=", 2);
                    contacts.members.put(id(pair[0]), pair.length > 1 ? pair[1] : pair[0]);
                }
                user.lists.put(contacts.id, contacts);
                if (user.defaultList == null) {
                    user.defaultList = contacts.id;
                }
            }
            users.put(user.id, user);
        }
        in.close();
    }

    String id(String name) {
        WvAddress address = WvAddress.parse(name.toLowerCase());
        if (address.id == null) {
            address.id = domain;
        }
        return address.toString();
    }

    /**
     * Any failure while decoding or answering gives HTTP 400 with an empty body, not a CSP Status.
     */
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            XmlElement message = ChatboxConnection.read(exchange.getRequestBody());
            XmlElement reply;
            synchronized (this) {
                reply = answer(message.getChild("Session"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ChatboxConnection.write(reply, out);
            body = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.wbxml");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Answers each transaction of the session; a poll also takes everything waiting for the user.
     */
    XmlElement answer(XmlElement session) {
        long now = System.currentTimeMillis();
        // Expired sessions are dropped only when some request arrives, so watchers learn that a
        // user went offline only at that point.
        for (Iterator<Session> i = new ArrayList<Session>(sessions.values()).iterator(); i.hasNext();) {
            Session old = i.next();
            if (now - old.lastSeen > KEEP_ALIVE * 1000L) {
                logout(old);
            }
        }
        Session current = sessions.get(session.getChild("SessionDescriptor").getChildText("SessionID"));
        List<XmlElement> transactions = new ArrayList<XmlElement>();
        boolean poll = false;
        for (Object child : session.children) {
            XmlElement transaction = (XmlElement) child;
            if (!transaction.name.equals("Transaction")) {
                continue;
            }
            XmlElement request = (XmlElement) transaction.getChild("TransactionContent").children.firstElement();
            XmlElement response;
            if (request.name.equals("Login-Request")) {
                response = login(request);
                current = sessions.get(response.getChildText("SessionID"));
            } else if (current == null) {
                response = status(604, "Session expired");
            } else {
                current.lastSeen = now;
                response = request(current, request);
                poll |= request.name.equals("Polling-Request");
            }
            transactions.add(transaction("Response", transaction.getChild("TransactionDescriptor").getChildText("TransactionID"), response));
        }
        // All queued primitives go out in this one response as server-initiated Request
        // transactions, each with a fresh id from the shared counter.
        if (poll && current != null) {
            for (XmlElement pending : current.pending) {
                transactions.add(transaction("Request", String.valueOf(++counter), pending));
            }
            current.pending.clear();
        }
        XmlElement descriptor = new XmlElement("SessionDescriptor", node("SessionType", current == null ? "Outband" : "Inband"));
        if (current != null) {
            descriptor.addChild(node("SessionID", current.id));
        }
        XmlElement reply = new XmlElement("Session", descriptor);
        for (XmlElement transaction : transactions) {
            // The Poll flag is set only while something is still pending after the drain.
            if (current != null && !current.pending.isEmpty()) {
                transaction.getChild("TransactionDescriptor").addChild(node("Poll", "T"));
            }
            reply.addChild(transaction);
        }
        XmlElement message = new XmlElement("WV-CSP-Message", reply);
        message.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-CSP1.2");
        return message;
    }

    XmlElement login(XmlElement request) {
        User user = users.get(id(request.getChildText("UserID")));
        if (user == null) {
            return result(new XmlElement("Login-Response"), 531, "Unknown user");
        }
        if (!user.password.equals(request.getChildText("Password"))) {
            return result(new XmlElement("Login-Response"), 409, "Invalid password");
        }
        if (user.session != null) {
            logout(user.session);
        }
        Session session = new Session();
        // The session id is the hex of System.nanoTime plus the counter; a second login of the
        // same user ends the first session.
        session.id = Long.toHexString(System.nanoTime()) + (++counter);
        session.user = user;
        session.lastSeen = System.currentTimeMillis();
        session.pending.addAll(user.inbox);
        user.inbox.clear();
        user.session = session;
        sessions.put(session.id, session);
        notifyWatchers(user);
        XmlElement response = result(new XmlElement("Login-Response"), 200, null);
        response.addChild(node("SessionID", session.id));
        response.addChild(node("KeepAliveTime", String.valueOf(KEEP_ALIVE)));
        return response;
    }

    void logout(Session session) {
        User user = session.user;
        sessions.remove(session.id);
        user.session = null;
        for (Group group : new ArrayList<Group>(groups.values())) {
            leave(group, user);
        }
        notifyWatchers(user);
    }

    XmlElement request(Session session, XmlElement request) {
        User me = session.user;
        String name = request.name;
        if (name.equals("Polling-Request")) {
            return status(200, null);
        } else if (name.equals("Logout-Request")) {
            logout(session);
            return result(new XmlElement("Disconnect"), 200, null);
        } else if (name.equals("KeepAlive-Request")) {
            XmlElement response = result(new XmlElement("KeepAlive-Response"), 200, null);
            response.addChild(node("KeepAliveTime", String.valueOf(KEEP_ALIVE)));
            return response;
        } else if (name.equals("UpdatePresence-Request")) {
            XmlElement list = request.getChild("PresenceSubList");
            me.availability = value(list, "UserAvailability", me.availability);
            me.mood = value(list, "StatusMood", me.mood);
            me.text = value(list, "StatusText", me.text);
            me.alias = value(list, "Alias", me.alias);
            notifyWatchers(me);
            return status(200, null);
        } else if (name.equals("GetList-Request")) {
            XmlElement response = result(new XmlElement("GetList-Response"), 200, null);
            for (String list : me.lists.keySet()) {
                response.addChild(node("ContactList", list));
            }
            if (me.defaultList != null) {
                response.addChild(node("DefaultContactList", me.defaultList));
            }
            return response;
        } else if (name.equals("CreateList-Request")) {
            String id = request.getChildText("ContactList");
            if (me.lists.containsKey(id)) {
                return status(701, "Contact list already exists");
            }
            ContactList list = new ContactList();
            list.id = id;
            list.name = property(request.getChild("ContactListProperties"), "DisplayName", WvAddress.parse(id).channel);
            me.lists.put(id, list);
            // The new list becomes the default when the request marks it so or when the user has
            // no default yet.
            if ("T".equals(property(request.getChild("ContactListProperties"), "Default", "F")) || me.defaultList == null) {
                me.defaultList = id;
            }
            return status(200, null);
        } else if (name.equals("DeleteList-Request")) {
            if (me.lists.remove(request.getChildText("ContactList")) == null) {
                return status(700, "Contact list does not exist");
            }
            return status(200, null);
        } else if (name.equals("ListManage-Request")) {
            ContactList list = me.lists.get(request.getChildText("ContactList"));
            if (list == null) {
                return status(700, "Contact list does not exist");
            }
            // One unknown user aborts with 531, but members added before it stay on the list.
            for (XmlElement nick : all(request.getChild("AddNickList"), "NickName")) {
                String user = id(nick.getChildText("UserID"));
                if (!users.containsKey(user)) {
                    return status(531, "Unknown user");
                }
                list.members.put(user, nick.getChildText("Name"));
            }
            for (XmlElement user : all(request.getChild("RemoveNickList"), "UserID")) {
                list.members.remove(id(user.text));
            }
            list.name = property(request.getChild("ContactListProperties"), "DisplayName", list.name);
            XmlElement response = result(new XmlElement("ListManage-Response"), 200, null);
            if ("T".equals(request.getChildText("ReceiveList"))) {
                XmlElement nicks = new XmlElement("NickList");
                for (Map.Entry<String, String> member : list.members.entrySet()) {
                    XmlElement nick = new XmlElement("NickName", node("Name", member.getValue()));
                    nick.addChild(node("UserID", member.getKey()));
                    nicks.addChild(nick);
                }
                response.addChild(nicks);
                XmlElement properties = new XmlElement("ContactListProperties", property("DisplayName", list.name));
                properties.addChild(property("Default", list.id.equals(me.defaultList) ? "T" : "F"));
                response.addChild(properties);
            }
            return response;
        } else if (name.equals("SubscribePresence-Request")) {
            Set<String> targets = new HashSet<String>();
            for (XmlElement list : all(request, "ContactList")) {
                if (me.lists.containsKey(list.text)) {
                    targets.addAll(me.lists.get(list.text).members.keySet());
                }
            }
            for (XmlElement user : all(request, "UserID")) {
                targets.add(id(user.text));
            }
            for (String target : targets) {
                User user = users.get(target);
                if (user == null) {
                    continue;
                }
                user.watchers.add(me.id);
                if (allows(user, me)) {
                    session.pending.add(notification(user));
                } else if (!user.denied.contains(me.id) && user.asked.add(me.id)) {
                    deliver(user, new XmlElement("PresenceAuth-Request", node("UserID", me.id)));
                }
            }
            return status(200, null);
        } else if (name.equals("PresenceAuth-User")) {
            String requester = id(request.getChildText("UserID"));
            if ("T".equals(request.getChildText("Acceptance"))) {
                me.allowed.add(requester);
                me.denied.remove(requester);
            } else {
                me.denied.add(requester);
                me.allowed.remove(requester);
            }
            User user = users.get(requester);
            if (me.allowed.contains(requester) && user != null && user.session != null && me.watchers.contains(requester)) {
                user.session.pending.add(notification(me));
            }
            return status(200, null);
        } else if (name.equals("BlockEntity-Request")) {
            for (XmlElement user : all(find(request, "AddList"), "UserID")) {
                me.blocked.add(id(user.text));
            }
            for (XmlElement user : all(find(request, "RemoveList"), "UserID")) {
                me.blocked.remove(id(user.text));
            }
            return status(200, null);
        } else if (name.equals("SendMessage-Request")) {
            return send(me, request);
        } else if (name.equals("GetMessage-Request")) {
            // An offer stays stored after it is fetched and is removed only by
            // RejectMessage-Request.
            XmlElement offer = offers.get(request.getChildText("MessageID"));
            if (offer == null) {
                return status(426, "Message not found");
            }
            XmlElement response = new XmlElement("GetMessage-Response", offer.getChild("MessageInfo"));
            response.addChild(offer.getChild("ContentData"));
            return response;
        } else if (name.equals("RejectMessage-Request")) {
            offers.remove(request.getChildText("MessageID"));
            return status(200, null);
        } else if (name.equals("Search-Request")) {
            return search(request);
        } else if (name.equals("CreateGroup-Request")) {
            String id = request.getChildText("GroupID");
            if (groups.containsKey(id)) {
                return status(801, "Group already exists");
            }
            Group group = new Group();
            group.id = id;
            group.owner = me.id;
            group.name = property(request.getChild("GroupProperties"), "Name", WvAddress.parse(id).channel);
            group.welcome = request.getChild("WelcomeNote") == null ? null : request.getChild("WelcomeNote").getChildText("ContentData");
            groups.put(id, group);
            if ("T".equals(request.getChildText("JoinGroup"))) {
                join(group, me, find(request, "SName").text);
            }
            return status(200, null);
        } else if (name.equals("JoinGroup-Request")) {
            Group group = groups.get(request.getChildText("GroupID"));
            String nick = find(request, "SName").text;
            if (group == null) {
                return status(800, "Group does not exist");
            }
            if (group.joined.containsValue(nick) && !nick.equals(group.joined.get(me.id))) {
                return status(809, "Screen name already in use");
            }
            join(group, me, nick);
            XmlElement response = result(new XmlElement("JoinGroup-Response"), 200, null);
            response.addChild(new XmlElement("Joined", userMapList(group.joined.values())));
            if (group.welcome != null) {
                XmlElement welcome = new XmlElement("WelcomeNote", node("ContentType", "text/plain"));
                welcome.addChild(node("ContentData", group.welcome));
                response.addChild(welcome);
            }
            return response;
        } else if (name.equals("LeaveGroup-Request")) {
            Group group = groups.get(request.getChildText("GroupID"));
            if (group == null || !group.joined.containsKey(me.id)) {
                return status(808, "Not a group member");
            }
            leave(group, me);
            XmlElement response = result(new XmlElement("LeaveGroup-Response"), 200, null);
            response.addChild(node("GroupID", group.id));
            return response;
        } else if (name.equals("DeleteGroup-Request")) {
            Group group = groups.get(request.getChildText("GroupID"));
            if (group == null) {
                return status(800, "Group does not exist");
            }
            if (!group.owner.equals(me.id)) {
                return status(816, "Insufficient group privileges");
            }
            groups.remove(group.id);
            // Other online members get a LeaveGroup-Response for the deleted group; offline
            // members get nothing.
            for (String member : group.joined.keySet()) {
                if (!member.equals(me.id) && users.get(member).session != null) {
                    XmlElement removed = result(new XmlElement("LeaveGroup-Response"), 200, null);
                    removed.addChild(node("GroupID", group.id));
                    users.get(member).session.pending.add(removed);
                }
            }
            return status(200, null);
        } else if (name.equals("Invite-Request")) {
            String invite = request.getChildText("InviteID");
            invites.put(invite, new String[] { me.id, request.getChildText("GroupID") });
            for (XmlElement recipient : all(request.getChild("Recipient"), "UserID")) {
                User user = users.get(id(recipient.text));
                if (user == null) {
                    return status(531, "Unknown user");
                }
                XmlElement invitation = new XmlElement("InviteUser-Request", node("InviteID", invite));
                invitation.addChild(node("InviteType", request.getChildText("InviteType")));
                invitation.addChild(new XmlElement("Sender", new XmlElement("User", node("UserID", me.id))));
                invitation.addChild(node("GroupID", request.getChildText("GroupID")));
                invitation.addChild(node("InviteNote", request.getChildText("InviteNote")));
                deliver(user, invitation);
            }
            return status(200, null);
        } else if (name.equals("InviteUser-Response")) {
            // Only a refusal is passed back to the inviter; an acceptance sends nothing, and the
            // invite is never removed.
            String[] invite = invites.get(request.getChildText("InviteID"));
            if (invite != null && !"T".equals(request.getChildText("Acceptance"))) {
                XmlElement answer = new XmlElement("Invite-Response", node("InviteID", request.getChildText("InviteID")));
                answer.addChild(node("Acceptance", "F"));
                answer.addChild(node("UserID", me.id));
                deliver(users.get(invite[0]), answer);
            }
            return status(200, null);
        }
        return status(405, "Service not supported");
    }

    /**
     * Fills in the sender and hands the message to each recipient: text at once, anything else
     * as an offer that the recipient fetches or rejects.
     */
    XmlElement send(User me, XmlElement request) {
        XmlElement info = request.getChild("MessageInfo");
        XmlElement recipient = info.getChild("Recipient");
        String messageId = "m" + (++counter);
        Map<User, XmlElement> targets = new LinkedHashMap<User, XmlElement>();
        XmlElement sender = new XmlElement("User", node("UserID", me.id));
        // A recipient id that is not a known user maps to null, which the check below turns into
        // 531 for the whole message.
        for (XmlElement user : all(recipient.getChild("User"), "UserID")) {
            targets.put(users.get(id(user.text)), null);
        }
        XmlElement list = recipient.getChild("ContactList");
        if (list != null && me.lists.containsKey(list.text)) {
            for (String member : me.lists.get(list.text).members.keySet()) {
                targets.put(users.get(member), null);
            }
        }
        XmlElement groupRecipient = recipient.getChild("Group");
        if (groupRecipient != null) {
            XmlElement screen = groupRecipient.getChild("ScreenName");
            Group group = groups.get(screen == null ? groupRecipient.getChildText("GroupID") : screen.getChildText("GroupID"));
            if (group == null || !group.joined.containsKey(me.id)) {
                return status(808, "Not a group member");
            }
            XmlElement nick = new XmlElement("ScreenName", node("SName", group.joined.get(me.id)));
            nick.addChild(node("GroupID", group.id));
            sender = new XmlElement("Group", nick);
            for (Map.Entry<String, String> member : group.joined.entrySet()) {
                // With a ScreenName the message goes only to the member whose nick matches;
                // without one it goes to every other member.
                if (!member.getKey().equals(me.id) && (screen == null || member.getValue().equals(screen.getChildText("SName")))) {
                    targets.put(users.get(member.getKey()), null);
                }
            }
        }
        if (targets.containsKey(null)) {
            return status(531, "Unknown user");
        }
        XmlElement delivered = new XmlElement("MessageInfo", node("MessageID", messageId));
        for (Object child : info.children) {
            if (!((XmlElement) child).name.equals("Sender")) {
                delivered.addChild((XmlElement) child);
            }
        }
        delivered.addChild(new XmlElement("Sender", sender));
        String type = info.getChildText("ContentType");
        // A missing ContentType counts as text; any other type is held as an offer and the
        // recipient gets only a MessageNotification.
        boolean text = type == null || type.startsWith("text/");
        for (User user : targets.keySet()) {
            if (user.blocked.contains(me.id)) {
                continue;
            }
            XmlElement message = new XmlElement(text ? "NewMessage" : "MessageNotification", node("MessageID", messageId));
            message.addChild(delivered);
            if (text) {
                message.addChild(request.getChild("ContentData"));
            } else {
                XmlElement offer = new XmlElement("NewMessage", delivered);
                offer.addChild(request.getChild("ContentData"));
                offers.put(messageId, offer);
            }
            deliver(user, message);
        }
        XmlElement response = result(new XmlElement("SendMessage-Response"), 200, null);
        response.addChild(node("MessageID", messageId));
        return response;
    }

    /**
     * Compares only USER_ALIAS, USER_ID, GROUP_ID and GROUP_USER_ID_OWNER, as case-insensitive
     * substrings; any other element keeps an id only when its search string is empty. The first
     * GROUP_ element switches the search to groups, results past SearchLimit are dropped, and
     * CompletionFlag is always T, so there are no further pages to ask for.
     */
    XmlElement search(XmlElement request) {
        List<String> found = new ArrayList<String>();
        boolean groupSearch = false;
        String limit = request.getChildText("SearchLimit");
        for (String id : users.keySet()) {
            found.add(id);
        }
        for (XmlElement pair : all(request, "SearchPairList")) {
            String element = pair.getChildText("SearchElement");
            String wanted = pair.getChildText("SearchString") == null ? "" : pair.getChildText("SearchString").toLowerCase();
            if (element.startsWith("GROUP_") && !groupSearch) {
                groupSearch = true;
                found = new ArrayList<String>(groups.keySet());
            }
            for (Iterator<String> i = found.iterator(); i.hasNext();) {
                String id = i.next();
                String field;
                if (element.equals("USER_ALIAS")) {
                    field = users.get(id).alias;
                } else if (element.equals("GROUP_USER_ID_OWNER")) {
                    field = groups.get(id).owner;
                } else if (element.equals("USER_ID") || element.equals("GROUP_ID")) {
                    field = id;
                } else {
                    field = "";
                }
                if (field.toLowerCase().indexOf(wanted) == -1) {
                    i.remove();
                }
            }
        }
        if (limit != null && found.size() > Integer.parseInt(limit)) {
            found = found.subList(0, Integer.parseInt(limit));
        }
        XmlElement list = new XmlElement(groupSearch ? "GroupList" : "UserList");
        for (String id : found) {
            list.addChild(groupSearch ? node("GroupID", id) : new XmlElement("User", node("UserID", id)));
        }
        XmlElement response = result(new XmlElement("Search-Response"), 200, null);
        response.addChild(node("SearchID", String.valueOf(++counter)));
        response.addChild(node("SearchFindings", String.valueOf(found.size())));
        response.addChild(node("CompletionFlag", "T"));
        response.addChild(new XmlElement("SearchResult", list));
        return response;
    }

    /**
     * Members are told before the joiner is added, so the joiner gets no notice of their own join.
     */
    void join(Group group, User user, String nick) {
        notifyGroup(group, user, "Joined", nick);
        group.joined.put(user.id, nick);
    }

    void leave(Group group, User user) {
        String nick = group.joined.remove(user.id);
        if (nick != null) {
            notifyGroup(group, user, "Left", nick);
        }
    }

    /**
     * Notices go only to members with a session; unlike deliver, nothing is kept in the inbox of
     * an offline member.
     */
    void notifyGroup(Group group, User user, String change, String nick) {
        for (String member : group.joined.keySet()) {
            if (!member.equals(user.id) && users.get(member).session != null) {
                XmlElement notice = new XmlElement("GroupChangeNotice", node("GroupID", group.id));
                List<String> nicks = new ArrayList<String>();
                nicks.add(nick);
                notice.addChild(new XmlElement(change, userMapList(nicks)));
                users.get(member).session.pending.add(notice);
            }
        }
    }

    XmlElement userMapList(Iterable<String> nicks) {
        XmlElement list = new XmlElement("UserMapList");
        for (String nick : nicks) {
            list.addChild(new XmlElement("UserMapping", node("SName", nick)));
        }
        return list;
    }

    /**
     * A user sees another's presence when on one of the other's lists or allowed by the other.
     */
    boolean allows(User user, User watcher) {
        if (user.allowed.contains(watcher.id)) {
            return true;
        }
        if (user.denied.contains(watcher.id)) {
            return false;
        }
        for (ContactList list : user.lists.values()) {
            if (list.members.containsKey(watcher.id)) {
                return true;
            }
        }
        return false;
    }

    void notifyWatchers(User user) {
        for (String id : user.watchers) {
            User watcher = users.get(id);
            if (watcher.session != null && allows(user, watcher)) {
                watcher.session.pending.add(notification(user));
            }
        }
    }

    XmlElement notification(User user) {
        XmlElement list = new XmlElement("PresenceSubList", attribute("OnlineStatus", user.session != null ? "T" : "F"));
        list.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-PA1.2");
        list.addChild(attribute("UserAvailability", user.availability));
        list.addChild(attribute("StatusMood", user.mood));
        list.addChild(attribute("StatusText", user.text));
        list.addChild(attribute("Alias", user.alias));
        XmlElement presence = new XmlElement("Presence", node("UserID", user.id));
        presence.addChild(list);
        return new XmlElement("PresenceNotification-Request", presence);
    }

    /**
     * To the user's session, or kept until the user logs in.
     */
    void deliver(User user, XmlElement primitive) {
        (user.session != null ? user.session.pending : user.inbox).add(primitive);
    }

    static XmlElement transaction(String mode, String id, XmlElement primitive) {
        XmlElement descriptor = new XmlElement("TransactionDescriptor", node("TransactionMode", mode));
        descriptor.addChild(node("TransactionID", id));
        XmlElement content = new XmlElement("TransactionContent", primitive);
        content.setAttribute("xmlns", "http://www.openmobilealliance.org/DTD/WV-TRC1.2");
        XmlElement transaction = new XmlElement("Transaction", descriptor);
        transaction.addChild(content);
        return transaction;
    }

    static XmlElement status(int code, String description) {
        return result(new XmlElement("Status"), code, description);
    }

    static XmlElement result(XmlElement primitive, int code, String description) {
        XmlElement result = new XmlElement("Result", node("Code", String.valueOf(code)));
        if (description != null) {
            result.addChild(node("Description", description));
        }
        primitive.addChild(result);
        return primitive;
    }

    static XmlElement node(String name, String text) {
        XmlElement element = new XmlElement(name);
        element.text = text;
        return element;
    }

    static XmlElement property(String name, String value) {
        XmlElement property = new XmlElement("Property", node("Name", name));
        property.addChild(node("Value", value));
        return property;
    }

    /**
     * A property that is present but has no Value gives the empty string, not the default.
     */
    static String property(XmlElement properties, String name, String otherwise) {
        for (XmlElement property : all(properties, "Property")) {
            if (name.equals(property.getChildText("Name"))) {
                return property.getChildText("Value") == null ? "" : property.getChildText("Value");
            }
        }
        return otherwise;
    }

    static XmlElement attribute(String name, String value) {
        XmlElement attribute = new XmlElement(name, node("Qualifier", "T"));
        attribute.addChild(node("PresenceValue", value));
        return attribute;
    }

    static String value(XmlElement list, String name, String otherwise) {
        XmlElement attribute = list == null ? null : list.getChild(name);
        if (attribute == null || attribute.getChild("PresenceValue") == null) {
            return otherwise;
        }
        return attribute.getChildText("PresenceValue") == null ? "" : attribute.getChildText("PresenceValue");
    }

    static XmlElement find(XmlElement element, String name) {
        List<XmlElement> found = all(element, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every element of this name at or below the given one, depth first.
     */
    static List<XmlElement> all(XmlElement element, String name) {
        List<XmlElement> found = new ArrayList<XmlElement>();
        if (element != null) {
            if (element.name.equals(name)) {
                found.add(element);
            }
            Vector children = element.children == null ? new Vector() : element.children;
            for (Object child : children) {
                found.addAll(all((XmlElement) child, name));
            }
        }
        return found;
    }
}
