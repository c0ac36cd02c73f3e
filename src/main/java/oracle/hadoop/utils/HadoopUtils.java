package oracle.hadoop.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

public final class HadoopUtils {
    static Log LOG = LogFactory.getLog(HadoopUtils.class.getName());

    /**
     * Makes a file already present in the map-reduce pre-load cache available to the caller.
     *
     * @param conf           the conf instance
     * @param jobConfPropName the name of the property in the conf that contains the name of the
     *                        pre-loaded file
     * @param preCacheDir    the pre-load cache dir from which file is to be read.
     * @param preferLocalCopy if true, and if the file is also available locally, the file is
     *                        returned directly.
     *
     * @return a stream to the file in the pre-load cache.
     *
     * @throws java.io.IOException             if an IO error occurs
     */
    public static InputStream readFromCache(final Configuration conf,
                                            final String jobConfPropName, final Path preCacheDir,
                                            final boolean preferLocalCopy)
          throws IOException {
        // The value is a bare file name, as stored by getOutputStreamToCache.
        final String fileName = conf.get(jobConfPropName);
        if (null == fileName) {
            throw new IllegalArgumentException(
                  "No file name exists under property " + jobConfPropName);
        }
        // In a task, the cached file is linked into the working directory under this name, so the
        // relative name resolves there first.
        if (preferLocalCopy) {
            File f = new File(fileName);
            if (f.exists()) {
                return new FileInputStream(f);
            }
        }
        // Reached with preferLocalCopy only when the local file was absent.
        if (preferLocalCopy && LOG.isDebugEnabled()) {
            LOG.debug("File " + fileName + "(" + jobConfPropName +
                  ") not found; maybe because the DistributedCache does not work in standalone mode.");
            LOG.debug("Attempting to read the original file (the one added to the DistributedCache): "
                  +
                  preCacheDir);
        }
        // fall back to the original file in the pre-load cache directory
        final Path origfilePath = new Path(preCacheDir, fileName);
        return origfilePath.getFileSystem(conf).open(origfilePath);
    }


