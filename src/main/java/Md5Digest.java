////////////////////////////////////////////////////////////////
//
//	Md5Digest
//	This class calculates the MD5 digest of byte arrays,
// 	as described in RFC 1321.
//
/////////////////////////////////////////////////////////////////
public final class Md5Digest {

    /**
     * The 4-byte buffer must exist before reset, which clears it; words is already allocated by
     * its field initializer.
     */
    public Md5Digest() {
        this.buffer = new byte[4];
        this.bufferLength = 0;
        this.reset();
    }

    public static int digestLength() {
        return 16;
    }

    /**
     * Writes 16 bytes at offset, so buffer needs at least offset+16 bytes. Padding changes the
     * state, and the reset afterwards makes the object ready for a new message.
     */
    public final int digest(byte[] buffer, int offset) {
        this.pad();
        writeIntLE(this.stateA, buffer, offset);
        writeIntLE(this.stateB, buffer, offset + 4);
        writeIntLE(this.stateC, buffer, offset + 8);
        writeIntLE(this.stateD, buffer, offset + 12);
        this.reset();
        return digestLength();
    }

    public final byte[] digest() {
        byte[] out = new byte[digestLength()];
        this.digest(out, 0);
        return out;
    }

    /**
     * One-shot helper: a fresh digest, one update, then the 16-byte result.
     */
    public static byte[] hash(byte[] data) {
        Md5Digest md5 = new Md5Digest();
        md5.update(data);
        return md5.digest();
    }

    public final void update(byte[] in) {
        this.update(in, 0, in.length);
    }

    /**
     * Three phases: bytes are fed one by one until the 4-byte buffer is empty, then whole 4-byte
     * words go straight from the input, then the rest goes byte by byte into the buffer. For 10
     * bytes on a fresh digest, two words are loaded and 2 bytes remain buffered, so byteCount is
     * 10.
     */
    public final void update(byte[] in, int offs, int len) {
        while ((this.bufferLength != 0) && (len > 0)) {
            this.updateByte(in[offs++]);
            len--;
        }
        // Uses > rather than >=, so a last run of exactly 4 bytes goes through the byte loop; the
        // result is the same because the buffer then fills and loads a word.
        while (len > this.buffer.length) {
            this.loadWord(in, offs);
            offs = offs + this.buffer.length;
            len = len - this.buffer.length;
            // Direct word loads bypass updateByte, so the byte count is advanced here instead.
            this.byteCount = this.byteCount + this.buffer.length;
        }
        while (len > 0) {
            this.updateByte(in[offs++]);
            len--;
        }
    }

    /**
     * The bit length is taken before padding, because the padding bytes also go through updateByte
     * and raise byteCount. With 10 bytes, bits is 80; 0x80 fills buffer slot 3, one zero completes
     * the word, and wordCount becomes 3 before the length is written.
     */
    private void pad() {
        long bits = this.byteCount << 3;
        this.updateByte((byte) 0x80);
        while (this.bufferLength != 0) {
            this.updateByte((byte) 0x00);
        }
        this.appendLength(bits);
        this.processBlock();
    }

