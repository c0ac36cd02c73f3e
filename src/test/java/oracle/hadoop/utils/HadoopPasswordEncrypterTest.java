/*
 * Checks that HadoopPasswordEncrypter takes the password out of plain view. encryptPassword
 * replaces it in the configuration with an encrypted form, and populateCredentials then moves that
 * form into a Credentials object, after which the password is recovered from the configuration and
 * the credentials together. States where only one of the system id or the encrypted password is
 * set are refused.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Credentials;
import org.junit.Test;

public class HadoopPasswordEncrypterTest {

    /** The caller's part: the names of its properties. */
    private static final HadoopPasswordEncrypter ENCRYPTER = new HadoopPasswordEncrypter() {
        protected String getSystemIdProp() { return "job.systemid"; }
        protected String getConnPasswordProp() { return "job.password"; }
        protected String getEncryptedConnPasswordProp() { return "job.password.encrypted"; }
        protected String[] getSaltProperties() { return new String[] {"job.url", "job.user"}; }
    };

    private static Configuration conf() {
        // Without default resources the configuration holds only the three properties set here.
        Configuration conf = new Configuration(false);
        conf.set("job.url", "jdbc:oracle:thin:@//db:1521/orcl");
        conf.set("job.user", "scott");
        conf.set("job.password", "tiger");
        return conf;
    }

    @Test
    public void passwordIsKeptEncryptedInConfAndCredentials() {
        Configuration conf = conf();
        ENCRYPTER.encryptPassword(conf);
        // The plain property is blanked to an empty string, not removed.
        assertEquals("", conf.get("job.password"));
        assertNotEquals("tiger", conf.get("job.password.encrypted"));
        assertEquals("tiger", ENCRYPTER.getConnectionPassword(conf));

        Credentials credentials = new Credentials();
        ENCRYPTER.populateCredentials(conf, credentials);
        // After the move both the encrypted value and the system id property are blank in the
        // configuration.
        assertEquals("", conf.get("job.password.encrypted"));
        assertEquals("", conf.get("job.systemid"));
        assertEquals("tiger", ENCRYPTER.getConnectionPassword(conf, credentials));
    }

    @Test
    public void halfEncryptedStateIsRefused() {
        Configuration conf = conf();
        // A system id without an encrypted password is refused, and so is an encrypted password
        // without a system id.
        conf.set("job.systemid", "some-id");
        assertThrows(IllegalStateException.class, () -> ENCRYPTER.encryptPassword(conf));
        Configuration other = conf();
        other.set("job.password.encrypted", "abc=");
        assertThrows(IllegalStateException.class, () -> ENCRYPTER.encryptPassword(other));
    }
}
