/*
 * Records every ChatHandler callback it receives from a ChatboxConnection as one pipe-joined
 * string in the public calls Vector. A test thread can then block in await until a call with a
 * given prefix turns up. The constructor registers the recorder as the connection's listener. List
 * names gathered by setListProperty are replayed whenever showNotice arrives with type 4: each
 * such notice asks the connection to load the next list, and loadComplete is called once the names
 * run out. The calls Vector is the lock and the wait/notify monitor for both record and await.
 */
import java.util.Vector;

/**
 * A ChatHandler that writes each callback down as "name|arg|arg..." and, like ChatCanvas, asks
 * the connection for each contact list in turn on showNotice(4, ...).
 */
public final class ImpsRecorder implements ChatHandler {
    /**
     * Tests read it, and may clear it, directly. Record appends to it under its own lock, so a
     * reader that also holds that lock sees whole entries.
     */
    public final Vector calls = new Vector();
    /**
     * Distinct list names in first-seen order. The contains check keeps a list reported twice from
     * being loaded twice in one pass.
     */
    private final Vector lists = new Vector();
    private ChatboxConnection connection;
    /**
     * Position in lists of the next list to request. A type-4 notice with text "0" resets it to
     * zero.
     */
    private int next;

    public ImpsRecorder(ChatboxConnection connection) {
        this.connection = connection;
        // Replaces any listener the connection already had, so every later callback lands in this
        // recorder.
        connection.listener = this;
    }

    public ChatboxConnection connection() {
        return connection;
    }

    private void record(String call) {
        synchronized (calls) {
            calls.addElement(call);
            // Wakes every thread blocked in await so each one rescans the whole Vector.
            calls.notifyAll();
        }
    }

    /**
     * Waits for a call that starts with the prefix and returns it; fails after ten seconds.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (calls) {
            while (true) {
                // Scans from the start each time and removes nothing, so the earliest matching
                // call is returned, and the same call matches again on a later await.
                for (int i = 0; i < calls.size(); i++) {
                    if (((String) calls.elementAt(i)).startsWith(prefix)) {
                        return (String) calls.elementAt(i);
                    }
                }
                // The remaining time is recomputed after each wake-up. For example, woken with no
                // match after 4 s, it waits at most 6 s more. The check comes before wait because
                // wait(0) would block with no limit.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + prefix + " in " + calls);
                }
                calls.wait(left);
            }
        }
    }

    public void showNotice(int type, String text) {
        record("showNotice|" + type + "|" + text);
        if (type == 4) {
            // With lists A and B known, notices "0", "1" and "2" request A, then B, then
            // loadComplete. A later "0" starts the same sequence again.
            if (text.equals("0")) {
                next = 0;
            }
            if (next < lists.size()) {
                connection.loadList((String) lists.elementAt(next++));
            } else {
                connection.loadComplete();
            }
        }
    }

    public void disconnected(String reason) { record("disconnected|" + reason); }
    public void handleContactEvent(ContactEvent e) {
        // A null event is still recorded, as the literal text null, so a test can match it.
        record(e == null ? "handleContactEvent|null" : "handleContactEvent|" + e.type + "|" + e.list + "|" + e.user + "|" + e.value);
    }
    public void confirmAddRequest(String user) { record("confirmAddRequest|" + user); }
    public void setListProperty(String list, String property, String value) {
        if (!lists.contains(list)) {
            lists.addElement(list);
        }
        record("setListProperty|" + list + "|" + property + "|" + value);
    }
    public void updateContact(String list, String user, String nick) { record("updateContact|" + list + "|" + user + "|" + nick); }
    public void receiveMessage(String from, String type, String encoding, String body) { record("receiveMessage|" + from + "|" + type + "|" + encoding + "|" + body); }
    public void receiveGroupMessage(String sender, String group, String type, String encoding, String body) { record("receiveGroupMessage|" + sender + "|" + group + "|" + type + "|" + body); }
    public void receivePrivateMessage(String member, String group, String type, String body) { record("receivePrivateMessage|" + member + "|" + group + "|" + body); }
    public void confirmFileOffer(String id, String from, String groupSender, int size) { record("confirmFileOffer|" + id + "|" + from + "|" + groupSender + "|" + size); }
    public void updatePresence(String user, String alias, boolean online, int availability, int mood, String message) {
        record("updatePresence|" + user + "|" + alias + "|" + online + "|" + availability + "|" + mood + "|" + message);
    }
    public void setBlocked(String user, boolean blocked) { record("setBlocked|" + user + "|" + blocked); }
    public void invitationRejected(String user) { record("invitationRejected|" + user); }
    public void updateGroup(String group, String name, String nick, String welcome, String owner, boolean joined) {
        record("updateGroup|" + group + "|" + name + "|" + nick + "|" + welcome + "|" + owner);
    }
    public void addSearchResult(String id) { record("addSearchResult|" + id); }
    public void updateGroupMember(String group, String member, int change) { record("updateGroupMember|" + group + "|" + member + "|" + change); }
    public void confirmInvitation(String id, String from, String group, String note) { record("confirmInvitation|" + id + "|" + from + "|" + group + "|" + note); }
    public void groupChatRemoved(String group) { record("groupChatRemoved|" + group); }
    public void showError(String message) { record("showError|" + message); }
}
