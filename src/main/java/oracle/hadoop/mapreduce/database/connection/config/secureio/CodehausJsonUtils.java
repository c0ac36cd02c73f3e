/*
 * Binds the Codehaus Jackson 1 reader and writer wrappers to HadoopConnectionConfig. Each method
 * passes an anonymous TypeReference subclass to the shared Codehaus helper; its generic superclass
 * keeps the target type at runtime despite erasure. JsonUtils in this package picks this class
 * when FasterXML is absent.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

import org.codehaus.jackson.type.TypeReference;

class CodehausJsonUtils {
  static ObjectReaderWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectReaderWrapper() {
    return
      oracle.hadoop.mapreduce.database.connection.json.CodehausJsonUtils.
       getObjectReaderWrapper(
         new TypeReference<HadoopConnectionConfig>() {});
  }

  static ObjectWriterWrapper<HadoopConnectionConfig>
    getHadoopConnectionConfigObjectWriterWrapper() {
    return
      oracle.hadoop.mapreduce.database.connection.json.CodehausJsonUtils.
       getObjectWriterWrapper(
         new TypeReference<HadoopConnectionConfig>() {});
  }
}
