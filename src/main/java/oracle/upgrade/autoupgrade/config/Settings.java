package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.util.List;
import java.util.Properties;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What a run was asked to do, for all its parts: the mode, the entries of the user config, the
 * system parameters, the global log folder and logger.
 */
public final class Settings {

    private static Settings instance;

    private final DeployMode depMode;
    private final boolean debug;
    private final List<String> restoreJobs;
    private final Properties sysParams;
    private final String logDir;
    private final UpgLogger logger;
    private final List<UpgradeConfig> entries;

    private Settings(DeployMode depMode, boolean debug, List<String> restoreJobs, Properties sysParams,
            String logDir, UpgLogger logger, List<UpgradeConfig> entries) {
        this.depMode = depMode;
        this.debug = debug;
        this.restoreJobs = restoreJobs;
        this.sysParams = sysParams;
        this.logDir = logDir;
        this.logger = logger;
        this.entries = entries;
    }

    public static Settings getInstance() {
        return instance;
    }

    /**
     * Reads the system parameters and the user config, validates every entry and reads its facts
     * from its database and homes, and makes the result the run's settings.
     *
     * @param settingsFile a settings file that overrides system parameters, or null
     * @param restoreJobs the ids of the jobs to restore, or null for no restore
     * @throws ConfigurationError when a file or a value cannot be used
     */
    public static Settings load(DeployMode mode, String configFile, String settingsFile, boolean debug,
            List<String> restoreJobs) {
        Language lang = Language.getInstance();
        if (!new File(configFile).isFile()) {
            throw new ConfigurationError(lang.txt("CONFIG_FILE_NOT_FOUND", configFile));
        }
        Properties sysParams = ConfigUtils.readSettings(settingsFile);
        ConfigUtils.ConfigFile config = ConfigUtils.read(configFile);
        String logDir = config.global(ConfigUtils.LOG_DIR, System.getProperty("user.dir"));
        new File(logDir, "config_files").mkdirs();
        UpgLogger logger = new UpgLoggerBuilder(logDir).newAppender("autoupgrade.log").localConsole().debug(debug)
                .create();
        logger.info(lang.entxt("CONFIG_FILE_READ", configFile, mode));
        List<UpgradeConfig> entries = ConfigUtils.loadEntries(config, mode, logger);
        instance = new Settings(mode, debug, restoreJobs, sysParams, logDir, logger, entries);
        return instance;
    }

    public DeployMode getDepMode() {
        return depMode;
    }

    /** True when the mode may change the databases: every mode but ANALYZE. */
    public boolean isDeploy() {
        return depMode != DeployMode.ANALYZE;
    }

    public boolean isDebug() {
        return debug;
    }

    /** True when no saved state of an unfinished earlier run exists and the run is no restore. */
    public boolean isFirstExecution() {
        return restoreJobs == null && !new File(getConfigFilesBase(), Parameters.SAVED_STATE.val()).isFile();
    }

    public boolean isSystemRestore() {
        return restoreJobs != null;
    }

    public List<String> systemRestoreJobs() {
        return restoreJobs;
    }

    public List<UpgradeConfig> getUpgradeConfigEntries() {
        return entries;
    }

    /** The entry of a SID (in any letter case), or null. */
    public UpgradeConfig findUpgradeConfigFromSID(String sid) {
        return entries.stream().filter(uc -> uc.getSID().equalsIgnoreCase(sid)).findFirst().orElse(null);
    }

    /** The global log folder (autoupg_log_dir). */
    public String getLogDir() {
        return logDir;
    }

    /** The folder of the tool's own state, kept across runs. */
    public String getConfigFilesBase() {
        return logDir + Constants.FILE_SEP + "config_files";
    }

    public int sysIntParam(SysParameter p) {
        try {
            return Integer.parseInt(sysParams.getProperty(p.val()).trim());
        } catch (RuntimeException e) {
            throw new ConfigurationError(Language.getInstance().txt("INVALID_VALUE", p.val(), sysParams.getProperty(p.val())));
        }
    }

    /** The run's own logger, outside any job. */
    public UpgLogger getLogger() {
        return logger;
    }
}
