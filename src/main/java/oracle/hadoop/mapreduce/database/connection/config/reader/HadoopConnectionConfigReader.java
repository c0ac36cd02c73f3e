/*
 * Two-step contract: read() builds a HadoopConnectionConfig or throws IOException, and clear()
 * then blanks the source values. In the implementation shown here, clear() acts on the shared
 * Configuration.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import java.io.IOException;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

public interface HadoopConnectionConfigReader {
  HadoopConnectionConfig read() throws IOException;
  void clear();
}
