package dtv.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {

  /** The line separator of this platform. */
  public static final String NEW_LINE = System.lineSeparator();

  /** A variable reference: <code>${name}</code>. */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

  private StringUtils() {}

  /**
   * Tells whether a string is null, empty or only white space.
   *
   * @param argValue the string to test
   * @return true when it holds no text
   */
  public static boolean isEmpty(String argValue) {
    return (argValue == null) || argValue.isBlank();
  }

  /**
   * Removes all white space from a string.
   *
   * @param argValue the string, may be null
   * @return the string without white space, or null for null
   */
  public static String pack(String argValue) {
    return (argValue == null) ? null : argValue.replaceAll("\\s", "");
  }

  /**
   * Replaces each <code>${name}</code> with that property. Names the properties do not hold are
   * left as they are.
   *
   * @param argValue the text holding variables, may be null
   * @param argProperties the variable values
   * @return the text with the known variables replaced
   */
  public static String replaceVariables(String argValue, Properties argProperties) {
    if (argValue == null) {
      return null;
    }
    Matcher matcher = VARIABLE.matcher(argValue);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String value = argProperties.getProperty(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement((value != null) ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
