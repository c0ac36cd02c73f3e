/*
 * Packs a job's database connection settings, plus the local network and wallet files they point
 * to, into one secure container on the client, and unpacks them on either side. The writer
 * resolves tnsnames.ora, sqlnet.ora, the wallet location and any SSL truststore or keystore
 * against the local file system. It adds each one that exists as an alias-keyed entry, adds the
 * serialized config last, and saves the container beside the job output directory. The client
 * reader only deserializes the config. The cluster reader also localizes each stored file, points
 * the config at the localized copies, writes a new sqlnet.ora and records every file it creates so
 * close can delete them. The alias strings and one-byte flags are the contract between writer and
 * readers, so both sides must keep them identical.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedList;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionConfigUtil;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.security.container.SecureContainer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class SecureContainerWrapperImpl {

    private static final Log LOG = LogFactory
            .getLog(SecureContainerWrapperImpl.class);
    /**
     * Alias of the JSON form of the HadoopConnectionConfig; writeInner adds it after every file
     * entry, and both readers read it before anything else.
     */
    private static final String HCC_ALIAS = "hcc.alias";

    private static final String TNSNAMES_ORA_ALIAS = "tnsnames.ora";
    private static final String SQLNET_ORA_ALIAS = "sqlnet.ora";

    private static final String WALLET_SSO_ALIAS = "wallet.sso";
    private static final String WALLET_P12_ALIAS = "wallet.p12";
    private static final String WALLET_FILE_ALIAS = "wallet.file";
    /**
     * Holds one byte, IS_DIRECTORY or IS_FILE, that tells the cluster reader whether to look for
     * the sso and p12 entries or the single wallet.file entry; if this entry is absent, no wallet
     * was stored.
     */
    private static final String WALLET_IS_DIRECTORY_ALIAS = "wallet.isdir";
    /**
     * Flags are compared with Arrays.equals, so each must stay a distinct byte array.
     */
    private static final byte[] IS_DIRECTORY = new byte[]{0x1};
    private static final byte[] IS_FILE = new byte[]{0x0};
    private static final String SSO_WALLET_FILENAME = "cwallet.sso";
    private static final String P12_WALLET_FILENAME = "ewallet.p12";

    private static final String SSL_TRUSTSTORE_ALIAS = "ssl.wallet.alias";
    private static final String SSL_KEYSTORE_ALIAS = "ssl.keystore.alias";
    /**
     * Stored instead of ssl.keystore.alias when the keystore and truststore have the same local
     * path, so that wallet goes into the container only once.
     */
    private static final String SSL_TRUSTSTORE_KEYSTORE_EQUAL_ALIAS =
            "ssl.wallet.keystore.equal.alias";
    private static final byte[] SSL_TRUSTSTORE_KEYSTORE_EQUAL =
            new byte[]{0x1};
    /**
     * JDBC connection property names that the cluster reader sets to the localized truststore and
     * keystore paths.
     */
    private static final String SSL_WALLET_CONNECTION_PROP =
            "javax.net.ssl.trustStore";
    private static final String SSL_KEYSTORE_CONNECTION_PROP =
            "javax.net.ssl.keyStore";
    private static final String SQLNET_ORA_FILENAME = "sqlnet.ora";

    /**
     * Example: an output path /user/a/out gives the container file /user/a/app_cache/<randomized
     * secco directory>/secureFile.jceks.
     */
    private static final String SC_CACHE_DIRECTORY = "app_cache";
    private static final String SC_RANDOM_DIR_PREFIX = "secco";
    private static final String SC_FILENAME = "secureFile.jceks";


    /**
     * Client-side writer that builds one container for one job; the constructor fixes where it
     * will be saved, write fills and saves it, and close removes it through the job.
     */
    static class SecureContainerOutput implements SecureOutput {

        private Job job;
        private SecureContainer sc;
        private Configuration conf;
        private Path secureContainerPath;

        SecureContainerOutput(Job job)
                throws KeyStoreException, CertificateException,
                       NoSuchAlgorithmException, IOException {
            if (job == null) {
                throw new IllegalArgumentException("null job");
            }
            this.job = job;
            conf = job.getConfiguration();
            // The output path must already be set on the job, because the container directory is
            // built from its parent.
            Path outputPath = FileOutputFormat.getOutputPath(job);
            if (outputPath == null) {
                throw new IllegalArgumentException("Job Output Directory not " +
                                                   "found");
            }
            /*
             * Assumes outputPath exist on cluster FileSystem.
             * Get path of form:
             * hdfs://<output_parent_dir>/<cache_directory>
             * <random_directory>/<jceks_file>
             */
            Path cacheDir = new Path(outputPath.getParent(), SC_CACHE_DIRECTORY);

            Path secureDir = SecureContainer.createRandomizedTempDir(cacheDir,
                                                           SC_RANDOM_DIR_PREFIX,
                                                           conf);
            // Only the target path is fixed here; nothing is written until write calls
            // saveContainer.
            secureContainerPath = new Path(secureDir, SC_FILENAME);
            sc = SecureContainer.newContainer();
        }

        /**
         * Reads sqlnet.ora in the platform default charset and stores it as characters rather than
         * as a file entry, because the cluster reader rebuilds sqlnet.ora from this text plus
         * localized WALLET_LOCATION lines.
         */
        private void storeLocalSqlnetOra(Path sqlnetOraPath)
                throws IOException, KeyStoreException {
            FileSystem fs = FileSystem.getLocal(job.getConfiguration());
            char[] sqlnetOraChars;
            try (FSDataInputStream is = fs.open(sqlnetOraPath)) {
                sqlnetOraChars = IOUtils.toCharArray(is,
                                                     Charset.defaultCharset());
            }
            sc.addEntry(SQLNET_ORA_ALIAS, sqlnetOraChars);
        }

        private void storeLocalWallet(Path walletPath)
                throws IOException, KeyStoreException {

            // The wallet is read from the local file system. The directory/file flag is always
            // stored before the wallet entries. Example: a directory /w that holds only
            // ewallet.p12 stores wallet.isdir as IS_DIRECTORY and a wallet.p12 entry, but no
            // wallet.sso entry.
            FileSystem fs = FileSystem.getLocal(job.getConfiguration());
            FileStatus walletFileStatus = fs.getFileStatus(walletPath);
            if (walletFileStatus.isDirectory()) {
                // Store bit to indicate directory
                sc.addEntry(WALLET_IS_DIRECTORY_ALIAS, IS_DIRECTORY);
                // If sso or p12 wallet present in the wallet directory
                // store it in secure container.
                boolean walletFilePresent = false;
                Path ssoWalletPath = new Path(walletPath, SSO_WALLET_FILENAME);
                if (fs.exists(ssoWalletPath)) {
                    sc.addEntry(WALLET_SSO_ALIAS, ssoWalletPath, job);
                    walletFilePresent = true;
                }
                Path p12WalletPath = new Path(walletPath, P12_WALLET_FILENAME);
                if (fs.exists(p12WalletPath)) {
                    sc.addEntry(WALLET_P12_ALIAS, p12WalletPath, job);
                    walletFilePresent = true;
                }
                // A wallet directory with neither file fails the whole write, so the cluster
                // reader can expect at least one of the two entries.
                if (!walletFilePresent) {
                    String errMessage = "Neither " + SSO_WALLET_FILENAME +
                                        " nor " + P12_WALLET_FILENAME +
                                        " present in " +
                                        walletPath.toUri().getPath();
                    throw new IOException(errMessage);
                }
            } else if (walletFileStatus.isFile()) {
                // Store bit to indicate that wallet_location is file
                sc.addEntry(WALLET_IS_DIRECTORY_ALIAS, IS_FILE);
                sc.addEntry(WALLET_FILE_ALIAS, walletPath, job);
            } else {
                String errorMessage = walletPath.toUri().getPath() +
                                      " is neither a file nor a directory";
                throw new IOException(errorMessage);
            }
        }

        @Override
        public void write(HadoopConnectionConfig hcc) throws IOException {
            // Entries are built up by writeInner and saved only if it returns normally; checked
            // key-store and certificate errors are rethrown as IOException to fit the SecureOutput
            // signature.
            try {
                writeInner(hcc);
                sc.saveContainer(secureContainerPath, job);
            }catch(KeyStoreException | NoSuchAlgorithmException |
                    CertificateException e) {
                throw new IOException("Failed to write HadoopConnectionConfig",
                                      e);
            }
        }

        private void writeInner(HadoopConnectionConfig hcc)
                throws IOException, KeyStoreException {

            if (hcc == null) {
                throw new IllegalArgumentException("null " +
                                                   "HadoopConnectionConfig");
            }

            // Locations are read from the client connection config built from hcc, not from hcc
            // fields directly.
            ConnectionConfig connConfig =
                ConnectionConfigFactory.getClientConnectionConfig(hcc);
            String tnsAdmin = connConfig.getTNSAdmin();

            // Each helper returns null for an unset location or for a file missing from the local
            // file system, so absent optional pieces are skipped rather than reported.
            Path tnsnameOraPath = getTnsnamesOraPath(tnsAdmin);
            Path sqlnetOraPath = getSqlnetOraPath(tnsAdmin);

            // Does sqlnet.ora has walletLocation?
            String oepWalletLocation =
                ConnectionConfigUtil.getOEPWalletLocation(connConfig);
            Path oepWalletPath = getOEPWalletPath(oepWalletLocation);

            String sslTrustStoreLocation =
                ConnectionConfigUtil.getSslTrustStoreLocation(connConfig);
            Path sslTrustStorePath = getSslTrustStorePath(sslTrustStoreLocation);

            String sslKeyStoreLocation =
                ConnectionConfigUtil.getKeyStoreLocation(connConfig);
            Path sslKeyStorePath = getSslKeyStorePath(sslKeyStoreLocation);

            if (tnsnameOraPath != null) {
                // tnsnames.ora is stored as a file entry; the cluster reader derives the cluster
                // TNS admin directory from where this entry is localized.
                sc.addEntry(TNSNAMES_ORA_ALIAS, tnsnameOraPath, job);
            }
            if (oepWalletPath != null) {
                // The wallet from sqlnet.ora goes through storeLocalWallet, which handles both the
                // directory and the single-file forms.
                storeLocalWallet(oepWalletPath);
            }
            if (sslTrustStorePath != null) {
                // The truststore is stored whenever it exists, independent of the keystore check
                // that follows.
                sc.addEntry(SSL_TRUSTSTORE_ALIAS, sslTrustStorePath, job);
            }
            if (sslKeyStorePath != null) {
                /*
                 * If keystore and truststore are the same file, only a flag
                 * is stored instead of a second copy of the wallet.
                 */
                if (sslTrustStorePath != null &&
                    sslTrustStorePath.toUri().getPath().equals(
                    sslKeyStorePath.toUri().getPath())) {
                    sc.addEntry(SSL_TRUSTSTORE_KEYSTORE_EQUAL_ALIAS,
                                SSL_TRUSTSTORE_KEYSTORE_EQUAL);
                } else {
                    // A keystore at a different path, or one present without a truststore, is
                    // stored as its own entry.
                    sc.addEntry(SSL_KEYSTORE_ALIAS, sslKeyStorePath, job);
                }
            }
            if (sqlnetOraPath != null) {
                // sqlnet.ora is stored as text, after the wallet, so the reader can rewrite it
                // with localized wallet directories.
                storeLocalSqlnetOra(sqlnetOraPath);
            }
            // The serialized config is added last; it is the one entry both readers require.
            sc.addEntry(HCC_ALIAS,JsonUtils.
                getHadoopConnectionConfigObjectWriterWrapper().writeValueAsBytes(hcc));
            }

         /*Returns null if fileName in tnsAdmin directory does
         not exist*/
        private Path getFileInTnsAdmin(Configuration conf, String tnsAdmin,
                                       String fileName) throws IOException {

            // Null or empty tnsAdmin means no file. Otherwise tnsAdmin/fileName is checked on the
            // local file system; for example, /opt/tns and sqlnet.ora give /opt/tns/sqlnet.ora.
            if (tnsAdmin == null || tnsAdmin.length() == 0) {
                return null;
            }
            Path tnsAdminPath = new Path(tnsAdmin);
            Path tnsnamesFilePath = new Path(tnsAdminPath, fileName);
            if (!FileSystem.getLocal(conf).exists(tnsnamesFilePath)) {
               return null;
            }
            return tnsnamesFilePath;
        }

        /*Returns null if tnsnames.ora file in tnsAdmin directory does
        not exist*/
        private Path getTnsnamesOraPath(String tnsAdmin) throws IOException {
            return getFileInTnsAdmin(conf, tnsAdmin, "tnsnames.ora");
        }

        /*Returns null if sqlnet.ora file in tnsAdmin directory does
        not exist*/
        private Path getSqlnetOraPath(String tnsAdmin) throws IOException {
            return getFileInTnsAdmin(conf, tnsAdmin, SQLNET_ORA_FILENAME);
        }

        private Path getSslTrustStorePath(String sslWalletLocation) throws
                IOException {
            return getWalletPath(sslWalletLocation);
        }

        private Path getSslKeyStorePath(String sslKeyStoreLocation) throws
                IOException {
            return getWalletPath(sslKeyStoreLocation);
        }

        private Path getOEPWalletPath(String walletLocation) throws
                IOException {
            return getWalletPath(walletLocation);
        }

        /*Returns null if walletLocation directory or file does not exist*/
        private Path getWalletPath(String walletLocation) throws IOException {
            // Shared by the wallet, truststore and keystore lookups; the location may name a file
            // or a directory, and only its existence on the local file system is checked.
            if (walletLocation == null || walletLocation.length() == 0) {
                return null;
            }
            Path walletPath = new Path(walletLocation);
            if (!FileSystem.getLocal(conf).exists(walletPath)) {
                return null;
            }
            return walletPath;
        }

        @Override
        public void close() throws Exception {
            // deleteContainer is called only while both references are set; the fields are cleared
            // afterwards, so a second close does nothing.
            if (sc != null && job != null) {
                sc.deleteContainer(job);
            }
            job = null;
            sc = null;
            conf = null;
            secureContainerPath = null;
        }
    }

    /**
     * Client-side reader that needs only the config itself; it localizes no files, so close only
     * drops the container reference.
     */
    static class SecureContainerClientInput implements SecureInput {

        private SecureContainer sc;

        SecureContainerClientInput(JobContext context)
                throws KeyStoreException, CertificateException,
                NoSuchAlgorithmException, IOException {
            // The container is loaded during construction, so load failures surface from the
            // factory method.
            sc = SecureContainer.loadContainer(context);
        }

        @Override
        public HadoopConnectionConfig read() throws IOException {
            try {
                return readInner();
            }catch(UnrecoverableKeyException | KeyStoreException |
                    NoSuchAlgorithmException e) {
                throw new IOException("Failed to read HadoopConnectionConfig",
                                      e);
            }
        }

        private HadoopConnectionConfig readInner() throws UnrecoverableKeyException,
                                                          KeyStoreException,
                                                          NoSuchAlgorithmException,
                                                          IOException{
            byte[] hccBytes = sc.getEntry(HCC_ALIAS);
            HadoopConnectionConfig hcc =
                JsonUtils.
                getHadoopConnectionConfigObjectReaderWrapper().readValue(hccBytes);
            // The serialized bytes are zeroed once deserialized so that the config's serialized
            // form does not stay in this array.
            Arrays.fill(hccBytes, (byte)0);
            return hcc;
        }

        @Override
        public void close() throws Exception {
            sc = null;
        }
    }

    /**
     * Cluster-side reader: read localizes every stored file and records it in allFilePath, and
     * close deletes each recorded file, so close belongs after the connection no longer needs
     * them.
     */
    static class SecureContainerClusterInput implements SecureInput {

        private JobContext context;
        private SecureContainer sc;
        /**
         * Files to delete on close, in the order they were created; a null entry makes close
         * throw.
         */
        private LinkedList<Path> allFilePath;

        SecureContainerClusterInput(JobContext context)
                throws KeyStoreException, CertificateException,
                NoSuchAlgorithmException, IOException {
            this.context = context;
            sc = SecureContainer.loadContainer(context);
            allFilePath = new LinkedList<>();
        }

        @Override
        public HadoopConnectionConfig read() throws IOException {
            try {
             return readInner();
            }catch(UnrecoverableKeyException | KeyStoreException |
                    NoSuchAlgorithmException e) {
                throw new IOException("Failed to read HadoopConnectionConfig",
                                       e);
            }
        }

        /**
         * Localizes oracle wallets on cluster and uses the localized
         * wallet location to set cluster_wallet_location in the
         * HadoopConnectionConfig object.
         * @param hcc Object representing HadoopConnectionConfig
         * @return Reference to the directory containing the localized wallet
         * file, or to the directory containing sso and/or p12 wallet.
         * @throws UnrecoverableKeyException
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         * @throws IOException
         */
        private Path localizeWallet(HadoopConnectionConfig hcc)
                           throws UnrecoverableKeyException,
                                  KeyStoreException, NoSuchAlgorithmException,
                                  IOException {
            // The writer stores this flag only when a wallet location existed on the client, so
            // null means no wallet entries to look for.
            byte[] directoryOrFileFlag = sc.getEntry(WALLET_IS_DIRECTORY_ALIAS);
            /*
             * Did the client had wallet_location in sqlnet.ora ?
             * Was it a file or directory?
             */
            if(directoryOrFileFlag == null) {
                LOG.debug("Wallets not transferred");
                return null; /* Wallet not used. */
            }

            Path walletDirectoryPath;

            if(Arrays.equals(directoryOrFileFlag, IS_DIRECTORY)) {
                LOG.debug("Wallet directory transferred");
                Path ssoWalletPath = sc.localizeEntry(WALLET_SSO_ALIAS, context);
                Path p12WalletPath = sc.localizeEntry(WALLET_P12_ALIAS, context);
                walletDirectoryPath = null;
                // p12 is checked first so that the sso wallet's directory
                // takes precedence when both wallets exist.
                if(p12WalletPath != null) {
                    walletDirectoryPath = p12WalletPath.getParent();
                    allFilePath.add(p12WalletPath);
                }
                if(ssoWalletPath != null) {
                    walletDirectoryPath = ssoWalletPath.getParent();
                    allFilePath.add(ssoWalletPath);
                }
                if(walletDirectoryPath == null) {
                    String message = "Wallet directory present in secure " +
                                     "container but it contains " +
                                     "neither sso wallet nor p12 wallet.";
                    throw new IllegalStateException(message);
                }
                // For a wallet directory, the cluster wallet location is the directory holding the
                // localized wallets, not a file.
                hcc.setClusterWalletLocation(walletDirectoryPath.toUri().getPath());
            } else if(Arrays.equals(directoryOrFileFlag, IS_FILE)) {
                LOG.debug("Wallet file transferred");
                // For a single wallet file, the location is the file itself, while the returned
                // directory is its parent; localizeSqlnetOra uses that parent in WALLET_LOCATION.
                Path walletFilePath = sc.localizeEntry(WALLET_FILE_ALIAS, context);
                hcc.setClusterWalletLocation(walletFilePath.toUri().getPath());
                walletDirectoryPath = walletFilePath.getParent();
                allFilePath.add(walletFilePath);
            } else {
                String message = "wallet.isdir is neither file nor directory";
                // Any flag other than the two known bytes means the container was not written by
                // the matching writer.
                throw new IllegalStateException(message);
            }
            return walletDirectoryPath;
        }

        /**
         * Localizes tnsnames.ora, sso or p12 wallet files and also ssl wallet
         * files on cluster and uses the localized keystore/truststore file
         * locations to set the connection properties of the
         * HadoopConnectionConfig. A local sqlnet.ora is then created with
         * the localized wallet locations.
         * @return Object representing HadoopConnectionConfig
         * @throws IOException
         * @throws UnrecoverableKeyException
         * @throws KeyStoreException
         * @throws NoSuchAlgorithmException
         */
        private HadoopConnectionConfig readInner() throws IOException,
                UnrecoverableKeyException, KeyStoreException,
                                   NoSuchAlgorithmException{
            HadoopConnectionConfig hcc;
            try {
                // The config is read first because every later step rewrites its locations or
                // connection properties.
                byte[] hccBytes = sc.getEntry(HCC_ALIAS);
                hcc = JsonUtils.
                    getHadoopConnectionConfigObjectReaderWrapper().readValue(hccBytes);
                // Bytes are zeroed right after deserializing so the serialized config does not
                // remain in memory.
                Arrays.fill(hccBytes, (byte)0);
                hccBytes = null;
            } catch (UnrecoverableKeyException | KeyStoreException |
                    NoSuchAlgorithmException e) {
                throw new IOException("Failed to retrieve " +
                                      "HadoopConnectionConfig bytes", e);
            }

            Path tnsnamesOraPath = sc.localizeEntry(TNSNAMES_ORA_ALIAS, context);
            if (tnsnamesOraPath != null) {
                allFilePath.add(tnsnamesOraPath);
                // Example: tnsnames.ora localized at /tmp/x/tnsnames.ora makes the cluster TNS
                // admin /tmp/x.
                String tnsadminLocation = tnsnamesOraPath.getParent().toUri().getPath();
                hcc.setClusterTNSAdmin(tnsadminLocation);
            }

            //Oracle Wallet
            Path oepWalletDirectoryPath = localizeWallet(hcc);

            // Logic for SSL goes here
            // localizeEntry returns null if entry does not exist
            Path sslTrustStorePath = sc.localizeEntry(SSL_TRUSTSTORE_ALIAS,
                                                       context);
            String sslTrustStoreLocation = null;
            if(sslTrustStorePath != null) {
                allFilePath.add(sslTrustStorePath);
                // Only the URI path is kept, so the property holds a plain local path without a
                // scheme.
                sslTrustStoreLocation = sslTrustStorePath.toUri().getPath();
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Cluster ssl-truststore location: " +
                              sslTrustStoreLocation);
                }
                hcc.getConnectionProps().setProperty(SSL_WALLET_CONNECTION_PROP,
                                                 sslTrustStoreLocation);
            }
            // If the flag is absent, getEntry yields null and Arrays.equals(null, flag) is false,
            // so the reader falls through to the separate keystore entry.
            byte[] trustStoreKeyStorePathIdentical = sc.getEntry(SSL_TRUSTSTORE_KEYSTORE_EQUAL_ALIAS);
            if(Arrays.equals(trustStoreKeyStorePathIdentical,
                             SSL_TRUSTSTORE_KEYSTORE_EQUAL)) {
                    // The writer sets the equality flag only after storing a truststore, so a null
                    // truststore location here means the container contents disagree.
                    if(sslTrustStoreLocation == null) {
                        throw new IllegalStateException("Internal Error: SSL" +
                                                        " trustStore and " +
                                                        "keyStore equals file " +
                                                        "is set. Expecting " +
                                                        "not-null trustStore " +
                                                        "location but got nul"+
                                                        "l trustStore location.");
                    }
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("SSL Keystore and Trustore are same");
                    }
                    // Keystore and truststore share one localized file, so both properties get the
                    // same path.
                    hcc.getConnectionProps().setProperty(SSL_KEYSTORE_CONNECTION_PROP,
                                                         sslTrustStoreLocation);
            }
            else {
                // The keystore entry is looked up only when the equality flag is absent; it may
                // still be missing, in which case no keystore property is set.
                Path sslKeyStorePath = sc.localizeEntry(SSL_KEYSTORE_ALIAS,
                                                        context);
                if(sslKeyStorePath != null) {
                    allFilePath.add(sslKeyStorePath);
                    String sslKeyStoreLocation =
                        sslKeyStorePath.toUri().getPath();
                    if(LOG.isDebugEnabled()) {
                        LOG.debug("Cluster ssl-keystore location: " +
                                   sslKeyStoreLocation);
                        }
                    hcc.getConnectionProps().setProperty(SSL_KEYSTORE_CONNECTION_PROP,
                                                         sslKeyStoreLocation);
                }
            }
            // sqlnet.ora is rebuilt last, once both the wallet directory and the truststore
            // location are known; the keystore path is not passed.
            localizeSqlnetOra(oepWalletDirectoryPath, sslTrustStorePath);
            return hcc;
        }

        /**
         * Creates a local sqlnet.ora with the entries from client sqlnet.ora,
         * followed by WALLET_LOCATION entries pointing to the localized
         * wallet directories.
         * The client sqlnet.ora is read from the secure container as a
         * char[].
         */
        private void localizeSqlnetOra(Path localizedWalletDirPath,
                                       Path localizedSSLWalletPath)
                throws IOException, UnrecoverableKeyException,
                       KeyStoreException, NoSuchAlgorithmException {
            // Example: directory /tmp/w yields
            // WALLET_LOCATION=(SOURCE=(METHOD=file)(METHOD_DATA=(DIRECTORY=/tmp/w))).
            String sqlnetOraWalletFormat =
                "WALLET_LOCATION=(SOURCE=(METHOD=file)" +
                "(METHOD_DATA=(DIRECTORY=" +
                "%s)))";

            char[] sqlnetOraChars = sc.getEntryAsChars(SQLNET_ORA_ALIAS);
            // If sqlnet.ora not found inside sc then return
            if(sqlnetOraChars == null || sqlnetOraChars.length == 0) {
                LOG.debug("sqlnet.ora file not found in container");
                return;
            }
            try(StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter (sw);){
                // The client sqlnet.ora text is copied unchanged, and WALLET_LOCATION lines are
                // appended after it, first for the Oracle wallet directory and then for the
                // truststore's directory, each only when present.
                pw.println(sqlnetOraChars);
                if(localizedWalletDirPath != null) {
                   String walletDirectory =
                       localizedWalletDirPath.toUri().getPath();
                   pw.println(String.format(sqlnetOraWalletFormat,
                                            walletDirectory));
                }
                if(localizedSSLWalletPath != null) {
                   /*
                    * No need to worry about truststore and keystore being
                    * same or not, since the SSL wallet files have already
                    * been copied locally and the connection properties set.
                    */
                   String sslWalletDirectory = localizedSSLWalletPath.getParent().
                                             toUri().getPath();
                   pw.println(String.format(sqlnetOraWalletFormat,
                                            sslWalletDirectory));
                }
                // Write the sqlnet.ora file in the local working directory
                String content = sw.toString();
                FileSystem localFS =
                    FileSystem.getLocal(context.getConfiguration());
                // Written into the local file system's working directory and recorded so that
                // close deletes it.
                Path sqlnetOraPath = new Path(localFS.getWorkingDirectory(),
                                              SQLNET_ORA_FILENAME);
                sc.writeDataAsFile(content, sqlnetOraPath, context);
                allFilePath.add(sqlnetOraPath);
            }
        }

        @Override
        public void close() throws Exception {
            // Each recorded path is deleted non-recursively through the file system of that path.
            // The list and context are then cleared, so a repeated close skips the loop.
            if (allFilePath != null){
                Configuration conf = context.getConfiguration();
                for(Path path : allFilePath) {
                    if(path == null) {
                        throw new IllegalStateException("Null path must not " +
                                                        "be added in list");
                    }
                    FileSystem fs = path.getFileSystem(conf);
                    fs.delete(path, false);
                    LOG.debug("Deleted " + path.toUri().getPath());
                }
            }
            allFilePath = null;
            context = null;
            sc = null;
        }
    }
}
