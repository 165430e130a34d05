//////////////////////////////////////////////////////////////////////////////
// 
// Md5Crypt
// This class provides an algorithm to crypt passwords
// in the MD5-based "$1$" format.
// 
//////////////////////////////////////////////////////////////////////////////
public final class Md5Crypt {
    
    /**
     * Appends len characters, taking the lowest 6 bits of word each time, low bits first; len 4
     * uses 24 bits and len 2 uses 12.
     */
    private static void appendBase64( StringBuffer out, int word, int len ) {
        while ( --len >= 0 ) {
            out.append((char)ALPHABET[word & 0x3F]);
            word >>= 6;
        }
    }

    /**
     * Returns "$1$", then the salt, then "$", then 22 characters (five groups of 4 plus one of 2).
     * Both key and salt become bytes through the platform default encoding.
     */
    public static String md5Crypt(String key, String salt) {
        // The salt string is split on "$"; the first token is discarded and the second becomes the
        // salt bytes.
        TokenEnumerator st = new TokenEnumerator( salt, "$" );
        st.nextToken();
        
        byte[]  keyBytes =  key.getBytes();
        byte[]  saltBytes = st.nextToken().getBytes();

        // context1 takes key, then "$1$", then salt; context2 builds a separate key+salt+key
        // digest that is mixed into context1 next.
        Md5Digest  context1 = new Md5Digest();

        context1.update( keyBytes );
        context1.update("$1$".getBytes() );
        context1.update( saltBytes );

        Md5Digest  context2 = new Md5Digest();

        context2.update( keyBytes );
        context2.update( saltBytes );
        context2.update( keyBytes );

        byte[]  buffer = context2.digest();

        // Feeds context2's digest into context1 in pieces of at most 16 bytes until key-length
        // bytes are fed; a 20-byte key feeds 16 bytes and then 4.
        int     rounds = keyBytes.length;
        while ( rounds > 0 ) {
            context1.update( buffer, 0, rounds > 16? 16 : rounds );
            rounds -= 16;
        }

        // A fresh zeroed array, so buffer[0] is a zero byte in the loop below.
        buffer = new byte[16];

        // Walks the bits of the key length from the lowest; a set bit adds one zero byte, a clear
        // bit adds the first key byte. Length 5 (binary 101) adds zero, key[0], zero.
        rounds = keyBytes.length;
        while ( rounds != 0 ) {
            if ( (rounds & 0x01) == 0x01 )
                context1.update( buffer, 0, 1 );
            else
                context1.update( keyBytes, 0, 1 );
            rounds >>>= 1;
        }

        StringBuffer out = new StringBuffer();
        out.append( "$1$" );
        out.append( new String( saltBytes ) );
        out.append( '$' );

        buffer = context1.digest();

        // Each of the 1000 rounds hashes anew: odd i opens with the key and closes with the
        // previous digest, even i does the reverse; salt is added unless i is a multiple of 3 and
        // the key unless i is a multiple of 7.
        for ( int i = 0; i < 1000; ++i ) {
            Md5Digest  context = new Md5Digest();

            if ( (i & 0x01) != 0 )
                context.update( keyBytes );
            else
                context.update( buffer );

            if ( i % 3 != 0 )
                context.update( saltBytes );

            if ( i % 7 != 0 )
                context.update( keyBytes );

            if ( (i & 0x01) != 0 )
                context.update( buffer );
            else
                context.update( keyBytes );

            buffer = context.digest();
        }

        int b,w[] = new int[16];
        // The two masks together keep all 8 bits, so each w holds the byte as 0..255 with no sign
        // extension.
        w[0] = (buffer[ 0] & 0x7f) | (buffer[ 0] & 0x80);
        w[1] = (buffer[ 1] & 0x7f) | (buffer[ 1] & 0x80);
        w[2] = (buffer[ 2] & 0x7f) | (buffer[ 2] & 0x80);
        w[3] = (buffer[ 3] & 0x7f) | (buffer[ 3] & 0x80);
        w[4] = (buffer[ 4] & 0x7f) | (buffer[ 4] & 0x80);
        w[5] = (buffer[ 5] & 0x7f) | (buffer[ 5] & 0x80);
        w[6] = (buffer[ 6] & 0x7f) | (buffer[ 6] & 0x80);
        w[7] = (buffer[ 7] & 0x7f) | (buffer[ 7] & 0x80);
        w[8] = (buffer[ 8] & 0x7f) | (buffer[ 8] & 0x80);
        w[9] = (buffer[ 9] & 0x7f) | (buffer[ 9] & 0x80);
        w[10] = (buffer[10] & 0x7f) | (buffer[10] & 0x80);
        w[11] = (buffer[11] & 0x7f) | (buffer[11] & 0x80);
        w[12] = (buffer[12] & 0x7f) | (buffer[12] & 0x80);
        w[13] = (buffer[13] & 0x7f) | (buffer[13] & 0x80);
        w[14] = (buffer[14] & 0x7f) | (buffer[14] & 0x80);
        w[15] = (buffer[15] & 0x7f) | (buffer[15] & 0x80);

        // Each group packs three digest bytes into 24 bits and emits them as 4 characters; the
        // byte order across groups is fixed and changing it changes every output.
        b = w[0] << 16 | w[6] << 8 | w[12];
        appendBase64( out, b, 4 );

        b = w[1] << 16 | w[7] << 8 | w[13];
        appendBase64( out, b, 4 );

        b = w[2] << 16 | w[8] << 8 | w[14];
        appendBase64( out, b, 4 );

        b = w[3] << 16 | w[9] << 8 | w[15];
        appendBase64( out, b, 4 );

        b = w[4] << 16 | w[10] << 8 | w[5];
        appendBase64( out, b, 4 );

        // The final byte alone gives 2 characters, of which only its 8 bits carry data.
        b = w[11];
        appendBase64( out, b, 2 );

        return out.toString();
    }

    /**
     * 64 characters, indexed by a 6-bit value in appendBase64.
     */
    public static final byte[] ALPHABET =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        .getBytes();

};
