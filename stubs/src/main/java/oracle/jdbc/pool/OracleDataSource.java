/*
 * Stand-in for the Oracle JDBC driver's data source, which cannot be had here.
 * It hands the database work to an H2 TCP server:
 *   jdbc:oracle:thin:@//HOST:PORT/SERVICE  opens database SERVICE on the H2
 *                                          server at HOST:PORT;
 *   jdbc:oracle:thin:@ALIAS or a TNS entry name takes HOST, PORT and
 *                                          SERVICE_NAME from ALIAS in
 *                                          tnsnames.ora in the directory named
 *                                          by the system property
 *                                          oracle.net.tns_admin.
 * Credentials come from the "user" and "password" connection properties, or,
 * with no user, from the stand-in wallet named by the connection property
 * oracle.net.wallet_location (see Wallet below). Each user works in a schema
 * of its own name, and the dictionary views SYS.ALL_TABLES and
 * SYS.ALL_TAB_COLUMNS are made over H2's INFORMATION_SCHEMA.
 */
package oracle.jdbc.pool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

public class OracleDataSource {

    private static final String URL_PREFIX = "jdbc:oracle:thin:@";
    /**
     * Only //HOST:PORT/SERVICE with an explicit numeric port matches here. The Oracle thin driver
     * also accepts HOST:PORT:SID, a port-less //HOST/SERVICE that defaults to 1521, and a full
     * (DESCRIPTION=...) descriptor. In this stub none of these passes EASY_CONNECT or ALIAS, so
     * each ends in the unsupported-identifier SQLException.
     */
    private static final Pattern EASY_CONNECT = Pattern.compile("//([^:/]+):(\\d+)/([\\w.$#-]+)");
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z][\\w.$#-]*");
    private static final Pattern ANY_LIST = Pattern.compile("=\\s*ANY\\s*\\(", Pattern.CASE_INSENSITIVE);

    private String url;
    private String tnsEntryName;
    private Properties connectionProperties = new Properties();

    public void setDriverType(String driverType) {
        // only the thin driver is stood in for; URL_PREFIX names it
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setTNSEntryName(String tnsEntryName) {
        this.tnsEntryName = tnsEntryName;
    }

    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
    }

    public Connection getConnection() throws SQLException {
        String identifier;
        if (url != null) {
            if (!url.startsWith(URL_PREFIX)) {
                throw new SQLException("Invalid Oracle URL specified: " + url);
            }
            identifier = url.substring(URL_PREFIX.length());
        } else if (tnsEntryName != null) {
            identifier = tnsEntryName;
        } else {
            throw new SQLException("Neither URL nor TNS entry name is set");
        }
        Matcher address = EASY_CONNECT.matcher(identifier);
        if (!address.matches()) {
            if (!ALIAS.matcher(identifier).matches()) {
                throw new SQLException("Unsupported connect identifier: " + identifier);
            }
            address = EASY_CONNECT.matcher(resolveAlias(identifier));
            if (!address.matches()) {
                throw new SQLException("TNS entry " + identifier + " names no HOST, PORT and SERVICE_NAME");
            }
        }
        String user = connectionProperties.getProperty("user");
        String password = connectionProperties.getProperty("password", "");
        if (user == null || user.isEmpty()) {
            String[] credentials = Wallet.credentials(
                    connectionProperties.getProperty("oracle.net.wallet_location"), identifier);
            user = credentials[0];
            password = credentials[1];
        }
        String schema = user.length() > 1 && user.startsWith("\"") && user.endsWith("\"")
                ? user.substring(1, user.length() - 1) : user.toUpperCase();
        String h2Url = "jdbc:h2:tcp://" + address.group(1) + ":" + address.group(2) + "/" + address.group(3);
        Connection h2 = DriverManager.getConnection(h2Url, schema, password);
        try {
            prepareSession(h2, schema);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        return wrap(h2);
    }

    /* Looks ALIAS up in $oracle.net.tns_admin/tnsnames.ora and gives //HOST:PORT/SERVICE_NAME. */
    private static String resolveAlias(String alias) throws SQLException {
        String tnsAdmin = System.getProperty("oracle.net.tns_admin");
        if (tnsAdmin == null) {
            throw new SQLException("oracle.net.tns_admin is not set; cannot resolve " + alias);
        }
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(tnsAdmin, "tnsnames.ora")));
        } catch (IOException e) {
            throw new SQLException("Cannot read tnsnames.ora in " + tnsAdmin, e);
        }
        text = text.replaceAll("(?m)#.*$", "");
        StringBuilder names = new StringBuilder();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' && depth++ == 0) {
                start = i;
            } else if (c == ')' && --depth == 0) {
                for (String name : names.toString().replace("=", "").split(",")) {
                    if (name.trim().equalsIgnoreCase(alias)) {
                        String d = text.substring(start, i + 1);
                        // Only the first HOST and PORT found in the entry are used, so an entry
                        // that lists several addresses never fails over to the later ones as the
                        // Oracle driver does.
                        return "//" + value(d, "HOST") + ":" + value(d, "PORT") + "/" + value(d, "SERVICE_NAME");
                    }
                }
                names.setLength(0);
            } else if (depth == 0) {
                names.append(c);
            }
        }
        throw new SQLException("TNS entry " + alias + " not found in " + tnsAdmin);
    }

    private static String value(String description, String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(description);
        return m.find() ? m.group(1) : "";
    }

    /* Makes the user's own schema current, and the dictionary views exist. */
    private static void prepareSession(Connection h2, String schema) throws SQLException {
        try (Statement stmt = h2.createStatement()) {
            if (!schemaExists(h2, schema)) {
                stmt.execute("CREATE SCHEMA " + quote(schema));
            }
            if (!schemaExists(h2, "SYS")) {
                stmt.execute("CREATE SCHEMA SYS");
                stmt.execute("CREATE VIEW SYS.ALL_TABLES AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME"
                        + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
                stmt.execute("CREATE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME,"
                        + " COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS");
            }
            stmt.execute("SET SCHEMA " + quote(schema));
        }
    }

    private static boolean schemaExists(Connection h2, String schema) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static void setTimeZone(Connection h2, String zone) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("SET TIME ZONE ?")) {
            ps.setString(1, zone);
            ps.execute();
        }
    }

    /* An OracleConnection over the H2 connection. */
    private static OracleConnection wrap(Connection h2) {
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "setDefaultTimeZone":
                        setTimeZone(h2, ((TimeZone) args[0]).getID());
                        return null;
                    case "setSessionTimeZone":
                        setTimeZone(h2, (String) args[0]);
                        return null;
                    case "prepareStatement":
                        // Oracle's list form "expr = ANY(a, b)" is H2's "expr IN (a, b)"
                        args[0] = ANY_LIST.matcher((String) args[0]).replaceAll("IN (");
                        break;
                    default:
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /*
     * The stand-in's wallet. Its cwallet.sso is NOT Oracle's format but one of
     * this stand-in's own: a text file of lines
     *   <connect identifier>=<user>/<password>
     * The wallet location is a directory holding cwallet.sso, or that file.
     */
    static final class Wallet {

        static String[] credentials(String location, String identifier) throws SQLException {
            if (location == null || location.isEmpty()) {
                throw new SQLException("No user name and no wallet given for " + identifier);
            }
            Path file = Paths.get(location);
            if (Files.isDirectory(file)) {
                file = file.resolve("cwallet.sso");
            }
            try {
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    int slash = line.indexOf('/', eq + 1);
                    if (eq > 0 && slash > eq && line.substring(0, eq).trim().equalsIgnoreCase(identifier)) {
                        return new String[] {line.substring(eq + 1, slash).trim(), line.substring(slash + 1).trim()};
                    }
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read wallet " + file, e);
            }
            throw new SQLException("No credentials for " + identifier + " in wallet " + file);
        }
    }
}
