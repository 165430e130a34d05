/**
 * A uri of the form scheme:rest, kept as its text.
 */
public final class Uri {
    private String text;

    public Uri(String text) throws UriSyntaxException {
        if (text == null || text.indexOf(':') <= 0) {
            throw new UriSyntaxException("No valid uri: " + text);
        }
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
