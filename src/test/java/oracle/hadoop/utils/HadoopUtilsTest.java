/*
 * Checks the distributed-cache helpers in HadoopUtils, name extraction and SQLNameConf against the
 * local file system, with temporary folders serving as cache directories. The cache helpers record
 * the name of what they create in a configuration property, and later calls look that name up
 * again, so each test reuses one configuration across its calls.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.hadoop.utils.HadoopUtils.ConfPropertyException;
import oracle.hadoop.utils.HadoopUtils.SQLNameConf;

public class HadoopUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void writesToAndReadsFromTheCache() throws IOException {
        Configuration conf = new Configuration(false);
        Path cacheDir = new Path(tmp.newFolder("cache").toURI());
        try (OutputStream out = HadoopUtils.getOutputStreamToCache(conf, "cached.file", cacheDir, "data", ".txt")) {
            out.write("cached".getBytes(StandardCharsets.UTF_8));
        }
        // The generated name is stored under the property passed to getOutputStreamToCache; it
        // begins with the prefix and a '-' and ends with the suffix.
        String name = conf.get("cached.file");
        assertTrue(name.startsWith("data-") && name.endsWith(".txt"));
        // The file is registered for the distributed cache with a '#name' fragment, so tasks see
        // it linked under that plain name.
        assertEquals(new Path(cacheDir, name).toUri() + "#" + name, conf.get("mapreduce.job.cache.files"));
        assertEquals("cached", read(HadoopUtils.readFromCache(conf, "cached.file", cacheDir, true)));

        // a task finds the cache file linked into its working directory first
        File local = new File(name);
        Files.write(local.toPath(), "local copy".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("local copy", read(HadoopUtils.readFromCache(conf, "cached.file", cacheDir, true)));
            // With the local lookup turned off the copy in the cache directory is read even though
            // the local file exists.
            assertEquals("cached", read(HadoopUtils.readFromCache(conf, "cached.file", cacheDir, false)));
        } finally {
            // The file sits in the process's working directory, so it is removed even when an
            // assertion fails.
            local.delete();
        }
        // A prefix holding '/' or a suffix holding '#' is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> HadoopUtils.getOutputStreamToCache(conf, "p", cacheDir, "a/b", null));
        assertThrows(IllegalArgumentException.class,
                () -> HadoopUtils.getOutputStreamToCache(conf, "p", cacheDir, "data", "#x"));
    }

    @Test
    public void preCacheSubdirIsCreatedOnceAndDeleted() throws IOException {
        Job job = Job.getInstance(new Configuration(false));
        Configuration conf = job.getConfiguration();
        Path cacheDir = new Path(tmp.newFolder("cache").toURI());
        // The first call creates the directory and records its name under the property.
        Path dir = HadoopUtils.getPreCacheSubdir(conf, "subdir", cacheDir, "sub");
        assertTrue(new File(dir.toUri()).isDirectory());
        assertEquals(dir.getName(), conf.get("subdir"));
        // A second call returns the recorded directory rather than making a new one.
        assertEquals(dir, HadoopUtils.getPreCacheSubdir(conf, "subdir", cacheDir, "sub"));

        // Deletion goes through the job; a later lookup finds the recorded directory gone and
        // throws FileNotFoundException.
        assertTrue(HadoopUtils.deletePathFromPreCache(job, "subdir", cacheDir));
        assertFalse(new File(dir.toUri()).exists());
        assertThrows(FileNotFoundException.class, () -> HadoopUtils.getPreCacheSubdir(conf, "subdir", cacheDir, "sub"));
        // A '#' in the subdirectory name is refused.
        assertThrows(IllegalArgumentException.class,
                () -> HadoopUtils.getPreCacheSubdir(conf, "other", cacheDir, "a#b"));
    }

    @Test
    public void uploadsJarsAndLibsToTheCache() throws Exception {
        Job job = Job.getInstance(new Configuration());
        File jar = tmp.newFile("tool.jar");
        File lib = tmp.newFile("libnative.so");
        Path jars = new Path(tmp.newFolder("jars").toURI());
        Path libs = new Path(tmp.newFolder("libs").toURI());
        HadoopUtils.uploadLocalJarsToCache(job, jars, Collections.singletonList(jar.getPath()));
        HadoopUtils.uploadLocalLibsToCache(job, libs, Collections.singletonList(lib.getPath()));

        // The jar is put on the task class path by its scheme-less path inside the jars folder,
        // and is copied there.
        assertEquals(new Path(jars.toUri().getPath(), "tool.jar"), job.getFileClassPaths()[0]);
        assertTrue(new File(new File(jars.toUri()), "tool.jar").exists());
        URI[] cacheFiles = job.getCacheFiles();
        // The library is the last cache file added, linked by a fragment equal to its file name.
        URI libUri = cacheFiles[cacheFiles.length - 1];
        assertEquals("libnative.so", libUri.getFragment());
        assertTrue(new File(new File(libs.toUri()), "libnative.so").exists());
    }

    @Test
    public void extractsNames() {
        FileStatus[] statuses = {new FileStatus(0, false, 1, 1, 0, new Path("/a/b/part-0")),
            new FileStatus(0, true, 1, 1, 0, new Path("file:/c/dir"))};
        // Only the last path component is kept, whatever the scheme and whether or not the status
        // is a directory.
        assertArrayEquals(new CharSequence[] {"part-0", "dir"}, HadoopUtils.extractNames(statuses));
    }

    @Test
    public void sqlNameConfKeysPropertiesByNormalizedNames() throws ConfPropertyException {
        Configuration conf = new Configuration(false);
        conf.set("prefix.emp.col", "v");
        // Unquoted emp and quoted EMP normalize to the same name; with equal values the duplicate
        // is accepted.
        conf.set("prefix.\"EMP\".col", "v");
        conf.set("prefix.\"Dept\"", "d");
        SQLNameConf names = new SQLNameConf(conf, "prefix");
        assertEquals("v", names.get("EMP", ".col", "default"));
        // Quoted names keep their case, so DEPT does not match Dept and gets the default.
        assertEquals("d", names.get("Dept", null, "default"));
        assertEquals("default", names.get("DEPT", null, "default"));

        conf.set("prefix.\"EMP\".col", "w");
        // Once the two EMP spellings disagree the constructor throws and names both properties;
        // the prefix works with or without its trailing dot.
        ConfPropertyException conflict = assertThrows(ConfPropertyException.class,
                () -> new SQLNameConf(conf, "prefix."));
        assertTrue(Arrays.asList(conflict.culpritProperties).containsAll(
                Arrays.asList("prefix.emp.col", "prefix.\"EMP\".col")));

        Configuration bad = new Configuration(false);
        bad.set("prefix.1bad", "x");
        // A name starting with a digit is reported through the same exception.
        assertThrows(ConfPropertyException.class, () -> new SQLNameConf(bad, "prefix"));
    }
}
