package oracle.hadoop.security.container;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.protocol.AclException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.security.Credentials;

/**
 * A container providing simple management for a secure jceks keystore that
 * provides named string/bytes entries on local and/or HDFS versions. Files are
 * stored as byte entries together with their original names.
 */
public class SecureContainer {

    /**
     * Key password shared by every entry: the store password, which travels in the job credentials,
     * in Base64 since jceks takes only ASCII key passwords. So a container loaded in a task can read
     * entries written at submission.
     */
    private final char[] entryPassword;

    /**
     * Creates a new empty key store protected by a one-time password.
     *
     * @return instance representing the keystore
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static SecureContainer newContainer() throws KeyStoreException,
	    CertificateException, NoSuchAlgorithmException, IOException {
	// A null stream makes KeyStore.load create an empty store. The random password later protects
	// the saved file.
	return create(null, generateOneTimePassword());
    }

    /**
     * This should be called by the Submitter's thread. Saves the keystore and
     * all meta-info needed to retrieve the container and the store from a job's
     * context. The container file is accessible to its owner only and is
     * marked for deletion when the file system is closed.
     *
     * @param containerFile :
     *            a path for the container location
     * @param job
     *            MR job to be executed
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     *             (UnsupportedOperationEx, ...)
     */
    public void saveContainer(Path containerFile, Job job)
	    throws KeyStoreException, NoSuchAlgorithmException,
	    CertificateException, IOException {
	Configuration conf = job.getConfiguration();
	FileSystem fs = containerFile.getFileSystem(conf);

	// create it from the scratch
	if (fs.exists(containerFile)) {
	    // Refuses to reuse an existing file, so its old contents and permissions never carry over.
	    throw new FileAlreadyExistsException();
	}
	// Created owner read/write only, and ACLs are stripped before any keystore bytes are written.
	try (FSDataOutputStream os = FileSystem.create(fs, containerFile,
		FILE_PERMISSIONS_600)) {
	    removeACLs(containerFile, fs, FILE_PERMISSIONS_600);
	    keyStore.store(os, storePassword);
	}

	// so it will be deleted once the client quits
	fs.deleteOnExit(containerFile);

	// use the replication configured for job submission files
	fs.setReplication(containerFile, (short) conf.getInt(
		"mapreduce.client.submit.file.replication", 10));

	// The path and store password travel in the job credentials, which is how loadContainer finds
	// and opens the file from a task.
	Credentials credentials = job.getCredentials();
	saveKeyStorePath(containerFile, credentials);
	savePassword(storePassword, credentials);
    }

    public static SecureContainer loadContainer(JobContext context)
	    throws KeyStoreException, CertificateException,
	    NoSuchAlgorithmException, IOException {
	Credentials credentials = context.getCredentials();

	Path keyStorePath = getKeyStorePath(credentials);
	FileSystem fs = keyStorePath.getFileSystem(context.getConfiguration());
	try (FSDataInputStream is = fs.open(keyStorePath);) {
	    // The password must be the one saveContainer put into the credentials, or loading fails.
	    return create(is, getPassword(credentials));
	}
    }

    private static Path getKeyStorePath(Credentials credentials)
	    throws CharacterCodingException {
	// bytes to chars/string to path
	byte[] pathBytes = credentials.getSecretKey(new Text(
		ALIAS_KS_PATH));
	// Reverses saveKeyStorePath at two bytes per char, so a 3-char path occupies 6 bytes.
	String pathStr = new String(bytesToChars(pathBytes));
	return new Path(pathStr);
    }

    private static void saveKeyStorePath(Path path, Credentials credentials)
	    throws UnsupportedEncodingException {
	// path to bytes
	String pathStr = path.toString();
	credentials.addSecretKey(new Text(ALIAS_KS_PATH),
		charsToBytes(pathStr.toCharArray()));
    }

    private static void savePassword(char[] password, Credentials credentials) {
	credentials.addSecretKey(new Text(ALIAS_KS_PASSWORD),
		charsToBytes(password));
    }

