/*
 * Implements every Decrypter overload on top of one abstract hook. decrypt(byte[]) asks the
 * subclass for an initialised Cipher and runs doFinal, and the other overloads add Base64 decoding
 * before it or UTF-8 decoding after it. Subclasses must return a Cipher already set to decrypt
 * mode.
 */
package oracle.hadoop.common.crypto;

import java.nio.charset.CharacterCodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

abstract class DecrypterImpl implements Decrypter {

    /*
     * Getter method which gives a cipher object which can be used for crypto operations.
     */
    abstract Cipher getDecrypter() throws CipherException;

    public byte[] decrypt(byte[] raw) throws CipherException {

        // A null char[] also ends up here, because Base64Utils.decode passes null through and both
        // char[] overloads then call this method.
        if (raw == null) {
            throw new IllegalArgumentException("Invalid input data");
        }

        try {
            Cipher decrypter = getDecrypter();
            return decrypter.doFinal(raw);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CipherException("Failed to decrypt data", e);
        }
    }

    public byte[] decrypt(char[] data) throws CipherException {
        byte[] dec;
        try {
            dec = Base64Utils.decode(data);
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to decode data in Base64 format", e);
        }
        return decrypt(dec);
    }

    public char[] decryptToCharArray(byte[] raw) throws CipherException {
        try {
            return CharsetsUtils.decodeUTF_8(decrypt(raw));
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to decode decrypted data in UTF-8 format", e);
        }
    }

    public char[] decryptToCharArray(char[] data) throws CipherException {
        byte[] decoded;
        try {
            decoded = Base64Utils.decode(data);
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to decode data in Base64 format", e);
        }
        return decryptToCharArray(decoded);
    }

}
