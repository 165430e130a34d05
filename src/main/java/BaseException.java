/**
 * Base of the events a YahooSession reports to its listener: who the event is addressed to,
 * who it comes from, its text and its time stamp.
 */
public class BaseException {
    public Object source;
    public String to;
    public String from;
    public String message;
    public String timestamp;

    public BaseException(Object source) {
        this.source = source;
    }

    public BaseException(Object source, String to, String from, String message, String timestamp) {
        this(source);
        this.to = to;
        this.from = from;
        this.message = message;
        this.timestamp = timestamp;
    }

    public final String getSender() {
        return from;
    }

    public String toString() {
        return "to:" + to + " from:" + from + " message:" + message + " timestamp:" + timestamp;
    }
}
