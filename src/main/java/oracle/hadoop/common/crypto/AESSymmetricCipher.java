package oracle.hadoop.common.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@link AESSymmetricCipher} is a class which provide symmetric crypto operation using Algorithm
 * AES/GCM/NoPadding. The default key length is 256 bit and uses Sunjce provider.
 * 
 */

public class AESSymmetricCipher {

    private static final String PROVIDER_NAME = "SunJCE";

    private static final Algorithm ALGORITHM = Algorithm.AES;

    private static final String ALGORITHM_NAME = ALGORITHM.name();

    private static final int KEY_SIZE_DEFAULT = 256;

    private static final int KEY_SIZE_BACKUP = 128;

    private static final String MODE_NAME = "GCM";

    private static final String PADDING_SCHEME = "NoPadding";

    private static final String TRANSFORMATION_NAME =
            ALGORITHM_NAME + "/" + MODE_NAME + "/" + PADDING_SCHEME;

    /**
     * A wrapper class around random value which is used for AES encryption
     *
     */
    public static class InitializationVector {
        private byte[] ivBytes;

        enum Builder {
            IV;
            private final AtomicLong counter = new AtomicLong(Long.MIN_VALUE);
            private final SecureRandom random = new SecureRandom();

            InitializationVector get() {
                long count = counter.getAndIncrement();
                byte[] randomPart = new byte[4];
                random.nextBytes(randomPart);

                byte[] bytes = new byte[12];
                for (int i = 11; i >= 4; i--) {
                    bytes[i] = (byte) (count & 0xffl);
                    count >>= 8;
                }
                for (int i = 3; i >= 0; i--) {
                    bytes[i] = randomPart[i];
                }

                return new InitializationVector(bytes);
            }
        }

        /**
         * Constructor. Use {@link AESSymmetricCipher#generateInitializationVector()} to generate
         * random value and create an instance of InitializationVector. Copy the byte value of
         * random value passed in to {@link #ivBytes} and use it internally.
         * 
         * 
         * @param ivBytes random value for AES Encryption.
         * 
         * @exception IllegalArgumentException : If random value is not of size 96 bit or if null is
         *            passed in.
         */
        public InitializationVector(byte[] ivBytes) {
            if ((ivBytes == null) || (ivBytes.length != 12)) {
                throw new IllegalArgumentException("random value is not of size 12");
            }
            this.ivBytes = Arrays.copyOf(ivBytes, ivBytes.length);
        }

        /**
         * Method to get a copy of random value.
         * 
         * @return byte array of random value.
         */
        public byte[] getBytes() {
            if (null == ivBytes) {
                return null;
            }
            return Arrays.copyOf(ivBytes, ivBytes.length);
        }

        /**
         * Method to get a handle to random value.
         * 
         * @return byte array of random value.
         */
        private byte[] shareBytes() {
            return ivBytes;
        }

        /**
         * Length of byte array of random value.
         * 
         * @return length of random value in bit.
         */
        public int bitLength() {
            return 96;
        }

        /**
         * Sets the bytes of random value to zero to "destroy" the value.
         * 
         */

        public void destroy() {
            Arrays.fill(ivBytes, (byte) 0);
        }
    }

    /**
     * Generate the initialization vector needed for AES encrypt operation.
     * 
     * @return InitializationVector that contains the random value.
     */
    public static InitializationVector generateInitializationVector() {
        return InitializationVector.Builder.IV.get();
    }

    /**
     * Creates {@link InitializationVector} out of byte[].
     * 
     * @param bytes byte value that should be of size 96 bits.
     * @return InitializationVector that contains the random value.
     */
    public static InitializationVector getInitializationVector(byte[] bytes) {
        return new InitializationVector(bytes);
    }

    /*
     * Method to get the max key length supported by the environment. The method tries to use key of
     * size 256 bit. It falls back to key of size 128 bit
     */
    private static int getSupportedKeyLength() throws CipherException {
        try {
            int maxLength = Cipher.getMaxAllowedKeyLength(TRANSFORMATION_NAME);
            if (maxLength >= KEY_SIZE_DEFAULT) {
                return KEY_SIZE_DEFAULT;
            }
            if (maxLength < KEY_SIZE_BACKUP) {
                throw new CipherException(
                        "Invalid max key length of " + maxLength + " for symmetric encryption");
            }

        } catch (NoSuchAlgorithmException e) {
            String message = "Encountered error of type " + e.getClass().getName() + ". Message: "
                    + e.getMessage();
            throw new CipherException(message, e);
        }
        return KEY_SIZE_BACKUP;
    }

