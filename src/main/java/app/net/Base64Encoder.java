package app.net;

/**
 * Base64 encoder
 *
 */
public class Base64Encoder {

    private static final byte[] decodeTable;
    static final String  LINE_SEPARATOR = System.getProperty( "line.separator" );
    /**
     * encode alphabet
     */
    private static char[] alphabet = new char[64];
    /**
     * static initialization of the two static arrays.
     *
     */
    static {
        int i;
        char ch;
        // i carries across the loops to fill indices 0–25 with A–Z, 26–51 with a–z, 52–61 with
        // 0–9, then 62 with '+' and 63 with '/'.
        for( i=0, ch='A';ch<='Z';i++,ch++ ) {
            alphabet[i] = ch;
        }
        for( ch='a';ch<='z';i++,ch++ ) {
            alphabet[i] = ch;
        }
        for( ch='0';ch<='9';i++,ch++ ) {
            alphabet[i] = ch;
        }
        alphabet[i++] = '+';
        alphabet[i  ] = '/';
        // Indexed by character code 0–127. Characters outside the alphabet map to -1.
        decodeTable = new byte[128];
        for( i=0; i<decodeTable.length; i++ ) {
            decodeTable[i] = -1;
        }
        for( i=0; i<alphabet.length; i++ ) {
            decodeTable[alphabet[i]] = (byte)i;
        }
    }
    /**
     * Encodes the whole array.
     *
     * @param data byte[] of 8 bit binary data.
     * @return base64-encoded chars. No line breaks or other whitespace.
     */
    public static char[] encode( byte[] data ) {
        // data must not be null. An empty array gives an empty result.
        return encode( data,0,data.length );
    }
    /**
     * Convert a byte[] to a char[] suitable for moving as text
     * into XML CDATA, authorization string, etc.
     *
     * @param data     must not be null
     * @param offset   take bytes from data starting with this index.
     * @param dataLength     >0 take this many bytes from data.
     * @return base64 chars. No line breaks or other whitespace.
     */
    public static char[] encode( byte[] data, int offset, int dataLength ) {

        // encodedLen is the unpadded character count, while result is rounded up to a multiple of
        // 4. For example, 5 bytes give encodedLen 7 and a result of 8 characters, the last one
        // '='.
        final int encodedLen = ( dataLength * 4 + 2 ) / 3;
        final char[] result = new char[( (dataLength + 2) / 3 ) * 4];
        final int max = offset + dataLength;

        for( int i=offset,j=0;i<max; ) {
            // &0xff maps the signed byte to 0–255, so the shifts below pull in no sign bits.
            int b0 = data[i++]&0xff;
            int b1;
            if( i<max ) {
                b1 = data[i++]&0xff;
            } else {
                // A missing trailing byte counts as zero. The characters it would feed are
                // replaced with '=' below.
                b1 = 0;
            }
            int b2;
            if( i<max ) {
                b2 = data[i++]&0xff;
            } else {
                b2 = 0;
            }

            result[j++] = alphabet[b0>>>2];
            result[j++] = alphabet[(b0&0x03)<<4|b1>>>4];
            // positions at or past the unpadded length get '=' padding
            result[j] = (j<encodedLen) ? alphabet[(b1&0x0f)<<2|b2>>>6] : '=';
            j++;
            result[j] = (j<encodedLen) ? alphabet[b2&0x3f]: '=';
            j++;
        }
        return result;
    }
}
