/**
 * Appends big-endian shorts, ints and byte ranges to a growable public byte array at a private
 * write position. Each write first calls ensureCapacity, which copies the array into a larger one
 * when needed, so the bytes reference changes after growth. The array ends with unused space, and
 * position is private, so the array alone does not show how many bytes were written.
 */
public final class ByteWriter
{
    public  byte[] bytes;
    private int    limit = 0;
    private int    position = 0;

    public ByteWriter (int desired)
    {
        this.bytes = new byte[desired];
        this.limit = this.bytes.length;
        this.position = 0;
    }

    private void ensureCapacity (int len)
    {
        if (this.position + len > this.limit) {
            if (this.position + len < this.bytes.length) {
                this.limit = this.bytes.length;
            } else {
                // Grows by about a quarter: 16 bytes become 16*5>>2 = 20.
                int newSize = this.bytes.length * 5;

                newSize >>= 2;
                // For a large write this is too little: with 16 bytes full and 10 more to write,
                // 20 < 26, so the size becomes 16 + (10*5>>2) = 28.
                if (newSize < this.bytes.length + len) {
                    newSize = this.bytes.length + ((len * 5) >> 2);
                }
                // Catches a size that shrank because bytes.length*5 overflowed int, falling back
                // to just the room needed.
                if (newSize < this.bytes.length) {
                    newSize = this.bytes.length + len;
                }

                byte[] newBuf = new byte[newSize];
                System.arraycopy (this.bytes, 0, newBuf, 0, this.bytes.length);
                this.bytes = newBuf;
                this.limit = this.bytes.length;
            }
        }
    }

    public final void writeBytes (byte[] buf, int off, int len)
    {
        this.ensureCapacity (len);
        System.arraycopy (buf, off, this.bytes, this.position, len);
        this.position += len;
    }

    public final void writeShort (int value)
    {
        this.ensureCapacity (2);
        // High byte first, so 0x1234 is stored as 0x12 then 0x34.
        this.bytes[this.position++] = (byte) ((value >>> 8) & 0xFF);
        this.bytes[this.position++] = (byte) ((value >>> 0) & 0xFF);
    }

    public final void writeInt (int value)
    {
        this.ensureCapacity (4);
        this.bytes[this.position++] = (byte) ((value >>> 24) & 0xFF);
        this.bytes[this.position++] = (byte) ((value >>> 16) & 0xFF);
        this.bytes[this.position++] = (byte) ((value >>> 8) & 0xFF);
        this.bytes[this.position++] = (byte) ((value >>> 0) & 0xFF);
    }
}
