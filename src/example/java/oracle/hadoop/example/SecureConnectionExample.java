/*
 * Reads database connection settings from the job's Configuration and writes them into the secure
 * container with SecureOutput. It reads them back through the cluster-side SecureInput, opens a
 * JDBC connection from that cluster view and prints whether the named table exists. PropertyNames
 * maps each setting to a key under one prefix, and the tests use it too. The resources are nested,
 * so the connection closes first, then the input, then the output, and the container and its local
 * copies stay in place while anything still reads them.
 */
package oracle.hadoop.example;

import java.nio.file.Files;
import java.sql.Connection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionPropertyName;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureIOFactory;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureInput;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;
import oracle.hadoop.utils.DBUtils;

/**
 * What a job client and its task do with the library: read the connection
 * settings from a Configuration, carry them in the secure container, read them
 * back as the cluster does, connect, and check that a table exists.
 *
 * Usage: SecureConnectionExample -D example.connection.url=... [-D ...] [SCHEMA.]TABLE
 */
public class SecureConnectionExample {

    /** The caller's names of the connection settings in a Configuration. */
    public static class PropertyNames implements HadoopConnectionPropertyName {
        /**
         * Every key below is this prefix plus a suffix, so -D example.connection.url=... sets the
         * URL.
         */
        public static final String PREFIX = "example.connection.";

        public String getUserPropName() { return PREFIX + "user"; }
        /**
         * With false, ConnectionSettingsTest expects an unquoted user name back upper-cased in
         * double quotes, and a quoted one unchanged.
         */
        public boolean isUserNormalized() { return false; }
        public String getUrlPropName() { return PREFIX + "url"; }
        public String getPasswordPropName() { return PREFIX + "password"; }
        /**
         * ConnectionSettingsTest shows this ignored while the plain password is set, and decrypted
         * with the stored cipher otherwise.
         */
        public String getEncryptedPasswordPropName() { return PREFIX + "encrypted_password"; }
        public String getTNSEntryPropName() { return PREFIX + "tns_entry"; }
        public String getClientTNSAdminPropName() { return PREFIX + "tns_admin"; }
        public String getClusterTNSAdminPropName() { return PREFIX + "cluster.tns_admin"; }
        public String getClientWalletLocationPropName() { return PREFIX + "wallet_location"; }
        public String getClusterWalletLocationPropName() { return PREFIX + "cluster.wallet_location"; }
        /**
         * A directory holding connection.properties and security_provider.properties;
         * Configuration entries win over its values, and a missing path or plain file makes read()
         * throw IOException.
         */
        public String getConnectionDirectoryPropName() { return PREFIX + "dir"; }
        public String getSystemIdKeyName() { return PREFIX + "system_id"; }
        public String getCipherClearTextKeyName() { return PREFIX + "cipher_text"; }
        public String getCipherAlgoKeyName() { return PREFIX + "cipher"; }
        /**
         * HadoopCipherFactoryTest sets this key before it stores a PBE cipher.
         */
        public String[] getSaltPropertyNames() { return new String[] {PREFIX + "salt"}; }
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // Applies the -D options to conf and returns the other arguments; the first of these must
        // be present and is the table name.
        String[] tableName = new GenericOptionsParser(conf, args).getRemainingArgs();
        Job job = Job.getInstance(conf);
        // the container lies beside the job output; the task's copies go to its working directory
        Path work = new Path(Files.createTempDirectory("example").toUri());
        FileOutputFormat.setOutputPath(job, new Path(work, "output"));
        // The cluster-side input copies container files into this local working directory, as
        // SecureIOTest checks after setting it the same way.
        FileSystem.getLocal(job.getConfiguration()).setWorkingDirectory(work);

        HadoopConnectionConfig settings = HadoopConnectionConfigReaderFactory
                .getConfigurationReader(job.getConfiguration(), new PropertyNames()).read();
        try (SecureOutput output = SecureIOFactory.getSecureContainerOutput(job)) {
            output.write(settings);
            // Nested inside the output block so the container still exists while it is read.
            try (SecureInput input = SecureIOFactory.getClusterSecureContainerInput(job);
                 Connection conn = ConnectionFactory.getConnection(
                         ConnectionConfigFactory.getClusterConnectionConfig(input.read()))) {
                String[] name = DBUtils.splitTableName(tableName[0]);
                // An unqualified name uses the connection's current schema as returned; only an
                // explicit schema goes through normalizeSQLName.
                String schema = name[0] == null ? conn.getSchema() : DBUtils.normalizeSQLName(name[0]);
                String table = DBUtils.normalizeSQLName(name[1]);
                System.out.println("Table " + schema + "." + table
                        + (DBUtils.checkTableName(conn, schema, table) ? " exists." : " does not exist."));
            }
        }
    }
}
