/**
 * The event of one or more Buddy entries; only the single-entry constructor sets a group name.
 */
public final class BuddyEvent extends YahooEvent
{
    public Buddy[] buddies;
    public String   groupName;

    /**
     * Makes an array with size empty slots for the caller to fill through setBuddy; groupName
     * stays null.
     */
    public BuddyEvent (Object source, int size)
    {
        super (source);

        buddies = new Buddy[size];
        groupName = null;
    }

    /**
     * Single-entry form: one slot holding the buddy, plus its group.
     */
    public BuddyEvent (Object source, Buddy buddy, String groupName)
    {
        this (source, 1);

        setBuddy (0, buddy);

        this.groupName = groupName;
    }

    public final void     setBuddy (int i, Buddy buddy)
    {
        buddies[i] = buddy;
    }

    public final Buddy getBuddy ()
    {
        return buddies[0];
    }

    public final String    getBuddyName ()
    {
        return buddies[0].name;
    }

    /**
     * A multi-entry event prints only its size; otherwise the first buddy and the group are shown.
     */
    public final String toString ()
    {
        return super.toString () + (buddies.length > 1
        ? " list(size):" + buddies.length
        : " friend:" + buddies[0].name + " group:" + groupName);
    }
}
