/*
 * Library-neutral writer contract turning a typed value into JSON bytes or text.
 */
package oracle.hadoop.mapreduce.database.connection.json;

import java.io.IOException;

public interface ObjectWriterWrapper<T>
{
  byte[] writeValueAsBytes(T value) throws IOException;

  String writeValueAsString(T value) throws IOException;
}
