/**
 * SHA-1 over bytes fed through update; digest pads, returns 20 bytes and resets for reuse.
 */
public final class Sha1 {
    // Total number of message bits processed so far.
    public long bitCount;
    // The algorithm operates on an internal state, which is depicted
    // by 160 bits of output. The state is reset to its initial value
    // for every new message. It starts with
    // H0 = 0x67452301;H1 = 0xEFCDAB89;H2 = 0x98BADCFE;H3 = 0x10325476;
    // H4 = 0xC3D2E1F0.
    private int[] state = new int[5]; // 160(5*32) bits

    // Array index 0..15 holds the words of the current 64 byte block.
    // Index 16..79 are defined as words whose values are derived from
    // preceding words.
    private int[] words = new int[80];

    // Represents the current offset within block.
    private int blockPos;

    // Padding: a single "1" bit followed by zero bytes.
    private static final byte[] s_paddingOne = new byte [] {(byte)0x80};
    private static final byte[] s_paddingZero = new byte [] {0x00};

    /**
     * Round constants: s_k1 for rounds 0-19, s_k2 for 20-39, s_k3 for 40-59, s_k4 for 60-79.
     */
    private static final int s_k1 = 0x5A827999;
    private static final int s_k2 = 0x6ED9EBA1;
    private static final int s_k3 = 0x8F1BBCDC;
    private static final int s_k4 = 0xCA62C1D6;

    public Sha1 ()
    {
        this.initState();
        this.clearWords();
    }

    public final void reset ()
    {
        this.bitCount = 0;
        this.blockPos = 0;
        this.initState();
        this.clearWords();
	}

	/**
	 * Updates the hash based on the byte array datum.
	 */
    public final void update (byte[] datum)
{
        this.updateRange (datum, 0, datum.length);
    }

    private void updateRange (byte[] datum, int offset, int count)
    {
		for (int curIndex = offset; curIndex < count; curIndex++) {
			// Packs bytes big-endian, four per word: 0x61,0x62,0x63,0x64 gives 0x61626364. Four
			// shifts push out the previous block's word, so words need no clearing between blocks.
			this.words[this.blockPos / 4] <<= 8;
			this.words[this.blockPos / 4] |= datum[curIndex] & 0xFF;
			this.blockPos++;
			// A full 64-byte block is compressed, then filling restarts at word 0.
			if (this.blockPos % 64 == 0) {
				this.processBlock ();
				this.blockPos = 0;
			}
			this.bitCount += 8;
		}
    }

    public final byte[] digest ()
    {

        // Close out the message by appending padding.

        // Message length in bits as a 64 bit big-endian value.
        byte[] lengthBytes = new byte[8];
        // Taken before padding, because updateRange also adds the padding bytes to bitCount.
        lengthBytes[0] = (byte) ((this.bitCount >> 56) & 0xFF);
		lengthBytes[1] = (byte) ((this.bitCount >> 48) & 0xFF);
		lengthBytes[2] = (byte) ((this.bitCount >> 40) & 0xFF);
		lengthBytes[3] = (byte) ((this.bitCount >> 32) & 0xFF);

		lengthBytes[4] = (byte) ((this.bitCount >> 24) & 0xFF);
		lengthBytes[5] = (byte) ((this.bitCount >> 16) & 0xFF);
		lengthBytes[6] = (byte) ((this.bitCount >> 8) & 0xFF);
        lengthBytes[7] = (byte) ((this.bitCount >> 0) & 0xFF);

        // Append one "1" bit.
		this.updateRange (s_paddingOne, 0, s_paddingOne.length);

		// Pad with zeros until 56 bytes of the block are filled
		while (this.blockPos != 56) {
			// If the one bit lands at or past offset 56, zeros run into the next block; the 8
			// length bytes then complete the final block.
			this.updateRange (s_paddingZero, 0, s_paddingZero.length);
		}

        // Append message length.
		this.updateRange (lengthBytes, 0, lengthBytes.length);

        // Convert output
        byte[] result = new byte[20]; // 160 / 8
        // Emits each state word big-endian by taking its top byte and shifting left; this destroys
        // the state, which reset restores.
        for (int x = 0; x < result.length; x++) {
			// Take the top byte of the state word
			result[x] = (byte) (this.state[x / 4] >> 24);
            // Prepare for next...
			this.state[x / 4] <<= 8;
		}

		// Reset state
		this.reset();

		return result;
	}

    private void initState ()
    {
        this.state[0] = 0x67452301;
        this.state[1] = 0xEFCDAB89;
        this.state[2] = 0x98BADCFE;
        this.state[3] = 0x10325476;
        this.state[4] = 0xC3D2E1F0;
    }

    private void clearWords ()
    {
        for (int x = 0; x < this.words.length; x++) {
            this.words[x] = 0x00000000;
        }
    }

    private static int rotateLeft (int val, int bits)
    {
        // The unsigned shift keeps sign bits out of the rotated-in bits.
        return (val << bits) | (val >>> (32 - bits));
    }

    private void processBlock ()
    {
        // Dimension of words
        final int N = 80;
        // Derive words
        for (int t = 16; t <= N - 1; t++) {
            // Message schedule: words 16..79 are derived from the 16 block words.
            this.words[t] = rotateLeft (this.words[t - 3] ^ this.words[t - 8] ^ words[t - 14] ^ this.words[t - 16], 1);
		}

		int a = this.state[0];
		int b = this.state[1];
		int c = this.state[2];
		int d = this.state[3];
		int e = this.state[4];
        int temp;
        // Process words
        for (int t = 0; t <= 19; t++) {
            // d ^ (b & (c ^ d)) takes each bit from c where b is 1 and from d where b is 0.
            temp = ((d ^ (b & (c ^ d))) + e + rotateLeft (a, 5) + this.words[t] + s_k1);
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
            a = temp;
        }
        for (int t = 20; t <= 39; t++) {
            temp = ((b ^ c ^ d) + e + rotateLeft (a, 5) + this.words[t] + s_k2);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for (int t = 40; t <= 59; t++) {
            // Majority: a bit is set where at least two of b, c, d have it set.
            temp = ((b & c) | (d & (b | c))) + e + rotateLeft (a, 5) + this.words[t] + s_k3;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        for (int t = 60; t <= 79; t++) {
            temp = ((b ^ c ^ d) + e + rotateLeft (a, 5) + this.words[t] + s_k4);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        // Chain (H0, H1, H2, H3, H4)
        this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
        this.state[4] += e;
    }
}
