package oracle.hadoop.common.crypto;

public interface Decrypter {

    /**
     * Symmetric Decrypt the bytes of data.
     * 
     * @param data : byte[] data to be decrypted.
     * @return decrypted text data
     * @throws CipherException if unable to decrypt data.
     */
    byte[] decrypt(byte[] data) throws CipherException;

    /**
     * Symmetric Decrypt char[] of data.
     * 
     * @param data : char[] in Base64 format to be decrypted.
     * @return decrypted Text Data
     * @throws CipherException if unable to decrypt data.
     */
    byte[] decrypt(char[] data) throws CipherException;

    /**
     * Symmetric Decrypt the byte array of data and convert it into char[].
     * 
     * @param data : byte[] to be decrypted.
     * @return decrypted text data
     * @throws CipherException if unable to decrypt data.
     */
    char[] decryptToCharArray(byte[] data) throws CipherException;

    /**
     * Symmetric Decrypt the char[] of data in Base64 format and convert it into char[].
     * 
     * @param data : char[] in Base64 format to be decrypted.
     * @return decrypted data decoded as UTF-8.
     * @throws CipherException - if unable to decrypt data.
     */
    char[] decryptToCharArray(char[] data) throws CipherException;

}
