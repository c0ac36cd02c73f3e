/*
 * Tests how HadoopConnectionConfigReader turns Configuration keys, an optional connection
 * directory and stored cipher credentials into a HadoopConnectionConfig. They also cover how
 * clear() blanks those keys and how the Jackson 1 and Jackson 2 wrappers serialize the result.
 * Further tests check how ConnectionConfigFactory derives client and cluster views and how
 * ConnectionConfigUtil finds wallet and store locations. Each test builds its own Configuration
 * from settings(), and the temporary folder is recreated for every test.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionConfigUtil;
import oracle.hadoop.example.SecureConnectionExample.PropertyNames;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReader;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;
import oracle.hadoop.mapreduce.database.connection.crypto.HadoopCipher;
import oracle.hadoop.mapreduce.database.connection.crypto.HadoopCipherFactory;
import oracle.hadoop.mapreduce.database.connection.json.CodehausJsonUtils;
import oracle.hadoop.mapreduce.database.connection.json.FasterxmlJsonUtils;
import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

public class ConnectionSettingsTest {

    /**
     * The key names shared with the example, so these tests read the same keys the job client
     * sets.
     */
    private static final PropertyNames NAMES = new PropertyNames();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HadoopConnectionConfigReader reader(Configuration conf) {
        return HadoopConnectionConfigReaderFactory.getConfigurationReader(conf, NAMES);
    }

    /**
     * Configuration(false) loads no default resources, so only the keys set here are present.
     */
    private static Configuration settings() {
        Configuration conf = new Configuration(false);
        conf.set(NAMES.getUserPropName(), "scott");
        conf.set(NAMES.getUrlPropName(), "jdbc:oracle:thin:@//db:1521/orcl");
        conf.set(NAMES.getPasswordPropName(), "tiger");
        conf.set("oracle.net.wallet_location", "/wallet");
        return conf;
    }

    @Test
    public void readsTheSettingsOfAConfiguration() throws IOException {
        Configuration conf = settings();
        // With the plain password set, this encrypted value is never decrypted, so its garbage
        // text causes no failure.
        conf.set(NAMES.getEncryptedPasswordPropName(), "ignored");
        HadoopConnectionConfig hcc = reader(conf).read();
        assertEquals("\"SCOTT\"", hcc.getUser());
        assertEquals("jdbc:oracle:thin:@//db:1521/orcl", hcc.getUrl());
        assertArrayEquals("tiger".toCharArray(), hcc.getPassword());
        assertEquals("/wallet", hcc.getConnectionProps().getProperty("oracle.net.wallet_location"));

        // A name already in double quotes keeps its case.
        conf.set(NAMES.getUserPropName(), "\"Mixed\"");
        assertEquals("\"Mixed\"", reader(conf).read().getUser());
    }

    @Test
    public void decryptsAnEncryptedPasswordWithTheStoredCipher() throws Exception {
        Configuration conf = settings();
        // Removing the plain password forces the reader onto the encrypted key.
        conf.unset(NAMES.getPasswordPropName());
        HadoopCipher cipher = HadoopCipherFactory.getAESCipher(NAMES);
        // Generation must come before storing and before getEncrypter, since the credentials
        // stored into conf are what the reader later uses to decrypt.
        cipher.generateCipherCredentials(conf);
        cipher.storeCipherCredentials(conf);
        conf.set(NAMES.getEncryptedPasswordPropName(),
                new String(cipher.getEncrypter().encryptToCharArray("tiger".toCharArray())));
        assertArrayEquals("tiger".toCharArray(), reader(conf).read().getPassword());
    }

    @Test
    public void configurationEntriesOverrideTheConnectionDirectory() throws IOException {
        File dir = tmp.newFolder("conn");
        try (Writer w = new FileWriter(new File(dir, "connection.properties"))) {
            // The file's wallet location conflicts with the Configuration's, while ReadTimeout
            // appears only here.
            w.write("oracle.net.wallet_location=/from/file\noracle.jdbc.ReadTimeout=5\n");
        }
        try (Writer w = new FileWriter(new File(dir, "security_provider.properties"))) {
            w.write("security.provider.1=sun.security.provider.Sun\n");
        }
        Configuration conf = settings();
        conf.set(NAMES.getConnectionDirectoryPropName(), dir.getPath());
        HadoopConnectionConfig hcc = reader(conf).read();
        // The Configuration value wins over the file's value.
        assertEquals("/wallet", hcc.getConnectionProps().getProperty("oracle.net.wallet_location"));
        // A key only in the file still reaches the connection properties.
        assertEquals("5", hcc.getConnectionProps().getProperty("oracle.jdbc.ReadTimeout"));
        assertEquals("sun.security.provider.Sun",
                hcc.getSecurityProviderProps().getProperty("security.provider.1"));
        // No other properties file was written, and the system properties are expected to stay
        // null.
        assertNull(hcc.getSystemProps());
    }

    @Test
    public void connectionDirectoryMustBeADirectory() throws IOException {
        Configuration conf = settings();
        // First a path that does not exist, then an ordinary file; both must fail.
        conf.set(NAMES.getConnectionDirectoryPropName(), new File(tmp.getRoot(), "missing").getPath());
        assertThrows(IOException.class, () -> reader(conf).read());
        conf.set(NAMES.getConnectionDirectoryPropName(), tmp.newFile("plain").getPath());
        assertThrows(IOException.class, () -> reader(conf).read());
    }

    @Test
    public void clearBlanksTheConnectionKeys() {
        Configuration conf = settings();
        reader(conf).clear();
        // clear() sets each key to the empty string instead of removing it.
        assertEquals("", conf.get(NAMES.getUserPropName()));
        assertEquals("", conf.get(NAMES.getPasswordPropName()));
        assertEquals("", conf.get(NAMES.getUrlPropName()));
        // A key never set stays absent after clear().
        assertNull(conf.get(NAMES.getTNSEntryPropName()));
    }

    @Test
    public void jsonWrappersReadBackWhatTheyWrite() throws IOException {
        HadoopConnectionConfig hcc = reader(settings()).read();
        ObjectWriterWrapper<HadoopConnectionConfig> fw = FasterxmlJsonUtils.getObjectWriterWrapper(
                new com.fasterxml.jackson.core.type.TypeReference<HadoopConnectionConfig>() {});
        ObjectReaderWrapper<HadoopConnectionConfig> fr = FasterxmlJsonUtils.getObjectReaderWrapper(
                new com.fasterxml.jackson.core.type.TypeReference<HadoopConnectionConfig>() {});
        assertEquals(hcc, fr.readValue(fw.writeValueAsBytes(hcc)));

        ObjectWriterWrapper<HadoopConnectionConfig> cw = CodehausJsonUtils.getObjectWriterWrapper(
                new org.codehaus.jackson.type.TypeReference<HadoopConnectionConfig>() {});
        ObjectReaderWrapper<HadoopConnectionConfig> cr = CodehausJsonUtils.getObjectReaderWrapper(
                new org.codehaus.jackson.type.TypeReference<HadoopConnectionConfig>() {});
        assertEquals(hcc, cr.readValue(cw.writeValueAsString(hcc)));
    }

    @Test
    public void clientAndClusterViewsSelectTheirLocations() {
        HadoopConnectionConfig hcc = new HadoopConnectionConfig();
        hcc.setClientTNSAdmin("/client/tns");
        hcc.setClientWalletLocation("/client/wallet");
        hcc.setClusterTNSAdmin("/cluster/tns");
        // The client view takes the client locations.
        assertEquals("/client/tns", ConnectionConfigFactory.getClientConnectionConfig(hcc).getTNSAdmin());
        ConnectionConfig cluster = ConnectionConfigFactory.getClusterConnectionConfig(hcc);
        // The cluster view prefers the cluster location when one is set.
        assertEquals("/cluster/tns", cluster.getTNSAdmin());
        // a location the cluster lacks falls back to the client's
        assertEquals("/client/wallet", cluster.getWalletLocation());
    }

    @Test
    public void walletAndStoreLookups() {
        Properties props = new Properties();
        props.setProperty("oracle.net.wallet_location", "/props/wallet");
        props.setProperty("javax.net.ssl.trustStore", "/trust.jks");
        props.setProperty("javax.net.ssl.keyStore", "/key.jks");
        HadoopConnectionConfig hcc = new HadoopConnectionConfig();
        hcc.setConnectionProps(props);
        ConnectionConfig config = ConnectionConfigFactory.getClientConnectionConfig(hcc);
        // With only connection properties, all three lookups read those property keys.
        assertEquals("/props/wallet", ConnectionConfigUtil.getOEPWalletLocation(config));
        assertEquals("/trust.jks", ConnectionConfigUtil.getSslTrustStoreLocation(config));
        assertEquals("/key.jks", ConnectionConfigUtil.getKeyStoreLocation(config));

        // Dropping the properties leaves the explicit client wallet as the only source.
        hcc.setClientWalletLocation("/own/wallet");
        hcc.setConnectionProps(null);
        config = ConnectionConfigFactory.getClientConnectionConfig(hcc);
        assertEquals("/own/wallet", ConnectionConfigUtil.getOEPWalletLocation(config));
        // Without properties no store is found, and both lookups return null.
        assertNull(ConnectionConfigUtil.getSslTrustStoreLocation(config));
        assertNull(ConnectionConfigUtil.getKeyStoreLocation(config));
    }
}