    private static char[] getPassword(Credentials credentials) {
	return bytesToChars(credentials.getSecretKey(new Text(
		ALIAS_KS_PASSWORD)));
    }

    /**
     * Each char becomes two little-endian bytes with no charset involved, e.g. 'A' (0x0041)
     * becomes 41 00. This is the exact inverse of bytesToChars.
     */
    private static byte[] charsToBytes(char[] chars) {
	byte[] bytes = new byte[2 * chars.length];
	ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	for (char ch : chars) {
	    bb.putChar(ch);
	}
	return bytes;
    }

    private static char[] bytesToChars(byte[] bytes) {
	ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	// An odd trailing byte is dropped by the integer division: 5 bytes give 2 chars.
	char[] chars = new char[bytes.length / 2];
	for (int i = 0; i < chars.length; i++) {
	    chars[i] = bb.getChar();
	}
	return chars;
    }

    private static SecureContainer create(InputStream ksInputStream,
	    char[] password) throws KeyStoreException, CertificateException,
	    NoSuchAlgorithmException, IOException {
	// jceks is used because it can hold SecretKey entries, which plain JKS cannot.
	KeyStore ks = KeyStore.getInstance("jceks");
	ks.load(ksInputStream, password);
	return new SecureContainer(ks, password);
    }

    private SecureContainer(KeyStore keyStore, char[] password) {
	this.keyStore = keyStore;
	this.storePassword = password;
	this.entryPassword = Base64.getEncoder().encodeToString(charsToBytes(password)).toCharArray();
    }

    /*
     * Prefixes of the internal aliases, separating general data entries from
     * the original file names of file entries:
     *
     * {FILENAME.alias} -> original file name of a file entry
     * {DATA.alias} -> entry content
     */
    private enum ALIAS_TYPE {
	DATA, FILENAME
    };

    /*
     * E.g. FILENAME.myalias to store original names of entries
     */
    private String getInternalAlias(ALIAS_TYPE aliasType, String externalAlias) {
	// Alias "db" becomes "DATA.db" for content and "FILENAME.db" for the file name, so both
	// entries coexist.
	return aliasType + "." + externalAlias; // combine with full stop
    }

    private void addEntryInternal(ALIAS_TYPE aliasType, String alias,
	    byte[] material) throws KeyStoreException {
	// Arbitrary bytes are wrapped as an AES key only to fit a key entry; nothing is encrypted
	// here. SecretKeySpec rejects an empty array, and reusing an alias replaces the entry.
	keyStore.setKeyEntry(getInternalAlias(aliasType, alias),
		new SecretKeySpec(material, "AES"), entryPassword, null);
    }

    private byte[] getEntryInternal(ALIAS_TYPE aliasType, String externalAlias)
	    throws KeyStoreException, UnrecoverableKeyException,
	    NoSuchAlgorithmException {
	String internalAlias = getInternalAlias(aliasType, externalAlias);
	// A missing alias yields null rather than an exception.
	if (!keyStore.containsAlias(internalAlias)) {
	    return null;
	}
	SecretKeySpec key = (SecretKeySpec) keyStore.getKey(internalAlias,
		entryPassword);
	return key.getEncoded();
    }

    public void addEntry(String alias, byte[] material)
	    throws KeyStoreException {
	addEntryInternal(ALIAS_TYPE.DATA, alias, material);
    }

    public void addEntry(String alias, char[] secret) throws KeyStoreException {
	// Stored at two bytes per char, so read it back with getEntryAsChars.
	addEntryInternal(ALIAS_TYPE.DATA, alias, charsToBytes(secret));
    }