    /**
     * Clears all buffered input and restores the four chaining values to the MD5 starting
     * constants.
     */
    public final void reset() {
        this.byteCount = 0;
        this.bufferLength = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
        this.stateA = 0x67452301;
        this.stateB = 0xEFCDAB89;
        this.stateC = 0x98BADCFE;
        this.stateD = 0x10325476;
        this.wordCount = 0;
        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * Used only with shift counts from 4 to 23, so neither shift is 0 or 32.
     */
    private static int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * F picks c where a is 0 and b where a is 1.
     */
    private static int roundF(int a, int b, int c) {
        return (a & b) | ((~a) & c);
    }

    /**
     * G picks a where c is 1 and b where c is 0.
     */
    private static int roundG(int a, int b, int c) {
        return (a & c) | (b & (~c));
    }

    private static int roundH(int a, int b, int c) {
        return a ^ b ^ c;
    }

    private static int roundI(int a, int b, int c) {
        return b ^ (a | (~c));
    }

    /**
     * Writes n low byte first, as MD5 requires for its output words.
     */
    private static void writeIntLE(int n, byte[] buffer, int offset) {
        buffer[offset] = (byte) n;
        buffer[offset + 1] = (byte) (n >>> 8);
        buffer[offset + 2] = (byte) (n >>> 16);
        buffer[offset + 3] = (byte) (n >>> 24);
    }

    /**
     * Collects one byte; each time four are buffered they become one little-endian word.
     */
    private void updateByte(byte b) {
        this.buffer[this.bufferLength++] = b;
        if (this.bufferLength == this.buffer.length) {
            this.loadWord(this.buffer, 0);
            this.bufferLength = 0;
        }
        this.byteCount = this.byteCount + 1;
    }

    /**
     * Reads four bytes as a little-endian int; the top byte needs no 0xFF mask because the shift
     * by 24 drops its sign-extension bits. At 16 words a 64-byte block is complete and is
     * compressed.
     */
    private void loadWord(byte[] in, int offs) {
        this.words[this.wordCount++] =
                (in[offs] & 0xFF) |
                        ((in[offs + 1] & 0xFF) << 8) |
                        ((in[offs + 2] & 0xFF) << 16) |
                        (in[offs + 3] << 24);
        if (this.wordCount == 16) {
            this.processBlock();
        }
    }

    /**
     * Words 14 and 15 must hold the length. If padding has already filled past word 14, that block
     * is compressed first and the length goes into a fresh zeroed block. 55 bytes fit in one final
     * block; 56 or 57 need an extra one.
     */
    private void appendLength(long bitLength) {
        if (this.wordCount > 14) {
            this.processBlock();
        }
        // The cast keeps the low 32 bits in word 14, and word 15 receives the high 32 bits.
        this.words[14] = (int) (bitLength & 0xffffffff);
        this.words[15] = (int) (bitLength >>> 32);
    }

    /**
     * Compresses the 16 loaded words into the chaining state through four rounds of 16 steps. Each
     * step adds a round function, one message word and an additive constant, rotates the sum, and
     * adds the neighbouring variable.
     */
    private void processBlock() {
        int t1 = 0, t2 = 0, t3 = 0, t4 = 0;
        t1 = this.stateA;
        t2 = this.stateB;
        t3 = this.stateC;
        t4 = this.stateD;
        // Round one uses F with shifts 7, 12, 17 and 22 and reads the words in order 0 to 15.
        t1 = t2 + rotateLeft(t1 + roundF(t2, t3, t4) + this.words[0] - 680876936, 7);
        t4 = t1 + rotateLeft(t4 + roundF(t1, t2, t3) + this.words[1] - 389564586, 12);
        t3 = t4 + rotateLeft(t3 + roundF(t4, t1, t2) + this.words[2] + 606105819, 17);
        t2 = t3 + rotateLeft(t2 + roundF(t3, t4, t1) + this.words[3] - 1044525330, 22);
        t1 = t2 + rotateLeft(t1 + roundF(t2, t3, t4) + this.words[4] - 176418897, 7);
        t4 = t1 + rotateLeft(t4 + roundF(t1, t2, t3) + this.words[5] + 1200080426, 12);
        t3 = t4 + rotateLeft(t3 + roundF(t4, t1, t2) + this.words[6] - 1473231341, 17);
        t2 = t3 + rotateLeft(t2 + roundF(t3, t4, t1) + this.words[7] - 45705983, 22);
        t1 = t2 + rotateLeft(t1 + roundF(t2, t3, t4) + this.words[8] + 1770035416, 7);
        t4 = t1 + rotateLeft(t4 + roundF(t1, t2, t3) + this.words[9] - 1958414417, 12);
        t3 = t4 + rotateLeft(t3 + roundF(t4, t1, t2) + this.words[10] - 42063, 17);
        t2 = t3 + rotateLeft(t2 + roundF(t3, t4, t1) + this.words[11] - 1990404162, 22);
        t1 = t2 + rotateLeft(t1 + roundF(t2, t3, t4) + this.words[12] + 1804603682, 7);
        t4 = t1 + rotateLeft(t4 + roundF(t1, t2, t3) + this.words[13] - 40341101, 12);
        t3 = t4 + rotateLeft(t3 + roundF(t4, t1, t2) + this.words[14] - 1502002290, 17);
        t2 = t3 + rotateLeft(t2 + roundF(t3, t4, t1) + this.words[15] + 1236535329, 22);
        // Round two uses G with shifts 5, 9, 14 and 20; the word index advances by 5 each step,
        // modulo 16.
        t1 = t2 + rotateLeft(t1 + roundG(t2, t3, t4) + this.words[1] - 165796510, 5);
        t4 = t1 + rotateLeft(t4 + roundG(t1, t2, t3) + this.words[6] - 1069501632, 9);
        t3 = t4 + rotateLeft(t3 + roundG(t4, t1, t2) + this.words[11] + 643717713, 14);
        t2 = t3 + rotateLeft(t2 + roundG(t3, t4, t1) + this.words[0] - 373897302, 20);
        t1 = t2 + rotateLeft(t1 + roundG(t2, t3, t4) + this.words[5] - 701558691, 5);
        t4 = t1 + rotateLeft(t4 + roundG(t1, t2, t3) + this.words[10] + 38016083, 9);
        t3 = t4 + rotateLeft(t3 + roundG(t4, t1, t2) + this.words[15] - 660478335, 14);
        t2 = t3 + rotateLeft(t2 + roundG(t3, t4, t1) + this.words[4] - 405537848, 20);
        t1 = t2 + rotateLeft(t1 + roundG(t2, t3, t4) + this.words[9] + 568446438, 5);
        t4 = t1 + rotateLeft(t4 + roundG(t1, t2, t3) + this.words[14] - 1019803690, 9);
        t3 = t4 + rotateLeft(t3 + roundG(t4, t1, t2) + this.words[3] - 187363961, 14);
        t2 = t3 + rotateLeft(t2 + roundG(t3, t4, t1) + this.words[8] + 1163531501, 20);
        t1 = t2 + rotateLeft(t1 + roundG(t2, t3, t4) + this.words[13] - 1444681467, 5);
        t4 = t1 + rotateLeft(t4 + roundG(t1, t2, t3) + this.words[2] - 51403784, 9);
        t3 = t4 + rotateLeft(t3 + roundG(t4, t1, t2) + this.words[7] + 1735328473, 14);
        t2 = t3 + rotateLeft(t2 + roundG(t3, t4, t1) + this.words[12] - 1926607734, 20);
        // Round three uses H with shifts 4, 11, 16 and 23; the word index advances by 3.
        t1 = t2 + rotateLeft(t1 + roundH(t2, t3, t4) + this.words[5] - 378558, 4);
        t4 = t1 + rotateLeft(t4 + roundH(t1, t2, t3) + this.words[8] - 2022574463, 11);
        t3 = t4 + rotateLeft(t3 + roundH(t4, t1, t2) + this.words[11] + 1839030562, 16);
        t2 = t3 + rotateLeft(t2 + roundH(t3, t4, t1) + this.words[14] - 35309556, 23);
        t1 = t2 + rotateLeft(t1 + roundH(t2, t3, t4) + this.words[1] - 1530992060, 4);
        t4 = t1 + rotateLeft(t4 + roundH(t1, t2, t3) + this.words[4] + 1272893353, 11);
        t3 = t4 + rotateLeft(t3 + roundH(t4, t1, t2) + this.words[7] - 155497632, 16);
        t2 = t3 + rotateLeft(t2 + roundH(t3, t4, t1) + this.words[10] - 1094730640, 23);
        t1 = t2 + rotateLeft(t1 + roundH(t2, t3, t4) + this.words[13] + 681279174, 4);
        t4 = t1 + rotateLeft(t4 + roundH(t1, t2, t3) + this.words[0] - 358537222, 11);
        t3 = t4 + rotateLeft(t3 + roundH(t4, t1, t2) + this.words[3] - 722521979, 16);
        t2 = t3 + rotateLeft(t2 + roundH(t3, t4, t1) + this.words[6] + 76029189, 23);
        t1 = t2 + rotateLeft(t1 + roundH(t2, t3, t4) + this.words[9] - 640364487, 4);
        t4 = t1 + rotateLeft(t4 + roundH(t1, t2, t3) + this.words[12] - 421815835, 11);
        t3 = t4 + rotateLeft(t3 + roundH(t4, t1, t2) + this.words[15] + 530742520, 16);
        t2 = t3 + rotateLeft(t2 + roundH(t3, t4, t1) + this.words[2] - 995338651, 23);
        t1 = t2 + rotateLeft(t1 + roundI(t2, t3, t4) + this.words[0] - 198630844, 6);
        t4 = t1 + rotateLeft(t4 + roundI(t1, t2, t3) + this.words[7] + 1126891415, 10);
        t3 = t4 + rotateLeft(t3 + roundI(t4, t1, t2) + this.words[14] - 1416354905, 15);
        t2 = t3 + rotateLeft(t2 + roundI(t3, t4, t1) + this.words[5] - 57434055, 21);
        t1 = t2 + rotateLeft(t1 + roundI(t2, t3, t4) + this.words[12] + 1700485571, 6);
        t4 = t1 + rotateLeft(t4 + roundI(t1, t2, t3) + this.words[3] - 1894986606, 10);
        t3 = t4 + rotateLeft(t3 + roundI(t4, t1, t2) + this.words[10] - 1051523, 15);
        t2 = t3 + rotateLeft(t2 + roundI(t3, t4, t1) + this.words[1] - 2054922799, 21);
        t1 = t2 + rotateLeft(t1 + roundI(t2, t3, t4) + this.words[8] + 1873313359, 6);
        t4 = t1 + rotateLeft(t4 + roundI(t1, t2, t3) + this.words[15] - 30611744, 10);
        t3 = t4 + rotateLeft(t3 + roundI(t4, t1, t2) + this.words[6] - 1560198380, 15);
        t2 = t3 + rotateLeft(t2 + roundI(t3, t4, t1) + this.words[13] + 1309151649, 21);
        t1 = t2 + rotateLeft(t1 + roundI(t2, t3, t4) + this.words[4] - 145523070, 6);
        t4 = t1 + rotateLeft(t4 + roundI(t1, t2, t3) + this.words[11] - 1120210379, 10);
        t3 = t4 + rotateLeft(t3 + roundI(t4, t1, t2) + this.words[2] + 718787259, 15);
        t2 = t3 + rotateLeft(t2 + roundI(t3, t4, t1) + this.words[9] - 343485551, 21);
        // The block result is added to the previous state rather than replacing it, which chains
        // the blocks together.
        this.stateA = this.stateA + t1;
        this.stateB = this.stateB + t2;
        this.stateC = this.stateC + t3;
        this.stateD = this.stateD + t4;
        // Reset the word count
        this.wordCount = 0;
        // The words are zeroed so that the zero padding and length placement in the next block can
        // rely on empty slots.
        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * The running chaining values, turned into the 16 output bytes by digest.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;

    /**
     * Holds up to 3 pending bytes between calls; bufferLength counts them.
     */
    private byte[] buffer;
    private int bufferLength;

    /**
     * The 64-byte block being assembled as 16 ints; wordCount is the next free slot.
     */
    private int[] words = new int[16];
    private int wordCount;
    /**
     * Total message bytes fed so far, used by pad for the length field.
     */
    private long byteCount;

};
