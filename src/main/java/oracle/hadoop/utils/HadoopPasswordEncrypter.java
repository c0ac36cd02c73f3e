/*
 * Encrypts a connection password held in a Hadoop Configuration, moves the encrypted form into job
 * Credentials, and recovers the clear text later. encryptPassword swaps the clear-text property
 * for an encrypted value plus a fresh random system id, built with DBUtils.Wrapper from that id
 * and a salt folded from the subclass's salt properties. populateCredentials moves the pair into
 * Credentials and blanks it in the configuration, while copyCredentialsToConf and
 * getConnectionPassword read it back and decrypt. getSalt throws unless every salt property is
 * set, both when encrypting and when decrypting.
 */
package oracle.hadoop.utils;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.security.Credentials;

/**
 * Subclasses supply the property names; getSaltProperties names the properties whose values form
 * the salt.
 */
public abstract class HadoopPasswordEncrypter {
    protected abstract String getSystemIdProp();

    protected abstract String getConnPasswordProp();

    protected abstract String getEncryptedConnPasswordProp();

    protected abstract String[] getSaltProperties();

    /**
     * The getters trim and default to an empty string, so an unset or whitespace-only property
     * comes back as an empty string.
     */
    private String getSystemId(Configuration conf) {
        return conf.get(getSystemIdProp(), "").trim();
    }

    private String getTrimmedConnPassword(Configuration conf) {
        return conf.get(getConnPasswordProp(), "").trim();
    }

    private String getEncryptedConnPassword(Configuration conf) {
        return conf.get(getEncryptedConnPasswordProp(), "").trim();
    }

    private void setSystemId(Configuration conf, String systemId) {
        conf.set(getSystemIdProp(), systemId);
    }

    private void setConnPassword(Configuration conf, String value) {
        conf.set(getConnPasswordProp(), value);
    }

    private void setEncryptedConnPassword(Configuration conf, String value) {
        conf.set(getEncryptedConnPasswordProp(), value);
    }

    /**
     * Acts on which of the three properties are set. No clear text means there is nothing to do. A
     * present system id and encrypted value mean encryption already happened. Exactly one of those
     * two present is rejected. A second call is harmless, because it finds the clear text blanked
     * and returns at the first check.
     */
    public void encryptPassword(Configuration conf) {
        String systemId = getSystemId(conf);
        String password = getTrimmedConnPassword(conf);
        String encryptedPassword = getEncryptedConnPassword(conf);
        if (MiscUtils.isNullOrEmpty(password)) {
            return; // nothing to encrypt with
        } else if (!MiscUtils.isNullOrEmpty(encryptedPassword) && !MiscUtils.isNullOrEmpty(systemId)) {
            return;
        } else if (MiscUtils.isNullOrEmpty(encryptedPassword) != MiscUtils.isNullOrEmpty(systemId)) {
            throw new IllegalStateException("invalid conf: bad password property");
        }
        // at this point:
        // - the clear text property is present
        // - both the system id and encrypted passwords are null

        // unset the non-encrypted property for safety
        setConnPassword(conf, "");
        // generate the new system id
        systemId = getRandomUUID();
        try {
            final DBUtils.Wrapper wrapper = DBUtils.Wrapper.newInstance(systemId, getSalt(conf));
            setEncryptedConnPassword(conf, wrapper.encrypt(password.toCharArray()));
            // The id is stored next to the ciphertext because fetchPassword passes it back to
            // DBUtils.Wrapper.newInstance to decrypt.
            setSystemId(conf, systemId);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException |
                InvalidAlgorithmParameterException | NoSuchPaddingException |
                CharacterCodingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("Unable to encrypt password: ", e);
        }
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Folds the UTF-8 bytes of every salt property value into an 8-byte array by XOR, with byte i
     * of each value going into slot i mod 8. For example, a 10-byte value touches slots 0 to 7
     * once, then slots 0 and 1 again. XOR makes the result independent of property order. A null
     * conf, or any missing or empty property, throws.
     */
    public byte[] getSalt(Configuration conf) {
        if (null == conf) {
            throw new IllegalArgumentException("null configuration");
        }
        String[] properties = getSaltProperties();
        String[] propertiesValue = new String[properties.length];
        for (int i = 0; i < properties.length; i++) {
            propertiesValue[i] = conf.get(properties[i]);
            if (MiscUtils.isNullOrEmpty(propertiesValue[i])) {
                // to encrypt or decrypt, we must have these properties non null (and non empty).
                throw new IllegalStateException("cannot construct salt from null values");
            }
        }
        // initial salt bytes (placeholder), mixed with the salt property values below
        byte[] salt = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        final int SALT_LEN = salt.length;
        for (String propertyValue : propertiesValue) {
            byte[] propertyBytes = propertyValue.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < propertyBytes.length; i++) {
                salt[i % SALT_LEN] = (byte) (propertyBytes[i] ^ salt[i % SALT_LEN]);
            }
        }
        return salt;
    }

