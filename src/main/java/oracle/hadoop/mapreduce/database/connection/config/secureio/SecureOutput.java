package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

/**
 * Closing SecureContainerOutput deletes the saved container, so keep it open while readers still
 * need it.
 */
public interface SecureOutput extends AutoCloseable{

    /*
     * Stores the HadoopConnectionConfig in a secure container.
     */
    public void write(HadoopConnectionConfig hcc) throws IOException;

}
