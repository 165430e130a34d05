import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a string into tokens, like java.util.StringTokenizer, which MIDP
 * does not have. A second set of delimiters can be given.
 */
public final class TokenEnumerator implements Enumeration {

    // Configuration of the Tokenizer
    public String source;       // the string to parse
    public int sourceLength;    // cached length of source

    public String delimiters;   // list of delimiter chars
    public String extraDelimiters; // second list of delimiter chars

    // Current state of the Tokenizer
    public int position;        // the current position in source, -1 at the end
    public boolean atDelimiter;    // is pos currently at a token delimiter?
    // This is the largest delimiter value for fast comparisons
    public char maxDelimiterChar;
    public boolean returnDelimiters; // whether tokenizer should return tokens
    // that are delimiters
    public int maxPosition;     // the position when the delimiters were set
    /**
     * nextToken keeps this current by decrementing it. It is reset to -1 whenever the delimiters
     * or the return flag change.
     */
    public int cachedTokenCount;   // the count of tokens we can yet return,
    // -1 if unknown

    /**
     * Construct a new TokenEnumerator that does not return delimiters.
     */
    private TokenEnumerator(String aSource, String aDelimiters,
            String extraDelimiters) {
        this(aSource, aDelimiters, extraDelimiters, false);
    }

    /**
     * Construct a new TokenEnumerator with a source String and the delimiters.
     */
    private TokenEnumerator(String aSource, String aDelimiters,
            String extraDelimiters, boolean returnDelimiters) {
        setDelimiters(aDelimiters, extraDelimiters);
        initSource(aSource);
        setReturnDelimiters(returnDelimiters);
    }

    /**
     * Construct a new TokenEnumerator with a source String and a delimiters
     * String.
     */
    public TokenEnumerator(String aSource, String aDelimiters) {
        // This constructor never returns delimiters and has no extra delimiters, so runs of
        // delimiters collapse: "a,,b" with "," gives "a" and "b".
        this(aSource, aDelimiters, null);
    }

    /**
     * Internal initialization method. Checks the validity (non-null) of the
     * source, stores a local pointer to it, resets the pointer to the beginning,
     * and sets various related state variables.
     *
     * @param aSource Stores the String to be parsed.
     */
    private void initSource(String aSource) {
        if (aSource == null) {
            throw new NullPointerException();
        }
        source = aSource;
        sourceLength = source.length();
        atDelimiter = false;
        // An empty source starts at -1, the end marker, so it has no tokens at all.
        position = sourceLength > 0 ? 0 : -1;
        maxPosition = 0;
        cachedTokenCount = -1;
    }

    /**
     * Internal method. Stores the delimiters Strings and updates the state
     * accordingly.
     *
     * @param aDelimiters String used as parsing delimiters.
     */
    private void setDelimiters(String aDelimiters,
            String aExtraDelimiters) {
        delimiters = aDelimiters;
        extraDelimiters = aExtraDelimiters;

        maxPosition = position != -1 ? position : sourceLength;

        // The largest delimiter char is cached, so characters above it can
        // quickly be excluded as delimiters

        maxDelimiterChar = (char) 0;
        // Extra delimiters raise the cached maximum too, so the quick "above maximum" test never
        // excludes one of them.
        for (int i = 0; (delimiters != null) && (i < aDelimiters.length()); i++) {
            if (maxDelimiterChar < aDelimiters.charAt(i)) {
                maxDelimiterChar = aDelimiters.charAt(i);
            }
        }
        for (int i = 0; (extraDelimiters != null) && (i < aExtraDelimiters.length()); i++) {
            if (maxDelimiterChar < aExtraDelimiters.charAt(i)) {
                maxDelimiterChar = aExtraDelimiters.charAt(i);
            }
        }
        cachedTokenCount = -1;
    }

