package oracle.hadoop.mapreduce.database.connection.crypto;

import java.io.IOException;

import oracle.hadoop.common.crypto.CipherException;
import oracle.hadoop.common.crypto.Decrypter;
import oracle.hadoop.common.crypto.Encrypter;

import org.apache.hadoop.conf.Configuration;

/**
 * Provides services that let Apache Hadoop cipher against a 
 * authentication identifier.
 */
public interface HadoopCipher 
{
  /**
   * Checks that configuration supports this cipher algorithm
   * @param conf Configuration object.
   * @return true if the job conf has properties to support the algorithm, 
   *         otherwise false.
   * @throws IOException
   */
  public boolean check(Configuration conf) throws IOException;
  
  /**
   * Reads cipher credentials from configuration file to internal structures.
   * @param conf request parameter for the connection manager.
   * @throws IOException
   */
  public void readCipherCredentials(Configuration conf) throws IOException;

  /**
   * Stores internal cipher credentials to configuration
   * @param conf request parameter for the connection manager.
   * @throws IOException
   */
  public void storeCipherCredentials(Configuration conf) throws IOException;
  
  /**
   * Generates cipher credentials into internal structures.
   * @param conf request parameter for the connection manager.
   * @throws CipherException
   */
  public void generateCipherCredentials(Configuration conf) throws CipherException;
  
  /**
   * Returns the class to use for encrypting data.
   * @return the encrypter.
   * @throws CipherException
   */
  public Encrypter getEncrypter() throws CipherException;

  /**
   * Returns the class to use for decrypting data.
   * @return the decrypter.
   * @throws CipherException
   */
  public Decrypter getDecrypter() throws CipherException;

}
