/*
 * Chooses at call time which JSON library serves HadoopConnectionConfig, delegating detection to
 * the shared json JsonUtils. FasterXML is tested first, so when both libraries are present the
 * FasterXML wrappers win; Codehaus is the fallback.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

class JsonUtils {
  private static boolean isFasterxmlInClassPath() {
    return
      oracle.hadoop.mapreduce.database.connection.json.JsonUtils.
       isFasterxmlInClassPath();
  }

  private static boolean isCodehausInClassPath() {
    return
      oracle.hadoop.mapreduce.database.connection.json.JsonUtils.
       isCodehausInClassPath();
  }

  static ObjectReaderWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectReaderWrapper() {
    if (isFasterxmlInClassPath())
      return FasterxmlJsonUtils.getHadoopConnectionConfigObjectReaderWrapper();
    if (isCodehausInClassPath())
      return CodehausJsonUtils.getHadoopConnectionConfigObjectReaderWrapper();
    // With neither library present this throws an unchecked IllegalStateException, not an
    // IOException, so callers expecting I/O errors will not catch it. The writer path below fails
    // the same way.
    throw new IllegalStateException("Neither FasterXML jars nor Codehaus jars found in classpath");
  }

  static ObjectWriterWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectWriterWrapper() {
    if (isFasterxmlInClassPath())
      return FasterxmlJsonUtils.getHadoopConnectionConfigObjectWriterWrapper();
    if (isCodehausInClassPath())
      return CodehausJsonUtils.getHadoopConnectionConfigObjectWriterWrapper();
    throw new IllegalStateException("Neither FasterXML jars nor Codehaus jars found in classpath");
  }
}
