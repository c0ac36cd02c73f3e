package oracle.hadoop.database.connection;

import java.util.Properties;

public interface ConnectionConfig extends AutoCloseable {

    // User name
    String getUser();

    // password
    char[] getPassword();

    // JDBC connection url
    String getUrl();

    // TNS Entry 
    String getTNSEntry();

    // TNS Admin
    String getTNSAdmin();

    // Wallet Location
    String getWalletLocation();

    // Java Security Provider Properties
    Properties getSecurityProviderProperties();

    // Java System Properties
    Properties getSystemProperties();

    // Connection Properties
    Properties getConnectionProperties();

    /**
     * Redeclared without a throws clause, so try-with-resources callers need not catch Exception.
     */
    @Override
    void close();

}
