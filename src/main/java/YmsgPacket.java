/**
 * One YMSG packet as YmsgPacketReader reads it: the header fields and the body as
 * String[] values holding key, value, key, value, ...
 * YmsgPacketReader puts header byte 5 (the protocol version) in service, bytes 10-11 (the
 * YMSG service) in flags, bytes 12-15 (the status) in sessionId and bytes 16-19 (the session
 * id) in status.
 */
public final class YmsgPacket {
    public String magic;
    public int service;
    public int length;
    public int flags;
    public int sessionId;
    public int status;
    public String[] values;
}
