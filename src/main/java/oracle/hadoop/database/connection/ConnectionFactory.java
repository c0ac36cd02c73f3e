/*
 * Opens an Oracle thin JDBC connection from a ConnectionConfig in a fixed order. It installs any
 * configured security providers, then sets JVM system properties, adding the TNS admin directory.
 * Next it builds connection properties with wallet, user and password, and finally configures an
 * OracleDataSource with a URL and/or TNS entry and connects with auto-commit off. Providers and
 * system properties are process-wide, so each call affects the whole JVM and not just the returned
 * connection. Bad settings raise SQLException, a URL with the wrong prefix raises
 * IllegalArgumentException, and doubtful credential or address choices only log warnings.
 */
package oracle.hadoop.database.connection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.hadoop.common.utils.BasicUtils;
import oracle.jdbc.pool.OracleDataSource;

public class ConnectionFactory {

    private static final Logger LOG = 
        Logger.getLogger(ConnectionFactory.class.getName());

    public static final String ORANET_TNS_ADMIN = "oracle.net.tns_admin";
    public static final String ORANET_WALLET_LOC = "oracle.net.wallet_location";
    public static final String THIN_CONN_DRIVER = "thin";
    /**
     * Prefix that every non-blank URL must start with.
     */
    static final String JDBC = "jdbc:oracle:";
    public static final String USER_NAME_PROP = "user";
    public static final String PASSWORD_PROP = "password";

    // Java System Properties
    private static Properties allJavaSystemProperties(ConnectionConfig connConfig) throws SQLException {
        Properties props = connConfig.getSystemProperties();
        if (props == null) {
            props = new Properties();
        }

        // A non-blank TNS admin value replaces any oracle.net.tns_admin entry already present in
        // the supplied system properties.
        String tnsAdmin = connConfig.getTNSAdmin();
        if(! BasicUtils.isBlank(tnsAdmin)) {
            // oracle.net.tns_admin
            props.setProperty(ORANET_TNS_ADMIN, tnsAdmin);
        }
        return props;
    }

    // Connection Properties
    private static Properties allConnectionProperties(ConnectionConfig connConfig)
        throws SQLException {
        // Starts from the supplied connection properties, or an empty set when none are given, and
        // overlays wallet, user and password; each explicit config field replaces the same key
        // already in the properties.
        Properties props = connConfig.getConnectionProperties();
        if (props == null) {
            props = new Properties();
        }

        String walletLocation = connConfig.getWalletLocation();
        if (!BasicUtils.isBlank(walletLocation)) {
            props.setProperty(ORANET_WALLET_LOC, walletLocation);
        }

        // Setting the username and password
        String username = connConfig.getUser();
        if (!BasicUtils.isBlank(username)) {
            props.setProperty(USER_NAME_PROP, username);
        }
        char[] password = connConfig.getPassword();
        if (!BasicUtils.isEmpty(password)) {
            props.setProperty(PASSWORD_PROP, new String(password));
        }

        // Both checks only log, and the connection is still attempted; the wallet tested here is
        // the config field alone, so a wallet given only through connection properties counts as
        // absent.
        if(!BasicUtils.isBlank(walletLocation) && !BasicUtils.isBlank(username) && !BasicUtils.isEmpty(password)) {
            LOG.warning("Username, password should not be specified with wallet");
        }

        if(BasicUtils.isBlank(walletLocation) && BasicUtils.isBlank(username)) {
            LOG.warning("Either wallet or username should be specified");
        }

        return props;
    }

    private static void addJavaSecurityProviders(Properties props)
        throws SQLException {

        // A null or empty set leaves the installed providers untouched.
        if ((props == null) || (props.size() == 0)) return;

        LinkedHashMap<Integer, Provider> map 
            = new LinkedHashMap<Integer, Provider>(4);

        // Each key must be exactly security.provider.<n> with n of at least 1; e.g.
        // security.provider.2 splits into three parts and gives position 2, while any other key
        // fails the whole call before any provider is installed. Keys such as security.provider.01
        // and security.provider.1 both map to position 1, and the one iterated later replaces the
        // other.
        for (String keyStr: props.stringPropertyNames()) {
            String[] strList = keyStr.split("\\.");
            if (strList.length != 3) {
                throw new SQLException(
                    keyStr + " is not of format security.provider.<number>");
            }
            if (!"security".equals(strList[0])) {            
                throw new SQLException(
                    keyStr + " is not of format security.provider.<number>");
            }
            if (!"provider".equals(strList[1])) {
                throw new SQLException(
                    keyStr + " is not of format security.provider.<number>");
            }

            // The SQLException for n below 1 is not a NumberFormatException, so it passes through
            // the catch below unchanged.
            int providerPosition = 0;
            try {
                providerPosition = Integer.parseInt(strList[2]);
                if (providerPosition < 1) {
                    String errMsg = "Invalid Number "
                        + providerPosition + " in security.provider.<number>. "
                        + "<number> must be greater than 0";
                    throw new SQLException(errMsg);
                }
            }
            catch (NumberFormatException nfe) {
                throw new SQLException(
                    keyStr + " is not of format security.provider.<number>", 
                    nfe);
            }

            String providerName = props.getProperty(keyStr);
            // Every provider is instantiated before any is installed, so a bad class name or
            // position leaves the JVM provider list as it was.
            Provider provider = getProviderByName(providerName);
            map.put(providerPosition, provider);
        }

        // Providers are inserted in map order, which follows the iteration order of the property
        // names; each Security.insertProviderAt shifts later providers down, so with several
        // entries the final positions can differ from the requested numbers, and a provider
        // already installed is not added again.
        for (Map.Entry<Integer, Provider> entry: map.entrySet()) {
            int providerPosition = entry.getKey();
            Provider provider = entry.getValue();
            Security.insertProviderAt(provider, providerPosition);
        }
    }
    
