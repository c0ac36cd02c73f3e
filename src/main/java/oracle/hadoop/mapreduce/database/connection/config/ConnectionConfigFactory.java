/*
 * Builds ConnectionConfig snapshots from a HadoopConnectionConfig for either the client side or
 * the cluster side of a job. Only the TNS admin directory and the wallet location differ between
 * sides: the cluster side uses the cluster value when it is set and otherwise the client value,
 * and all other fields are shared. The private implementation copies the password array and
 * property sets, so later changes to the source, or closing it, do not alter a config already
 * built. Closing the built config erases only its own copies.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import java.util.Arrays;
import java.util.Properties;

import oracle.hadoop.database.connection.ConnectionConfig;

public class ConnectionConfigFactory {

    private static class ConnectionConfigImpl implements ConnectionConfig {

        private String user;
        private char[] password;
        private String url;
        private String tnsEntry;
        private String tnsAdmin;
        private String walletLocation;
        private Properties securityProviderProperties;
        private Properties systemProperties;
        private Properties connectionProperties;

        ConnectionConfigImpl(String user, char[] password, String url,
            String tnsEntry, String tnsAdmin, String walletLocation,
            Properties connectionProperties, Properties systemProperties,
            Properties securityProviderProperties) {
            this.user = user;
            // A null password stays null; otherwise the caller's array is copied, so zeroing it in
            // close() and changes to the caller's array do not affect each other.
            if (password != null) {
                this.password = Arrays.copyOf(password, password.length);
            }
            this.url = url;
            this.tnsEntry = tnsEntry;
            this.tnsAdmin = tnsAdmin;
            this.walletLocation = walletLocation;
            this.connectionProperties = copyOf(connectionProperties);
            this.systemProperties = copyOf(systemProperties);
            this.securityProviderProperties = copyOf(securityProviderProperties);
        }

        /**
         * Copies through stringPropertyNames, so defaults of the source become plain entries and
         * non-String keys or values are dropped.
         */
        private static Properties copyOf(Properties props) {
            if(props == null) {
                return null;
            }
            Properties newProps = new Properties();
            for(String name : props.stringPropertyNames()) {
                newProps.setProperty(name, props.getProperty(name));
            }
            return newProps;
        }

        @Override
        public String getUser() {
            return user;
        }

        @Override
        public char[] getPassword() {
            // Returns the internal array itself rather than a copy; after close() it is null.
            return password;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getTNSEntry() {
            return tnsEntry;
        }

        @Override
        public String getTNSAdmin() {
            return tnsAdmin;
        }

        @Override
        public String getWalletLocation() {
            return walletLocation;
        }

        @Override
        public Properties getSecurityProviderProperties() {
            return securityProviderProperties;
        }

        @Override
        public Properties getSystemProperties() {
            return systemProperties;
        }

        @Override
        public Properties getConnectionProperties() {
            return connectionProperties;
        }

        @Override
        public void close() {
            user = null;
            if(password != null) {
                Arrays.fill(password,'\0');
                password = null;
            }
            url = null;
            tnsEntry = null;
            tnsAdmin = null;
            walletLocation = null;

            connectionProperties = null;
            systemProperties = null;
            securityProviderProperties = null;
        }
    }

    /**
     * Example: isClient=false with a null cluster value gives the client value, while
     * isClient=true always gives the client value, even when it is null.
     */
    private static <T> T select(boolean isClient, T clientData, T clusterData) {
        return (!isClient && clusterData != null) ? clusterData : clientData;
    }

    /**
     * Only the getters of hcc are read and hcc is not kept, so it may be closed once this returns.
     */
    public static ConnectionConfig getConnectionConfig(HadoopConnectionConfig hcc,
            boolean isClient) {

        // Selecting connections parameters based on whether the caller is at client
        String user = hcc.getUser();
        char[] password = hcc.getPassword();
        String url = hcc.getUrl();
        String tnsEntry = hcc.getTnsEntry();
        String tnsAdmin = select(isClient, hcc.getClientTNSAdmin(),
                hcc.getClusterTNSAdmin());
        String walletLocation = select(isClient,
                hcc.getClientWalletLocation(), hcc.getClusterWalletLocation());
        Properties connectionProperties = hcc.getConnectionProps();
        Properties systemProperties = hcc.getSystemProps();
        Properties securityProviderProperties = hcc.getSecurityProviderProps();

        return new ConnectionConfigImpl(user, password, url, tnsEntry,
                tnsAdmin, walletLocation, connectionProperties, systemProperties,
                securityProviderProperties);
    }

    public static ConnectionConfig getClientConnectionConfig(HadoopConnectionConfig hcc) {
        return getConnectionConfig(hcc, true);
    }

    public static ConnectionConfig getClusterConnectionConfig(HadoopConnectionConfig hcc) {
        return getConnectionConfig(hcc, false);
    }

}