    /**
     * Tells if there are more tokens available in the source String. This does not
     * advance over tokens.
     *
     * @return if there is at least one more token in the source String.
     */
    public final boolean hasMoreTokens() {
        // Use the cached count if known
        if (cachedTokenCount == 0) {
            return false;
        } else if (cachedTokenCount > 0) {
            return true;
        }

        // Save the state so it can be restored afterwards
        int oldPosition = position;
        boolean oldAtDelimiter = atDelimiter;

        // Advance until a token is found or the state stops changing
        for (;;) {
            int oldTokenStart = position;
            boolean oldTokenAtDelimiter = atDelimiter;
            boolean tokenExists = advanceToken();

            // An unchanged state means the end was reached. The saved state is restored on both
            // exits, so checking consumes nothing.
            if ((oldTokenStart == position)
                    && (oldTokenAtDelimiter == atDelimiter)) {
                position = oldPosition;
                atDelimiter = oldAtDelimiter;
                return false;
            } else if (tokenExists) {
                position = oldPosition;
                atDelimiter = oldAtDelimiter;
                return true;
            }
        }
    }

    /**
     * Returns the next token.
     *
     * @exception java.util.NoSuchElementException if there are no more tokens
     */
    public final String nextToken() {
        // Try to advance a token to get the next token
        int oldPosition = position;
        boolean oldAtDelimiter = atDelimiter;
        boolean tokenExists = advanceToken();

        // Steps that pass no token, such as skipping a plain delimiter, repeat until a token is
        // passed or the state stops changing, which means the end.
        while (true) {
            if ((oldPosition != position) || (oldAtDelimiter != atDelimiter)) {
                if (tokenExists) {
                    String returnToken;

                    // Only a known count is decremented, so -1 keeps meaning "unknown".
                    if (cachedTokenCount >= 0) {
                        cachedTokenCount--;
                    }

                    if (atDelimiter) {
                        // at a delimiter => return the empty string
                        returnToken = "";
                    } else // otherwise we are in the middle of a token

                    {
                        // A position of -1 means the token runs to the end of the source.
                        returnToken = source.substring(oldPosition,
                                position != -1 ? position : sourceLength);
                    }

                    return returnToken;
                }

                oldPosition = position;
                oldAtDelimiter = atDelimiter;
                tokenExists = advanceToken();
            } else {
                break;

            }
        }

        throw new NoSuchElementException();
    }

    /**
     * Returns the number of tokens that have not been returned yet.
     * <p>
     * Note that calling this method does not advance over any tokens.
     *
     * @return the number of tokens yet to be returned
     */
    public final int countTokens() {
        // Use the cached count if known
        if (cachedTokenCount >= 0) {
            return cachedTokenCount;
        }

        // Store initial token state
        int oldPosition = position;
        boolean oldAtDelimiter = atDelimiter,
                tokenExists = true;

        // Calculate # of tokens the slow way
        int tokenCount = 0;
        while (true) {
            // Compare if state is still the same
            int oldTokenStart = position;
            boolean oldTokenAtDelimiter = atDelimiter;
            tokenExists = advanceToken();
            if ((oldTokenStart == position) && (oldTokenAtDelimiter == atDelimiter)) {
                break;

            }
            // Count token if it exists
            if (tokenExists) {
                tokenCount++;
            }
        }

        // Now that we are done, we can restore the token-state (as if
        // nothing had happened)
        position = oldPosition;
        atDelimiter = oldAtDelimiter;
        // The count stays cached until the delimiters or the return flag change.
        cachedTokenCount = tokenCount;

        return tokenCount;
    }

