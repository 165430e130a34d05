import java.io.IOException;
import java.io.InputStream;

/**
 * <code>PrefetchInputStream</code>  allows an inputstream to take advantage of prefetching
 * to make reading from streams faster
 *
 */
public class PrefetchInputStream extends InputStream {

    /**
     * The source inputstream to read from
     */
    private InputStream source;

    /**
     * The prefetch buffer
     */
    private byte buf[];

    /**
     * The current position in the buffer
     */
    public int pos;

    /**
     * The end of the valid data in the buffer
     */
    public int limit;

    /**
     * Fills the buffer with more data prefetched from the source stream
     */
     private void fill(int inputLength) throws IOException {
         // Resets pos and limit first, so a read returning -1 or 0 leaves the buffer empty rather
         // than replaying old bytes.
         ensureOpen();
         pos = 0;
         limit = pos;

         // fill based on length asked
         int length = Math.min(buf.length - pos, inputLength);

         // try to read this many but only read as much as we can
         int available = source.available();
         // Widens the read to take everything already waiting, up to capacity; e.g. size 4096,
         // request 10, 300 available reads up to 300.
         if (available > length) {
             length = Math.min(buf.length - pos, available);
         }

         int n = source.read(buf, pos, length);
         if (n > 0) {
             limit  = n + pos;
         }
     }

    /**
     * read function from the prefetch stream - copies from the buffer
     * if available, otherwise refills it or reads directly from the source;
     * returns -1 when no data could be read
     */
     private int readBuffered(byte readBuffer[], int offset, int length) throws IOException {
          ensureOpen();
          /* Are there buffered bytes available? */
          int n = limit - pos;
          if (n <= 0) {
              // A request as large as the buffer skips it entirely, saving a copy.
              if (length >= buf.length) {
                  return source.read(readBuffer, offset, length);
              }
              fill(length);
              n = limit - pos;
              if (n <= 0) {
                  return -1;
              }
          }
          if (n < length) {
              length = n;
          }
          System.arraycopy(buf, pos, readBuffer, offset, length);
          pos += length;
          return length;
    }

    /**
     * Depending on the buffer state read from stream or the
     * buffer
     */
    public synchronized int read(byte readBuffer[], int offset, int length) throws IOException
    {
        ensureOpen();
        // Any negative term sets the sign bit of the OR, so one test catches a negative offset or
        // length, a range past the array end, or an overflowing sum.
        if ((offset | length | (offset + length) | (readBuffer.length - (offset + length))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        }

        int n = 0;
        for (;;) {
            int r = readBuffered(readBuffer, offset + n, length - n);
            if (r <= 0) {
                // End of stream yields -1 only when nothing was copied in this call.
                return (n == 0) ? r : n;
            }
            n += r;
            if (n >= length) {
                return n;
            }
            /* No bytes available?*/
            int available = source.available();
            // Stops once the source has nothing waiting, so a partial read returns instead of
            // blocking.
            if (available <= 0) {
                return n;
            }
        }
    }

    /**
     * Single byte read function
     */
    public int read() throws IOException {
        ensureOpen();

        if (pos >= limit) {
            fill(1);
            if (pos >= limit) {
                return -1;
            }
        }
        // Masks to 0..255 so a stored byte never collides with -1.
        return buf[pos++] & 0xff;
    }

    /**
     * Returns the number of bytes available
     */
    public int available() throws IOException {
        ensureOpen();
        int n = limit - pos;
        int a = source.available();
        return n + a;
    }
    /**
     * Ensures that the source inputstream is open
     */
    private void ensureOpen() throws IOException {
        // A null buffer marks the stream as closed.
        if (buf == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Creates a new prefetch inputstream with a default buffer size
     */
    public PrefetchInputStream(InputStream in) {
         this(in, 4096);
    }
    /**
     * Creates a new prefetch stream with given buffer size
     */
    public PrefetchInputStream(InputStream in, int size) {
        source = in;
        buf = new byte[size];
    }

    /**
     * Closes the stream
     */
    public void close() throws IOException {
       if (source != null) {
            try {
                source.close();
            } finally {
                // Nulled in finally so the stream counts as closed even if source.close throws.
                source = null;
                buf  = null;
            }
        }
    }
    /**
     * Mark/Reset is not supported
     */
    public boolean markSupported() {
        return false;
    }

    public long skip(long n) throws IOException {
        ensureOpen();
        if (n <= 0) {
            return 0;
        }
        // Skips only from the buffer, refilling once if empty; returns at most the bytes then
        // buffered.
        long avail = limit - pos;
        if (avail <= 0) {
            fill((int)n);
            avail = limit - pos;
            if (avail <= 0) {
                return 0;
            }
        }
        long skipped = (avail < n) ? avail : n;
        pos += skipped;
        return skipped;
    }
}
