/**
 * Unchecked exception that carries the given token string as its message.
 */
public final class WbxmlException extends RuntimeException {
	public WbxmlException(String token) {
		super(token);
	}
}