    /**
     * Creates a (uuid based) file in the cache space specified, with a prefix as
     * input.
     * The file is added to the Mapred distributed cache and the conf is set with the file name
     * under the
     * jobConfPropName key.
     * The contents can be later read back using
     * <code>HadoopUtils::readFromCache()</code>
     *
     * @param conf            the job conf that must contain a reference to the preCache
     * @param jobConfPropName the property name that will contain the filename
     * @param preCacheDir     the path to the preCache directory
     * @param prefix          the prefix to which <code>suffix</code> and system uuid will be
     *                        appended.
     * @param suffix          the suffix (an extension maybe) optional
     *
     * @return An outputStream where you can write the contents of the file.
     *
     * @throws IOException if there is an issue
     */
    public static OutputStream getOutputStreamToCache(final Configuration conf,
                                                      final String jobConfPropName,
                                                      final Path preCacheDir,
                                                      final String prefix, String suffix)
          throws IOException {
        // Names end up in a path and in a cache URI whose '#' fragment is the link name. A
        // separator or '#' would break either.
        checkName(prefix);
        if (suffix != null) {
            checkName(suffix);
        }
        String oldPropertyVal = conf.get(jobConfPropName);
        if (oldPropertyVal != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Overwriting value " + oldPropertyVal + " for internal property " +
                      jobConfPropName);
            }
        }
        final FileSystem fs = preCacheDir.getFileSystem(conf);
        Path p;
        String fileName;
        // Retries random names until a create without overwrite succeeds. The exists check avoids
        // most failed creates, and the catch handles a name taken between check and create.
        for (; ; ) {
            fileName = prefix + "-" + UUID.randomUUID().toString();
            if (suffix != null) {
                fileName = fileName + suffix;
            }
            p = new Path(preCacheDir, fileName);
            if (fs.exists(p)) {
                continue;
            }
            FSDataOutputStream outputStream;
            try {
                // overwrite is false, so an existing file is never clobbered.
                outputStream = fs.create(p, false);
            } catch (IOException ex) {
                // if the file exists after the failure, the name was taken meanwhile:
                // try another one
                if (fs.exists(p)) {
                    continue;
                } else {
                    throw ex;
                }
            }
            // The caller owns the returned stream and must close it. The conf is updated before
            // any content is written.
            OutputStream out = new BufferedOutputStream(outputStream);

            // Qualified, so the cache URI carries the scheme and authority of preCacheDir's file
            // system.
            Path qualifiedPath = p.makeQualified(fs);

            // the URI fragment gives the link name of the cached file
            URI uri = URI.create(qualifiedPath.toUri().toString() + "#" + fileName);
            // The URI is "<qualified path>#<fileName>", so the link has the bare name that
            // readFromCache tries first.
            DistributedCache.addCacheFile(uri, conf);
            DistributedCache.createSymlink(conf);
            // The property is set only once the file exists and is registered. A previous value is
            // replaced, and its file is left in place.
            conf.set(jobConfPropName, fileName);

            // Defaults to 10 when the submit replication property is unset.
            fs.setReplication(p, getDistributedCacheReplication(conf));
            return out;
        }
    }

    /*
     * Returns the pre-cache subdirectory named by the property, creating a
     * uniquely named one (and setting the property) if the property is unset.
     */
    public static Path getPreCacheSubdir(Configuration conf, String jobConfPropName,
                                         Path cacheDir, String prefix)
          throws IOException {
        // An existing property must name an existing directory under cacheDir. In that case
        // nothing is created and prefix is not checked.
        FileSystem fs = cacheDir.getFileSystem(conf);
        String oldPropertyVal = conf.get(jobConfPropName);
        if (oldPropertyVal != null) {
            Path p = new Path(cacheDir, oldPropertyVal);
            if (!fs.exists(p)) {
                throw new FileNotFoundException(p.toString());
            } else if (!fs.isDirectory(p)) {
                throw new IOException(p + " is not a directory");
            } else {
                return p;
            }
        } else {
            checkName(prefix);
            String dirName;
            Path p;
            do {
                dirName = prefix + "-" + UUID.randomUUID().toString();
                p = new Path(cacheDir, dirName);
            } while (fs.exists(p));
            // The property is set only when mkdirs succeeds.
            if (fs.mkdirs(p)) {
                conf.set(jobConfPropName, dirName);
            } else {
                throw new IOException("Failed to create directory " + p);
            }
            return p;
        }
    }

    /*
     * Delete a path name from precache.
     * the name is from the jobConfProperty
     * Returns true for success.
     */
    public static boolean deletePathFromPreCache(Job job, String jobConfPropName,
                                                 Path cacheDir)
          throws IOException {
        // Deletes a file or a whole directory recursively. The property stays in conf.
        final Configuration conf = job.getConfiguration();
        final String pathName = conf.get(jobConfPropName);
        if (null == pathName) {
            throw new IllegalArgumentException(
                  "No file/dir name exists under property " + jobConfPropName);
        }
        final Path preLoadCacheSubdir = new Path(cacheDir, pathName);
        FileSystem fs = preLoadCacheSubdir.getFileSystem(conf);
        //delete dir would work for both files and dirs
        return fs.delete(preLoadCacheSubdir, true);
    }

    /*
     * Upload Local Jar files into a hdfs directory
     * jars will be added to DistributedCache
     * jar replication factor will be set based on mapreduce default one
     *
     * @throws IOException if there is an issue
     */
    public static void uploadLocalJarsToCache(Job job, Path preLoadJarCache,
                                              Collection<String> localJars)
          throws IOException {
        // A null or empty collection is a no-op, even for a started job.
        if (localJars != null && !localJars.isEmpty()) {
            ensureJobNotStarted(job);

            final Configuration conf = job.getConfiguration();
            final FileSystem fs = preLoadJarCache.getFileSystem(conf);

            // get the path
            preLoadJarCache = new Path(preLoadJarCache.makeQualified(fs).toUri().getPath());
            // upload the library jars to the cache
            final short replication = getDistributedCacheReplication(conf);
            // The cache dir was reduced to its path part; addFileToClassPath receives fs to
            // resolve it. Jars are keyed by file name alone, so same-named jars from different
            // local dirs target one cache path.
            for (String jar : localJars) {
                final Path jarLocalPath = new Path(jar);

                String libName =
                      jarLocalPath.getName();

                final Path jarCachePath = new Path(preLoadJarCache, libName);
                //this is adding local jar file to Hdfs cache directory
                fs.copyFromLocalFile(jarLocalPath, jarCachePath);
                fs.setReplication(jarCachePath, replication);

                DistributedCache.addFileToClassPath(jarCachePath, conf, fs);
            }
        }
    }

    /*
     * Upload Local Library files into a hdfs directory
     * libs will be added as cache files, not to the class path
     * lib replication factor will be set based on mapreduce default one
     *
     * @throws IOException if there is an issue
     */
    public static void uploadLocalLibsToCache(Job job, Path preLoadLibCache,
                                              Collection<String> localLibs)
          throws IOException {
        if (localLibs != null && !localLibs.isEmpty()) {
            ensureJobNotStarted(job);
            final Configuration conf = job.getConfiguration();
            final FileSystem fs = preLoadLibCache.getFileSystem(conf);

            // get the path
            preLoadLibCache = preLoadLibCache.makeQualified(fs);
            // upload the library files to the cache
            short replication = getDistributedCacheReplication(conf);
            // Unlike jars, the lib cache path stays fully qualified, since it goes into a URI.
            for (String lib : localLibs) {
                final Path libLocalPath = new Path(lib);
                final String libName = libLocalPath.getName();
                final Path libCachePath = new Path(preLoadLibCache, libName);
                fs.copyFromLocalFile(libLocalPath, libCachePath);
                fs.setReplication(libCachePath, replication);

                // The fragment makes the lib appear in task working directories under its file
                // name.
                URI uri = URI.create(libCachePath.toUri().toString() + "#" + libName);
                job.addCacheFile(uri);
            }
        }
    }

    /**
     * The int is cast to short, so a value above 32767 wraps: 70000 becomes 4464.
     */
    static short getDistributedCacheReplication(Configuration conf) {
        final String MAPREDUCE_JOB_SUBMIT_REPLICATION_PROP = "mapreduce.client.submit.file.replication";
        return (short) conf.getInt(MAPREDUCE_JOB_SUBMIT_REPLICATION_PROP, 10);
    }


    /*
     * Ensures that the passed job has not started.
     */
    public static void ensureJobNotStarted(Job job) {
        // Job.setJobName throws IllegalStateException once the job has left the define state.
        // Setting the name to itself leaves a job that hasn't started unchanged.
        try {
            job.setJobName(job.getJobName());  // No-op, since this call is valid only before starting
        } catch (IllegalStateException ex) {
            throw new IllegalStateException("Cannot add files to the DistributedCache after the job has started", ex);
        }

    }

    /*
     * Ensures that the passed job has completed.
     */
    @SuppressWarnings("unused")
    public static void ensureJobComplete(Job job)
          throws IOException {
        if (!job.isComplete()) {
            throw new IllegalStateException("Internal Error: Job not yet over");
        }
    }


    /**
     * A null name throws NullPointerException.
     */
    private static void checkName(String fileName) {
        if ((fileName.indexOf('/') != -1) || (fileName.indexOf('\\') != -1) ||
              (fileName.indexOf('#') != -1)) {
            throw new IllegalArgumentException("No #, \\ or / allowed in the names");
        }
    }

    /**
     * Last path component of each status, in the same order. A null array throws
     * NullPointerException.
     */
    public static CharSequence[] extractNames(final FileStatus[] statuses) {
        int n = statuses.length;
        final CharSequence[] names = new CharSequence[statuses.length];
        for (int i = 0; i < n; i++) {
            names[i] = statuses[i].getPath().getName();
        }
        return names;
    }


    public static class ConfPropertyException extends Exception {
        /**
         * The conf keys at fault; may be empty.
         */
        public final String[] culpritProperties;

        public ConfPropertyException(final Exception cause,
                                     final String... culpritProperties) {
            super(cause);
            this.culpritProperties = culpritProperties;
        }

        public ConfPropertyException(final String msg,
                                     final String... culpritProperties) {
            super(msg);
            this.culpritProperties = culpritProperties;
        }
    }

    /*
    * Provides a cache to retrieve configuration properties for entities making up
    * a SQL statement.
    */
    public static class SQLNameConf {
        final Configuration conf;
        final Map<String, String> propertyCache;

        /*
         * builds a cache based on the prefix, for properties that take the form:
         *  prefix.sqlName.suffix
         *
         * The first SQL identifier after the prefix is normalized; properties whose
         * normalized name and suffix coincide are considered equivalent, and trigger an
         * Exception if their values differ.
         *
         * It is then possible to lookup values by specifying the normalized form of an
         * identifier, and a suffix.
         */
        public SQLNameConf(final Configuration conf, String prefix) throws ConfPropertyException {
            this.conf = conf;
            this.propertyCache = new HashMap<String, String>();
            // So prefix "p" and "p." select the same properties.
            if (!prefix.endsWith(".")) {
                prefix = prefix + '.';
            }
            final int prefixLen = prefix.length();
            // Scans every conf entry once. Properties added to conf later get no cache key.
            for (Map.Entry<String, String> kv : conf) {
                final String property = kv.getKey();
                if (!property.startsWith(prefix)) {
                    continue;
                }
                String nameAndSuffix = property.substring(prefixLen);
                List<String> parsedNameAndSuffix = null;
                try {
                    parsedNameAndSuffix = DBUtils.parseSQLIdentifiers(nameAndSuffix, '.');
                } catch (ParseException ex) {
                    throw new ConfPropertyException(ex, property);
                }
                if ((parsedNameAndSuffix == null) || (parsedNameAndSuffix.size() == 0)) {
                    continue;
                }
                String sqlName = parsedNameAndSuffix.get(0);
                String normalizedName = DBUtils.normalizeSQLName(sqlName);
                // the suffix is what follows the first identifier in the original text
                String suffix = (sqlName.length() == nameAndSuffix.length()) ? "" :
                      nameAndSuffix.substring(sqlName.length(), nameAndSuffix.length());

                // The suffix keeps its leading separator. For "emp.col" with first identifier emp,
                // the suffix is ".col" and the key is the normalized name plus ".col".
                String cacheKey = normalizedName + suffix;
                String propertyAlreadyCached = propertyCache.get(cacheKey);
                // The first equivalent property seen is kept. An equal value only warns, while a
                // different value throws naming both keys.
                if (propertyAlreadyCached != null) {
                    String previousValue = conf.get(propertyAlreadyCached);
                    String currentValue = conf.get(property);
                    if (currentValue.equals(previousValue)) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Configuration properties " + propertyAlreadyCached +
                                  " and " + property + " are considered equivalent.");
                        }
                    } else {
                        final String msg = "Configuration properties " + propertyAlreadyCached +
                              " and " + property +
                              " are considered equivalent, yet they have different values";
                        if (LOG.isErrorEnabled()) {
                            LOG.error(msg);
                        }
                        throw new ConfPropertyException(msg, propertyAlreadyCached, property);
                    }
                } else {
                    propertyCache.put(cacheKey, property);
                }
            }
        }

        /*
         * Note that the suffix can be merely a suffix eg "col"
         * but can be relative: "a.b.suffix"
         */
        public String get(String normalizedName, String suffix, String defaultVal) {
            // The suffix must be given in stored form, leading '.' included. A null or empty
            // suffix looks up the bare name.
            String key = normalizedName;
            if ((suffix != null) && (suffix.length() > 0)) {
                key = key + suffix;
            }
            String originalProperty = this.propertyCache.get(key);

            if (originalProperty == null) {
                return defaultVal;
            } else {
                // The value is read from conf at lookup time, so it reflects later changes to that
                // property.
                return conf.get(originalProperty, defaultVal);
            }
        }
    }
}
