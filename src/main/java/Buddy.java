/**
 * A Yahoo! buddy: its name and status, with the custom status text and busy flag.
 */
public final class Buddy {

    public long status;
    public String name;

    // only kept for status 99:
    public boolean busy;
    public String customText;

    // accumulated shift
    private int offset = 0;

    private Buddy(String name, long status, boolean loggedin,
            boolean blocked) {
        init(name, status, loggedin, blocked);
    }

    public Buddy(String aName) {
        // Default status (offline), with neither login nor block flag.
        this(aName, 1515563606L, false, false);
    }

    /**
     *  Set the custom status text; busy is set if its text starts with '1'.
     */
    public final void setCustomStatus(String aCustomText, String isBusy) {
        customText = aCustomText;

        if (isBusy != null) {
            // An empty isBusy string throws StringIndexOutOfBoundsException, and null clears
            // busy.
            busy = isBusy.charAt(0) == '1';
        } else {
            busy = false;
        }
    }

    public final void shift(int deltaHours) {
        offset += deltaHours;
    }

    /**
     * Load a status from its text form.
     *
     * @param aName          the buddy name
     * @param aStatus        the status
     * @param someFlags      the special flags of the buddy
     */
    public final void loadFrom(String aName, String aStatus,
            String someFlags) {
        // 2 = login, 1 = block
        int flags = 0;
        if (someFlags != null) {
            // Non-numeric flag or status text throws NumberFormatException before any field
            // changes.
            flags = Integer.parseInt(someFlags);
        }
        init(aName,
                Long.parseLong(aStatus),
                (flags & 0x02) > 0,
                (flags & 0x01) > 0);
    }

    /**
     * Load a status with its flags given as separate texts.
     */
    public final void loadWithFlags(String aName, String aStatus,
            String someLogin, String someBlockage) {
        init(aName,
                Long.parseLong(aStatus),
                someLogin != null && someLogin.charAt(0) == '1',
                someBlockage != null && someBlockage.charAt(0) == '1');
    }

    private void init(String aName, long aStatus,
            boolean loggedin, boolean blocked) {
        name = aName;
        status = aStatus;

        // Loading any status other than 99 clears customText and busy, so setCustomStatus must
        // follow loading, not precede it.
        if (status != 99) {
            // clear the custom fields for any other status
            customText = null;
            busy = false;
        }
    }
}
