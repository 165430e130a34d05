/**
 * Holds one piece of text that is passed to its constructor.
 */
public final class Token {
    public String text;

    public Token(String text, int type) {
        this.text = text;
    }

}
