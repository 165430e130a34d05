/*
 * Runs one YMSG messenger session over a ChatSocketConnection. login() stores the credentials and
 * starts run() on a new thread, which sends the AUTH packet, answers the server's challenge, and
 * then passes each received packet to handlePacket until the connection ends. handlePacket turns
 * each known service into calls on the registered ChatCanvas listeners, while readGroups and
 * readBuddies keep the groups array and its members current. Outgoing calls such as sendMessage,
 * setStatus and the friend methods build key/value payloads and go through the synchronized send,
 * which stamps each packet with the session id last seen by run(). Files travel over HTTP upload
 * and download, and only the resulting address is sent as a packet.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The Yahoo! Messenger (YMSG) session: logs in with the challenge-response, keeps the buddy
 * groups, and reports what the server sends to its listeners on its own thread.
 */
public class YahooSession implements Runnable {
    // YMSG services
    private static final int LOGON = 0x01;
    /**
     * Each value is compared against YmsgPacket.service in handlePacket and passed as the outgoing
     * service by send; a received service with no matching case falls through the switch and is
     * ignored.
     */
    private static final int LOGOFF = 0x02;
    private static final int MESSAGE = 0x06;
    private static final int FILETRANSFER = 0x46;
    private static final int AUTHRESP = 0x54;
    private static final int LIST = 0x55;
    private static final int AUTH = 0x57;
    private static final int ADDBUDDY = 0x83;
    private static final int REMBUDDY = 0x84;
    private static final int STATUS_UPDATE = 0xc6;
    private static final int AUTHORIZATION = 0xd6;

    /** Status of an offline message, as the server marks it. */
    private static final int STATUS_OFFLINE = 5;

    /**
     * The whole array is replaced by each LIST packet. Starting empty means the login merge in
     * handlePacket loops zero times if presence arrives before any list.
     */
    public YahooGroup[] groups = new YahooGroup[0];

    private Vector listeners = new Vector();
    private ChatConnection connection;
    private AnsiMarkupParser parser = new AnsiMarkupParser();
    private String user;
    private String password;
    /**
     * Unsigned copy of the id in the last received packet, echoed in every outgoing one. It stays
     * 0 until the first packet arrives, so the initial AUTH goes out with 0.
     */
    private long sessionId = 0;
    /**
     * Turns true on the first LOGON, STATUS_UPDATE or LOGOFF packet and never turns back. run's
     * failure handler uses it to choose between yahooDisconnected and yahooLoginFailed.
     */
    private boolean loggedIn = false;

