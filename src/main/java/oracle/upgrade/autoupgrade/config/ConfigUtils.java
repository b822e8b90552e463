/*
 * Turns the user config and settings into validated entries. read splits the lines into global
 * values and per-prefix maps, and readSettings layers a settings file over built-in defaults. For
 * each prefix in file order, loadEntries copies in the globals and checks the home, SID and SID
 * uniqueness. It then defaults the log folder, queries the database through readFacts, checks
 * every value through validate and derives the work option. The first bad entry stops everything
 * with a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.CfgPath;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.RACInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Reads the user config and the settings files, and turns each database entry into a validated
 * {@link UpgradeConfig} with the facts its database and homes tell.
 */
public final class ConfigUtils {

    /**
     * Prefix of the global lines; loadEntries copies each global key into every entry's map as
     * "global.key".
     */
    static final String GLOBAL = "global";
    static final String LOG_DIR = "autoupg_log_dir";
    /**
     * Needs white space before #: "/u01 # note" becomes "/u01", but "a#b" keeps its #.
     */
    private static final Pattern COMMENT = Pattern.compile("\\s+#.*$");
    /**
     * Anchored on the whole value: "+1h30m" gives groups "+1", "h", "30", "m", and "+10m" gives
     * "+10", "m" with groups 3 and 4 null.
     */
    private static final Pattern START_TIME = Pattern.compile(
            "^\\s*(\\+\\s*\\d+)\\s*([hm])\\s*(\\d+)?\\s*([hm])?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Language lang = Language.getInstance();

    private ConfigUtils() {
    }

    /**
     * A relative start time such as +10m or +1h30m: group 1 the first amount, 2 its unit (h or m),
     * 3 and 4 an optional second amount and unit.
     */
    public static Pattern startTimePattern() {
        return START_TIME;
    }

    /** The lines of a user config: global values and, by prefix in file order, each entry's values. */
    static final class ConfigFile {

        private final Map<String, String> global = new HashMap<>();
        /**
         * A LinkedHashMap keeps entries in file order, so they load in that order; a later line
         * with the same prefix and key overwrites the earlier one.
         */
        private final Map<String, Map<String, String>> entries = new LinkedHashMap<>();

        String global(String key, String byDefault) {
            return global.getOrDefault(key, byDefault);
        }
    }

    /**
     * Reads {@code prefix.key=value} lines: # starts a comment line, and a # after white space
     * ends the value; the value is what follows the first =.
     */
    static ConfigFile read(String path) {
        ConfigFile config = new ConfigFile();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("CONFIG_FILE_NOT_FOUND", path));
        }
        for (String raw : lines) {
            // The trailing comment is stripped first, so an = or . inside it does not count; a
            // line starting with # survives stripping and is skipped below.
            String line = COMMENT.matcher(raw).replaceFirst("").trim();
            int eq = line.indexOf('=');
            int dot = line.indexOf('.');
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The dot must come before the first =: "upg1.sid=orcl" is accepted, while "sid=orcl"
            // and "upg1=a.b" are refused.
            if (eq < 0 || dot < 0 || dot > eq) {
                throw new ConfigurationError(lang.txt("CONFIG_LINE_INVALID", path, raw));
            }
            String prefix = line.substring(0, dot).trim();
            // Only the key is lowercased. The value keeps any later =, so "upg1.env=A=B" stores
            // "A=B".
            String key = line.substring(dot + 1, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();
            if (prefix.equalsIgnoreCase(GLOBAL)) {
                config.global.put(key, value);
            } else {
                // Prefixes are case-sensitive here, so "upg1" and "UPG1" are two entries.
                config.entries.computeIfAbsent(prefix, p -> new HashMap<>()).put(key, value);
            }
        }
        // A file with only global lines has no entry to run.
        if (config.entries.isEmpty()) {
            throw new ConfigurationError(lang.txt("CONFIG_NO_ENTRY", path));
        }
        return config;
    }

