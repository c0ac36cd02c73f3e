package oracle.hadoop.mapreduce.database.connection.crypto;

/**
 * These interface gets the configuration properties.
 */
public interface HadoopCipherKeyName
{
  /**
   * Gets the property name for the system identifier.
   * @return property name.
   */
  public String getSystemIdKeyName();
  
  /**
   * Get the property name for the initialization vector of the cipher.
   * @return property name.
   */
  public String getCipherClearTextKeyName();

  /**
   * Gets the property name for cipher algorithm.
   * @return property name.
   */
  public String getCipherAlgoKeyName();
  
  /**
   * Gets the property names for cipher salt
   * @return salt property names.
   */
  @Deprecated
  public String [] getSaltPropertyNames();
}
