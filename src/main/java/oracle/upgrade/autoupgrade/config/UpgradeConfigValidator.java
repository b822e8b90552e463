package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Checks raw configuration values and turns them into their usable form. Throughout, "N/A" marks a
 * parameter that was not set.
 */
public final class UpgradeConfigValidator {

  private final Language lang = Language.getInstance();
  private final Pattern yesNo = Pattern.compile("^(yes|no)$",
          Pattern.CASE_INSENSITIVE);
  /**
   * Accepts one to five numeric parts, so "19.3.0.0.0" passes and "19.3.0.0.0.1" fails.
   */
  private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");
  /**
   * Group 1 is the path including its extension, group 2 is the last ".word" before the end, and
   * group 4 is an optional trailing Y/N flag. So "/tmp/x.sql Y" gives path "/tmp/x.sql", extension
   * ".sql" and flag "Y". "/tmp/x.sqlY" gives the extension ".sqly", which is rejected.
   */
  private final Pattern action
          = Pattern.compile("^(.+(\\.\\w+)\\s*)(\\s+([YN]))?$",
                  Pattern.CASE_INSENSITIVE);
  private final Pattern envPattern
          = ExecutionEnv.getParameterPattern();
  private final Pattern pdbNamePattern
          = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,127}$");
  private final UpgLogger logger;
  private final DeployMode deployMode;

  /**
   * Create a new UpgradeConfigValidator object
   *
   * @param logger A reference to a {@link UpgLogger} object used for logging
   * @param deployMode A reference to the {@link DeployMode} in use
   */
  public UpgradeConfigValidator(final UpgLogger logger, final DeployMode deployMode) {
    super();
    this.logger = logger;
    this.deployMode = deployMode;
  }

  /**
   * Set the target version for the target home
   *
   * @param rawTargetVersion The raw target version
   * @param targetHomeDetails The details coming from the target_home value
   * @param oracleSid The name of the current running instance
   * @return The correct target version
   */
  public String findTargetVersion(
          final String rawTargetVersion,
          final OracleHomeValidator.OHDetails targetHomeDetails,
          final String oracleSid) {
    // A version read from the target home wins over the configured value. "N/A" marks a missing
    // value on either side, and null is returned only when both are missing or the result has an
    // invalid format.
    String derivedVersion = targetHomeDetails.getOraVersion();
    if (derivedVersion.equals("N/A")) {
      derivedVersion = rawTargetVersion;
    }
    if (derivedVersion.equals("N/A")) {
      logger.error(lang.entxt("UCV_TARGET_VERSION_ERR", oracleSid),
              lang.txt("UCV_TARGET_VERSION_ERR", oracleSid));
      return null;
    }
    final Matcher matcher = versionPattern.matcher(derivedVersion);
    if (!matcher.find()) {
      logger.error(
              lang.entxt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion),
              lang.txt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion));
      return null;
    }
    // rawTargetVersion must be non-null. The change is logged only when the trimmed configured
    // value differs from the result.
    if (!rawTargetVersion.trim().equals(derivedVersion)) {
      this.logger.info(
              lang.entxt("CONFIG_PARAMETER_CHANGE",
                      "target_version", rawTargetVersion, derivedVersion),
              lang.txt("CONFIG_PARAMETER_CHANGE",
                      "target_version", rawTargetVersion, derivedVersion));
    }
    return derivedVersion;
  }

  /**
   * Derive and validate the target_base value
   *
   * @param targetHome current target_home value
   * @param targetHomeDetails details of the target_home
   * @param dbName The name of the database
   * @param oracleSid oracle_sid value
   * @param rawTargetBase the starting value of target_base
   * @return target_base value
   */
  public String findTargetBase(
          final String targetHome,
          final OracleHomeValidator.OHDetails targetHomeDetails,
          final String dbName,
          final String oracleSid,
          final String rawTargetBase) {
    String derivedTargetBase = targetHomeDetails.getOraBase();
    if (derivedTargetBase.equals("N/A")) {
      derivedTargetBase = rawTargetBase;
    }
    // Null is returned only in these three modes. In other modes a missing base comes back as
    // "N/A".
    if (derivedTargetBase.equals("N/A")) {
      if (deployMode.equals(DeployMode.DEPLOY)
              || deployMode.equals(DeployMode.UPGRADE)
              || deployMode.equals(DeployMode.POSTFIXUPS)) {
        return null;
      }
    }
    if (!rawTargetBase.trim().equals(derivedTargetBase)) {
      this.logger.info(
              lang.entxt("CONFIG_PARAMETER_CHANGE",
                      "target_base", rawTargetBase, derivedTargetBase),
              lang.txt("CONFIG_PARAMETER_CHANGE",
                      "target_base", rawTargetBase, derivedTargetBase));
    }
    return derivedTargetBase;
  }

  /**
   * Validate the SID and Home raw values
   *
   * @param oracleHome The oracle home parameter in use
   * @param sid The SID parameter in use
   * @param isUpgrade True if we are upgrading the DB
   * @return True if all parameters are valid
   */
  public boolean validateOHSid(
          final String oracleHome,
          final String sid,
          final boolean isUpgrade) {
    // The SID is checked before the home, so only the first missing value is reported, both on
    // stderr and in the log.
    if (sid.equals("N/A")) {
      StdUtil.errPrintln(lang.txt("INVALID_VALUE", "SID", sid));
      logger.error(lang.entxt("INVALID_VALUE", "SID", sid),
              lang.txt("INVALID_VALUE", "SID", sid));
      return false;
    }
    if (oracleHome.equals("N/A")) {
      final String errHome = (isUpgrade)
              ? "target_home"
              : "source_home";
      StdUtil.errPrintln(lang.txt("INVALID_VALUE", errHome, oracleHome));
      logger.error(lang.entxt("INVALID_VALUE", errHome, oracleHome),
              lang.txt("INVALID_VALUE", errHome, oracleHome));
      return false;
    }
    return true;
  }

  /**
   * Validate a value that should either be 'yes' or 'no'
   *
   * @param attrName Attribute name
   * @param rawValue Raw input value for the attribute
   * @return 'yes' or 'no'
   */
  public String validateYesNoValue(
          final String attrName,
          final String rawValue) {
    final Matcher yesNoMatcher = yesNo.matcher(rawValue);
    if (yesNoMatcher.find()) {
      // The pattern is anchored, so only "yes" or "no" in any case pass; "YES" is returned as
      // "yes".
      return rawValue.toLowerCase();
    }
    throw new ConfigurationError(lang.txt("UCV_INV_VAL", attrName,
            rawValue));
  }

  /**
   * Parse a list of tune_settings and extract them
   *
   * @param rawValue List of settings in a comma separated list
   * @return Tune option requested
   */
  public Map<TuneSetting, String> validateTuneSetting(
          final String rawValue) {
    final Map<TuneSetting, String> map = new HashMap<>();
    if (rawValue.equals("N/A")) {
      return map;
    }
    final String[] settings = rawValue.split(",");
    for (int i = 0; i < settings.length; i++) {
      // "key=" splits into one element and "a=b=c" into three, so both are rejected.
      final String[] values = settings[i].split("=");
      if (values.length != 2) {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL",
                "tune_setting", settings[i]));
      }
      final String key = values[0];
      final String value = values[1];
      final TuneSetting tuneSetting = TuneSetting.contains(key);
      if (tuneSetting == null) {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL",
                "tune_setting", settings[i]));
      }
      // Only this setting is put into the map. Other recognised keys pass validation but leave no
      // entry.
      if (tuneSetting == TuneSetting.QUERY_HINT_PARALLEL) {
        try {
          final int degree = Integer.parseInt(value);
          if (degree < 2) {
            throw new ConfigurationError(lang.txt("UCV_INV_VAL",
              "tune_setting", settings[i]));
          }
        } catch (Exception e) {
          throw new ConfigurationError(lang.txt("UCV_INV_VAL",
              "tune_setting", settings[i]));
        }
        map.put(tuneSetting, value);
      }
    }
    return map;
  }

  /**
   * Validate the manage Network files raw value
   *
   * @param option Raw value to be checked
   * @return NetworkFileOption asked or null if invalid
   */
  public NetworkFileOption validateNetworkFileOption(
          final String option) {
    try {
      // Returns null rather than throwing when the name does not match a NetworkFileOption
      // constant.
      return NetworkFileOption.valueOf(option.toUpperCase());
    } catch (IllegalArgumentException e) {
      logger.error(lang.entxt("INVALID_VALUE",
              ConfigParameters.manageNetworkFiles.getName(), option),
              lang.txt("INVALID_VALUE",
                      ConfigParameters.manageNetworkFiles.getName(), option));
    }
    return null;
  }

  /**
   * Validate the catctl options requested
   *
   * @param catctlOptions Raw i.e. starting value of catctl_options setting
   * @param catctlOptionsMap Map that will be filled with the chosen options
   * @param logger Logger used for showing information from this method
   * @param targetVersion The target version for this execution
   * @return true if options are all valid
   */
  public boolean validateCatctlOptions(
          final String catctlOptions,
          final Map<CatctlValidArgs, String> catctlOptionsMap,
          final UpgLogger logger,
          final String targetVersion) {
    if (catctlOptions.equals("N/A")) {
      return true;
    }
    final Pattern validNumber = Pattern.compile("\\d+");
    // All spaces are removed first, so "-n 4 -t" becomes "-n4-t" and splits into "-n4" and "-t".
    // That gives key "n" with value "4", and key "t" with a null value.
    final String catctlOpts = catctlOptions.replace(" ", "");
    // Split before every occurrence of a '-'
    final String[] optAry = catctlOpts.split("(?=-)");
    for (String option : optAry) {
      option = option.replace("-", "");
      final String optKey
              = option.substring(0, 1);
      if (!CatctlValidArgs.isArgValid(optKey,targetVersion)) {
        final String msgeng = lang.entxt("CATCTL_OPTION", optKey,
                "", lang.entxt("INVALID"));
        final String msgloc = lang.txt("CATCTL_OPTION", optKey,
                "", lang.txt("INVALID"));
        logger.error(msgeng, msgloc);
        return false;
      }
      String optValue = null;
      // A value must be all digits; a bare flag is stored with a null value.
      if (option.length() > 1) {
        optValue = option.substring(1).trim();
        final Matcher validNo
                = validNumber.matcher(optValue);
        if (!validNo.matches()) {
          final String msgeng = lang.entxt("CATCTL_OPTION", optKey,
                  optValue, lang.entxt("INVALID"));
          final String msgloc = lang.txt("CATCTL_OPTION", optKey,
                  optValue, lang.txt("INVALID"));
          logger.error(msgeng, msgloc);
          return false;
        }
      }
      final String msgeng = lang.entxt("CATCTL_OPTION", optKey,
              optValue, lang.entxt("VALID"));
      logger.info(msgeng);
      catctlOptionsMap.put(CatctlValidArgs.valueOf(optKey),
              optValue);
    }
    return true;
  }

  /**
   * check if the target_version value is valid.
   *
   * @param targetVersion String that represents the target version to test.
   * @return True if the target version is valid. false otherwise.
   */
  public boolean validateTargetVersion(
          final String targetVersion) {
    if (targetVersion == null) {
      logger.error(lang.entxt("INVALID_VALUE", "target_version", "null"),
              lang.txt("INVALID_VALUE", "target_version", "null"));
      StdUtil.errPrintln(lang.txt("INVALID_VALUE",
              "target_version", "null"));
      return false;
    }
    final String val = targetVersion.trim();
    final Pattern pattern
            = Pattern.compile("^(\\d+)(\\.\\d+)*$");
    final Matcher m = pattern.matcher(val);
    // A bare major number must be at least 18, so "12" fails and "19" passes. Any dotted value
    // passes whatever its major part, so "12.2" is accepted, because group 2 is null only when no
    // ".n" part follows.
    if (!m.find() || (m.group(2) == null && Integer.parseInt(m.group(1)) < 18)) {
      logger.error(lang.entxt("INVALID_VALUE", "target_version", val),
              lang.txt("INVALID_VALUE", "target_version", val));
      StdUtil.errPrintln(
              lang.txt("INVALID_VALUE",
                      "target_version", val));
      return false;
    }
    return true;
  }

  /**
   * check if the startTime parameter is valid.
   *
   * @param startTime String that represents the start_time in this config file.
   * @return True if the startTime is valid. false otherwise.
   */
  public boolean validateStartTime(
          final String startTime) {
    final Pattern pattern = ConfigUtils.startTimePattern();
    final String datePattern = "dd/MM/yyyy HH:mm:ss";
    final String startTimeInfo = "startTime = " + datePattern;
    // "NOW" is accepted in any letter case without further checks.
    if (startTime.equalsIgnoreCase("NOW")) {
      return true;
    }
    final Matcher m = pattern.matcher(startTime);
    if (m.find()) {
      logger.info(lang.entxt("UCV_M30", startTime));
      for (int i = 1; i <= m.groupCount(); i++) {
        logger.info("group " + i + " -> " + m.group(i));
      }
      if (m.groupCount() == 4) {
        // Reject the value when the second and fourth groups are equal
        return !m.group(2).equals(m.group(4));
      }
      return true;
    } else {
      try {
        final SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        final Date date = sdf.parse(startTime);
        // Lenient parsing can turn a day of 32 into a day of the next month, and it accepts "1/"
        // for "01/". Formatting the parsed date again and comparing it with the input rejects
        // both, as well as any trailing text.
        if (startTime.equals(sdf.format(date))) {
          return true;
        } else {
          logger.error(
                  lang.entxt("INVALID_VALUE", startTimeInfo, startTime),
                  lang.txt("INVALID_VALUE", startTimeInfo, startTime));
          StdUtil.errPrintln(
                  lang.txt("INVALID_VALUE", startTimeInfo, startTime));
          return false;
        }
      } catch (ParseException ex) {
        logger.error(
                lang.entxt("INVALID_VALUE", startTimeInfo, ex.getMessage()),
                lang.txt("INVALID_VALUE", startTimeInfo, ex.getMessage()));
        StdUtil.errPrintln(
                lang.txt("INVALID_VALUE", startTimeInfo, ex.getMessage()));
        return false;
      }
    }
  }

  /**
   * check if the checkListFile parameter is valid.
   *
   * @param checkListFile String that represents the checkList in this config
   * file.
   * @return True if the checkListFile is valid. false otherwise.
   */
  public boolean validateCheckListFile(
          final String checkListFile) {
    // A null path means no checklist was given and is valid. Otherwise the path must name an
    // existing regular file, so a directory is rejected.
    if (checkListFile != null) {
      final File f = new File(checkListFile);
      if (!f.exists() || !f.isFile()) {
        logger.error(
                lang.entxt("INVALID_VALUE",
                        "checkList", checkListFile),
                lang.txt("INVALID_VALUE",
                        "checkList", checkListFile));
        StdUtil.errPrintln(
                lang.txt("INVALID_VALUE",
                        "checkList", checkListFile));
        return false;
      }
    }
    return true;
  }

  /**
   *
   * @param rawAction Raw parameter value to be converted into an action
   * @return A UserAction instance
   */
  public UserAction validateAction(
          final String rawAction) {
    if (rawAction.equals("N/A")) {
      return UserAction.newValidEmptyUserAction();
    }
    final Matcher matcher = action.matcher(rawAction);
    if (!matcher.find()) {
      return UserAction.newInvalidUserAction();
    }
    final String path = matcher.group(1).trim();
    UserAction.Type type;
    // The extension is lowercased with an English locale so ".SQL" matches the cases below.
    final String extension = matcher.group(2).toLowerCase(Locale.ENGLISH);
    final String yN = matcher.group(4);
    final boolean isCritical;
    // Without a flag the action is not critical; only "Y" or "y" makes it critical.
    if (yN == null) {
      isCritical = false;
    } else {
      isCritical = yN.equalsIgnoreCase("Y");
    }
    switch (extension) {
      case ".sql":
        type = UserAction.Type.SQL;
        break;
      case ".sh":
        type = UserAction.Type.SHELL;
        break;
      case ".ps1":
        type = UserAction.Type.POWERSHELL;
        break;
      case ".bat":
        type = UserAction.Type.BATCH;
        break;
      case ".cmd":
        type = UserAction.Type.CMD;
        break;
      default:
        throw new ConfigurationError(
                lang.txt("UCV_INV_ACT", extension));
    }
    return UserAction.newUserAction(path, type, isCritical);
  }

  /**
   * Validate the raw env value
   *
   * @param customEnv Raw parameter value
   * @return True if everything is ok
   */
  public boolean validateCustomEnv(
          final String customEnv) {
    if (customEnv.equals("N/A")) {
      return true;
    }
    final Matcher envMatcher = envPattern.matcher(customEnv);
    boolean envParamOK = envMatcher.find();
    if (!envParamOK) {
      this.logger.error(
              lang.entxt("INVALID_VALUE", ConfigParameters.env.getName(),
                      customEnv),
              lang.txt("INVALID_VALUE", ConfigParameters.env.getName(),
                      customEnv));
    }
    return envParamOK;
  }

  /**
   * Validate the target PDB name
   *
   * @param targetPdbName The target PDB name
   * @return True if it is a valid PDB name
   */
  public boolean validateTargetPdbName(
          final String targetPdbName) {
    if (targetPdbName.equals("N/A")) {
      return true;
    }
    final Matcher pdbNameMatcher = pdbNamePattern.matcher(targetPdbName);
    boolean pdbNameOK = pdbNameMatcher.find();
    if (!pdbNameOK) {
      this.logger.error(
              lang.entxt("INVALID_VALUE", ConfigParameters.targetPdbName.getName(), targetPdbName),
              lang.txt("INVALID_VALUE", ConfigParameters.targetPdbName.getName(), targetPdbName));
    }
    return pdbNameOK;
  }

  /**
   * Choose the deployment option for the current configuration
   *
   * @param isCDB True if the source DB is a CDB
   * @param targetCdbIsDefined True if the target CDB has been defined
   * @param sourceVersion The source DB version
   * @param targetVersion The target DB version
   * @return The deployment option
   */
  public WorkOption deriveDeployOption(
          final boolean isCDB,
          final boolean targetCdbIsDefined,
          final String sourceVersion,
          final String targetVersion) {
    if (isCDB && targetCdbIsDefined) {
      return WorkOption.unplugPlug;
    } else {
      // This test must stay ahead of the non-CDB to PDB branch. A non-CDB going to major version
      // 20 or later gets noncdb20 even when a target CDB is defined.
      if (Utilities.getMajorVersion(targetVersion) >=20) {
          if (!isCDB) {
              return WorkOption.noncdb20;
          }
      }
      // This is reached only for releases below 20. It gives sameverpdb when the versions compare
      // equal at depth 1, and noncdb2pdb otherwise.
      if (!isCDB && targetCdbIsDefined) {
        if (Utilities.cmpVersions(sourceVersion, targetVersion, 1) == 0) {
          // Same release
          return WorkOption.sameverpdb;
        }
        return WorkOption.noncdb2pdb;
      }
      // Covers a CDB with no target CDB, and a non-CDB below 20 with no target CDB.
      return WorkOption.normal;
    }
  }

}
