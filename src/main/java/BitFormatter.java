/**
 * Binary text of numbers, for bit-packed fields.
 */
public final class BitFormatter {

    /**
     * The lowest width bits of value as '0' and '1' characters, most significant first.
     */
    public static String toBits(int value, int width) {
        StringBuffer bits = new StringBuffer(width);
        for (int i = width - 1; i >= 0; i--) {
            bits.append((value >> i & 1) == 0 ? '0' : '1');
        }
        return bits.toString();
    }
}
