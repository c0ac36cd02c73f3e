/*
 * Exercises DBUtils connection building, session time zones, character-set lookup and table and
 * column checks against a database started by the DatabaseServer class rule. The class setup opens
 * a connection by plain URL, creates the EMP table, and writes a tnsnames.ora file and a wallet
 * folder into the temporary folder. The tests then connect either by that URL through connect() or
 * by the TNS entry MYDB using the stored folder paths. The static state set in setup is only read
 * by the tests.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

import oracle.hadoop.DatabaseServer;

public class DBUtilsTest {

    private static final DatabaseServer database = new DatabaseServer();
    private static final TemporaryFolder tmp = new TemporaryFolder();

    @ClassRule
    public static RuleChain rules = RuleChain.outerRule(database).around(tmp);

    /**
     * Filled in by createDatabase and only read afterwards: the plain JDBC URL, the folder holding
     * tnsnames.ora, and the wallet folder.
     */
    private static String url;
    private static String tnsAdmin;
    private static String wallet;

    /** The caller's part: a builder over fixed values. */
    private static class Builder extends DBUtils.HadoopConnectionBuilder {
        /**
         * Each field is what the matching getter returns; tests set them before getConnection, and
         * an unset location or a user set to null is handed to the base class as null.
         */
        String user = "scott";
        String url;
        String tnsEntry;
        String clientTNSAdmin;
        String clientWallet;
        String clusterTNSAdmin;
        String clusterWallet;

        /**
         * isCluster chooses which pair of locations is used, as
         * buildersSelectClientOrClusterLocations shows: cluster builders connect with the cluster
         * TNS and wallet paths, client builders with the client ones.
         */
        Builder(boolean isCluster) {
            super(isCluster);
        }

        protected String getUser() { return user; }
        /**
         * The password is fixed, so only the user can be withheld to reach the missing-credential
         * path.
         */
        protected String getPassword() { return "tiger"; }
        protected String getUrl() { return url; }
        protected String getTNSEntry() { return tnsEntry; }
        protected String getClientTNSAdmin() { return clientTNSAdmin; }
        protected String getClientWalletLocation() { return clientWallet; }
        protected String getClusterTNSAdmin() { return clusterTNSAdmin; }
        protected String getClusterWalletLocation() { return clusterWallet; }
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        url = database.newDatabaseUrl();
        Builder builder = new Builder(false);
        builder.url = url;
        try (Connection conn = builder.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE EMP (ID INT, NAME VARCHAR(20))");
            // Commits explicitly so the table is visible to the later connections each test opens;
            // connections from the builder need not auto-commit, as the cluster case asserts.
            conn.commit();
        }
        File tns = tmp.newFolder("tns");
        // The service is everything after the last '/', and the port is the digits between the
        // last ':' and the following '/'; a URL ending in ':1521/svc' gives port 1521 and service
        // svc. If the pattern does not match, replaceAll returns the whole URL as the port.
        String service = url.substring(url.lastIndexOf('/') + 1);
        String port = url.replaceAll(".*:(\\d+)/.*", "$1");
        Files.write(new File(tns, "tnsnames.ora").toPath(), ("MYDB=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)"
                + "(PORT=" + port + "))(CONNECT_DATA=(SERVICE_NAME=" + service + ")))").getBytes(StandardCharsets.UTF_8));
        File walletDir = tmp.newFolder("wallet");
        // The wallet file holds an entry for the MYDB alias with the scott credentials, which the
        // cluster case relies on when it connects with no user set.
        Files.write(new File(walletDir, "cwallet.sso").toPath(), "MYDB=scott/tiger".getBytes(StandardCharsets.UTF_8));
        tnsAdmin = tns.getPath();
        wallet = walletDir.getPath();
    }

    /**
     * Opens a client-mode connection by plain URL as scott; the caller closes it.
     */
    private static Connection connect() throws SQLException {
        Builder builder = new Builder(false);
        builder.url = url;
        return builder.getConnection();
    }

    @Test
    public void buildersSelectClientOrClusterLocations() throws SQLException {
        Builder cluster = new Builder(true);
        // With no user the credential has to come from the cluster wallet; the client paths point
        // nowhere, so a successful connection shows they were not read.
        cluster.user = null;
        cluster.tnsEntry = "MYDB";
        cluster.clientTNSAdmin = "/no/such/tns";
        cluster.clientWallet = "/no/such/wallet";
        cluster.clusterTNSAdmin = tnsAdmin;
        cluster.clusterWallet = wallet;
        try (Connection conn = cluster.getConnection()) {
            assertFalse(conn.getAutoCommit());
            // The schema reported is SCOTT, the user named in the wallet entry.
            assertEquals("SCOTT", conn.getSchema());
        }
        Builder client = new Builder(false);
        client.tnsEntry = "MYDB";
        client.clientTNSAdmin = tnsAdmin;
        // The reverse case: the client TNS folder is real and the cluster one is not, and the user
        // and password come from the getters.
        client.clusterTNSAdmin = "/no/such/tns";
        try (Connection conn = client.getConnection()) {
            assertNotNull(conn);
        }
    }

    @Test
    public void buildersNeedACredentialAndATarget() {
        Builder noUser = new Builder(false);
        noUser.user = null;
        noUser.url = url;
        // A user is required when no wallet location is given, even with a URL.
        assertThrows(IllegalArgumentException.class, noUser::getConnection);
        // A default builder has a user but neither a URL nor a TNS entry, so it has no target.
        assertThrows(IllegalArgumentException.class, new Builder(false)::getConnection);
    }

    @Test
    public void alterSessionTimezoneSetsTheSessionZone() throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // An offset zone: +05:30 must read back as 5 hours and 30 minutes.
            DBUtils.alterSessionTimezone(conn, TimeZone.getTimeZone("GMT+05:30"));
            try (ResultSet rs = stmt.executeQuery("SELECT EXTRACT(TIMEZONE_HOUR FROM CURRENT_TIMESTAMP),"
                    + " EXTRACT(TIMEZONE_MINUTE FROM CURRENT_TIMESTAMP)")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
                assertEquals(30, rs.getInt(2));
            }
            // A region zone is set by its ID, which the session settings report unchanged.
            DBUtils.alterSessionTimezone(conn, TimeZone.getTimeZone("Europe/Paris"));
            try (ResultSet rs = stmt.executeQuery(
                    "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'TIME ZONE'")) {
                assertTrue(rs.next());
                assertEquals("Europe/Paris", rs.getString(1));
            }
            // A null zone is refused rather than ignored.
            assertThrows(IllegalArgumentException.class, () -> DBUtils.alterSessionTimezone(conn, null));
        }
    }

    @Test
    public void makeCharacterSetKnowsCommonIds() {
        assertFalse(DBUtils.makeCharacterSet(873).isUnknown());
        // An unknown id throws instead of returning an unknown character set.
        assertThrows(IllegalArgumentException.class, () -> DBUtils.makeCharacterSet(99999));
    }

    @Test
    public void checksTablesAndColumns() throws SQLException {
        try (Connection conn = connect()) {
            // The tables live in the SCOTT schema because setup connected as scott.
            assertTrue(DBUtils.checkTableName(conn, "SCOTT", "EMP"));
            assertFalse(DBUtils.checkTableName(conn, "SCOTT", "DEPT"));
            assertTrue(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Arrays.asList("ID", "NAME")));
            assertFalse(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Arrays.asList("ID", "SALARY")));
            // An empty column list passes for an existing table, while a missing table fails even
            // with a null list.
            assertTrue(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Collections.emptyList()));
            assertFalse(DBUtils.checkTableColumns(conn, "SCOTT", "DEPT", null));
        }
    }
}
