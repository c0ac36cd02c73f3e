package oracle.hadoop.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * HadoopCompatibility encapsulates the differences between Hadoop versions
 * related to creating a TaskAttemptContext.
 */
public class HadoopCompatibility
{
  /**
   * Hadoop compatibility levels and the level of this build.
   */
  public static final int HADOOP_COMPATIBILITY_1 = 1;
  public static final int HADOOP_COMPATIBILITY_2 = 2;
  public static final int HADOOP_COMPATIBILITY   = HADOOP_COMPATIBILITY_2;
  
  /**
   * Creates a TaskAttemptContext for the given configuration and task
   * attempt id.
   * 
   * @param conf          the configuration
   * @param taskId        A task attempt ID
   * @return an appropriate TaskAttemptContext instance
   */
  public static TaskAttemptContext 
  makeTaskAttemptContext(final Configuration conf,
                         final TaskAttemptID taskId)
  {
    return new TaskAttemptContextImpl(conf, taskId);
  }
    
  /**
   * Returns the Hadoop compatibility level.
   * @return one of the integer constants defined in this class.
   */
  public static int getCompatibility()
  {
    return HadoopCompatibility.HADOOP_COMPATIBILITY;
  }
  
  /**
   * Checks a compatibility level against the level of this build.
   * @param level one of the compatibility integer constants defined in this 
   *   class.
   * @return true if the compatibility level matches the level returned by
   *   getCompatibility.
   */
  public static boolean isCompatible(final int level) {
    return getCompatibility() == level;
  }
  
  public static class FileOutputCommitterAbortTaskException 
                             extends IOException 
  {
    public FileOutputCommitterAbortTaskException(final Throwable t) {
      super(t);
    }
  }//FileOutputCommitterAbortTask
}
