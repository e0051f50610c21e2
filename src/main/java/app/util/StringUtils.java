/*
 * Static string-building helpers: most concatenate their arguments, some into a StringBuilder
 * pre-sized with a given capacity, and one reads a boolean JavaMail session property whose name is
 * joined from three parts.
 */
package app.util;

import android.support.v4.app.Fragment;

import com.sun.mail.util.PropUtil;

import javax.mail.Session;

public class StringUtils {

  /**
   * Adds offset to the length of text's string form. A null text counts as "null", length 4, so
   * offsetOf(null, 2) returns 6.
   */
  public static int offsetOf(String text, int offset) {
    return String.valueOf(text).length() + offset;
  }

  /**
   * capacity only sizes the builder's first buffer, so any non-negative value gives the same
   * result; a negative value throws NegativeArraySizeException.
   */
  public static String appendIntWithCapacity(int capacity, String text, int value) {
    return (new StringBuilder(capacity)).append(text).append(value).toString();
  }

  public static String concatWithCapacity(int capacity, String first, String second) {
    return (new StringBuilder(capacity)).append(first).append(second).toString();
  }

  public static String concatThreeWithCapacity(int capacity, String first, String second, String third) {
    return (new StringBuilder(capacity)).append(first)
        .append(second).append(third).toString();
  }

  public static String concatFragment(String prefix, Fragment fragment, String suffix) {
    // Uses the fragment's toString(); a null fragment becomes "null".
    return prefix + fragment + suffix;
  }

  public static String concatWithClass(String prefix, Class type, String middle, int value) {
    return prefix + type + middle + value;
  }

  public static String concat(String first, String second) {
    return first + second;
  }

  public static String concat3(String first, String second, String third) {
    return first + second + third;
  }

  /**
   * Appends to the caller's builder, so the builder keeps both strings after the call; the
   * returned string is a copy of its whole content.
   */
  public static String appendBoth(StringBuilder builder, String first, String second) {
    builder.append(first);
    builder.append(second);
    return builder.toString();
  }

  public static StringBuilder newBuilder(String text) {
    return (new StringBuilder()).append(text);
  }

  public static StringBuilder newBuilderWith(String prefix, int value, String suffix) {
    return (new StringBuilder()).append(prefix).append(value).append(suffix);
  }

  /**
   * The three strings are joined with no separator to form the property key.
   */
  public static boolean getSessionFlag(String first, String second, String third, Session session, boolean defaultValue) {
    return PropUtil.getBooleanSessionProperty(session, first + second + third, defaultValue);
  }

  public static String concatInt(String text, int value) {
    return text + value;
  }
}
