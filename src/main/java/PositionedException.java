/**
 * An exception that tells at which position of an XML document it occurred,
 * with an optional cause.
 */
public final class PositionedException extends Exception {

    public Throwable cause;

    public PositionedException(String message, XmlTokenizer parser,
            Throwable causeException) {
        // Each part is left out when null: message "bad tag" with a parser and no cause gives "bad
        // tag (position:...) ".
        super((message == null ? "" : (message + " ")) + (parser == null ? "" : "(position:" + parser.getPositionDescription() + ") ") + (causeException == null ? "" : "caused by: " + causeException));
        cause = causeException;
    }

    /**
     * With a cause, only the message line and the cause's trace are printed, not this exception's
     * own trace.
     */
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
            return;
        }

        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            cause.printStackTrace();
        }
    }
}
