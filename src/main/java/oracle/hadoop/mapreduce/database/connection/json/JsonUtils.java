package oracle.hadoop.mapreduce.database.connection.json;

import java.io.File;

import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports, once per class load, which Jackson libraries are visible so callers can pick
 * CodehausJsonUtils or FasterxmlJsonUtils.
 */
public class JsonUtils
{
  private final static Log LOG = LogFactory.getLog(JsonUtils.class);

  /**
   * check all classes in list
   * @param mandatoryClassNames mandatory classes.
   *                            If at least one isn't found, then others should not test
   * @param optionalClassNames optional classes.
   * @return true if all mandatory classes were found and false otherwise
   */
  private static boolean checkClassesInClassPath(final String[] mandatoryClassNames, String... optionalClassNames)
  {
    // Stops at the first missing mandatory class. Optional classes are probed only for their log
    // lines and never affect the result.
    boolean result=true;

    for (String className: mandatoryClassNames)
    {
      result&=checkClassInClassPath(className);
      if (!result)
        break;
    }
    if (result)
    {
      for (String className: optionalClassNames)
        checkClassInClassPath(className);
    }
    return result;
  }

  /**
   * check class with specified className in class path
   */
  private static boolean checkClassInClassPath(String className)
  {
    boolean result=true;

    try
    {
      // Passing false only locates the class without running its static initializers. The lookup
      // uses this class's loader.
      Class<?> c = Class.forName(className, false, JsonUtils.class.getClassLoader());
      // jarPath may be null, in which case the message leaves out the location.
      File jarPath=MiscUtils.getJarAsFile(c);
      String msg=(null!=jarPath)?
                 className + " found in " + jarPath.toString():
                 className + " found";
      LOG.info(msg);
    }
    catch (ClassNotFoundException e)
    {
      LOG.info(className + " not found");
      result=false;
    }
    return result;
  }

  /**
   * Computed once when JsonUtils is initialized. LOG is declared earlier, so it is already set
   * when these checks log.
   */
  private static final boolean CODEHAUS_IN_CLASSPATH=checkClassesInClassPath(new String[] {"org.codehaus.jackson.map.ObjectMapper", "org.codehaus.jackson.map.ObjectReader"});
  private static final boolean FASTERXML_IN_CLASSPATH=checkClassesInClassPath(new String[] {"com.fasterxml.jackson.databind.ObjectMapper", "com.fasterxml.jackson.databind.ObjectReader"},
                                                                       "com.fasterxml.jackson.databind.JavaType" /* used to read collections */,
                                                                       "com.fasterxml.jackson.core.type.ResolvedType"/* used to write collections*/);

  public static boolean isCodehausInClassPath()
  {
    return CODEHAUS_IN_CLASSPATH;
  }

  public static boolean isFasterxmlInClassPath()
  {
    return FASTERXML_IN_CLASSPATH;
  }
}
