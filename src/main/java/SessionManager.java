/**
 * Holds the Chatbox connection that is logged in or logging in, so that the login screen can end
 * it when it comes back.
 */
public final class SessionManager {
    static ChatboxConnection session;

    /**
     * Stops the connection's worker; it sends nothing more and calls no listener.
     */
    public static void disconnect() {
        if (session != null) {
            session.cancel();
            session = null;
        }
    }
}
