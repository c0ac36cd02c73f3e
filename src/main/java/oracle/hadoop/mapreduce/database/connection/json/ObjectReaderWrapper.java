/*
 * Library-neutral reader contract returning typed values from JSON bytes or text.
 */
package oracle.hadoop.mapreduce.database.connection.json;

import java.io.IOException;

public interface ObjectReaderWrapper<T>
{
  T readValue(byte[] src) throws IOException;

  T readValue(String src) throws IOException;
}
