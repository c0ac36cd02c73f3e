/*
 * Converts between char arrays and UTF-8 bytes, and throws CharacterCodingException on bad input
 * instead of substituting characters.
 */
package oracle.hadoop.common.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

class CharsetsUtils {

    static byte[] encodeUTF_8(char[] array) throws CharacterCodingException {
        // REPORT turns a malformed sequence such as a lone surrogate into an exception; the result
        // is trimmed to limit(), e.g. "pässword" gives 9 bytes.
        ByteBuffer buffer =
                StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(array));
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return bytes;
    }

    static char[] decodeUTF_8(byte[] array) throws CharacterCodingException {
        CharBuffer charbuf =
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(array));
        // The decoded buffer starts at position 0, so limit() is the char count.
        char ca[] = new char[charbuf.limit()];
        charbuf.get(ca);
        return ca;
    }

}
