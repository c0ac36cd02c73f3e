/*
 * Supplies every configuration key name the reader looks up, plus whether the user value is
 * already normalized. Extending HadoopCipherKeyName lets the same object also name the cipher keys
 * that HadoopCipherFactory reads.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import oracle.hadoop.mapreduce.database.connection.crypto.HadoopCipherKeyName;

public interface HadoopConnectionPropertyName 
  extends HadoopCipherKeyName {
  String getUserPropName();
  boolean isUserNormalized();
  String getUrlPropName();
  String getPasswordPropName();
  String getEncryptedPasswordPropName();
  String getTNSEntryPropName();
  String getClientTNSAdminPropName();
  String getClusterTNSAdminPropName();
  String getClientWalletLocationPropName();
  String getClusterWalletLocationPropName();
  String getConnectionDirectoryPropName();
}
