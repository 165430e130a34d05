// Coded Exception with code 14

public final class ResultCodeException extends CodedException
{
    /**
     * Always passes code 14; name becomes the message text.
     */
    public ResultCodeException (String name, String value)
    {
        super (name, 14);
    }
}
