package oracle.hadoop.mapreduce.database.connection.crypto;

import com.fasterxml.jackson.core.type.TypeReference;

import oracle.hadoop.mapreduce.database.connection.json.ObjectReaderWrapper;
import oracle.hadoop.mapreduce.database.connection.json.ObjectWriterWrapper;

/**
 * FasterXML JSON wrapper class
 */
class FasterxmlJsonUtils
{
  /**
   * Gets object reader wrapper to <code>KeyInfoWrapper</code>
   * @return <code>KeyInfoWrapper</code> reader wrapper
   */
  static ObjectReaderWrapper<KeyInfoWrapper> getKeyInfoWrapperObjectReaderWrapper()
  {
    // The anonymous TypeReference subclass keeps KeyInfoWrapper as a runtime type for the
    // FasterXML mapper.
    return
        oracle.hadoop.mapreduce.database.connection.json.FasterxmlJsonUtils.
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
        oracle.hadoop.mapreduce.database.connection.json.FasterxmlJsonUtils.
            getObjectWriterWrapper(new TypeReference<KeyInfoWrapper>(){});
  }
}
