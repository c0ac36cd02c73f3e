package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

/**
 * Closing releases whatever read created, such as files localized on the cluster.
 */
public interface SecureInput extends AutoCloseable{

    /*
     * Reads the HadoopConnectionConfig stored in the secure container.
     */
    public HadoopConnectionConfig read() throws IOException;
}
