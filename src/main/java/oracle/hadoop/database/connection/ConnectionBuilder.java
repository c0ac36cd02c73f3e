/*
 * Lets a concrete config subclass open a connection by passing itself to ConnectionFactory.
 */
package oracle.hadoop.database.connection;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ConnectionBuilder implements ConnectionConfig {

    public Connection getConnection() throws SQLException {
        return ConnectionFactory.getConnection(this);
    }

}
