/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding), as CSP content and the record stores carry
 * binary data.
 */
public final class Base64Codec {

    /**
     * Digit values 0 to 63 in order, so a digit's index is the 6-bit value it stands for.
     */
    private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // Room for four characters per started group of three bytes: 4 bytes give (4 + 2) / 3 * 4
        // = 8 characters.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Up to three bytes are packed into one 24-bit number, with any missing byte left as
            // zero; & 0xFF stops negative bytes from spreading sign bits.
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(DIGITS.charAt(n >> 18 & 0x3F));
            out.append(DIGITS.charAt(n >> 12 & 0x3F));
            // With one byte left in the last group, only two digits carry data and two '=' follow,
            // so a single byte becomes "xx==".
            out.append(i + 1 < data.length ? DIGITS.charAt(n >> 6 & 0x3F) : '=');
            out.append(i + 2 < data.length ? DIGITS.charAt(n & 0x3F) : '=');
        }
        return out.toString();
    }

    /**
     * Characters outside the alphabet, such as line breaks, are skipped; decoding stops at '='.
     */
    public static byte[] decode(String text) {
        // An upper bound of three bytes per four characters; skipped characters make it too large,
        // so the result is trimmed to length at the end.
        byte[] out = new byte[text.length() * 3 / 4];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int digit = DIGITS.indexOf(c);
            if (digit < 0) {
                continue;
            }
            bits = bits << 6 | digit;
            if (++count == 4) {
                out[length++] = (byte) (bits >> 16);
                out[length++] = (byte) (bits >> 8);
                out[length++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // Leftover digits after the last full group: three digits hold 18 bits, of which the top
        // 16 are two bytes, and two digits hold 12 bits, one byte; a lone digit yields nothing.
        if (count == 3) {
            out[length++] = (byte) (bits >> 10);
            out[length++] = (byte) (bits >> 2);
        } else if (count == 2) {
            out[length++] = (byte) (bits >> 4);
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
