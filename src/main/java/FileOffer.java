/**
 * A file a friend offers: the event with the address the file can be fetched from.
 */
public final class FileOffer extends YahooEvent {

    public Uri location = null;   // null if the location text is no valid uri
    public String locationText;

    public FileOffer(final Object source,
            final String to, final String from,
            final String message, final String timestamp,
            final String address) {
        super(source, to, from, message, timestamp);

        // An address that is not a valid Uri leaves location null, and the raw text is still kept
        // in locationText.
        try {
            location = new Uri(address);
        } catch (UriSyntaxException e) {
            location = null;
        }

        locationText = address;
    }

    public final String toString() {
        // Prints the parsed location, so an unparsable one shows as "null".
        return super.toString() + " location:" + location;
    }
}
