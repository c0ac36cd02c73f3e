/*
 * Builds HadoopCipher objects, either of a chosen kind or by finding which kind a Configuration
 * holds and loading its credentials.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * Provides method to help instantiate a HadoopCipher object.
 */
public
class HadoopCipherFactory
{
  @Deprecated
  public static HadoopCipher getPBECipher(HadoopCipherKeyName hckn)
  {
    return new PBESymmetricHadoopCipher(hckn);
  }
  
  public static HadoopCipher getAESCipher(HadoopCipherKeyName hckn)
  {
    return new AESSymmetricHadoopCipher(hckn);
  }
  
  public static HadoopCipher readCipher(Configuration conf, HadoopCipherKeyName hckn)
    throws IOException
  {
    // PBE is tried first; its check rejects any non-empty algorithm other than "PBE", so an "AES"
    // setting falls through to the AES cipher. Because the PBE constructor runs first, hckn must
    // supply salt property names even for AES configurations.
    PBESymmetricHadoopCipher pbe = new PBESymmetricHadoopCipher(hckn);
    if (pbe.check(conf))
    {
      pbe.readCipherCredentials(conf);
      return pbe;
    }
    else
    {
      AESSymmetricHadoopCipher aes = new AESSymmetricHadoopCipher(hckn);
      if (aes.check(conf))
      {
        aes.readCipherCredentials(conf);
        return aes;
      }
    }
    // Returned when neither check matches.
    return null;
  }

}
