/*
 * Parses packets from a stream. readPacket reads a 20-byte header and decodes the big-endian
 * length, service, status and session id. It then checks the magic, reads the body of that length
 * and splits it into strings at separator pairs. It returns null when the stream ends and throws
 * an IOException on a bad magic.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class YmsgPacketReader
extends PrefetchInputStream {
    public YmsgPacketReader(InputStream inputStream) {
        super(inputStream);
    }

    public final YmsgPacket readPacket() throws IOException {
        YmsgPacket packet = new YmsgPacket();
        byte[] header = new byte[20];
        // readFully returns a negative value when the stream ends, so a header cut short yields
        // null.
        if (this.readFully(header) <= 0) {
            return null;
        }
        packet.magic = new StringBuffer().append((char)header[0]).append((char)header[1]).append((char)header[2]).append((char)header[3]).toString();
        // The version comes from header byte 5 alone.
        packet.version = YmsgPacketReader.unsigned(header[5]);
        // A 16-bit length: the bytes 0x01 0x2C give 300.
        packet.length = (YmsgPacketReader.unsigned(header[8]) << 8) + YmsgPacketReader.unsigned(header[9]);
        packet.service = (YmsgPacketReader.unsigned(header[10]) << 8) + YmsgPacketReader.unsigned(header[11]);
        // Computed in int arithmetic, so a first byte of 0x80 or more gives a negative value.
        packet.status = (YmsgPacketReader.unsigned(header[12]) << 24) + (YmsgPacketReader.unsigned(header[13]) << 16) + (YmsgPacketReader.unsigned(header[14]) << 8) + YmsgPacketReader.unsigned(header[15]);
        packet.sessionId = (YmsgPacketReader.unsigned(header[16]) << 24) + (YmsgPacketReader.unsigned(header[17]) << 16) + (YmsgPacketReader.unsigned(header[18]) << 8) + YmsgPacketReader.unsigned(header[19]);
        // The magic is checked only after the header fields are decoded.
        if (!packet.magic.equals("YMSG")) {
            throw new IOException("Bad YMSG9 header");
        }
        Vector fields = new Vector();
        // A zero length makes readFully return 0, not a negative value, so the packet comes back
        // with no values.
        byte[] body = new byte[packet.length];
        if (this.readFully(body) < 0) {
            return null;
        }
        // Body fields are separated by the two-byte sequence 0xC0 0x80.
        int start = 0;
        int i = 0;
        // The loop stops one byte early so that i + 1 stays in range. After a match, i skips both
        // separator bytes. Bytes after the last separator are never added. For example, "1" C0 80
        // "abc" C0 80 gives "1" and "abc".
        while (i < body.length - 1) {
            if (YmsgPacketReader.unsigned(body[i]) == 192 && YmsgPacketReader.unsigned(body[i + 1]) == 128) {
                fields.addElement(new String(body, start, i - start, "UTF-8"));
                start = i + 1 + 1;
                ++i;
            }
            ++i;
        }
        packet.values = new String[fields.size()];
        int j = 0;
        while (j < fields.size()) {
            packet.values[j] = (String)fields.elementAt(j);
            ++j;
        }
        return packet;
    }

    private static int unsigned(byte value) {
        return value & 0xFF;
    }

    // Returns the number of bytes read, or a negative value when the stream ends early.
    private int readFully(byte[] buffer) throws IOException {
        int offset = 0;
        int count = 0;
        while (offset < buffer.length) {
            if ((count = super.read(buffer, offset, buffer.length - offset)) < 0) {
                // The result is always negative, even when no bytes were read: an end after 0
                // bytes gives -1, and an end after 7 bytes gives -8.
                return (offset + 1) * -1;
            }
            offset += count;
        }
        return offset;
    }
}
