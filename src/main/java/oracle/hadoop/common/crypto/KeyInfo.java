/*
 * Holds a key as algorithm, format and encoded bytes, built either from raw parts or from a JCE
 * Key whose format name is resolved through KeyFormat. Readers get copies of the bytes, destroy
 * zeroes them, and equality compares all three parts by content.
 */
package oracle.hadoop.common.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

public class KeyInfo {

    private Algorithm algorithm;
    private KeyFormat keyFormat;
    private byte[] keyBytes;

    /**
     * Keeps the caller's array itself, so destroy also zeroes that array and later changes by the
     * caller show through.
     */
    public KeyInfo(Algorithm algorithm, KeyFormat keyFormat, byte[] keyBytes) {
        this.algorithm = algorithm;
        this.keyFormat = keyFormat;
        this.keyBytes = keyBytes;
    }

    /**
     * An unknown format name from the key makes this throw InvalidKeyException.
     */
    public KeyInfo(Algorithm algorithm, Key key) throws InvalidKeyException {
        this(algorithm, KeyFormat.getKeyFormat(key.getFormat()), key.getEncoded());
    }


    /**
     * Afterwards every getter returns null, and the cipher factories reject the key because its
     * algorithm no longer matches. Two destroyed instances compare equal.
     */
    public void destroy() {
        algorithm = null;
        keyFormat = null;
        if (keyBytes != null) {
            Arrays.fill(keyBytes, (byte) 0);
        }
        keyBytes = null;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public KeyFormat getKeyFormat() {
        return keyFormat;
    }

    public byte[] getKeyBytes() {
        if (keyBytes == null) {
            return null;
        }
        return Arrays.copyOf(keyBytes, keyBytes.length);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
        result = prime * result + ((keyFormat == null) ? 0 : keyFormat.hashCode());
        result = prime * result + Arrays.hashCode(keyBytes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KeyInfo other = (KeyInfo) obj;
        if (algorithm != other.algorithm)
            return false;
        if (keyFormat != other.keyFormat)
            return false;
        if (!Arrays.equals(keyBytes, other.keyBytes))
            return false;
        return true;
    }

}
