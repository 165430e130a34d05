import java.io.IOException;

/**
 * A connection that carries YMSG packets for a YahooSession.
 */
public abstract class ChatConnection {
    public abstract void onEvent(YahooSession session);

    public abstract void connect() throws IOException;

    public abstract void disconnect() throws IOException;

    public abstract void send(Utf8Writer payloadWriter, int service, long status, long sessionId) throws IOException;

    public abstract YmsgPacket receive() throws IOException;
}
