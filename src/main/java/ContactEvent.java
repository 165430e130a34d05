/**
 * A change to the Chatbox contact lists that the server has confirmed, for
 * ChatHandler.handleContactEvent. type 0 adds user to list with value as its alias, 1 removes
 * user from list, 4 creates list with value as its name, 5 deletes list, 6 renames list to value,
 * and 30 is one half of a move: with a value it adds user to list, with null it removes it.
 */
public final class ContactEvent {
    public int type;
    public WvAddress list;
    public WvAddress user;
    public String value;

    public ContactEvent(int type, String list, String user, String value) {
        this.type = type;
        this.list = WvAddress.parse(list);
        this.user = WvAddress.parse(user);
        this.value = value;
    }
}
