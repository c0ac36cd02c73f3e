/*
 * FasterXML counterpart of the Codehaus binding: both methods hand the shared FasterXML helper a
 * TypeReference for HadoopConnectionConfig. It is built as an anonymous subclass so the generic
 * type survives erasure. JsonUtils in this package prefers this class whenever FasterXML classes
 * are on the classpath.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import com.fasterxml.jackson.core.type.TypeReference;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

class FasterxmlJsonUtils {
  static ObjectReaderWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectReaderWrapper() {
    return
      oracle.hadoop.mapreduce.database.connection.json.FasterxmlJsonUtils.
       getObjectReaderWrapper(
         new TypeReference<HadoopConnectionConfig>() {});
  }

  static ObjectWriterWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectWriterWrapper() {
    return
      oracle.hadoop.mapreduce.database.connection.json.FasterxmlJsonUtils.
       getObjectWriterWrapper(
         new TypeReference<HadoopConnectionConfig>() {});
  }
}
