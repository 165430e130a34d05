/**
 * A file a friend offers: the event with the address the file can be fetched from.
 */
public final class FileOffer extends YahooEvent {

    public Uri location = null;   // null if the location text is no valid uri
    public String locationText;

    public FileOffer(final Object origin,
            final String className, final String methodName,
            final String errorText, final String code,
            final String whereText) {
        super(origin, className, methodName, errorText, code);

        // A whereText that is not a valid Uri leaves location null, and the raw text is still kept
        // in locationText.
        try {
            location = new Uri(whereText);
        } catch (UriSyntaxException e) {
            location = null;
        }

        locationText = whereText;
    }

    public final String toString() {
        // Prints the parsed location, so an unparsable one shows as "null".
        return super.toString() + " location:" + location;
    }
}