    public final void addListener(ChatCanvas listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(ChatCanvas listener) {
        listeners.removeElement(listener);
    }

    /**
     * Connects and logs in on the session's own thread; the listeners hear yahooLoggedIn or
     * yahooLoginFailed.
     */
    public final void login(String user, String server, String password) {
        // The fields are assigned before Thread.start, which guarantees the new thread sees them.
        this.user = user;
        this.password = password;
        connection = new ChatSocketConnection();
        new Thread(this).start();
    }

    /**
     * Reads packets until receive returns null. A normal end is turned into an IOException at the
     * bottom, so a closed stream and a read error both reach the listeners through the same
     * handler.
     */
    public final void run() {
        try {
            connection.connect();
            Utf8Writer payload = new Utf8Writer();
            payload.writePair("1", user);
            send(payload, AUTH, 0);
            YmsgPacket packet;
            while ((packet = connection.receive()) != null) {
                // Masks the signed header int into a long, so an id of -1 becomes 4294967295
                // rather than a negative value.
                sessionId = packet.sessionId & 0xFFFFFFFFL;
                handlePacket(packet.service, packet.status, packet.values);
            }
            throw new IOException("Connection closed");
        } catch (IOException e) {
            ExceptionReport report = new ExceptionReport(this, e.getMessage(), e);
            for (int i = 0; i < listeners.size(); i++) {
                // Before the first presence packet, a failure counts as a failed login; after it,
                // the same failure counts as a disconnection.
                if (loggedIn) {
                    ((ChatCanvas) listeners.elementAt(i)).yahooDisconnected(report);
                } else {
                    ((ChatCanvas) listeners.elementAt(i)).yahooLoginFailed(report);
                }
            }
        }
    }

    private void handlePacket(int service, int status, String[] values) throws IOException {
        switch (service) {
            case AUTH: {
                // The challenge under key 94 is answered twice in a single AUTHRESP: the plain
                // hash goes under key 6 and the crypt-based hash under key 96.
                String challenge = value(values, "94");
                Utf8Writer payload = new Utf8Writer();
                payload.writePair("0", user);
                payload.writePair("6", response(user, password, challenge, false));
                payload.writePair("96", response(user, password, challenge, true));
                payload.writePair("1", user);
                send(payload, AUTHRESP, 0);
                break;
            }
            case AUTHRESP: {
                // Key 66 picks the reason text. 13 gives the password message and 3 the unknown-ID
                // one; anything else reads as Error followed by the code, so a missing key prints
                // as Error null.
                String code = value(values, "66");
                YahooEvent event = new YahooEvent(this, user, null,
                        "13".equals(code) ? "Incorrect password" : "3".equals(code) ? "Unknown ID" : "Error " + code, null);
                for (int i = 0; i < listeners.size(); i++) {
                    ((ChatCanvas) listeners.elementAt(i)).yahooLoginFailed(event);
                }
                connection.disconnect();
                break;
            }
            case LIST:
                readGroups(value(values, "87"));
                break;
            case LOGON:
            case STATUS_UPDATE:
            case LOGOFF: {
                // Every presence service is parsed the same way, and the first one also serves as
                // the sign that login succeeded.
                Vector buddies = readBuddies(values);
                if (!loggedIn) {
                    // The buddies online at login show their status in the groups.
                    loggedIn = true;
                    // Each group member whose name matches a reported buddy is swapped for that
                    // buddy object, so the groups carry status; unreported names keep the plain
                    // Buddy from readGroups. With 2 groups of 3 members and 4 buddies, this makes
                    // 24 name comparisons.
                    for (int g = 0; g < groups.length; g++) {
                        for (int m = 0; m < groups[g].members.size(); m++) {
                            for (int b = 0; b < buddies.size(); b++) {
                                if (((Buddy) buddies.elementAt(b)).name.equals(((Buddy) groups[g].members.elementAt(m)).name)) {
                                    groups[g].members.setElementAt(buddies.elementAt(b), m);
                                }
                            }
                        }
                    }
                    // Listeners hear of the login only after the merge, so yahooLoggedIn already
                    // sees groups carrying status.
                    for (int i = 0; i < listeners.size(); i++) {
                        ((ChatCanvas) listeners.elementAt(i)).yahooLoggedIn();
                    }
                }
                // A packet without any key 7 still completes the login above but produces no buddy
                // event.
                if (buddies.size() == 0) {
                    break;
                }
                BuddyEvent event = new BuddyEvent(this, buddies.size());
                for (int i = 0; i < buddies.size(); i++) {
                    event.setBuddy(i, (Buddy) buddies.elementAt(i));
                }
                for (int i = 0; i < listeners.size(); i++) {
                    ((ChatCanvas) listeners.elementAt(i)).updateBuddyStatus(event);
                }
                break;
            }
            case MESSAGE: {
                // The raw text is kept for the buzz test, while listeners receive the parser's
                // rendering of it.
                String text = value(values, "14");
                YahooEvent event = new YahooEvent(this, value(values, "5"), value(values, "4"),
                        parser.render(text), value(values, "15"));
                for (int i = 0; i < listeners.size(); i++) {
                    ChatCanvas listener = (ChatCanvas) listeners.elementAt(i);
                    // The buzz check comes first, so a <ding> with status 5 still arrives as a
                    // buzz; other messages with status 5 become notices.
                    if (text.equals("<ding>")) {
                        listener.receiveBuzz(event);
                    } else if (status == STATUS_OFFLINE) {
                        listener.receiveYahooNotice(event);
                    } else {
                        listener.receiveYahooMessage(event);
                    }
                }
                break;
            }
            case ADDBUDDY:
            case REMBUDDY: {
                // The event is built before the result check. Listeners hear of it only when key
                // 66 reads "0"; a missing key 66 also stops here, since "0".equals(null) is false.
                BuddyEvent event = new BuddyEvent(this, new Buddy(value(values, "7")), value(values, "65"));
                if (!"0".equals(value(values, "66"))) {
                    break;
                }
                for (int i = 0; i < listeners.size(); i++) {
                    if (service == ADDBUDDY) {
                        ((ChatCanvas) listeners.elementAt(i)).friendAdded(event);
                    } else {
                        ((ChatCanvas) listeners.elementAt(i)).friendRemoved(event);
                    }
                }
                break;
            }
            case AUTHORIZATION: {
                // 13 is "1" for an accepted and "2" for a rejected request; a new request has none.
                String answer = value(values, "13");
                YahooEvent event = new YahooEvent(this, value(values, "5"), value(values, "4"), value(values, "14"), null);
                for (int i = 0; i < listeners.size(); i++) {
                    // With no key 13, the request is new and goes to confirmFriendRequest. An
                    // answer of "2" reports a rejection, and any other value, "1" included,
                    // reaches no listener.
                    if (answer == null) {
                        ((ChatCanvas) listeners.elementAt(i)).confirmFriendRequest(event);
                    } else if (answer.equals("2")) {
                        ((ChatCanvas) listeners.elementAt(i)).friendRequestRejected(event);
                    }
                }
                break;
            }
            case FILETRANSFER: {
                // Key 20 is the same key sendFile uses for the upload address it sends.
                FileOffer event = new FileOffer(this, value(values, "5"), value(values, "4"),
                        value(values, "14"), null, value(values, "20"));
                for (int i = 0; i < listeners.size(); i++) {
                    ((ChatCanvas) listeners.elementAt(i)).confirmYahooFile(event);
                }
                break;
            }
        }
    }

    /**
     * The answer to the challenge: the Base64 of the MD5 of the password hash, the user and the
     * challenge. The password hash is the Base64 of the MD5 of the password, or with crypt set,
     * of its MD5 crypt.
     */
    private static String response(String user, String password, String challenge, boolean crypt) {
        // The crypt branch uses one constant salt for every user, so both hashes depend only on
        // the password.
        byte[] hash = crypt
                ? YahooBase64.md5(YahooBase64.md5CryptBytes(password, "$1$_2S43d5f"))
                : YahooBase64.md5String(password);
        // The inner hash is Base64-encoded again before the concatenation, so it enters the outer
        // digest as text, followed by the user name and the challenge. getBytes uses the platform
        // default charset.
        return YahooBase64.encodeToString(YahooBase64.md5Shared(
                (YahooBase64.encodeToString(hash) + user + challenge).getBytes()));
    }

    /**
     * Key 87 holds one line per group: the group name, a colon and the friends separated by
     * commas.
     */
    private void readGroups(String list) {
        Vector found = new Vector();
        int start = 0;
        // A null list leaves zero groups. For "A:x,y\nB:z\n", the list splits at each newline into
        // group A with x and y, then group B with z. After the last newline, start passes the
        // length and the loop stops.
        while (list != null && start < list.length()) {
            int end = list.indexOf('\n', start);
            if (end < 0) {
                end = list.length();
            }
            String line = list.substring(start, end);
            int colon = line.indexOf(':');
            // Lines with no colon are dropped, and so are lines whose colon comes first, which
            // would give an empty group name.
            if (colon > 0) {
                YahooGroup group = new YahooGroup(line.substring(0, colon));
                TokenEnumerator names = new TokenEnumerator(line.substring(colon + 1), ",");
                while (names.hasMoreTokens()) {
                    group.members.addElement(new Buddy(names.nextToken()));
                }
                found.addElement(group);
            }
            start = end + 1;
        }
        // The new array replaces the old one, and its members are all plain Buddy objects built
        // only from names.
        groups = new YahooGroup[found.size()];
        found.copyInto(groups);
    }

    /**
     * Each buddy starts at key 7, followed by its status (10), custom text (19) and busy flag
     * (47); a buddy without a status is offline.
     */
    private Vector readBuddies(String[] values) {
        Vector buddies = new Vector();
        Buddy buddy = null;
        // Pairs are read two at a time, and a trailing key without a value is skipped. Keys before
        // the first 7 are ignored because buddy is still null. For [7,a,10,2,7,b], the result is a
        // with status 2 and b with none.
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i].equals("7")) {
                buddy = new Buddy(values[i + 1]);
                buddies.addElement(buddy);
            } else if (buddy != null && values[i].equals("10")) {
                buddy.loadFrom(buddy.name, values[i + 1], null);
            } else if (buddy != null && values[i].equals("19")) {
                // Custom text and busy flag are set together, so each key passes the other's
                // current value to keep it unchanged.
                buddy.setCustomStatus(values[i + 1], buddy.busy ? "1" : "0");
            } else if (buddy != null && values[i].equals("47")) {
                buddy.setCustomStatus(buddy.customText, values[i + 1]);
            }
        }
        return buddies;
    }

    private static String value(String[] values, String key) {
        // Only even indexes are matched as keys, and the first match's value is returned. The
        // result is null when the key is absent or the array has fewer than two entries.
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i].equals(key)) {
                return values[i + 1];
            }
        }
        return null;
    }

    /**
     * Synchronized because both the session thread (the AUTH reply) and UI callers (sendMessage
     * and the others) write packets. Each packet carries the sessionId of the most recently
     * received packet.
     */
    private synchronized void send(Utf8Writer payload, int service, long status) throws IOException {
        connection.send(payload, service, status, sessionId);
    }

    public final void sendMessage(String to, String text) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", user);
        payload.writePair("5", to);
        payload.writePair("14", text);
        payload.writePair("97", "1");
        // This is the one send with status 1; every other call in this class sends status 0.
        send(payload, MESSAGE, 1);
    }

    /**
     * 0 is available, 1 be right back, 2 busy, 12 invisible.
     */
    public final void setStatus(long status) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("10", String.valueOf(status));
        send(payload, STATUS_UPDATE, 0);
    }

    public final void setStatusText(String text, boolean busy) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        // Sends status 99 together with the text under key 19 and the flag under key 47 as "1" or
        // "0". These are the same keys readBuddies reads from incoming presence.
        payload.writePair("10", "99");
        payload.writePair("19", text);
        payload.writePair("47", busy ? "1" : "0");
        send(payload, STATUS_UPDATE, 0);
    }

    public final void addFriend(String friend, String group, String message) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", user);
        payload.writePair("7", friend);
        payload.writePair("65", group);
        // A null message goes out as an empty string rather than being left out of the payload.
        payload.writePair("14", message == null ? "" : message);
        send(payload, ADDBUDDY, 0);
    }

    public final void removeFriend(String friend, String group) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", user);
        payload.writePair("7", friend);
        payload.writePair("65", group);
        send(payload, REMBUDDY, 0);
    }

    public final void acceptRequest(YahooEvent request) throws IOException {
        // An acceptance carries answer "1" with an empty reason, and a rejection carries "2" with
        // the caller's reason. These are the codes the AUTHORIZATION case reads under key 13.
        answerRequest(request, "1", "");
    }

    public final void rejectRequest(YahooEvent request, String reason) throws IOException {
        answerRequest(request, "2", reason);
    }

    private void answerRequest(YahooEvent request, String answer, String reason) throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", user);
        payload.writePair("5", request.getSender());
        payload.writePair("13", answer);
        payload.writePair("14", reason);
        send(payload, AUTHORIZATION, 0);
    }

    /**
     * Uploads the file to the file-transfer host and offers its address to the friend.
     */
    public final void sendFile(String to, InputStream data, String filename, String message) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open("http://" + NetworkConfig.getFileTransferHost()
                + "/upload?from=" + user + "&to=" + to + "&name=" + filename);
        String url;
        try {
            http.setRequestMethod(HttpConnection.POST);
            OutputStream out = http.openOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns 0 or -1. The output stream is closed before
            // the response code is requested.
            for (int n; (n = data.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            out.close();
            // A non-200 reply throws before any packet is sent, and the finally block still closes
            // the HTTP connection.
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Upload failed: " + http.getResponseCode());
            }
            // The reply body, decoded as UTF-8 and trimmed, becomes the address sent to the friend
            // under key 20, with the file name under key 27.
            url = new String(readAll(http.openInputStream()), "UTF-8").trim();
        } finally {
            http.close();
        }
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", user);
        payload.writePair("5", to);
        payload.writePair("14", message);
        payload.writePair("20", url);
        payload.writePair("27", filename);
        send(payload, FILETRANSFER, 0);
    }

    /**
     * Downloads an offered file from its address.
     */
    public final byte[] fetchFile(FileOffer offer) throws IOException {
        // The offer's location text is opened directly as the URL. A non-200 status throws, and
        // the finally block closes the connection either way.
        HttpConnection http = (HttpConnection) Connector.open(offer.locationText);
        try {
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Download failed: " + http.getResponseCode());
            }
            return readAll(http.openInputStream());
        } finally {
            http.close();
        }
    }

    /**
     * Reads to the end in 1 KB chunks and closes the given stream, so callers cannot reuse it
     * afterwards. An empty body gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Only sends the LOGOFF packet with the user under key 0; it does not disconnect, which is
     * close()'s job.
     */
    public final void logout() throws IOException {
        Utf8Writer payload = new Utf8Writer();
        payload.writePair("0", user);
        send(payload, LOGOFF, 0);
    }

    /**
     * An IOException from disconnect is discarded and never reaches the caller.
     */
    public final void close() {
        try {
            connection.disconnect();
        } catch (IOException e) {
        }
    }
}
