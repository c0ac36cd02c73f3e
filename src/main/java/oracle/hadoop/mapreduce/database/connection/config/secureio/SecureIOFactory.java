/*
 * Creates the three secure-container endpoints: a writer bound to a job, and client or cluster
 * readers bound to a job context. Each method rethrows the checked key-store, certificate and
 * algorithm errors from the constructors as IOException.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

public class SecureIOFactory {

    public static SecureOutput getSecureContainerOutput(Job job)
            throws IOException {
        try {
            return new SecureContainerWrapperImpl.SecureContainerOutput(job);
        } catch (KeyStoreException | CertificateException |
                 NoSuchAlgorithmException e) {
            throw new IOException("Failed to create new SecureContainer", e);
        }
    }

    public static SecureInput getClientSecureContainerInput(JobContext context)
            throws IOException {
        try {
            return new SecureContainerWrapperImpl.
                SecureContainerClientInput(context);
        } catch (KeyStoreException | CertificateException |
                 NoSuchAlgorithmException e) {
            throw new IOException("Failed to open SecureContainer on client", e);
        }
    }

    /**
     * The cluster reader localizes the stored wallet and network files and rewrites the config to
     * use them; the client reader returns only the stored config.
     */
    public static SecureInput getClusterSecureContainerInput(JobContext context)
            throws IOException {
        try {
            return new SecureContainerWrapperImpl.SecureContainerClusterInput(context);
        } catch (KeyStoreException | CertificateException |
                 NoSuchAlgorithmException e) {
            throw new IOException("Failed to open SecureContainer on cluster", e);
        }
    }

}
