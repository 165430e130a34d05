import java.util.Stack;

/**
 * This class is a parser/renderer for a quick pseudo-HTML markup language mixed with raw ANSI terminal escape
 * codes
 */
public final class AnsiMarkupParser {
    public char[] input;
    public StringBuffer textBuffer = new StringBuffer();
    public int pos;
    public Stack nodeStack = new Stack();
    
    /**
     * Parses the input into a root node. Tags ("<...>") and ANSI escape sequences ("ESC[...m") are skipped;
     * the text between them is collected into child text nodes of the root.
     */
    private synchronized TextNode parse(String s) {
        input = s.toCharArray();
        textBuffer.setLength(0);
        nodeStack.removeAllElements();
        pos = 0;

        TextNode root = new TextNode(-1);
        nodeStack.push(root);

        while ( pos < input.length ) {
            if ( matchesAt( "<" ) ) {
                consumeTag();
            } else if ( matchesAt( "\u001B[" ) ) {
                consumeAnsiSequence();
            } else {
                textBuffer.append( input[pos] );
            }

            pos++;
        }

        flushText();

        return root;
    }
    
    /** Convenience function for one-off parsing */
    public final String render(String s) {
        TextNode root = parse(s);
        return root.toText();
    }

    /**
     * Consume an ANSI sequence (e.g. ESC[1;31m)
     */
    private void consumeAnsiSequence() {
        flushText();

        pos += 2;
        while ( true ) {
            pos = indexOfUnquoted( 'm' );
            break;
        }
    }

    private void consumeTag() {
        flushText();

        pos += 1;

        while ( true ) {
            pos = indexOfUnquoted( '>' );
            break;
        }
    }

    private void flushText() {
        if ( textBuffer.length() > 0 ) {
            TextNode top = (TextNode)nodeStack.peek();
            top.addChild(new TextNode(0, textBuffer.toString()));
            textBuffer = new StringBuffer();
        }
    }

    /** Returns the index of the next c outside double quotes, or the input length if there is none. */
    private int indexOfUnquoted(char c) {
        boolean inQuotes = false;
        int i = pos;

        while ( i < input.length ) {
            if ( input[ i ] == c && !inQuotes ) {
                break;
            }

            if ( input[ i ] == '"' ) {
                inQuotes = !inQuotes;
            }

            i++;
        }

        return i;
    }

    private boolean matchesAt(String s) {
        for ( int i = 0; i < s.length(); i++ ) {
            if ( pos + i >= input.length ) {
                return false;
            }

            char c = input[ pos + i ];

            if ( c >= 'A' && c <= 'Z' ) {
                c = Character.toLowerCase(c);
            }

            if ( c != s.charAt( i ) ) {
                return false;
            }
        }

        return true;
    }
};
