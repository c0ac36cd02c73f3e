package oracle.hadoop.database.connection;

import java.util.Properties;

public class ConnectionConfigUtil {

    // Connection Properties that can be in Connection Props
    private static final String WALLET_CONNECTION_PROP = "oracle.net.wallet_location";
    private static final String SSL_TRUSTSTORE_CONNECTION_PROP = "javax.net.ssl.trustStore";
    private static final String SSL_KEYSTORE_CONNECTION_PROP = "javax.net.ssl.keyStore";

    private ConnectionConfigUtil() {
        // Don't instantiate
    }

    // Gets the wallet location, falling back to the connection properties
    public static String getOEPWalletLocation(ConnectionConfig connConfig) {
        String walletLocation = connConfig.getWalletLocation();
        // An explicitly set wallet wins. Only a null or empty one falls back to
        // oracle.net.wallet_location in the connection properties, and the result may still be
        // null.
        if ((walletLocation == null) || walletLocation.isEmpty()) {
            Properties connProps = connConfig.getConnectionProperties();
            if (connProps != null) {
                walletLocation = connProps.getProperty(WALLET_CONNECTION_PROP);
            }
        }
        return walletLocation;
    }

    // Gets the SSL Trust store location from the connection properties
    public static String getSslTrustStoreLocation(ConnectionConfig connConfig) {
        // Null connection properties give null rather than an error. Only the connection
        // properties are consulted, never JVM system properties.
        Properties connProps = connConfig.getConnectionProperties();
        if (connProps != null) {
            return connProps.getProperty(SSL_TRUSTSTORE_CONNECTION_PROP);
        }
        return null;
    }

    // Gets the key store location from the connection properties
    public static String getKeyStoreLocation(ConnectionConfig connConfig) {
        Properties connProps = connConfig.getConnectionProperties();
        if (connProps != null) {
            return connProps.getProperty(SSL_KEYSTORE_CONNECTION_PROP);
        }
        return null;
    }
}
