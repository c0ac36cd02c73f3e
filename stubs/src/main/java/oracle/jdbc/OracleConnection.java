/*
 * Stand-in for the Oracle JDBC driver's connection interface, which cannot be
 * had here. Only the members that the library calls; the stand-in's
 * connections (see OracleDataSource) implement it over H2.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimeZone;

public interface OracleConnection extends Connection {

    void setDefaultTimeZone(TimeZone timeZone) throws SQLException;

    void setSessionTimeZone(String regionOrOffset) throws SQLException;
}