    /**
     * Reverses populateCredentials by decoding both secret keys as UTF-8 into conf. It does so
     * only when both are present and otherwise leaves conf untouched.
     */
    public void copyCredentialsToConf(Configuration conf, Credentials credentials) {
        if (null == conf) {
            throw new IllegalArgumentException("null configuration");
        }
        if (null == credentials) {
            throw new IllegalArgumentException("null credentials");
        }
        byte[] systemId = credentials.getSecretKey(new Text(getSystemIdProp()));
        byte[] encryptedPassword = credentials.getSecretKey(new Text(getEncryptedConnPasswordProp()));
        if (null != systemId && null != encryptedPassword) {
            setSystemId(conf, new String(systemId, StandardCharsets.UTF_8));
            setEncryptedConnPassword(conf, new String(encryptedPassword, StandardCharsets.UTF_8));
        }
    }

    /*
     * Populate the Credentials with configuration properties.
     */
    public void populateCredentials(JobContext context) {
        if (null == context) {
            throw new IllegalArgumentException("job context is null");
        }
        populateCredentials(context.getConfiguration(), context.getCredentials());
    }

    /**
     * Moves the system id and encrypted password into the credentials under their property names,
     * then blanks both in conf. Nothing changes unless both are non-empty, as before
     * encryptPassword has run.
     */
    public void populateCredentials(Configuration conf, Credentials credentials) {
        if (null == conf) {
            throw new IllegalArgumentException("null configuration");
        }
        if (null == credentials) {
            throw new IllegalArgumentException("null credentials");
        }
        String encryptedPassword = getEncryptedConnPassword(conf);
        String systemId = getSystemId(conf);
        if (!MiscUtils.isNullOrEmpty(encryptedPassword) && !MiscUtils.isNullOrEmpty(systemId)) {
            credentials.addSecretKey(new Text(getSystemIdProp()), systemId.getBytes(StandardCharsets.UTF_8));
            credentials.addSecretKey(new Text(getEncryptedConnPasswordProp()),
                  encryptedPassword.getBytes(StandardCharsets.UTF_8));
            unsetEncryptedPasswordProps(conf);
        }
    }

    private void unsetEncryptedPasswordProps(Configuration conf) {
        setEncryptedConnPassword(conf, "");
        setSystemId(conf, "");
    }

    /**
     * With credentials, the encrypted pair is read only from a fresh Configuration(false), which
     * loads no default resources and holds just what copyCredentialsToConf copies in. Without
     * credentials, conf supplies the pair. The clear-text property and the salt always come from
     * conf.
     */
    public String getConnectionPassword(Configuration conf, Credentials credentials) {
        final Configuration passwordConf;
        if (null != credentials) {
            passwordConf = new Configuration(false);
            copyCredentialsToConf(passwordConf, credentials);
        } else {
            passwordConf = conf;
        }
        return fetchPassword(conf, passwordConf);
    }

    /**
     * Decrypts when passwordConf holds both the id and the encrypted value. Otherwise it returns
     * the trimmed clear-text password from conf, which is empty if that property is unset. Checked
     * crypto exceptions are rethrown as RuntimeException.
     */
    private String fetchPassword(Configuration conf, Configuration passwordConf) {
        String password = getTrimmedConnPassword(conf);
        String systemId = getSystemId(passwordConf);
        String encryptedPassword = getEncryptedConnPassword(passwordConf);
        if (!MiscUtils.isNullOrEmpty(systemId) && !MiscUtils.isNullOrEmpty(encryptedPassword)) {
            try {
                final DBUtils.Wrapper wrapper = DBUtils.Wrapper.newInstance(systemId, getSalt(conf));
                char[] decryptedPassword = wrapper.decrypt(encryptedPassword);
                return new String(decryptedPassword);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException |
                    NoSuchPaddingException | InvalidAlgorithmParameterException |
                    IllegalBlockSizeException | BadPaddingException | CharacterCodingException  e) {
                throw new RuntimeException("password decryption error", e);
            }
        } else {
            return password;
        }
    }

    public String getConnectionPassword(Configuration conf) {
        return getConnectionPassword(conf, null);
    }

}
