package oracle.upgrade.commons.io;

/**
 * The parameter files of a job: the instance's parameters before the upgrade, the ones the
 * upgrade starts the database with, and the ones it runs with after the upgrade.
 */
public enum PFileScope {
    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    /** The file name for an instance: prefix + SID + ".ora". */
    public String getFileName(String sid) {
        return fileNamePrefix + sid + ".ora";
    }
}
