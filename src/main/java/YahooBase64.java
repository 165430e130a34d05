/**
 * Byte-to-text and hashing helpers. encodeToString maps bytes to a Base64-style string with its
 * own last two digits and padding. md5 and md5String go through Md5Digest.hash, and md5Shared
 * reuses sharedDigest.
 */
public class YahooBase64 {
    /**
     * md5Shared resets and reuses this one shared context, so calls must not overlap.
     */
    public static Md5Digest sharedDigest = new Md5Digest();

    // Base64 variant using '.' and '_' as the last two digits and '-' as padding.
    public static String encodeToString(byte[] data) {
        String result = "";
        int[] values = new int[data.length];
        int i = 0;
        while (i < data.length) {
            values[i] = data[i] & 0xFF;
            ++i;
        }
        // The largest multiple of 3 that fits: 5 bytes give 3 full bytes and 2 left over.
        int fullLength = values.length - values.length % 3;
        i = 0;
        while (i < fullLength) {
            // Each group of three bytes becomes four 6-bit indices. The bytes 0x4D 0x61 0x6E give
            // the indices 19, 22, 5 and 46, which is "TWFu".
            result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[i] >> 2);
            result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((values[i] << 4 & 0x30) + (values[i + 1] >> 4));
            result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((values[i + 1] << 2 & 0x3C) + (values[i + 2] >> 6));
            result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[i + 2] & 0x3F);
            i += 3;
        }
        // One leftover byte gives two characters plus "--", and two give three characters plus
        // "-". The output length is always a multiple of 4.
        switch (values.length - fullLength) {
            case 1: {
                result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[fullLength] >> 2);
                result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[fullLength] << 4 & 0x30);
                result += "--";
                break;
            }
            case 2: {
                result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[fullLength] >> 2);
                result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((values[fullLength] << 4 & 0x30) + (values[fullLength + 1] >> 4));
                result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[fullLength + 1] << 2 & 0x3C);
                result += "-";
            }
        }
        return result;
    }

    public static byte[] md5String(String value) {
        // getBytes uses the platform default encoding, so non-ASCII text may hash differently on
        // different devices.
        return YahooBase64.md5(value.getBytes());
    }

    public static byte[] md5(byte[] data) {
        return Md5Digest.hash(data);
    }

    public static byte[] md5Shared(byte[] data) {
        sharedDigest.reset();
        sharedDigest.update(data);
        return sharedDigest.digest();
    }

    public static byte[] md5CryptBytes(String password, String salt) {
        // Returns the bytes of the crypt result string, not a raw digest.
        return Md5Crypt.md5Crypt(password, salt).getBytes();
    }
}
