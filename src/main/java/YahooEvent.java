/**
 * Base of the events a YahooSession reports to its listener: who the event is addressed to,
 * who it comes from, its text and its time stamp.
 */
public class YahooEvent {
    public Object source;
    public String to;
    public String from;
    public String message;
    public String timestamp;

    public YahooEvent(Object source) {
        this.source = source;
    }

    public YahooEvent(Object source, String to, String from, String message, String timestamp) {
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
