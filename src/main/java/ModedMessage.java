/**
 * A ChatMessage that also carries a type string and an integer mode. The mode is parsed in the
 * constructor, so a non-numeric modeText throws NumberFormatException.
 */
public final class ModedMessage
                    extends ChatMessage {
      public String type;
      public int mode;

      public ModedMessage(Object owner, String sender, String recipient, String content, String type, String modeText) {
                        super(owner, sender, recipient, content);
                        this.type = type;
                        this.mode = Integer.parseInt(modeText);
      }

      @Override
      public final String toString() {
                        return super.toString() + " type:" + this.type + " mode:" + this.mode;
      }
}
