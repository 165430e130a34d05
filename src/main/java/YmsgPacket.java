/**
 * One YMSG packet as YmsgPacketReader reads it: the header fields and the body as
 * String[] values holding key, value, key, value, ...
 * The version comes from header byte 5, the service from bytes 10-11, the status from bytes
 * 12-15 and the session id from bytes 16-19.
 */
public final class YmsgPacket {
    public String magic;
    public int version;
    public int length;
    public int service;
    public int status;
    public int sessionId;
    public String[] values;
}
