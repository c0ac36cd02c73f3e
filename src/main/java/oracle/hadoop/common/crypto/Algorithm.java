package oracle.hadoop.common.crypto;

/**
 * Algorithms used for Crypto operation
 * 
 *
 */
public enum Algorithm {
    AES,
    PBE;
}
