/*
 * Runs the whole container path against an in-process database server. setUp writes a tnsnames.ora
 * alias for a new database, plus a sqlnet.ora, a wallet file and a store file; clientSettings
 * points the job's Configuration at them. The main test writes them with SecureOutput and reads
 * them back on the client and cluster sides. It then checks the rewritten paths and copied files,
 * connects through the alias, and shows that closing the input removes the copies while closing
 * the output removes the container. The other tests cover a wallet directory without its wallet
 * file and ConnectionFactory's checks of provider keys and URL.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.hadoop.DatabaseServer;
import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.example.SecureConnectionExample.PropertyNames;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;

public class SecureIOTest {

    private static final PropertyNames NAMES = new PropertyNames();
    /**
     * The expected first line of the copied sqlnet.ora, to which the cluster copy adds its wallet
     * location lines.
     */
    private static final String SQLNET = "NAMES.DIRECTORY_PATH=(TNSNAMES)";

    /**
     * One server for the whole class; each test still gets a fresh database from newDatabaseUrl.
     */
    @ClassRule
    public static DatabaseServer database = new DatabaseServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Job job;
    private File work;
    private File tnsAdmin;
    private File wallet;
    private File store;

    /** A provider for the security.provider.N rule. */
    public static class TestProvider extends Provider {
        public TestProvider() {
            super("SecureIOTestProvider", "1.0", "test");
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // the alias's database gets SCOTT as administrator
        String url = database.newDatabaseUrl();
        // The connection is opened only to create the database and is closed at once.
        ConnectionFactory.getConnection(ConnectionConfigFactory.getClientConnectionConfig(
                settings("scott", "tiger", url))).close();

        job = Job.getInstance(new Configuration());
        FileOutputFormat.setOutputPath(job, new Path(tmp.getRoot().toURI().toString(), "output"));
        work = tmp.newFolder("work");
        // The cluster-side input copies files into this directory.
        FileSystem.getLocal(job.getConfiguration()).setWorkingDirectory(new Path(work.toURI()));
        tnsAdmin = tmp.newFolder("tns");
        // For "jdbc:oracle:thin:@//localhost:9092/db7" this gives "localhost:9092/db7"; the three
        // replaceAll calls below then yield host "localhost", port "9092" and service "db7".
        String address = url.substring(url.indexOf("//") + 2);
        write(new File(tnsAdmin, "tnsnames.ora"), "MYDB =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)"
                + "(HOST = " + address.replaceAll(":.*", "") + ")(PORT = " + address.replaceAll(".*:|/.*", "")
                + "))\n    (CONNECT_DATA = (SERVICE_NAME = " + address.replaceAll(".*/", "") + ")))\n");
        write(new File(tnsAdmin, "sqlnet.ora"), SQLNET);
        wallet = tmp.newFolder("wallet");
        write(new File(wallet, "cwallet.sso"), "MYDB=scott/tiger\n");
        // One file serves as both trust store and key store, so both rewritten paths in the test
        // point to the same copy.
        store = tmp.newFile("ssl.jks");
        write(store, "store");
    }

    /**
     * Reads plain settings through the real reader, which normalizes the user name the same way as
     * in the job.
     */
    private static HadoopConnectionConfig settings(String user, String password, String url) throws IOException {
        Configuration conf = new Configuration(false);
        conf.set(NAMES.getUserPropName(), user);
        conf.set(NAMES.getPasswordPropName(), password);
        conf.set(NAMES.getUrlPropName(), url);
        return HadoopConnectionConfigReaderFactory.getConfigurationReader(conf, NAMES).read();
    }

    private HadoopConnectionConfig clientSettings() throws IOException {
        // Sets the keys on the job's own Configuration, so the job carries them and the reader
        // picks them up.
        Configuration conf = job.getConfiguration();
        conf.set(NAMES.getTNSEntryPropName(), "MYDB");
        conf.set(NAMES.getClientTNSAdminPropName(), tnsAdmin.getPath());
        conf.set(NAMES.getClientWalletLocationPropName(), wallet.getPath());
        conf.set("javax.net.ssl.trustStore", store.getPath());
        conf.set("javax.net.ssl.keyStore", store.getPath());
        conf.set("security.provider.2", TestProvider.class.getName());
        return HadoopConnectionConfigReaderFactory.getConfigurationReader(conf, NAMES).read();
    }

    @Test
    public void settingsTravelToTheClusterAndConnect() throws Exception {
        HadoopConnectionConfig client = clientSettings();
        SecureOutput output = SecureIOFactory.getSecureContainerOutput(job);
        output.write(client);
        try (SecureInput input = SecureIOFactory.getClientSecureContainerInput(job)) {
            // The client view must come back unchanged.
            assertEquals(client, input.read());
        }

        SecureInput input = SecureIOFactory.getClusterSecureContainerInput(job);
        HadoopConnectionConfig cluster = input.read();
        String dir = work.getPath();
        // On the cluster side, the TNS admin and wallet locations point at the working directory
        // that holds the copies.
        assertEquals(dir, cluster.getClusterTNSAdmin());
        assertEquals(dir, cluster.getClusterWalletLocation());
        // Each store is copied under its own file name, so both properties point to work/ssl.jks.
        assertEquals(new File(work, "ssl.jks").getPath(), cluster.getConnectionProps().getProperty("javax.net.ssl.trustStore"));
        assertEquals(new File(work, "ssl.jks").getPath(), cluster.getConnectionProps().getProperty("javax.net.ssl.keyStore"));
        assertEquals(read(new File(tnsAdmin, "tnsnames.ora").getPath()), read(dir + "/tnsnames.ora"));
        assertEquals("MYDB=scott/tiger\n", read(dir + "/cwallet.sso"));
        String location = "WALLET_LOCATION=(SOURCE=(METHOD=file)(METHOD_DATA=(DIRECTORY=" + dir + ")))";
        // The copy keeps the original text and appends the location line twice.
        assertEquals(SQLNET + "\n" + location + "\n" + location + "\n", read(dir + "/sqlnet.ora"));

        try (Connection conn = ConnectionFactory.getConnection(
                ConnectionConfigFactory.getClusterConnectionConfig(cluster))) {
            assertFalse(conn.getAutoCommit());
            // The schema is the user name the reader upper-cased.
            assertEquals("SCOTT", conn.getSchema());
            assertEquals("SecureIOTestProvider", Security.getProviders()[1].getName());
        } finally {
            // Security is shared by the whole JVM, so the provider is removed even when an
            // assertion fails.
            Security.removeProvider("SecureIOTestProvider");
        }

        // Closing the input deletes the local copies but leaves the container until the output
        // closes.
        input.close();
        assertEquals(0, work.list().length);
        // The container sits in the one subdirectory of app_cache.
        File container = new File(new File(tmp.getRoot(), "app_cache").listFiles()[0], "secureFile.jceks");
        assertTrue(container.exists());
        output.close();
        assertFalse(container.exists());
    }

    @Test
    public void walletDirectoryWithoutWalletFailsTheWrite() throws Exception {
        // A wallet directory without its cwallet.sso must fail at write time rather than on the
        // cluster.
        new File(wallet, "cwallet.sso").delete();
        HadoopConnectionConfig client = clientSettings();
        SecureOutput output = SecureIOFactory.getSecureContainerOutput(job);
        assertThrows(IOException.class, () -> output.write(client));
    }

    @Test
    public void connectionFactoryChecksProvidersAndUrl() throws IOException {
        HadoopConnectionConfig hcc = settings("scott", "tiger", database.newDatabaseUrl());
        Properties providers = new Properties();
        // A provider key without a position number is expected to be refused.
        providers.setProperty("security.provider", TestProvider.class.getName());
        hcc.setSecurityProviderProps(providers);
        assertThrows(SQLException.class,
                () -> ConnectionFactory.getConnection(ConnectionConfigFactory.getClientConnectionConfig(hcc)));
        providers.clear();
        providers.setProperty("security.provider.3", "no.such.Provider");
        assertThrows(SQLException.class,
                () -> ConnectionFactory.getConnection(ConnectionConfigFactory.getClientConnectionConfig(hcc)));

        // A URL that is not a thin-driver URL is rejected with IllegalArgumentException before any
        // connection is tried.
        HadoopConnectionConfig other = settings("scott", "tiger", "jdbc:h2:mem:x");
        assertThrows(IllegalArgumentException.class,
                () -> ConnectionFactory.getConnection(ConnectionConfigFactory.getClientConnectionConfig(other)));
    }
}
