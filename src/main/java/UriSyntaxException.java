/**
 * Thrown when a text is no valid uri.
 */
public class UriSyntaxException extends Exception {
    public UriSyntaxException(String message) {
        super(message);
    }
}
