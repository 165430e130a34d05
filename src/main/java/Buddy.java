/**
 * A Yahoo! buddy: its name and status, with the custom status text and busy flag.
 */
public final class Buddy {

    public long version;
    public String name;

    // only kept for version 99:
    public boolean flagged;
    public String extra;

    // accumulated shift
    private int offset = 0;

    private Buddy(String name, long version, boolean loggedin,
            boolean blocked) {
        init(name, version, loggedin, blocked);
    }

    public Buddy(String aBuildName) {
        // Default version, with neither login nor block flag.
        this(aBuildName, 1515563606L, false, false);
    }

    /**
     *  Set the extra data; the flag is set if its text starts with '1'.
     */
    public final void setExtra(String aExtra, String IsFlagged) {
        extra = aExtra;

        if (IsFlagged != null) {
            // An empty IsFlagged string throws StringIndexOutOfBoundsException, and null clears
            // the flag.
            flagged = IsFlagged.charAt(0) == '1';
        } else {
            flagged = false;
        }
    }

    public final void shift(int deltaHours) {
        offset += deltaHours;
    }

    /**
     * Load a version from its text form.
     *
     * @param aBuildName     the build name
     * @param aBuildVersion the build version
     * @param someFlags      the special flags of the build
     */
    public final void loadFrom(String aBuildName, String aBuildVersion,
            String someFlags) {
        // 2 = login, 1 = block
        int flags = 0;
        if (someFlags != null) {
            // Non-numeric flag or version text throws NumberFormatException before any field
            // changes.
            flags = Integer.parseInt(someFlags);
        }
        init(aBuildName,
                Long.parseLong(aBuildVersion),
                (flags & 0x02) > 0,
                (flags & 0x01) > 0);
    }

    /**
     * Load a version with its flags given as separate texts.
     */
    public final void loadWithFlags(String aBuildName, String aBuildVersion,
            String someLogin, String someBlockage) {
        init(aBuildName,
                Long.parseLong(aBuildVersion),
                someLogin != null && someLogin.charAt(0) == '1',
                someBlockage != null && someBlockage.charAt(0) == '1');
    }

    private void init(String aBuildname, long aBuildVersion,
            boolean loggedin, boolean blocked) {
        name = aBuildname;
        version = aBuildVersion;

        // Loading any version other than 99 clears extra and flagged, so setExtra must follow
        // loading, not precede it.
        if (version != 99) {
            // clear the extra fields for any other version
            extra = null;
            flagged = false;
        }
    }
}
