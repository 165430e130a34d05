/**
 * A ChatException built from message text; the code argument is accepted but not stored.
 */
public class CodedException extends ChatException
{
    public CodedException (String text)
    {
        super (text);
    }

    public CodedException (String text, long code)
    {
        this (text);
    }
}