    private static Provider getProviderByName(String providerName) 
        throws SQLException {
        // The class is loaded by name and built through its public no-argument constructor; every
        // reflection failure, including a constructor that throws, is rethrown as SQLException
        // naming the provider.
        if (providerName == null) {
            throw new SQLException("null provider-name");
        }

        Provider provider = null;
        try {
            Class<?> clazz = Class.forName(providerName);
            Constructor<?> constructor = clazz.getConstructor();
            provider = (Provider) constructor.newInstance();
        }
        catch (ClassNotFoundException | NoSuchMethodException 
                | SecurityException | InstantiationException 
                | IllegalAccessException | IllegalArgumentException 
                | InvocationTargetException e) {
            throw new SQLException("Provider " 
                + providerName + " not found", e);
        }
    
        if (provider == null) {
            throw new SQLException("null provider with name " + providerName);
        }

        return provider;
    }

    private static void setJavaSystemProperties(Properties props) {
        // Each non-blank name is copied into the System properties, replacing any existing value
        // for the whole JVM; entries with blank names are skipped.
        if ((props == null) || (props.size() == 0)) return;

        Set<String> propertyNames = props.stringPropertyNames();
        for (String propertyName: propertyNames) {
            if (BasicUtils.isBlank(propertyName)) {
                continue;
            }
            String propertyValue = props.getProperty(propertyName);
            System.setProperty(propertyName, propertyValue);
        }

        // The java.home check runs only when FINE logging is enabled, and it only logs.
        if (LOG.isLoggable(Level.FINE)) {
            String javaHome = System.getProperty("java.home");
            if (BasicUtils.isBlank(javaHome))
                LOG.fine("java.home is empty. This might cause error.");
        }
    }

    public static Connection getConnection(ConnectionConfig connConfig) throws SQLException {
        return getConnectionInner(connConfig);
    }

    private static Connection getConnectionInner(ConnectionConfig connectionConfig) throws SQLException {

        // Providers and system properties are set before the DataSource is created, so they are in
        // place when the driver connects.
        Properties providerProps = connectionConfig.getSecurityProviderProperties();
        addJavaSecurityProviders(providerProps);

        Properties sysProps = allJavaSystemProperties(connectionConfig);
        setJavaSystemProperties(sysProps);

        Properties connProps = allConnectionProperties(connectionConfig);

        OracleDataSource ods = new OracleDataSource();
        ods.setDriverType(THIN_CONN_DRIVER);

        String connUrl = connectionConfig.getUrl();
        if (!BasicUtils.isBlank(connUrl)) {
            // For example, jdbc:oracle:thin:@host:1521/svc passes, while host:1521/svc fails with
            // IllegalArgumentException rather than SQLException.
            if (!connUrl.startsWith(JDBC)) {
                String errMsg = "connection url must start with a driver prefix such as jdbc:oracle:thin:";
                throw new IllegalArgumentException(errMsg);
            }
            ods.setURL(connUrl);
        }

        String tnsEntry = connectionConfig.getTNSEntry();
        if (!BasicUtils.isBlank(tnsEntry) ) {
                ods.setTNSEntryName(tnsEntry);
        }

        // Neither warning stops the call: whether both are blank or both are set, the DataSource
        // is still asked to connect.
        if (BasicUtils.isBlank(connUrl) && BasicUtils.isBlank(tnsEntry)) {
            LOG.warning("Both connection url and TNS-Entry are blank.");
        }

        // both datasouce.url and tns_entry should not be specified
        if (!BasicUtils.isBlank(connUrl) && !BasicUtils.isBlank(tnsEntry)) {
            LOG.warning("Both connection url and TNS-Entry are specified");
        }
        ods.setConnectionProperties(connProps);

        Connection conn = ods.getConnection();
        // With auto-commit off, callers must commit or roll back themselves.
        conn.setAutoCommit(false);
        return conn;
    }

}
