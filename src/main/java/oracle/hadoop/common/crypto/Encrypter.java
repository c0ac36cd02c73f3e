package oracle.hadoop.common.crypto;

public interface Encrypter {

    /**
     * Symmetric Encrypt the bytes of data.
     * 
     * @param data : byte array to be encrypted.
     * @return Encrypted Text Data
     * @throws CipherException - if unable to encrypt data.
     */
    byte[] encrypt(byte[] data) throws CipherException;

    /**
     * Symmetric Encrypt char array of data.
     * 
     * @param data : UTF-8 encoded data to be encrypted.
     * @return encrypted text data
     * @throws CipherException - if unable to encrypt data.
     */
    byte[] encrypt(char[] data) throws CipherException;

    /**
     * Symmetric Encrypt the byte array of data.
     * 
     * @param data : bytes of data to be encrypted.
     * @return encrypted data in Base64 format
     * @throws CipherException - if unable to encrypt data.
     */
    char[] encryptToCharArray(byte[] data) throws CipherException;

    /**
     * Symmetric Encrypt the char[] of data.
     * 
     * @param data : char[] to be encrypted.
     * @return encrypted data in Base64 format
     * @throws CipherException - if unable to encrypt data.
     */
    char[] encryptToCharArray(char[] data) throws CipherException;


}
