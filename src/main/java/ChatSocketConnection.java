/*
 * Carries chat packets over a raw TCP socket. connect() opens the socket and wraps its streams in
 * a YmsgPacketReader and a DataOutputStream. send() frames a payload behind a 20-byte header and
 * flushes it, and receive() returns the next parsed packet. send and receive need connect first,
 * because only connect sets the reader and writer.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ChatSocketConnection
extends ChatConnection
implements YmsgHeaders {
    private String host;
    private int port;
    private SocketConnection socket;
    private YmsgPacketReader reader;
    private DataOutputStream writer;
    /**
     * When true, connect uses only the port given to the constructor, with no fallback to other
     * ports.
     */
    private boolean explicitPort = false;

    private ChatSocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
        this.explicitPort = true;
    }

    /**
     * port starts at the first configured port, but clearing explicitPort makes connect try the
     * whole list.
     */
    public ChatSocketConnection() {
        this(NetworkConfig.getServerHost(), NetworkConfig.getPort());
        this.explicitPort = false;
    }

    @Override
    public final void onEvent(YahooSession session) {
    }

    public final void connect() throws IOException {
        if (!this.explicitPort) {
            int[] ports = NetworkConfig.getPorts();
            int index = 0;
            // Try each configured port until one accepts the connection.
            while (this.socket == null) {
                try {
                    this.socket = (SocketConnection)Connector.open(new StringBuffer("socket://").append(this.host).append(":").append(ports[index]).toString());
                    // Records the port that worked.
                    this.port = ports[index];
                }
                catch (IOException e) {
                    this.socket = null;
                    ++index;
                    if (index >= ports.length) {
                        throw e;
                    }
                }
            }
        } else {
            this.socket = (SocketConnection)Connector.open(new StringBuffer("socket://").append(this.host).append(":").append(this.port).toString());
        }
        this.reader = new YmsgPacketReader(this.socket.openInputStream());
        this.writer = new DataOutputStream(this.socket.openOutputStream());
    }

    public final void disconnect() throws IOException {
        if (this.socket != null) {
            this.socket.close();
        }
        this.socket = null;
    }

    /**
     * The header is 4 magic bytes, 4 version bytes, a 2-byte payload length, a 2-byte service, a
     * 4-byte status and a 4-byte session id, 20 bytes in all. A 30-byte payload therefore makes a
     * 50-byte packet.
     */
    public final void send(Utf8Writer payloadWriter, int service, long status, long sessionId) throws IOException {
        byte[] payload = payloadWriter.toBytes();
        int packetLength = 20;
        packetLength += payload.length;
        ByteWriter packet = new ByteWriter(packetLength);
        packet.writeBytes(magic, 0, 4);
        packet.writeBytes(versionHeader, 0, 4);
        packet.writeShort(payload.length & 0xFFFF);
        packet.writeShort(service & 0xFFFF);
        // Casting to int keeps only the low 32 bits of status and session id.
        packet.writeInt((int)status);
        packet.writeInt((int)sessionId);
        packet.writeBytes(payload, 0, payload.length);
        this.writer.write(packet.bytes);
        this.writer.flush();
    }

    /**
     * Returns null when the stream ends before a full header.
     */
    public final YmsgPacket receive() throws IOException {
        return this.reader.readPacket();
    }

}
