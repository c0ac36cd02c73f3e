/*
 * Keeps an AES key and initialization vector in memory and moves them to and from a Hadoop
 * Configuration, then hands them to AESSymmetricCipher to build encrypters and decrypters. The key
 * and vector come from generateCipherCredentials or readCipherCredentials. storeCipherCredentials
 * writes three values: the key as Base64 of JSON built from a KeyInfoWrapper under the system-id
 * property, the vector as Base64 under the clear-text property, and "AES" under the algorithm
 * property. check only tests for that "AES" value, which is how HadoopCipherFactory.readCipher
 * picks this class. getEncrypter and getDecrypter use whatever the fields hold, so one of the
 * loading methods must run first.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import java.io.IOException;
import java.util.Base64;

import oracle.hadoop.common.crypto.AESSymmetricCipher;
import oracle.hadoop.common.crypto.CipherException;
import oracle.hadoop.common.crypto.Decrypter;
import oracle.hadoop.common.crypto.Encrypter;
import oracle.hadoop.common.crypto.KeyInfo;
import oracle.hadoop.common.utils.BasicUtils;
import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

import org.apache.hadoop.conf.Configuration;

/**
 * Implements a Hadoop cipher using Advanced Encryption Standard (AES).
 */
class AESSymmetricHadoopCipher
  implements HadoopCipher
{
  /**
   * The algorithm property must equal this exactly, case included; a missing property gives null,
   * and equals then returns false.
   */
  private final static String AES_ALGO = "AES";
  private final HadoopCipherKeyName hckn;
  /**
   * This field and iv stay null until generateCipherCredentials or a successful
   * readCipherCredentials sets them, and both encrypter and decrypter read them.
   */
  private KeyInfo keyInfo;
  private AESSymmetricCipher.InitializationVector iv; 

  AESSymmetricHadoopCipher(HadoopCipherKeyName hckn)
  {
    this.hckn = hckn;
  }

  @Override
  public boolean check(Configuration conf) throws IOException 
  {
    String cipherAlgo = conf.get(hckn.getCipherAlgoKeyName());
    return AES_ALGO.equals(cipherAlgo);
  }

  @Override
  public void readCipherCredentials(Configuration conf) 
    throws IOException 
  {
    String cipherAlgo = conf.get(hckn.getCipherAlgoKeyName());
    // A missing or non-"AES" algorithm is rejected, so callers should call check before reading.
    if (!AES_ALGO.equals(cipherAlgo))
    {
      throw new IllegalStateException("Invalid cipher algorithm: " +
                                      cipherAlgo);
    }
    //
    // Both key info and iv must be present; otherwise the state is invalid
    //
    String keyInfoValue = conf.get(hckn.getSystemIdKeyName());
    String ivValue = conf.get(hckn.getCipherClearTextKeyName());
    boolean keyInfoEmpty = BasicUtils.isEmpty(keyInfoValue);
    boolean ivValueEmpty = BasicUtils.isEmpty(ivValue);
    // If either value is empty, IllegalStateException is thrown before anything is decoded, so a
    // half-stored pair is never loaded.
    if (keyInfoEmpty && ivValueEmpty)
    {
      keyInfo = null;
      iv = null;
    }
    if (keyInfoEmpty || ivValueEmpty)
    {
      throw new IllegalStateException("Invalid credential state");
    }
    //
    // Read key info from JSON byte array contained in the base 64 string
    //
    byte[] bytes = Base64.getDecoder().decode(keyInfoValue);
    ObjectReaderWrapper<KeyInfoWrapper> reader =
      JsonUtils.getKeyInfoWrapperObjectReaderWrapper();
    KeyInfoWrapper kiw = reader.readValue(bytes);
    try
    {
      keyInfo = AESSymmetricCipher.
          getKey(kiw.getAlgorithm(),
                 kiw.getKeyFormat(),
                 kiw.getKeyBytes());
    }
    catch (CipherException ce)
    {
      // The CipherException is wrapped because this method may only throw IOException.
      throw new IOException("Failed to read cipher credentials", ce);
    }
    //
    // read initialization vector
    //
    bytes = Base64.getDecoder().decode(ivValue);
    iv = AESSymmetricCipher.getInitializationVector(bytes);
  }

  @Override
  public void storeCipherCredentials(Configuration conf) 
    throws IOException 
  {
    // storeCipherCredentials needs generateCipherCredentials or readCipherCredentials to have run
    // first.
    if (keyInfo == null || iv == null)
    {
      throw new IllegalStateException("Invalid credentials for AES");
    }
    //
    // Put the JSON representation of KeyInfo into a base 64 string
    //
    ObjectWriterWrapper<KeyInfoWrapper> writer =
      JsonUtils.getKeyInfoWrapperObjectWriterWrapper();
    KeyInfoWrapper kiw = new KeyInfoWrapper(keyInfo);
    byte[] bytes = writer.writeValueAsBytes(kiw);
    String value = Base64.getEncoder().encodeToString(bytes);
    conf.set(hckn.getSystemIdKeyName(), value);
    //
    // Set iv
    //
    bytes = iv.getBytes();
    String ivValue = Base64.getEncoder().encodeToString(bytes);
    conf.set(hckn.getCipherClearTextKeyName(), ivValue);
    //
    conf.set(hckn.getCipherAlgoKeyName(), AES_ALGO);
  }

  @Override
  public void generateCipherCredentials(Configuration conf) 
    throws CipherException
  {
    keyInfo = AESSymmetricCipher.generateKey();
    iv = AESSymmetricCipher.generateInitializationVector();
  }

  @Override
  public Encrypter getEncrypter() throws CipherException 
  {
    return AESSymmetricCipher.getEncrypter(keyInfo, iv);
  }

  @Override
  public Decrypter getDecrypter() throws CipherException 
  {
    return AESSymmetricCipher.getDecrypter(keyInfo, iv);
  }
  
}
