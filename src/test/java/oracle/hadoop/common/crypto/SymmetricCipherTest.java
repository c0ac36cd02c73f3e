/*
 * Checks that the AES and PBE ciphers round-trip data and refuse the wrong IV, key, key kind or
 * salt.
 */
package oracle.hadoop.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SymmetricCipherTest {

    private static final byte[] DATA = "secret data".getBytes(StandardCharsets.UTF_8);

    @Test
    public void aesRoundTripsBytesAndBase64Chars() throws CipherException {
        KeyInfo key = AESSymmetricCipher.generateKey();
        AESSymmetricCipher.InitializationVector iv = AESSymmetricCipher.generateInitializationVector();
        byte[] encrypted = AESSymmetricCipher.encrypt(DATA, key, iv);
        // The ciphertext must differ from the plaintext, or an identity transform would pass the
        // round trip.
        assertFalse(Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, AESSymmetricCipher.decrypt(encrypted, key, iv));

        // The non-ASCII letter checks that chars survive the encoding step of the char[] overload,
        // whose output is Base64 chars.
        char[] password = "pässword".toCharArray();
        char[] base64 = AESSymmetricCipher.encrypt(password, key, iv);
        assertArrayEquals(password, AESSymmetricCipher.decrypt(base64, key, iv));
    }

    @Test
    public void aesRejectsWrongIvKeyAndKeyKinds() throws CipherException {
        KeyInfo key = AESSymmetricCipher.generateKey();
        AESSymmetricCipher.InitializationVector iv = AESSymmetricCipher.generateInitializationVector();
        byte[] encrypted = AESSymmetricCipher.encrypt(DATA, key, iv);

        // A fresh IV or key is expected to raise CipherException rather than return wrong bytes.
        assertThrows(CipherException.class, () -> AESSymmetricCipher.decrypt(encrypted, key,
                AESSymmetricCipher.generateInitializationVector()));
        assertThrows(CipherException.class, () -> AESSymmetricCipher.decrypt(encrypted,
                AESSymmetricCipher.generateKey(), iv));
        // The key must say AES and RAW; a PBE algorithm or an X509 format is rejected with
        // IllegalArgumentException before any encryption.
        assertThrows(IllegalArgumentException.class, () -> AESSymmetricCipher.encrypt(DATA,
                new KeyInfo(Algorithm.PBE, KeyFormat.RAW, key.getKeyBytes()), iv));
        assertThrows(IllegalArgumentException.class, () -> AESSymmetricCipher.encrypt(DATA,
                new KeyInfo(Algorithm.AES, KeyFormat.X509, key.getKeyBytes()), iv));
    }

    @Test
    public void pbeRoundTripsAndNeedsTheSameSalt() throws CipherException {
        KeyInfo key = PBESymmetricCipher.generateKey();
        byte[] salt = PBESymmetricCipher.generateSalt();
        char[] encrypted = PBESymmetricCipher.getEncrypter(key, salt).encryptToCharArray(DATA);
        assertArrayEquals(DATA, PBESymmetricCipher.getDecrypter(key, salt).decrypt(encrypted));

        // Flipping the low bit of the first byte gives a salt one bit away from the original.
        byte[] otherSalt = Arrays.copyOf(salt, salt.length);
        otherSalt[0] ^= 1;
        // Either outcome proves the data is not recovered: an exception, or bytes unequal to DATA.
        Decrypter wrongSalt = PBESymmetricCipher.getDecrypter(key, otherSalt);
        try {
            assertFalse(Arrays.equals(DATA, wrongSalt.decrypt(encrypted)));
        } catch (CipherException expected) {
            // the usual outcome: the padding does not check out
        }
    }
}
