/**
 * Thrown when a packet cannot be parsed.
 */
public final class PacketParseException extends RuntimeException {

    /**
     * The token name is wrapped in a fixed message: "ping" gives "Bad parse of ping packet".
     */
    private PacketParseException(String tokenName) {
        super("Bad parse of " + tokenName + " packet");
    }

    /**
     * The flag and the cause are not used.
     */
    public PacketParseException(String message, boolean ignoreThis, Throwable cause) {
        this(message);
    }
}
