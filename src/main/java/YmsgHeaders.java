/**
 * Fixed header byte arrays; send writes magic, then versionHeader.
 */
public interface YmsgHeaders {
    public static final byte[] magic = new byte[]{89, 77, 83, 71};
    public static final byte[] versionHeader = new byte[]{0, 13, 0, 0};
    public static final byte[] statusHeader = new byte[]{13, 0, -56, 0};
}
