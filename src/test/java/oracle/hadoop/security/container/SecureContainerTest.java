/*
 * Tests SecureContainer: adding entries, saving to a keystore file, loading through the job's
 * credentials, copying file entries into the local working directory, refusing overwrites,
 * deleting, and creating owner-only random temporary directories. Each test gets a new Job whose
 * local FileSystem works in a fresh folder.
 */
package oracle.hadoop.security.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.Base64;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureContainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Job job;
    private Path work;

    @Before
    public void setUp() throws IOException {
        job = Job.getInstance(new Configuration());
        work = new Path(tmp.newFolder("work").toURI());
        // localizeEntry and relative writes land in this folder.
        FileSystem.getLocal(job.getConfiguration()).setWorkingDirectory(work);
    }

    @Test
    public void savedContainerIsLoadedFromTheJobCredentials() throws Exception {
        File file = tmp.newFile("tnsnames.ora");
        Files.write(file.toPath(), "MYDB=(DESCRIPTION=)".getBytes(StandardCharsets.UTF_8));
        SecureContainer sc = SecureContainer.newContainer();
        sc.addEntry("bytes", new byte[] {1, 2, 3});
        sc.addEntry("chars", "tiger".toCharArray());
        sc.addEntry("file", new Path(file.toURI()), job);
        Path containerFile = new Path(tmp.getRoot().toURI().toString(), "sc.jceks");
        // Saving records the store password in the job's credentials, which is how loadContainer
        // on the next line finds the container with no path.
        sc.saveContainer(containerFile, job);

        SecureContainer loaded = SecureContainer.loadContainer(job);
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.getEntry("bytes"));
        assertArrayEquals("tiger".toCharArray(), loaded.getEntryAsChars("chars"));
        assertNull(loaded.getEntry("missing"));
        // Entries are protected by the store password that travels in the credentials, in Base64.
        byte[] passwordBytes = job.getCredentials().getSecretKey(new Text("oracle.hadoop.secureContainer.password"));
        // The secret holds two bytes per char, low byte first, so 32 bytes give a 16-char store
        // password.
        char[] password = new char[passwordBytes.length / 2];
        ByteBuffer.wrap(passwordBytes).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(password);
        KeyStore ks = KeyStore.getInstance("jceks");
        try (InputStream in = new FileInputStream(new File(containerFile.toUri()))) {
            ks.load(in, password);
        }
        char[] entryPassword = Base64.getEncoder().encodeToString(passwordBytes).toCharArray();
        // Entry aliases take the form DATA.<name>, and each entry key is protected by the Base64
        // text of the secret bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, ks.getKey("DATA.bytes", entryPassword).getEncoded());

        Path local = loaded.localizeEntry("file", job);
        assertEquals(new Path(work, "tnsnames.ora"), local);
        assertEquals("MYDB=(DESCRIPTION=)", new String(Files.readAllBytes(new File(local.toUri()).toPath()),
                StandardCharsets.UTF_8));
        // A byte entry has no file to restore, and a missing name also gives null.
        assertNull(loaded.localizeEntry("bytes", job));
        assertNull(loaded.localizeEntry("never-added", job));

        // Saving onto an existing container file is refused.
        assertThrows(IOException.class, () -> sc.saveContainer(containerFile, job));
        loaded.deleteContainer(job);
        assertFalse(new File(containerFile.toUri()).exists());
    }

    @Test
    public void writeDataAsFileRefusesToOverwrite() throws Exception {
        SecureContainer sc = SecureContainer.newContainer();
        Path f = new Path(work, "data.txt");
        // Returns true when it writes a new file.
        assertTrue(sc.writeDataAsFile("some text", f, job));
        // An existing file is never overwritten, even with different data.
        assertThrows(IOException.class, () -> sc.writeDataAsFile(new byte[] {1}, f, job));
        // Null data returns false.
        assertFalse(sc.writeDataAsFile((String) null, new Path(work, "none"), job));
    }

    @Test
    public void randomizedTempDirIsFreshAndOwnerOnly() throws Exception {
        Configuration conf = job.getConfiguration();
        Path parent = new Path(tmp.getRoot().toURI());
        // Each call makes a new directory named prefix plus "-" and a random part, readable only
        // by its owner.
        Path dir = SecureContainer.createRandomizedTempDir(parent, "job", conf);
        Path other = SecureContainer.createRandomizedTempDir(parent, "job", conf);
        assertFalse(dir.equals(other));
        assertTrue(dir.getName().startsWith("job-"));
        assertEquals("rwx------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(dir.toUri()).toPath())));
        // Prefixes with a slash, a backslash or '#' are rejected.
        for (String prefix : new String[] {"a/b", "a\\b", "a#b"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> SecureContainer.createRandomizedTempDir(parent, prefix, conf));
        }
    }
}
