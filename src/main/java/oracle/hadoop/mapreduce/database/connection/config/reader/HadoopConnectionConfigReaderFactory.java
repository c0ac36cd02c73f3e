/*
 * Static factory that cannot be instantiated because of its private constructor. Each call wraps
 * the given Configuration and key-name set in a new Configuration-backed reader.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import org.apache.hadoop.conf.Configuration;

public class HadoopConnectionConfigReaderFactory {
  private HadoopConnectionConfigReaderFactory() {
  }

  public static HadoopConnectionConfigReader
    getConfigurationReader(Configuration conf,
                           HadoopConnectionPropertyName hcpn) {
    return new HadoopConnectionConfigReaderImpl(conf, hcpn);
  }
}
