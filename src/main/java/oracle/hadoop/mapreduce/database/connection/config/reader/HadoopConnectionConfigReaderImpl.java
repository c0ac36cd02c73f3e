/*
 * Turns Hadoop Configuration entries into a HadoopConnectionConfig. read() pulls user, URL,
 * password, TNS and wallet settings through the key names hcpn supplies, then merges optional
 * property files from a local connection directory with regex-selected configuration keys. The
 * password comes from a plain-text key, or else from an encrypted key decrypted by a cipher that
 * HadoopCipherFactory builds from the same conf and hcpn. clear() blanks the scalar connection
 * keys in the shared Configuration, so it belongs after read(); a read() afterwards sees those
 * values as unset.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.common.crypto.CipherException;
import oracle.hadoop.common.utils.BasicUtils;
import oracle.hadoop.common.utils.SqlUtils;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.crypto.HadoopCipher;
import oracle.hadoop.mapreduce.database.connection.crypto.HadoopCipherFactory;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reader over one Configuration; hcpn supplies every key name, so one class serves any key
 * prefix.
 */
public class HadoopConnectionConfigReaderImpl 
  implements HadoopConnectionConfigReader {
  private static final Log LOG =
    LogFactory.getLog(HadoopConnectionConfigReaderImpl.class);

  private static final String SYSTEM_PROPERTIES_FILENAME = "system.properties";
  private static final String CONNECTION_PROPERTIES_FILENAME = "connection.properties";
  private static final String SECURITY_PROVIDER_PROPERTIES_FILENAME = "security_provider.properties";

  private final Configuration conf;
  private final HadoopConnectionPropertyName hcpn;

  public HadoopConnectionConfigReaderImpl(Configuration conf,
                                          HadoopConnectionPropertyName hcpn) {
    this.conf = conf;
    this.hcpn = hcpn;
  }

  /**
   * Plain text wins over encrypted: a non-empty plain key is returned as-is and the cipher is
   * never built. Otherwise the result is a null password when no cipher is available or the
   * encrypted key is empty, so absence is not an error. Only a decryption failure is, and it
   * surfaces as an IOException with the CipherException as its cause. Returning char[] rather than
   * String lets the caller overwrite the secret.
   */
  private char[] getPassword() throws IOException {
    // If plain text password is provided, then use it for connection
    String plainPassword = conf.get(hcpn.getPasswordPropName(), "");
    if (!BasicUtils.isEmpty(plainPassword))
      return plainPassword.toCharArray();

    // If we are here, we will have to deal with encrypted password

    HadoopCipher hadoopCipher =
      HadoopCipherFactory.readCipher(conf, hcpn);
    if (hadoopCipher == null) {
      // No cipher available. Return a null password
      return null;
    }

    String encryptedPassword = conf.get(hcpn.getEncryptedPasswordPropName(), "");
    // If encrypted password is not provided, then return a null password
    if (BasicUtils.isEmpty(encryptedPassword))
      return null;

    // If we are here, we have a cipher and an encrypted password;
    // so try to decrypt the password
    try {
      return hadoopCipher.getDecrypter().decryptToCharArray(encryptedPassword.toCharArray());
    } catch (CipherException e) {
      throw new IOException("Failed to read connection credentials", e);
    }
  }

  /**
   * Collapses unset and empty-string keys to null, which is also how keys blanked by clear() are
   * read back.
   */
  private String getConfValue(String confName) {
    String str = conf.get(confName, "");

    return BasicUtils.isEmpty(str) ? null : str;
  }

  /**
   * An empty user gives null. Otherwise the name goes through SqlUtils.normalizeSQLName unless
   * hcpn reports it is already normalized, and is then wrapped by MiscUtils.enquoteDouble.
   */
  private String getUser() {
    String user = conf.get(hcpn.getUserPropName(), "");
    if (BasicUtils.isEmpty(user))
      return null;
    if (!hcpn.isUserNormalized())
      user = SqlUtils.normalizeSQLName(user);
    return MiscUtils.enquoteDouble(user);
  }

  /**
   * Copies every configuration entry whose key matches regex into properties, overwriting
   * same-named keys already there. A null properties is replaced by a fresh one whenever
   * getValByRegex returns a map, so the result can be an empty, non-null Properties. It stays null
   * only if the lookup itself returns null.
   */
  private Properties fillProperties(Properties properties, String regex) {
    Map<String, String> oracleProperties = conf.getValByRegex(regex);
    if (oracleProperties != null) {
      if (properties == null)
        properties = new Properties();
      properties.putAll(oracleProperties);
    }
    return properties;
  }

  private Properties fillOracleNetProperties(Properties properties) {
    return fillProperties(properties, "^oracle\\.net\\.+");
  }

  private Properties fillOracleJdbcProperties(Properties properties) {
    return fillProperties(properties, "^oracle\\.jdbc\\..+");
  }

  private Properties fillJavaxNetProperties(Properties properties) {
    return fillProperties(properties, "^javax\\.net\\..+");
  }

  private Properties fillSecurityProviderProperties(Properties properties) {
    return fillProperties(properties, "^security\\.provider\\..+");
  }

  /**
   * Reads from the local file system, not the cluster's default one. A missing file yields null
   * rather than an error, so each of the three files in the connection directory is optional. The
   * stream is closed by try-with-resources even when load fails.
   */
  private static Properties readPropertiesFile(Configuration conf,
                                               Path propertiesFilePath)
                                                 throws IOException {
    FileSystem fs = FileSystem.getLocal(conf);
    if (!fs.exists(propertiesFilePath))
      return null;
    Properties properties = new Properties();
    try (FSDataInputStream fsi = fs.open(propertiesFilePath)) {
      properties.load(fsi);
    }
    return properties;
  }

  @Override
  public HadoopConnectionConfig read() throws IOException {
    String user = getUser();
    String url = getConfValue(hcpn.getUrlPropName());

    char[] password = getPassword();

    String tnsEntry = getConfValue(hcpn.getTNSEntryPropName()); 
    String clientTNSAdmin = getConfValue(hcpn.getClientTNSAdminPropName());
    String clusterTNSAdmin = getConfValue(hcpn.getClusterTNSAdminPropName());
    // A non-blank cluster TNS admin value is logged as deprecated and dropped, leaving the client
    // value as the one passed on.
    if (!BasicUtils.isBlank(clusterTNSAdmin)) {
      LOG.warn(hcpn.getClusterTNSAdminPropName() + " is deprecated."
               + hcpn.getClientTNSAdminPropName() + " is enough to establish connection");
      clusterTNSAdmin = null;
    }

    String clientWalletLocation = getConfValue(hcpn.getClientWalletLocationPropName());
    String clusterWalletLocation = getConfValue(hcpn.getClusterWalletLocationPropName());
    // The cluster wallet location is handled the same way as the cluster TNS admin value above.
    if (!BasicUtils.isBlank(clusterWalletLocation)) {
      LOG.warn(hcpn.getClusterWalletLocationPropName() + " is deprecated."
               + hcpn.getClientWalletLocationPropName() + " is enough to establish connection");
      clusterWalletLocation = null;
    }

    Properties connectionProps = null;
    Properties javaSystemProps = null;
    Properties securityProviderProps = null;
    // When a connection directory is set, it must exist on the local file system and be a
    // directory, or read() logs an error and throws IOException. Inside it, connection.properties,
    // system.properties and security_provider.properties are each read if present.
    String connectionDirectory = getConfValue(hcpn.getConnectionDirectoryPropName());
    if (connectionDirectory != null) {
      Path connDir = new Path(connectionDirectory);
      FileSystem fs = FileSystem.getLocal(conf);
      if (!fs.exists(connDir)) {
        String errMessage = "Directory specified in " + hcpn.getConnectionDirectoryPropName() + " does not exist";
        LOG.error(errMessage);
        throw new IOException(errMessage);
      }
      if (!fs.isDirectory(connDir)) {
        String errMessage = "Directory specified in " + hcpn.getConnectionDirectoryPropName() + " is not a directory";
        LOG.error(errMessage);
        throw new IOException(errMessage);
      }

      connectionProps = readPropertiesFile(conf, new Path(connDir, CONNECTION_PROPERTIES_FILENAME));
      javaSystemProps = readPropertiesFile(conf, new Path(connDir, SYSTEM_PROPERTIES_FILENAME));
      securityProviderProps = readPropertiesFile(conf, new Path(connDir, SECURITY_PROVIDER_PROPERTIES_FILENAME));
    }
    // When some properties are specified both in connection.properties
    // file and in configuration, then the latter takes precedence
    connectionProps = fillOracleNetProperties(connectionProps);
    // Example: connection.properties holding oracle.jdbc.ReadTimeout=100 and conf holding the same
    // key at 500 ends with 500, because putAll runs after the file was loaded. javaSystemProps
    // gets no such merge and comes only from system.properties.
    connectionProps = fillOracleJdbcProperties(connectionProps);
    connectionProps = fillJavaxNetProperties(connectionProps);

    // Security provider entries follow the same rule: configuration keys starting with
    // security.provider. override security_provider.properties.
    securityProviderProps = fillSecurityProviderProperties(securityProviderProps);
    
    // Every field is set, nulls included, so the returned object reflects exactly what this call
    // found.
    HadoopConnectionConfig hcc = new HadoopConnectionConfig();
    hcc.setUser(user);
    hcc.setPassword(password);
    hcc.setUrl(url);
    hcc.setTnsEntry(tnsEntry);
    hcc.setClientTNSAdmin(clientTNSAdmin);
    hcc.setClusterTNSAdmin(clusterTNSAdmin);
    hcc.setClientWalletLocation(clientWalletLocation);
    hcc.setClusterWalletLocation(clusterWalletLocation);
    hcc.setSecurityProviderProps(securityProviderProps);
    hcc.setSystemProps(javaSystemProps);
    hcc.setConnectionProps(connectionProps);

    return hcc;
  }

  /**
   * Blanks rather than removes, and only keys that are present, so absent keys are not created.
   * getConfValue and getUser then treat the blank as unset.
   */
  private void eraseConfProperty(String propertyName) {
    if (conf.get(propertyName) != null)
      conf.set(propertyName, "");
  }

  /**
   * Both password forms are blanked, whichever one read() used.
   */
  private void erasePassword() {
    eraseConfProperty(hcpn.getEncryptedPasswordPropName());
    eraseConfProperty(hcpn.getPasswordPropName());
  }

  /**
   * Leaves untouched the regex-selected oracle.jdbc, javax.net and security.provider keys, the
   * user normalization setting and any cipher keys. Only the key names listed below are blanked.
   */
  @Override
  public void clear() {
    // Erase only the connection properties that are not needed anymore.
    eraseConfProperty(hcpn.getUserPropName());
    eraseConfProperty(hcpn.getUrlPropName());
    erasePassword();
    eraseConfProperty(hcpn.getTNSEntryPropName()); 
    eraseConfProperty(hcpn.getClientTNSAdminPropName());
    eraseConfProperty(hcpn.getClusterTNSAdminPropName());
    eraseConfProperty(hcpn.getClientWalletLocationPropName());
    eraseConfProperty(hcpn.getClusterWalletLocationPropName());
    eraseConfProperty(hcpn.getConnectionDirectoryPropName());
  }
}