    /**
     * Generates a key for use in Symmetric Encryption
     * 
     * @return Object KeyInfo
     * @throws CipherException : if the key generator or provider is not present, the supported key
     *         length is too small or the generated key has an unknown format
     *
     */
    public static KeyInfo generateKey() throws CipherException {

        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance(ALGORITHM_NAME, PROVIDER_NAME);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new CipherException("Failed to get Symmetric Key Generator", e);
        }
        int keysize = getSupportedKeyLength();
        keyGen.init(keysize);
        try {
            return new KeyInfo(ALGORITHM, keyGen.generateKey());
        } catch (InvalidKeyException e) {
            throw new CipherException("Failed to generate key", e);
        }

    }

    /**
     * Converts given raw byte array to {@link KeyInfo}
     * 
     * @param algo algorithm for which this key will be used
     * @param keyFormat format of key
     * @param keyBytes key bytes
     * @return KeyInfo
     * @throws CipherException if there is an error
     */
    public static KeyInfo getKey(Algorithm algo, KeyFormat keyFormat, byte[] keyBytes)
            throws CipherException {
        return new KeyInfo(algo, keyFormat, keyBytes);
    }

    /**
     * Get the Cipher for symmetric crypto operation.
     * 
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @param opMode : Cipher Operation Mode
     * @return cipher object for crypto operation
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if algorithm, padding or provider is not present or the key or
     *         algorithm parameters are invalid.
     */
    public static Cipher getCipher(KeyInfo symmetricKey, InitializationVector iv, int opMode)
            throws CipherException {

        if ((symmetricKey == null) || (iv == null)) {
            throw new NullPointerException("Invalid Key or IV");
        }

        if (symmetricKey.getAlgorithm() != Algorithm.AES) {
            throw new IllegalArgumentException(
                    symmetricKey.getAlgorithm().name() + " provided to SymmetricCryptography.decrypt()");
        }

        if (symmetricKey.getKeyFormat() != KeyFormat.RAW) {
            throw new IllegalArgumentException("Invalid Key Format " + symmetricKey.getKeyFormat());
        }

        SecretKey secretKey =
                new SecretKeySpec(symmetricKey.getKeyBytes(), symmetricKey.getAlgorithm().name());
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_NAME, PROVIDER_NAME);
            GCMParameterSpec ivSpec = new GCMParameterSpec(iv.bitLength(), iv.shareBytes());
            cipher.init(opMode, secretKey, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            String message = "Encountered error of type " + e.getClass().getName() + ". Message: "
                    + e.getMessage();
            throw new CipherException(message, e);
        }
    }

    /**
     * Create a object which supports decrypt operation.
     * 
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return object for decrypt operation
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if unable to get a valid decrypter.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static Decrypter getDecrypter(KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        return new DecrypterImpl() {

            private KeyInfo symmetricKey;
            private InitializationVector iv;

            private DecrypterImpl init(KeyInfo symmetricKey, InitializationVector iv) {
                this.symmetricKey = symmetricKey;
                this.iv = iv;
                return this;
            }

            @Override
            Cipher getDecrypter() throws CipherException {
                return getCipher(symmetricKey, iv, Cipher.DECRYPT_MODE);
            }
        }.init(symmetricKey, iv);
    }

    /**
     * Create a object which supports encrypt operation.
     * 
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return object for encrypt operation
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if unable to get a valid encrypter.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static Encrypter getEncrypter(KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        return new EncrypterImpl() {
            private KeyInfo symmetricKey;
            private InitializationVector iv;

            private EncrypterImpl init(KeyInfo symmetricKey, InitializationVector iv) {
                this.symmetricKey = symmetricKey;
                this.iv = iv;
                return this;
            }

            @Override
            Cipher getEncrypter() throws CipherException {
                return getCipher(symmetricKey, iv, Cipher.ENCRYPT_MODE);
            }
        }.init(symmetricKey, iv);
    }

    /**
     * Symmetric Decrypt the bytes of data.
     * 
     * @param data : Byte data to be decrypted.
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return Decrypted Text Data
     * @throws CipherException : if unable to decrypt data.
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static byte[] decrypt(byte[] data, KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        Decrypter decrypter = getDecrypter(symmetricKey, iv);
        return decrypter.decrypt(data);
    }

    /**
     * Symmetric Decrypt the char[].
     * 
     * @param data : char[] in Base64 format to be decrypted.
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return Decrypted Data
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if unable to decrypt data.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static char[] decrypt(char[] data, KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        Decrypter decrypter = getDecrypter(symmetricKey, iv);
        return decrypter.decryptToCharArray(data);
    }

    /**
     * Symmetric Encrypt the bytes of data.
     * 
     * @param data : byte array to be encrypted.
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return Encrypted Text Data
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if unable to encrypt data.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static byte[] encrypt(byte[] data, KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        Encrypter encrypter = getEncrypter(symmetricKey, iv);
        return encrypter.encrypt(data);
    }

    /**
     * Symmetric Encrypt the char[] of data.
     * 
     * @param data : UTF-8 encoded data to be encrypted.
     * @param symmetricKey : Symmetric key used for the crypto operation.
     * @param iv : Random value used for the crypto operation
     * @return Encrypted charAray in Base64 format
     * @throws IllegalArgumentException: If the algorithm of the key is other than AES or its key
     *         format is not RAW.
     * @throws CipherException : if unable to encrypt data.
     * @throws NullPointerException: if SymmetricKeyInfo or InitializationVector passed in is null.
     */
    public static char[] encrypt(char[] data, KeyInfo symmetricKey, InitializationVector iv)
            throws CipherException {
        Encrypter encrypter = getEncrypter(symmetricKey, iv);
        return encrypter.encryptToCharArray(data);
    }

}
