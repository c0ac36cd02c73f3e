/*
 * Converts between binary data and Base64 text held in char arrays without going through String.
 * ISO-8859-1 maps each Base64 byte to one char and back. Both directions return null for null
 * input.
 */
package oracle.hadoop.common.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class Base64Utils {

    static char[] encode(byte[] array) throws CharacterCodingException {
        if (array == null) {
            return null;
        }
        byte[] base64EncodedBytes = Base64.getEncoder().encode(array);
        CharBuffer charbuf =
                StandardCharsets.ISO_8859_1.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(base64EncodedBytes));
        // The decoder hands back a buffer ready for reading, so its limit is the char count; 16
        // input bytes encode to 24 chars.
        char ca[] = new char[charbuf.limit()];
        charbuf.get(ca);
        return ca;
    }

    static byte[] decode(char[] array) throws CharacterCodingException {
        if (array == null) {
            return null;
        }
        // A char above U+00FF cannot be mapped and throws CharacterCodingException. Malformed
        // Base64 makes the final decode throw IllegalArgumentException.
        ByteBuffer buffer =
                StandardCharsets.ISO_8859_1.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(array));
        byte[] base64EncodedBytes = new byte[buffer.limit()];
        buffer.get(base64EncodedBytes);
        return Base64.getDecoder().decode(base64EncodedBytes);
    }

}
