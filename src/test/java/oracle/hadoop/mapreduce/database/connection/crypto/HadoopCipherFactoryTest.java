/*
 * Checks that HadoopCipherFactory rebuilds from the Configuration alone a cipher that the factory
 * created and stored there. It also checks that readCipher returns null when nothing was stored.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import oracle.hadoop.example.SecureConnectionExample.PropertyNames;

public class HadoopCipherFactoryTest {

    private static final PropertyNames NAMES = new PropertyNames();

    /**
     * The order is required: generate the credentials, store them in conf, encrypt, then read a
     * new cipher from conf and decrypt with it.
     */
    private static void assertStoredCipherDecrypts(HadoopCipher cipher, Configuration conf)
            throws Exception {
        cipher.generateCipherCredentials(conf);
        cipher.storeCipherCredentials(conf);
        char[] encrypted = cipher.getEncrypter().encryptToCharArray("tiger".toCharArray());

        HadoopCipher read = HadoopCipherFactory.readCipher(conf, NAMES);
        assertArrayEquals("tiger".toCharArray(), read.getDecrypter().decryptToCharArray(encrypted));
    }

    @Test
    public void aesCipherIsStoredAndReadBack() throws Exception {
        assertStoredCipherDecrypts(HadoopCipherFactory.getAESCipher(NAMES), new Configuration(false));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pbeCipherIsStoredAndReadBack() throws Exception {
        Configuration conf = new Configuration(false);
        // The PBE cipher takes its salt from the first salt property, so that key is set first.
        conf.set(NAMES.getSaltPropertyNames()[0], "job-42");
        assertStoredCipherDecrypts(HadoopCipherFactory.getPBECipher(NAMES), conf);
    }

    @Test
    public void noCipherWithoutCredentials() throws Exception {
        // An empty Configuration holds no credentials, so readCipher returns null instead of
        // throwing.
        assertNull(HadoopCipherFactory.readCipher(new Configuration(false), NAMES));
    }
}
