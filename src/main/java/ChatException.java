/**
 * Base class for checked exceptions with a message.
 */
public abstract class ChatException extends Exception {

    /**
     * Subclasses pass only a message, with no cause.
     */
    public ChatException(String message) {
        super(message);
    }
}
