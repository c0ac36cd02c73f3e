/*
 * Holds the algorithm, key format and key bytes of a KeyInfo in mutable fields, with a no-argument
 * constructor and public accessors, so that the JSON mappers can write it and build it back.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import oracle.hadoop.common.crypto.Algorithm;
import oracle.hadoop.common.crypto.KeyFormat;
import oracle.hadoop.common.crypto.KeyInfo;

/**
 *  Wrapper around the KeyInfo class. Adds default constructor and setters 
 *  requires for JSON deserialization
 */
class KeyInfoWrapper
{
  private Algorithm algorithm;
  private KeyFormat keyFormat;
  private byte[] keyBytes;
  
  /**
   * The JSON mapper uses this when reading; the fields stay null until the setters run.
   */
  KeyInfoWrapper()
  {
  }
  
  KeyInfoWrapper(KeyInfo keyInfo)
  {
    algorithm = keyInfo.getAlgorithm();
    keyFormat = keyInfo.getKeyFormat();
    // The array reference returned by getKeyBytes is stored as is, without being copied here.
    keyBytes = keyInfo.getKeyBytes();
  }
  
  KeyInfo getKeyInfo()
  {
    return new KeyInfo(algorithm, keyFormat, keyBytes);
  }

  public Algorithm getAlgorithm() {
    return algorithm;
  }

  public KeyFormat getKeyFormat() {
    return keyFormat;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  public void setAlgorithm(Algorithm algorithm) {
    this.algorithm = algorithm;
  }

  public void setKeyFormat(KeyFormat keyFormat) {
    this.keyFormat = keyFormat;
  }

  public void setKeyBytes(byte[] keyBytes) {
    this.keyBytes = keyBytes;
  }
}