    public void addEntry(String alias, Path file, Job job)
	    throws KeyStoreException, IOException {
	// The source file is always read from the local file system, not the job's default one.
	FileSystem fs = FileSystem.getLocal(job.getConfiguration());
	byte[] fileContent;
	try (FSDataInputStream input = fs.open(file)) {
	    fileContent = IOUtils.toByteArray(input, fs.getFileStatus(file)
		    .getLen());
	}
	addEntry(alias, fileContent);
	// The file name is kept separately so localizeEntry can recreate the file under its original
	// name.
	addEntryInternal(ALIAS_TYPE.FILENAME, alias, charsToBytes(file.getName()
		.toCharArray()));
    }

    /*
     * Returns the data entry for the alias, or null if there is none.
     */
    public byte[] getEntry(String alias) throws KeyStoreException,
	    UnrecoverableKeyException, NoSuchAlgorithmException {

	return getEntryInternal(ALIAS_TYPE.DATA, alias);
    }

    public char[] getEntryAsChars(String alias) throws KeyStoreException,
	    UnrecoverableKeyException, NoSuchAlgorithmException {
	byte[] bytes = getEntry(alias);
	return bytes == null ? null : bytesToChars(bytes);
    }

    public Path localizeEntry(String alias, JobContext context, String filename)
	    throws UnrecoverableKeyException, KeyStoreException,
	    NoSuchAlgorithmException, IOException {
	FileSystem localFS = FileSystem.getLocal(context.getConfiguration());
	// The name is resolved against the local working directory. An existing file there causes
	// FileAlreadyExistsException.
	Path p = new Path(localFS.getWorkingDirectory(), filename);
	getEntryAsTempFile(alias, p, context);
	return p;
    }

    public Path localizeEntry(String alias, JobContext context)
	    throws UnrecoverableKeyException, KeyStoreException,
	    NoSuchAlgorithmException, IOException {
	// Null when the alias was not added from a file.
	byte[] fileNameBytes = getEntryInternal(ALIAS_TYPE.FILENAME, alias);
	if (null == fileNameBytes) {
	    return null;
	}
	return localizeEntry(alias, context,
		new String(bytesToChars(fileNameBytes)));
    }

    private final KeyStore keyStore;
    private final char[] storePassword;
    private static FsPermission FILE_PERMISSIONS_600 = new FsPermission(
	    FsAction.READ_WRITE, FsAction.NONE, FsAction.NONE);
    private static FsPermission FILE_PERMISSIONS_700 = new FsPermission(
	    FsAction.ALL, FsAction.NONE, FsAction.NONE);

    private boolean writeDataAsFile(byte[] content, String strContent, Path f,
	    JobContext context) throws IOException {
	// Returns false and creates nothing when there is no content, e.g. getEntryAsTempFile for an
	// unknown alias.
	if (content == null && strContent == null)
	    return false;
	FileSystem fs = f.getFileSystem(context.getConfiguration());
	// create it from the scratch
	if (fs.exists(f)) {
	    throw new FileAlreadyExistsException();
	}
	try (FSDataOutputStream os = FileSystem.create(fs, f,
		FILE_PERMISSIONS_600)) {
	    removeACLs(f, fs, FILE_PERMISSIONS_600);
	    if (content != null) {
		os.write(content);
	    } else if (strContent != null) {
		// String content is written in the platform default charset.
		IOUtils.write(strContent.toCharArray(), os, Charset.defaultCharset());
	    }
	}
	// Written files are removed when the file system is closed.
	fs.deleteOnExit(f);
	return true;
    }

    public boolean writeDataAsFile(String content, Path f, JobContext context)
	    throws IOException {
	return writeDataAsFile(null, content, f, context);
    }

    public boolean writeDataAsFile(byte[] content, Path f, JobContext context)
	    throws IOException {
	return writeDataAsFile(content, null, f, context);
    }

    public boolean getEntryAsTempFile(String alias, Path f, JobContext context)
	    throws KeyStoreException, UnrecoverableKeyException,
	    NoSuchAlgorithmException, IOException {
	return writeDataAsFile(getEntry(alias), f, context);
    }

