/*
 * Null-tolerant checks: null counts as empty, and isBlank also treats whitespace-only strings as
 * blank.
 */
package oracle.hadoop.common.utils;

public class BasicUtils
{
  private BasicUtils() {}

  public static boolean isEmpty(String str) {
      return str == null || str.isEmpty();
  }

  public static boolean isEmpty(char[] array) {
      return array == null || array.length == 0;
  }

  public static boolean isBlank(String str) {
      return str == null || str.isBlank();
  }
}
