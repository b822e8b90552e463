/*
 * Lists the keys an entry may set: each constant keeps the key as written in the file, which
 * getName returns.
 */
package oracle.upgrade.autoupgrade.config;

/**
 * The keys of a database entry in the user config file, as in {@code upg1.source_home=/u01/...}.
 */
public enum ConfigParameters {
    sid("sid"),
    logDir("log_dir"),
    sourceHome("source_home"),
    targetHome("target_home"),
    targetVersion("target_version"),
    targetBase("target_base"),
    startTime("start_time"),
    runUtlrp("run_utlrp"),
    timezoneUpg("timezone_upg"),
    targetCdb("target_cdb"),
    pdbs("pdbs"),
    targetPdbName("target_pdb_name"),
    targetPdbCopyOption("target_pdb_copy_option"),
    beforeAction("before_action"),
    afterAction("after_action"),
    checklist("checklist"),
    manageNetworkFiles("manage_network_files"),
    env("env"),
    catctlOptions("catctl_options"),
    tuneSetting("tune_setting"),
    restoration("restoration"),
    dropWinSrcSvc("drop_win_src_service"),
    targetWinService("target_win_service"),
    upgradeXml("upgradexml");

    /**
     * Spelled as in the file, such as "log_dir" for logDir; ConfigUtils compares it with the first
     * dot-separated part of a key, as in target_pdb_name.pdb1.
     */
    private final String name;

    ConfigParameters(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
