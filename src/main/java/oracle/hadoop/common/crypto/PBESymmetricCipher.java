/*
 * Encrypts and decrypts with a password-based cipher whose key is a passphrase stored as UTF-8
 * bytes in a KeyInfo tagged PBE. getEncrypter and getDecrypter validate the KeyInfo and salt,
 * decode the passphrase once, and return an object whose every operation calls getCipher.
 * getCipher derives a key and Cipher from the passphrase, the salt and a fixed iteration count.
 * The salt is not kept in the KeyInfo, so callers must pass the same salt to decrypt that they
 * used to encrypt.
 */
package oracle.hadoop.common.crypto;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PBESymmetricCipher {

    private static final String CIPHER_ALGORITHM = "PBEWithMD5AndDES";

    /**
     * Used both for key derivation and in the cipher parameters, so data encrypted with one count
     * cannot be decrypted with another.
     */
    private static final int ITERATION_COUNT = 2000;

    private static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Takes characters 4 to 11 of a random UUID's text, giving 8 ASCII characters and therefore 8
     * bytes.
     */
    public static byte[] generateSalt() {
        return getRandomUUID().substring(4, 12).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps the passphrase as PBE key bytes in UTF_8 format; getPassphrase reverses this.
     */
    @Deprecated
    public static KeyInfo getKey(char[] passPhrase) throws CipherException {

        byte[] passPhraseBytes = null;
        try {
            passPhraseBytes = CharsetsUtils.encodeUTF_8(passPhrase);
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to get key", e);
        }
        return new KeyInfo(Algorithm.PBE, KeyFormat.UTF_8, passPhraseBytes);
    }

    /**
     * Derives a salt deterministically from property values by XORing each value's UTF-8 bytes,
     * cyclically, into a fixed 8-byte start array. Because XOR is order-independent, the same
     * values in any order give the same salt, and an empty array returns the start bytes
     * unchanged.
     */
    @Deprecated
    public static byte[] getSalt(String[] propertiesValue) {

        byte[] salt = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        final int SALT_LEN = salt.length;
        for (String propertyValue : propertiesValue) {
            byte[] propertyBytes = propertyValue.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < propertyBytes.length; i++) {
                // A 10-byte value folds its bytes 8 and 9 back into positions 0 and 1.
                salt[i % SALT_LEN] = (byte) (propertyBytes[i] ^ salt[i % SALT_LEN]);
            }
        }
        return salt;
    }

    /**
     * The passphrase is the 36-character text of a random UUID.
     */
    public static KeyInfo generateKey() throws CipherException {
        char[] passPhrase = getRandomUUID().toCharArray();
        return getKey(passPhrase);
    }

    /**
     * Derives the secret key from passphrase, salt and ITERATION_COUNT through SecretKeyFactory,
     * then initialises a new Cipher with a parameter spec carrying the same salt and count.
     */
    private static Cipher getCipher(char[] passPhrase, byte[] salt, int opMode)
            throws CipherException {

        if (null == passPhrase || null == salt) {
            throw new IllegalArgumentException("null arguments");
        }
        KeySpec keySpec = new PBEKeySpec(passPhrase, salt, ITERATION_COUNT);

        SecretKey key = null;

        try {
            key = SecretKeyFactory.getInstance(CIPHER_ALGORITHM).generateSecret(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new CipherException("Failed to get key", e);
        }

        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);

        try {
            // The transformation is whatever algorithm name the derived key reports.
            Cipher decoder = Cipher.getInstance(key.getAlgorithm());
            decoder.init(opMode, key, paramSpec);
            return decoder;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | InvalidAlgorithmParameterException e) {
            throw new CipherException("Failed to create cipher", e);
        }

    }



    /**
     * Checks run in this order, so a null key is reported before a null salt. getKeyBytes returns
     * a copy, so the last check costs one array copy.
     */
    private static void checkArguments(KeyInfo keyInfo, byte[] salt) {

        if (keyInfo == null) {
            throw new IllegalArgumentException("null Key");
        }

        if (salt == null) {
            throw new IllegalArgumentException("Invalid Salt");
        }

        if (keyInfo.getAlgorithm() != Algorithm.PBE) {
            throw new IllegalArgumentException("Invalid Algorithm of Key");
        }
        if (keyInfo.getKeyFormat() != KeyFormat.UTF_8) {
            throw new IllegalArgumentException("Invalid KeyFormat of key");
        }
        if (keyInfo.getKeyBytes() == null) {
            throw new IllegalArgumentException("Null key bytes");
        }

    }

    /**
     * Does no argument check of its own, so a null keyInfo throws NullPointerException.
     */
    @Deprecated
    public static char[] getPassphrase(KeyInfo keyInfo) throws CipherException {
        byte[] utf8Bytes = keyInfo.getKeyBytes();
        try {
            return CharsetsUtils.decodeUTF_8(utf8Bytes);
        } catch (CharacterCodingException e) {
            throw new CipherException("Failed to decode key bytes", e);
        }
    }


    /**
     * The passphrase is decoded once here. The returned object holds that char array and the
     * caller's salt array by reference and builds a new Cipher on each encrypt call, so the salt
     * must stay unchanged while the object is in use.
     */
    public static Encrypter getEncrypter(KeyInfo keyInfo, byte[] salt) throws CipherException {
        checkArguments(keyInfo, salt);
        final char[] passPhrase = getPassphrase(keyInfo);
        return new EncrypterImpl() {
            private char[] passPhrase;
            private byte[] salt;

            // Copies the enclosing locals into fields of the same names and returns this, so
            // creation and setup form one expression.
            private EncrypterImpl init(char[] passPhrase, byte[] salt) {
                this.passPhrase = passPhrase;
                this.salt = salt;
                return this;
            }

            @Override
            Cipher getEncrypter() throws CipherException {
                return getCipher(passPhrase, salt, Cipher.ENCRYPT_MODE);
            }
        }.init(passPhrase, salt);
    }

    /**
     * Mirrors getEncrypter, and must be given the same KeyInfo and salt that produced the
     * ciphertext.
     */
    public static Decrypter getDecrypter(KeyInfo keyInfo, byte[] salt) throws CipherException {
        checkArguments(keyInfo, salt);
        final char[] passPhrase = getPassphrase(keyInfo);
        return new DecrypterImpl() {
            private char[] passPhrase;
            private byte[] salt;

            private DecrypterImpl init(char[] passPhrase, byte[] salt) {
                this.passPhrase = passPhrase;
                this.salt = salt;
                return this;
            }

            @Override
            Cipher getDecrypter() throws CipherException {
                return getCipher(passPhrase, salt, Cipher.DECRYPT_MODE);
            }
        }.init(passPhrase, salt);
    }

}
