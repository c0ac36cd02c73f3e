/*
 * A password-based HadoopCipher: the key is derived from a passphrase kept under the system-id
 * property, and the salt is built from the values of the configuration properties that hckn names.
 * readCipherCredentials derives the key from the stored passphrase and reads the salt.
 * generateCipherCredentials makes a new key and reads the salt. storeCipherCredentials writes only
 * the passphrase and blanks the algorithm property. check accepts an empty or "PBE" algorithm
 * together with a non-empty system id. getEncrypter and getDecrypter combine the current key with
 * the salt.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import java.io.IOException;

import oracle.hadoop.common.crypto.CipherException;
import oracle.hadoop.common.crypto.Decrypter;
import oracle.hadoop.common.crypto.Encrypter;
import oracle.hadoop.common.crypto.KeyInfo;
import oracle.hadoop.common.crypto.PBESymmetricCipher;
import oracle.hadoop.common.utils.BasicUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Implements a Hadoop cipher using Password Based Encryption (PBE).
 */
@Deprecated
class PBESymmetricHadoopCipher 
  implements HadoopCipher
{
  private static Log LOG = 
      LogFactory.getLog(PBESymmetricHadoopCipher.class);

  private final String PBE_ALGORITHM = "PBE";
  private final HadoopCipherKeyName hckn;
  /**
   * This is fixed at construction, and the constructor rejects null or empty, so readSalt always
   * has at least one name to read.
   */
  private final String [] saltProperties;
  private KeyInfo keyInfo;
  /**
   * Only readSalt sets this, and storeCipherCredentials never writes it, so any configuration read
   * later must already hold the salt properties.
   */
  private byte[]   salt;
  
  /**
   * Implementation of Hadoop Cipher for Password Based Encryption (PBE). 
   * @param hckn provider of the configuration property names
   */
  PBESymmetricHadoopCipher(HadoopCipherKeyName hckn)
  {
    this.hckn = hckn;
    this.saltProperties = hckn.getSaltPropertyNames();
    if (this.saltProperties == null || this.saltProperties.length == 0)
      throw new IllegalArgumentException("Salt property names are empty");
  }

  @Override
  public boolean check(Configuration conf)
    throws IOException 
  {
    String algoName = conf.get(hckn.getCipherAlgoKeyName());
    // A missing or empty algorithm counts as PBE; any other value means another cipher owns the
    // configuration.
    if (!PBE_ALGORITHM.equals(algoName) && !BasicUtils.isEmpty(algoName))
    {
      if (LOG.isDebugEnabled())
        LOG.debug("Cipher algorithm: " + algoName);
      return false;
    }
    // The "" default makes a missing property and an empty value fail in the same way.
    String systemId = conf.get(hckn.getSystemIdKeyName(), "");
    if (BasicUtils.isEmpty(systemId))
    {
      LOG.debug("Null systemId");
      return false;
    }
    return true;
  }
  
  private void readSalt(Configuration conf) 
    throws IOException
  {
    // Every salt property must be present, and the first missing one aborts with an IOException
    // that names it. Empty strings are accepted. The order of saltProperties sets the order of the
    // values passed to getSalt.
    String [] propertyValues = new String[saltProperties.length];
    for(int i = 0; i < saltProperties.length; i++)
    {
      propertyValues[i] = conf.get(saltProperties[i]);
      if (propertyValues[i] == null)
        throw new IOException("Value of property " + 
            saltProperties[i] + " is null.");
    }
    salt = PBESymmetricCipher.getSalt(propertyValues);
  }
  
  @Override
  public void readCipherCredentials(Configuration conf) 
    throws IOException
  {
    if (conf == null)
      throw new IllegalArgumentException("null configuration");
    // With the default, a missing algorithm property passes, and an empty value passes too.
    String algoName = conf.get(hckn.getCipherAlgoKeyName(), PBE_ALGORITHM);
    if (!PBE_ALGORITHM.equals(algoName) && !BasicUtils.isEmpty(algoName))
    {
      throw new IOException("Invalid cipher algorithm: " + algoName);
    }
    String passphrase = conf.get(hckn.getSystemIdKeyName());
    if (passphrase == null)
      throw new IOException("Invalid credentials for cipher PBE");
    try
    {
      keyInfo = PBESymmetricCipher.getKey(passphrase.toCharArray());
    }
    catch (CipherException ce)
    {
      throw new IOException("Failed to read cipher credentials", ce);
    }
    // The salt is read after the key, so a failure here leaves the new keyInfo in place while salt
    // keeps its old value.
    readSalt(conf);
  }

  @Override
  public void storeCipherCredentials(Configuration conf)
    throws IOException
  {
    if (conf == null)
      throw new IllegalArgumentException("Invalid method parameter <conf>: " + conf);
    try
    {
      char [] passPhrase = PBESymmetricCipher.getPassphrase(keyInfo);
      conf.set(hckn.getSystemIdKeyName(), new String(passPhrase));
      // An empty algorithm rather than "PBE" still satisfies check and readCipherCredentials,
      // since both treat empty as PBE.
      conf.set(hckn.getCipherAlgoKeyName(), "");
    }
    catch (CipherException ce)
    {
      throw new IOException("Failed to put cipher credentials in configuration", ce);
    }
  }

  @Override
  public void generateCipherCredentials(Configuration conf) 
    throws CipherException
  {
    // The key is replaced before the salt is read, so keyInfo changes even when readSalt then
    // fails.
    keyInfo = PBESymmetricCipher.generateKey();
    try
    {
      readSalt(conf);
    }
    catch(IOException ioe)
    {
      // The IOException is wrapped because this method may only throw CipherException.
      throw new CipherException("Failed to read salt", ioe);
    }
  }

  @Override
  public Encrypter getEncrypter() 
    throws CipherException
  {
    return PBESymmetricCipher.getEncrypter(keyInfo, salt);
  }

  @Override
  public Decrypter getDecrypter() 
    throws CipherException
  {
    return PBESymmetricCipher.getDecrypter(keyInfo, salt);
  }
}