    /**
     * Removes any ACLs from the path and restores the desired permissions.
     * File systems without ACL support and denied ACL changes are ignored.
     *
     * @param p
     * @param fs
     * @param desiredPerms
     * @throws IOException
     */
    private static void removeACLs(Path p, FileSystem fs,
	    FsPermission desiredPerms) throws IOException {
	try {
	    // Permissions are reapplied after the ACL removal so the mode bits end up exactly as
	    // requested.
	    if (!fs.getAclStatus(p).getEntries().isEmpty()) {
		fs.removeAcl(p);
		fs.setPermission(p, desiredPerms);
	    }
	} catch (UnsupportedOperationException e) {
	    // ACLs not supported by the file system
	} catch (AclException e) {
	    // not permitted to change the ACLs
	}
    }

    public static boolean createTempDir(Path dir, Configuration conf)
	    throws IOException {
	return createTempDir(dir, dir.getFileSystem(conf));
    }

    /**
     * Creates the specified directory with 700 privileges (owner only). Note,
     * that the boolean return value differs from FileSystem.create(...)
     *
     * @param dir
     *            directory to create
     * @param fs
     *            the filesystem to create the directory in
     * @throws IOException
     */
    private static boolean createTempDir(Path dir, FileSystem fs)
	    throws IOException {
	// create it from the scratch
	if (fs.exists(dir)) {
	    throw new FileAlreadyExistsException();
	}
	// false from mkdirs is passed on. ACL removal and deleteOnExit only apply to a directory that
	// was created.
	boolean success = fs.mkdirs(dir, FILE_PERMISSIONS_700);

	if (success) {
	    removeACLs(dir, fs, FILE_PERMISSIONS_700);
	    // so it will be deleted once the client quits
	    fs.deleteOnExit(dir);
	}
	return success;
    }

    public static Path createRandomizedTempDir(Path parentDir, String prefix,
	    Configuration conf) throws IOException {
	// These characters would split the name into path segments or a URI fragment.
	if (prefix.indexOf('/') >= 0 || prefix.indexOf('\\') >= 0
		|| prefix.indexOf('#') >= 0)
	    throw new IllegalArgumentException("No #, \\ or / allowed in the names");

	FileSystem fs = parentDir.getFileSystem(conf);
	Path dir = null;
	SecureRandom sr = new SecureRandom();
	while (true) {
	    // Random 64-bit suffix, which may be negative, e.g. "job--42".
	    String dirName = prefix + "-" + sr.nextLong();
	    dir = new Path(parentDir, dirName);
	    // fs.exists(dir) is redundant but speeds up the proc
	    if (!fs.exists(dir)) {
		Path lockFile = new Path(dir, "lock");
		try {
		    if (createTempDir(dir, fs)) {
			// create the lock to avoid the collisions
			try (FSDataOutputStream os = fs.create(lockFile, false)) {
			}
			fs.setPermission(lockFile, FILE_PERMISSIONS_600);
			return dir;
		    }
		} catch (IOException ex) {
		    // An existing lock file means another caller took this name, so a new name is tried.
		    // Otherwise the error is rethrown.
		    if (!fs.exists(lockFile)) {
			throw ex;
		    }
		}
	    }
	}
    }

    public void deleteContainer(Job job) throws IOException {
	// Relies on saveContainer having stored the path in this job's credentials.
	Path keyStorePath = getKeyStorePath(job.getCredentials());
	FileSystem fs = keyStorePath.getFileSystem(job.getConfiguration());
	fs.delete(keyStorePath, true);
    }

    private final static String ALIAS_KS_PASSWORD = "oracle.hadoop.secureContainer.password";
    private final static String ALIAS_KS_PATH = "oracle.hadoop.secureContainer.ks.path";

    private static char[] generateOneTimePassword() {
	// 512 bits is 64 bytes, giving a 32-char password since each char takes two bytes.
	int BYTES_NUM = 512 / Byte.SIZE; // 64 random bytes
	byte[] bytes = new byte[BYTES_NUM];
	new SecureRandom().nextBytes(bytes);
	return bytesToChars(bytes);
    }
}
