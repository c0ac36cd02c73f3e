package oracle.hadoop.common.crypto;

/**
 * Thrown when data cannot be encrypted or decrypted, or a cipher cannot be
 * created.
 */
public class CipherException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
