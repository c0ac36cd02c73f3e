/*
 * Maps key encoding format names, as reported by Key.getFormat, to constants.
 */
package oracle.hadoop.common.crypto;

import java.security.InvalidKeyException;

public enum KeyFormat {

    X509("X.509"), PKCS8("PKCS#8"), RAW("RAW"), UTF_8("UTF_8");
    private final String formatName;

    KeyFormat(String formatName) {
        this.formatName = formatName;
    }

    String getFormatName() {
        return formatName;
    }

    /**
     * Exact, case-sensitive match: "RAW" gives RAW, while "raw" or null throws
     * InvalidKeyException.
     */
    public static KeyFormat getKeyFormat(String keyFormatValue) throws InvalidKeyException {
        for (KeyFormat kf : KeyFormat.values()) {
            if (kf.getFormatName().equals(keyFormatValue)) {
                return kf;
            }
        }
        throw new InvalidKeyException(keyFormatValue + " not found");
    }
}
