/*
 * Mutable holder for database connection settings, with separate client and cluster values for the
 * TNS admin directory and the wallet location. Setters keep the given references as they are,
 * including the password array and the Properties objects, so callers that share them see changes
 * both ways. equals and hashCode cover all eleven fields, with the password compared by content,
 * so two separately built configs can match. close() wipes the password array in place and clears
 * every field.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

public class HadoopConnectionConfig implements AutoCloseable {

    private String user;
    private char[] password;
    private String url;
    private String tnsEntry;
    private String clusterTNSAdmin;
    private String clientTNSAdmin;
    private String clusterWalletLocation;
    private String clientWalletLocation;
    private Properties connectionProps;
    private Properties securityProviderProps;
    private Properties systemProps;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Stores the caller's array without copying it, so close() later fills that same array with
     * zero chars.
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTnsEntry() {
        return tnsEntry;
    }

    public void setTnsEntry(String tnsEntry) {
        this.tnsEntry = tnsEntry;
    }

    public String getClusterTNSAdmin() {
        return clusterTNSAdmin;
    }

    public void setClusterTNSAdmin(String clusterTNSAdmin) {
        this.clusterTNSAdmin = clusterTNSAdmin;
    }

    public String getClientTNSAdmin() {
        return clientTNSAdmin;
    }

    public void setClientTNSAdmin(String clientTNSAdmin) {
        this.clientTNSAdmin = clientTNSAdmin;
    }

    public String getClusterWalletLocation() {
        return clusterWalletLocation;
    }

    public void setClusterWalletLocation(String clusterWalletLocation) {
        this.clusterWalletLocation = clusterWalletLocation;
    }

    public String getClientWalletLocation() {
        return clientWalletLocation;
    }

    public void setClientWalletLocation(String clientWalletLocation) {
        this.clientWalletLocation = clientWalletLocation;
    }

    public Properties getConnectionProps() {
        return connectionProps;
    }

    public void setConnectionProps(Properties connectionProps) {
        this.connectionProps = connectionProps;
    }

    public Properties getSecurityProviderProps() {
        return securityProviderProps;
    }

    public void setSecurityProviderProps(Properties securityProviderProps) {
        this.securityProviderProps = securityProviderProps;
    }

    public Properties getSystemProps() {
        return systemProps;
    }

    public void setSystemProps(Properties systemProps) {
        this.systemProps = systemProps;
    }

    /**
     * Properties are hashed by their entries, so changing a stored Properties after the object is
     * used as a map key changes its hash.
     */
    @Override
    public int hashCode() {
        // password hashed by content to agree with equals
        return Objects.hash(user, Arrays.hashCode(password), url, tnsEntry, clusterTNSAdmin,
                clientTNSAdmin, clusterWalletLocation, clientWalletLocation,
                connectionProps, securityProviderProps, systemProps);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of the exact class check, an instance of a subclass never equals a plain
        // instance.
        if (getClass() != obj.getClass())
            return false;
        HadoopConnectionConfig other = (HadoopConnectionConfig) obj;
        return Objects.equals(user, other.user) &&
            Arrays.equals(password, other.password) &&
            Objects.equals(url, other.url) &&
            Objects.equals(tnsEntry, other.tnsEntry) &&
            Objects.equals(clientTNSAdmin, other.clientTNSAdmin) &&
            Objects.equals(clusterTNSAdmin, other.clusterTNSAdmin) &&
            Objects.equals(clientWalletLocation, other.clientWalletLocation) &&
            Objects.equals(clusterWalletLocation, other.clusterWalletLocation) &&
            Objects.equals(connectionProps, other.connectionProps) &&
            Objects.equals(securityProviderProps, other.securityProviderProps) &&
            Objects.equals(systemProps, other.systemProps);
    }

    @Override
    public void close() throws Exception {
        user = null;
        if (password != null) {
            // This is the array passed to setPassword, so any other holder of it sees zeros;
            // configs built through ConnectionConfigFactory keep their own copies and are
            // unaffected.
            Arrays.fill(password, '\0');
            password = null;
        }
        url = null;
        tnsEntry = null;
        clusterTNSAdmin = null;
        clientTNSAdmin = null;
        clusterWalletLocation = null;
        clientWalletLocation = null;
        connectionProps = null;
        securityProviderProps = null;
        systemProps = null;
    }

}
