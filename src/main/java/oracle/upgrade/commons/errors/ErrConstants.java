/*
 * Regular-expression prefixes that sort lines of upgrade output into SQL errors, ignorable errors,
 * stop errors, fatal errors and warnings. Each constant joins its patterns with "|" into one
 * alternation and compiles it once when the enum loads, exposing both the joined text and the
 * compiled Pattern.
 */
package oracle.upgrade.commons.errors;

import java.util.regex.Pattern;

public enum ErrConstants
{

  /**
   * The "^" anchors tie most alternatives to the start of the input, and "\\.?ORA-" also accepts a
   * leading dot before the code.
   */
  SQL_ERRORS("^PLS-", "^\\.?ORA-", "^SP2-", "^LRM-", "^SQL>\\s+PLS-", "^SQL>\\s+\\.?ORA-", "^SQL>\\s+SP2-", "^SQL>\\s+LRM-", "^CATCTL FATAL ERROR", "^Warning:", "^AutoUpgException", "^Error:"),
  // ignorable ora errors here
  // ORA-32004: obsolete or deprecated parameter(s) specified for RDBMS instance etc
  IGNORE_ERRORS("^\\.?ORA-32004", "^\\.?ORA-32006", "Warning: PDB altered with errors.", "^\\.?ORA-20001:.*APEX.*$"),
  STOP_ERRORS("^\\.?ORA-01034", "^\\.?ORA-03113", "^\\.?ORA-03114", "^\\.?ORA-03135", "^\\.?ORA-12547", "^SP2-0157", "^SP2-0751", "^SP2-0640", "^\\.?ORA-01109", "^\\.?ORA-01012", "^\\.?ORA-01652"),
  FATAL_ERRORS("^\\.?ORA-00600", "^\\.?ORA-07445"),
  WARNINGS("^AUTOUPGRADE_INVALID_OBJECT_FOUND");

  private final String val;
  private final Pattern regex;

  ErrConstants(String... code)
  {
    val = String.join("|", code);
    regex = Pattern.compile(val);
  }

  public String getVal()
  {
    return val;
  }

  public Pattern getRegex()
  {
    return regex;
  }
}