    /**
     * Advances the state by one step, returns true if a token was passed.
     */
    private boolean advanceToken() {
        // With returnDelimiters, check for a delimiter token at the start position
        if (returnDelimiters && !atDelimiter
                && ((maxPosition == (position)) || (position == -1 && sourceLength == maxPosition))) {
            if (sourceLength == maxPosition) {
                atDelimiter = true;
                return true;
            } else {
                // Check if the position is at a delimiter
                char checkChar = source.charAt(position);
                if (((checkChar <= maxDelimiterChar) && (delimiters != null) && (delimiters.indexOf(checkChar) != -1))
                        || ((extraDelimiters != null) && (extraDelimiters.indexOf(checkChar) != -1))) {
                    atDelimiter = true;
                    return true;
                }
            }
        }

        int returnPos = 0;

        if (position == -1) {
            // At the end: a trailing delimiter gives one more token
            if (returnDelimiters && !atDelimiter && (sourceLength > 0)) {
                // Only with returnDelimiters: a delimiter as the last character yields a final
                // empty token.
                char checkChar = source.charAt(sourceLength - 1);
                if (((checkChar <= maxDelimiterChar) && (delimiters != null) && (delimiters.indexOf(checkChar) != -1))
                        || ((extraDelimiters != null) && (extraDelimiters.indexOf(checkChar) != -1))) {
                    atDelimiter = true;
                    return true;
                }
            }

            return false;
        }

        else {
            char curChar = source.charAt(position);
            // The empty token is reported first. The next call, with atDelimiter set, skips these
            // checks and consumes the delimiter itself.
            if (returnDelimiters && !atDelimiter && (position > (maxPosition))) {
                // Two delimiters in a row enclose an empty token
                char prevChar = source.charAt(position - 1);
                if ((curChar <= maxDelimiterChar)
                        && ((prevChar <= maxDelimiterChar))
                        && ((delimiters != null) && (delimiters.indexOf(curChar) != -1) || ((extraDelimiters != null) && (extraDelimiters.indexOf(curChar) != -1)))
                        && ((delimiters != null) && (delimiters.indexOf(prevChar) != -1) || ((extraDelimiters != null) && (extraDelimiters.indexOf(prevChar) != -1)))) {
                    atDelimiter = true;
                    return true;
                }
            }

            // position of the next delimiter, -1 if none
            returnPos = position < (sourceLength - 1) ? findDelimiter(position + 1) : -1;

            if ((curChar <= maxDelimiterChar)
                    && (((delimiters != null) && (delimiters.indexOf(curChar) != -1))
                    || ((extraDelimiters != null) && (extraDelimiters.indexOf(curChar) != -1)))) {
                // Extra delimiters end a token and are also returned as one-character tokens:
                // "a;b" with extra ";" gives "a", ";", "b".
                if ((extraDelimiters != null) && (extraDelimiters.indexOf(curChar) != -1)) {
                    // extra delimiter: step over it, a token was passed
                    atDelimiter = false;
                    position =
                            position < sourceLength - 1 ? position + 1 : -1;
                    return true;

                } else {
                    // plain delimiter: step over it, no token passed
                    atDelimiter = false;
                    position =
                            position < sourceLength - 1 ? position + 1 : -1;
                    return false;
                }
            } else {
                // Skip to the next delimiter
                position = returnPos;

                atDelimiter = false;
                return true;
            }
        }
    }

    /**
     * Same as hasMoreTokens().
     */
    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * Same as nextToken().
     */
    public final Object nextElement() {
        return nextToken();
    }

    /**
     * Internal method that moves the current pointer past any non-delimiter
     * characters.
     *
     * @param startPosition The String index to start looking for delimiters at.
     * @return The String index of the next delimiter, or -1 if there is none.
     */
    private int findDelimiter(int startPosition) {
        // startPosition must be a valid index. The result is -1 when the rest holds no delimiter,
        // e.g. "abc" from 1.
        int tokenPosition;
        tokenPosition = startPosition;
        char currentChar = source.charAt(tokenPosition);

        while ((currentChar > maxDelimiterChar)
                || ((delimiters == null) || (delimiters.indexOf(currentChar) == -1))
                && ((extraDelimiters == null) || (extraDelimiters.indexOf(currentChar) == -1))) {
            // If we've hit the end without a delimiter, return failure
            if (tokenPosition == (sourceLength - 1)) {
                return -1;
            }
            // Move ahead one character
            tokenPosition++;
            currentChar = source.charAt(tokenPosition);
        }
        return tokenPosition;
    }

    /**
     * Change the returnDelimiters tokenizer state to the value of the first
     * argument.
     *
     * @param aReturnDelimiters true if the Tokenizer should return its delimiters
     * as tokens, false otherwise
     */
    private void setReturnDelimiters(boolean aReturnDelimiters) {
        // The flag changes the token count, so the cache is dropped.
        cachedTokenCount = -1;
        returnDelimiters = aReturnDelimiters;
    }
}