    /** The default system parameters, overridden by those of a settings file (null for none). */
    static Properties readSettings(String settingsFile) {
        Properties params = new Properties();
        try (InputStream in = new ResourceFinder(CfgPath.INTERNAL_SETTING.val()).getResourceAsStream()) {
            params.load(in);
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("CONFIG_FILE_NOT_FOUND", CfgPath.INTERNAL_SETTING.val()));
        }
        try (Reader r = settingsFile == null ? Reader.nullReader() : new FileReader(settingsFile)) {
            // Loading into the same Properties makes file keys override defaults; with no file,
            // the empty reader adds nothing.
            params.load(r);
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("CONFIG_FILE_NOT_FOUND", settingsFile));
        }
        return params;
    }

    /**
     * Validates every entry for the mode and reads its facts. The DB is asked through the source
     * home, or through the target home in the modes that run after the upgrade.
     */
    static List<UpgradeConfig> loadEntries(ConfigFile config, DeployMode mode, UpgLogger logger) {
        UpgradeConfigValidator validator = new UpgradeConfigValidator(logger, mode);
        // Only UPGRADE and POSTFIXUPS ask the database through the target home.
        boolean fromTarget = mode == DeployMode.UPGRADE || mode == DeployMode.POSTFIXUPS;
        List<UpgradeConfig> entries = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : config.entries.entrySet()) {
            // A copy, so the added global keys do not reach validate, which gets only the entry's
            // own keys.
            Map<String, String> params = new HashMap<>(e.getValue());
            config.global.forEach((k, v) -> params.put(GLOBAL + "." + k, v));
            UpgradeConfig uc = new UpgradeConfig(params);
            String prefix = e.getKey();
            // SIDs are compared in any case against entries already accepted, so orcl after ORCL
            // fails.
            if (!validator.validateOHSid(fromTarget ? uc.getTargetHome() : uc.getSourceHome(), uc.getSID(), fromTarget)
                    || entries.stream().anyMatch(o -> o.getSID().equalsIgnoreCase(uc.getSID()))) {
                throw new ConfigurationError(lang.txt("CONFIG_ENTRY_INVALID", prefix, uc.getSID()));
            }
            // "N/A" marks an unset value. The default is the global autoupg_log_dir or the working
            // folder, plus the lowercased SID, such as /logs/orcl.
            if (uc.getLogDir().equals("N/A")) {
                uc.set(ConfigParameters.logDir, config.global(LOG_DIR, System.getProperty("user.dir"))
                        + Constants.FILE_SEP + uc.getSID().toLowerCase());
            }
            // Must run before validate and deriveDeployOption, which use the name, CDB flag and
            // source version it sets.
            readFacts(uc, fromTarget, logger);
            validate(uc, e.getValue().keySet(), validator, logger, prefix);
            uc.setWorkOption(validator.deriveDeployOption(uc.isCdb(), !uc.getTargetCdb().equals("N/A"),
                    uc.getSourceVersion(), uc.getTargetVersion()));
            if (!uc.isCdb() && uc.getWorkOption().getTransitionStage().isPresent()) {
                // A non-CDB entry whose work option has a transition stage gets one container
                // named after the database, with id "0".
                uc.setPdbList(new ArrayList<>(List.of(new Container(uc.getDbName(), "0", false, false, false, false, "N/A"))));
            }
            logger.info(lang.entxt("CONFIG_ENTRY_LOADED", prefix, uc.getSID(), uc.getWorkOption()));
            entries.add(uc);
        }
        return entries;
    }

    private static void validate(UpgradeConfig uc, Iterable<String> keys, UpgradeConfigValidator validator,
            UpgLogger logger, String prefix) {
        OracleHomeValidator.OHDetails target = OracleHomeValidator.getDetails(uc.getTargetHome(), logger);
        String targetVersion = validator.findTargetVersion(uc.getTargetVersion(), target, uc.getSID());
        String targetBase = validator.findTargetBase(uc.getTargetHome(), target, uc.getDbName(), uc.getSID(),
                uc.get(ConfigParameters.targetBase));
        // && short-circuits, so once a check fails the later checks of this chain are not called;
        // the yes/no, tune, network and action checks below still run.
        boolean valid = validator.validateTargetVersion(targetVersion) && targetBase != null
                && validator.validateStartTime(uc.getStartTime())
                && validator.validateCatctlOptions(uc.get(ConfigParameters.catctlOptions), uc.getCatctlOptions(),
                        logger, targetVersion)
                && validator.validateCheckListFile(uc.getCheckListFile().equals("N/A") ? null : uc.getCheckListFile())
                && validator.validateCustomEnv(uc.get(ConfigParameters.env));
        for (ConfigParameters yesNo : Arrays.asList(ConfigParameters.runUtlrp, ConfigParameters.timezoneUpg,
                ConfigParameters.restoration, ConfigParameters.dropWinSrcSvc)) {
            if (!uc.get(yesNo).equals("N/A")) {
                // The value is replaced by what validateYesNoValue returns.
                uc.set(yesNo, validator.validateYesNoValue(yesNo.getName(), uc.get(yesNo)));
            }
        }
        validator.validateTuneSetting(uc.get(ConfigParameters.tuneSetting));
        for (String key : keys) {
            // Keys are already lowercased, so "target_pdb_name.pdb1" matches by its first part.
            if (key.split("\\.")[0].equals(ConfigParameters.targetPdbName.getName())) {
                valid = valid && validator.validateTargetPdbName(uc.get(key));
            }
        }
        String network = uc.get(ConfigParameters.manageNetworkFiles);
        if (!network.equals("N/A")) {
            uc.setNetworkFileOption(validator.validateNetworkFileOption(network));
            valid = valid && uc.getNetworkFileOption() != null;
        }
        uc.setBeforeAction(validator.validateAction(uc.get(ConfigParameters.beforeAction)));
        uc.setAfterAction(validator.validateAction(uc.get(ConfigParameters.afterAction)));
        for (UserAction action : Arrays.asList(uc.getBeforeAction(), uc.getAfterAction())) {
            valid = valid && action.isValid();
        }
        if (!valid) {
            throw new ConfigurationError(lang.txt("CONFIG_ENTRY_INVALID", prefix, uc.getSID()));
        }
        // The resolved version and base are stored only after every check has passed.
        uc.set(ConfigParameters.targetVersion, targetVersion);
        uc.set(ConfigParameters.targetBase, targetBase);
    }

    /**
     * Reads the database's name, role, edition, PDBs and nodes, and its release before the upgrade:
     * that of the source home, which an upgraded database no longer shows (its own when the source
     * home cannot tell).
     */
    private static void readFacts(UpgradeConfig uc, boolean fromTarget, UpgLogger logger) {
        ExecuteSql sql = fromTarget ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
        try {
            // Each query returns columns joined by "|": "ORCL|YES" gives name ORCL and CDB true.
            String[] db = sql.simpleQuery("select name||'|'||cdb from v$database;").split("\\|");
            String[] inst = sql.simpleQuery("select instance_name||'|'||version||'|'||edition from v$instance;")
                    .split("\\|");
            uc.setDbName(db[0]);
            uc.setCdb(db[1].equals("YES"));
            uc.setInstanceName(inst[0]);
            // Taken from the source home even when asking through the target; "N/A" falls back to
            // the version in v$instance.
            String release = OracleHomeValidator.getDetails(uc.getSourceHome(), logger).getOraVersion();
            uc.setSourceVersion(release.equals("N/A") ? inst[1] : release);
            // valueOf throws for an edition no constant names, which the catch below turns into a
            // configuration error.
            uc.setDbEdition(DbEdition.valueOf(inst[2]));
            if (uc.isCdb()) {
                uc.setPdbList(readPdbs(uc, sql));
            }
            String spfile = sql.simpleQuery("select value from v$parameter where name = 'spfile';");
            List<Instance> nodes = new ArrayList<>();
            for (String row : sql.quickSQL("select instance_name||'|'||host_name from gv$instance order by inst_id;")) {
                String[] node = row.split("\\|");
                // Each node row is name|host, and every node gets the same spfile value.
                nodes.add(new Instance(node[1], node[0], spfile));
            }
            uc.setRACInfo(new RACInfo(nodes, sql.simpleQuery(
                    "select upper(value) from v$parameter where name = 'cluster_database';").equals("TRUE")));
            uc.setBases(uc.getSourceHome(), uc.getTargetHome(), uc.getSourceHome(), uc.getTargetHome());
        } catch (SQLException | RuntimeException e) {
            logger.error(lang.entxt("CONFIG_DB_UNREACHABLE", uc.getSID(), e.getMessage()), e);
            throw new ConfigurationError(lang.txt("CONFIG_DB_UNREACHABLE", uc.getSID(), e.getMessage()));
        }
    }

    /** The PDBs that the entry's pdbs value names (all but the seed when it names none or *). */
    private static List<Container> readPdbs(UpgradeConfig uc, ExecuteSql sql) throws SQLException {
        // Uppercased and split on commas with optional spaces: "pdb1, pdb2" gives PDB1 and PDB2,
        // and an unset value gives "N/A", which means all.
        List<String> wanted = Arrays.asList(uc.get(ConfigParameters.pdbs).toUpperCase().split("\\s*,\\s*"));
        boolean all = wanted.contains("N/A") || wanted.contains("*");
        List<Container> pdbs = new ArrayList<>();
        // con_id above 2 skips the root and the seed; an unset application root id comes back as
        // "N/A".
        for (String row : sql.quickSQL("select name||'|'||con_id||'|'||application_root||'|'||application_pdb||'|'"
                + "||application_seed||'|'||application_root_clone||'|'||nvl(to_char(application_root_con_id), 'N/A')"
                + " from v$containers where con_id > 2 order by con_id;")) {
            String[] c = row.split("\\|");
            // Compared in upper case; a named PDB that is not found is just missing from the list.
            if (all || wanted.contains(c[0].toUpperCase())) {
                pdbs.add(new Container(c[0], c[1], c[2].equals("YES"), c[3].equals("YES"), c[4].equals("YES"),
                        c[5].equals("YES"), c[6]));
            }
        }
        return pdbs;
    }
}
