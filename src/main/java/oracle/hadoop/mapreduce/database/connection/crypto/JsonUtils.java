/*
 * Chooses at run time which JSON library serializes KeyInfoWrapper. FasterXML is preferred when
 * both libraries are present, Codehaus is the fallback, and IllegalStateException is thrown when
 * neither is found. AESSymmetricHadoopCipher uses the reader and writer to move key info through
 * configuration values.
 */
package oracle.hadoop.mapreduce.database.connection.crypto;

import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

/**
 * This class gets JSON reader and writer wrappers for KeyInfoWrapper
 */
class JsonUtils
{
  /**
   * The fully qualified name is needed because this class has the same simple name as the json
   * package's JsonUtils, which does the classpath detection.
   */
  private static boolean isFasterxmlInClassPath()
  {
    return oracle.hadoop.mapreduce.database.connection.json.JsonUtils.
        isFasterxmlInClassPath();
  }

  private static boolean isCodehausInClassPath()
  {
    return oracle.hadoop.mapreduce.database.connection.json.JsonUtils.
        isCodehausInClassPath();
  }

  /**
   * Gets ObjectReaderWrapper for KeyInfoWrapper object
   * @return reader wrapper
   */
  static ObjectReaderWrapper<KeyInfoWrapper> getKeyInfoWrapperObjectReaderWrapper()
  {
    // The reader here and the writer below test the libraries in the same order, so on one
    // classpath both use the same mapper.
    if (isFasterxmlInClassPath())
      return FasterxmlJsonUtils.getKeyInfoWrapperObjectReaderWrapper();
    else if (isCodehausInClassPath())
      return CodehausJsonUtils.getKeyInfoWrapperObjectReaderWrapper();
    else
      throw new IllegalStateException("Neither FasterXML "
        + "jars nor Codehaus jars found in classpath");
  }

  /**
   * Gets ObjectWriterWrapper for KeyInfoWrapper object
   * @return writer wrapper
   */
  static ObjectWriterWrapper<KeyInfoWrapper> getKeyInfoWrapperObjectWriterWrapper()
  {
    if (isFasterxmlInClassPath())
      return FasterxmlJsonUtils.getKeyInfoWrapperObjectWriterWrapper();
    else if (isCodehausInClassPath())
      return CodehausJsonUtils.getKeyInfoWrapperObjectWriterWrapper();
    else
      throw new IllegalStateException("Neither FasterXML "
        + "jars nor Codehaus jars in classpath");
  }

}
