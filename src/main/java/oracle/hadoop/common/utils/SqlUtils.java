/*
 * Small helpers for quoting and normalizing SQL identifiers.
 */
package oracle.hadoop.common.utils;

public class SqlUtils
{
  private SqlUtils() {}
  
  public static boolean isQuoted(String val, char quote) {
      int len = (val != null) ? val.length() : 0;
      return (len > 1) && (val.charAt(0) == quote) && (val.charAt(len - 1) == quote);
  }

  /**
   * Quoted names keep their case and lose the quotes, e.g. "MyTab" gives MyTab; other names are
   * upper-cased, e.g. myTab gives MYTAB; null stays null.
   */
  public static String normalizeSQLName(String name)
  {
    if (isQuoted(name, '"')) {
      return name.substring(1, name.length() - 1);
    }
    return name != null ? name.toUpperCase() : name;
  }

  public static String enquote(String str, char quote) {
      if (str == null) {
          return str;
      }
      return quote + str + quote;
  }

  public static String enquoteDouble(String str) {
      return enquote(str, '"');
  }
}
