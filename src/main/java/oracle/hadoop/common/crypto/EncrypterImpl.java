/*
 * Implements every Encrypter overload on top of one abstract hook. encrypt(byte[]) takes a Cipher
 * from the subclass and runs doFinal, the char[] overloads first encode the text as UTF-8, and the
 * encryptToCharArray overloads Base64-encode the ciphertext afterwards. encryptToCharArray(char[])
 * chains both steps.
 */
package oracle.hadoop.common.crypto;

import java.nio.charset.CharacterCodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

abstract class EncrypterImpl implements Encrypter {

    /*
     * Getter method which gives a cipher object which can be used for crypto operations.
     */
    abstract Cipher getEncrypter() throws CipherException;

    public byte[] encrypt(byte[] raw) throws CipherException {

        // Rejecting null before asking for a Cipher means a null input never triggers cipher
        // creation.
        if (raw == null) {
            throw new IllegalArgumentException("Invalid input data");
        }

        try {
            Cipher encrypter = getEncrypter();
            return encrypter.doFinal(raw);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CipherException("Failed to encrypt data", e);
        }
    }

    public byte[] encrypt(char[] raw) throws CipherException {
        try {
            return encrypt(CharsetsUtils.encodeUTF_8(raw));
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to encryt data", e);
        }
    }

    public char[] encryptToCharArray(byte[] raw) throws CipherException {
        try {
            // encrypt either returns ciphertext or throws, so the Base64 step never sees null
            // here.
            return Base64Utils.encode(encrypt(raw));
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to encode using Base64 Format", e);
        }
    }

    public char[] encryptToCharArray(char[] data) throws CipherException {
        try {
            return encryptToCharArray(CharsetsUtils.encodeUTF_8(data));
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to encode data in UTF-8 Format", e);
        }
    }


}
