// Exception info: message type

public final class ExceptionReport extends YahooEvent
{
    public Exception cause;

    /**
     * The message goes into the inherited message field, and the exception behind it is kept in
     * cause.
     */
    public ExceptionReport (Object source, String message, Exception cause)
    {
        super (source);

        this.message = message;
        this.cause = cause;
    }

    public final String toString ()
    {
        // Calls toString on cause, so cause must be non-null.
        return "Exception: message=\"" + message + "\" type=" + cause.toString ();
    }
}
