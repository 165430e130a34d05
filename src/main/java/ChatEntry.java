/**
 * One line of a Conversation. Types 0 and 1 are received (1 from a named group member), 2 is
 * sent, 3 is a received file ("name|cache index"), 4 a notice; types 3 and 4 are not saved.
 */
public final class ChatEntry {

    public int type;
    public String text;
    public String name;

    public ChatEntry(int type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * A group message from the member with this name.
     */
    public ChatEntry(String name, String text) {
        this(1, text);
        this.name = name;
    }
}
