/*
 * Opens a loopback listener on a free port, points ChatSocketConnection at it through system
 * properties, and uses the accepted socket as the far end for one packet each way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * ChatSocketConnection writes a YMSG packet byte for byte, and reads one back through
 * YmsgPacketReader into its fields.
 */
public class YmsgPacketTest {

    @Test
    public void writeAndRead() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("chatbox.yahooHost", "127.0.0.1");
        System.setProperty("chatbox.yahooPort", String.valueOf(server.getLocalPort()));
        ChatSocketConnection connection = new ChatSocketConnection();
        connection.connect();
        Socket peer = server.accept();

        Utf8Writer payload = new Utf8Writer();
        payload.writePair("1", "al");
        connection.send(payload, 6, 1, 0x01020304);
        byte[] sent = new byte[27];
        new DataInputStream(peer.getInputStream()).readFully(sent);
        // The 27 bytes are a 20-byte header followed by a 7-byte payload. The header holds, in
        // order: the magic, version 13, two zero bytes, length 7, service 6, status 1 and the
        // session id argument. Each payload string ends with the two bytes C0 80.
        assertArrayEquals(new byte[] {'Y', 'M', 'S', 'G', 0, 13, 0, 0, 0, 7, 0, 6, 0, 0, 0, 1, 1, 2, 3, 4,
                '1', (byte) 0xC0, (byte) 0x80, 'a', 'l', (byte) 0xC0, (byte) 0x80}, sent);

        OutputStream out = peer.getOutputStream();
        out.write(new byte[] {'Y', 'M', 'S', 'G', 0, 13, 0, 0, 0, 9, 0, (byte) 0xc6, 0, 0, 0, 5, 0, 0, 0x10, 1,
                '7', (byte) 0xC0, (byte) 0x80, (byte) 0xC3, (byte) 0xA9, 'v', 'a', (byte) 0xC0, (byte) 0x80});
        out.flush();
        YmsgPacket packet = connection.receive();
        assertEquals("YMSG", packet.magic);
        assertEquals(13, packet.version);
        assertEquals(9, packet.length);
        assertEquals(0xc6, packet.service);
        assertEquals(5, packet.status);
        assertEquals(0x1001, packet.sessionId);
        assertArrayEquals(new String[] {"7", "\u00e9va"}, packet.values);

        connection.disconnect();
        peer.close();
        server.close();
    }
}
