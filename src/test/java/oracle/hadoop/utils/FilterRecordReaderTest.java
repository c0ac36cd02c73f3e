/*
 * Checks FilterRecordReader from both ends: a map-only local job whose input format wraps the
 * reader from TextInputFormat in KeepFilter, and a direct read through the same wrapped reader.
 * The filter passes on only lines starting with "keep", so of the four lines written by input()
 * two survive on each path. The job test also checks the job-state guards in HadoopUtils before
 * and after the run.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterRecordReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's part: keeps the lines that start with "keep". */
    public static class KeepFilter extends FilterRecordReader<LongWritable, Text> {
        public KeepFilter(RecordReader<LongWritable, Text> inner) {
            super(inner);
        }

        @Override
        protected boolean acceptKeyValue(Record r) throws IOException, InterruptedException {
            return r.getValue().toString().startsWith("keep");
        }
    }

    public static class KeepInputFormat extends TextInputFormat {
        @Override
        public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
            // Wrapping the line reader keeps the splitting and byte-offset keys of TextInputFormat
            // while the filter decides which lines pass.
            return new KeepFilter(super.createRecordReader(split, context));
        }
    }

    public static class LineMapper extends Mapper<LongWritable, Text, Text, NullWritable> {
        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            // The line becomes the output key with an empty value, so the text output holds one
            // kept line per row.
            context.write(value, NullWritable.get());
        }
    }

    private File input() throws IOException {
        File input = tmp.newFile("input.txt");
        // Files.write ends each line with the platform line separator.
        Files.write(input.toPath(), Arrays.asList("keep 1", "drop 2", "keep 3", "drop 4"));
        return input;
    }

    @Test
    public void filtersTheRecordsOfAMapReduceJob() throws Exception {
        Configuration conf = new Configuration();
        // Runs the job in-process against the local file system, with Hadoop's scratch files kept
        // under the temporary folder.
        conf.set("mapreduce.framework.name", "local");
        conf.set("fs.defaultFS", "file:///");
        conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getPath());
        Job job = Job.getInstance(conf, "filter");
        job.setInputFormatClass(KeepInputFormat.class);
        job.setMapperClass(LineMapper.class);
        // With no reducers the mapper output is written directly, into part-m-00000.
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
        FileInputFormat.addInputPath(job, new Path(input().toURI()));
        File output = new File(tmp.getRoot(), "output");
        FileOutputFormat.setOutputPath(job, new Path(output.toURI()));
        // Passes before submission; after the run the same check throws IllegalStateException
        // while ensureJobComplete passes.
        HadoopUtils.ensureJobNotStarted(job);

        assertTrue(job.waitForCompletion(false));
        assertEquals(Arrays.asList("keep 1", "keep 3"),
                Files.readAllLines(new File(output, "part-m-00000").toPath(), StandardCharsets.UTF_8));
        HadoopUtils.ensureJobComplete(job);
        assertThrows(IllegalStateException.class, () -> HadoopUtils.ensureJobNotStarted(job));
    }

    @Test
    public void directReadEndsWithNoSuchElement() throws Exception {
        Configuration conf = new Configuration();
        File input = input();
        TaskAttemptContext context = HadoopCompatibility.makeTaskAttemptContext(conf, new TaskAttemptID());
        List<String> lines = new ArrayList<>();
        // No split is needed to create the reader; the split is handed to initialize.
        try (RecordReader<LongWritable, Text> reader = new KeepInputFormat().createRecordReader(null, context)) {
            reader.initialize(new FileSplit(new Path(input.toURI()), 0, input.length(), null), context);
            while (reader.nextKeyValue()) {
                lines.add(reader.getCurrentKey().get() + ":" + reader.getCurrentValue());
            }
            // Once the input is exhausted the filter throws instead of returning the last record
            // or null.
            assertThrows(NoSuchElementException.class, reader::getCurrentKey);
            assertThrows(NoSuchElementException.class, reader::getCurrentValue);
        }
        // Keys are byte offsets: with one-byte line separators "keep 1" and "drop 2" take seven
        // bytes each, so "keep 3" starts at 14.
        assertEquals(Arrays.asList("0:keep 1", "14:keep 3"), lines);
    }
}
