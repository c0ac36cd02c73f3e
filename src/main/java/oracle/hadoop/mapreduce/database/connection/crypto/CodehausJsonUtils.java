package oracle.hadoop.mapreduce.database.connection.crypto;

import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

import org.codehaus.jackson.type.TypeReference;

/**
 * JSON wrapper class tailored for Codehaus JSON mapper
 */
class CodehausJsonUtils
{
  /**
   * Gets object reader wrapper to <code>KeyInfoWrapper</code>
   * @return <code>KeyInfoWrapper</code> reader wrapper
   */
  static ObjectReaderWrapper<KeyInfoWrapper> getKeyInfoWrapperObjectReaderWrapper()
  {
    // The anonymous TypeReference subclass keeps KeyInfoWrapper as a runtime type for the Codehaus
    // mapper.
    return
        oracle.hadoop.mapreduce.database.connection.json.CodehausJsonUtils.
            getObjectReaderWrapper(new TypeReference<KeyInfoWrapper>(){});
  }
  
  /**
   * Gets object writer wrapper to <code>KeyInfoWrapper</code>
   * @return <code>KeyInfoWrapper</code> writer wrapper
   */
  static ObjectWriterWrapper<KeyInfoWrapper> getKeyInfoWrapperObjectWriterWrapper()
  {
    // Same TypeReference as the reader, so written JSON reads back as KeyInfoWrapper.
    return
        oracle.hadoop.mapreduce.database.connection.json.CodehausJsonUtils.
            getObjectWriterWrapper(new TypeReference<KeyInfoWrapper>(){});
  }
}
