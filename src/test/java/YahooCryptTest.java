/*
 * Checks Md5Digest, Md5Crypt and YahooBase64 against fixed expected strings, turning digests into
 * lowercase hex for comparison.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The challenge-response helpers against known values: RFC 1321 test suite, MD5 crypt as
 * OpenSSL's "passwd -1" gives it, and Base64 with '.', '_' and '-'.
 */
public class YahooCryptTest {

    private static String hex(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing with 0x100 always gives three hex digits, and substring(1) keeps the last
            // two. For example, byte 0x0A gives "10a" and then "0a".
            out.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return out.toString();
    }

    @Test
    public void md5() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(Md5Digest.hash("".getBytes())));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Md5Digest.hash("abc".getBytes())));
        // The 80-character input is longer than one 64-byte MD5 block.
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(YahooBase64.md5Shared(
                "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes())));
    }

    @Test
    public void md5Crypt() {
        assertEquals("$1$_2S43d5f$Cb/MEl/9lyqcT5fwKLPnX0", Md5Crypt.md5Crypt("password", "$1$_2S43d5f"));
        assertEquals("$1$saltsalt$8hdeS066Q24lOp0bsBLW7.",
                Md5Crypt.md5Crypt("a longer password with more than sixteen chars", "$1$saltsalt"));
    }

    @Test
    public void base64() {
        assertEquals("YWJj", YahooBase64.encodeToString("abc".getBytes()));
        // Standard Base64 gives "+/8=" for these bytes, so this one line checks all three
        // replacement characters.
        assertEquals("._8-", YahooBase64.encodeToString(new byte[] {(byte) 0xfb, (byte) 0xff}));
        assertEquals("....", YahooBase64.encodeToString(new byte[] {(byte) 0xfb, (byte) 0xef, (byte) 0xbe}));
        // A 16-byte digest encodes to 22 characters plus two padding characters, which appear as
        // "--".
        assertEquals("HzhwvidPbEmz4xoMZyiVfw--", YahooBase64.encodeToString(YahooBase64.md5String("apple")));
    }
}
