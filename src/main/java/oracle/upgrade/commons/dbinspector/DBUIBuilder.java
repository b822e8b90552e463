/*
 * Collects the inputs of a DBUpgradeInspector: the constructor takes the required ones, pfiles and
 * folders set the rest and return the builder for chaining, and build hands the whole builder to
 * the inspector's constructor, which reads it through the package-private getters. Values that are
 * not set stay null.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;

import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Gathers what a {@link DBUpgradeInspector} needs and builds it.
 */
public class DBUIBuilder {

    /**
     * Starts as AUTOUPGRADE and has no setter here, so every inspector built from this class gets
     * that set.
     */
    private ChecksSet checksSet = ChecksSet.AUTOUPGRADE;
    private JobProgress jobProgress;
    private UpgradeConfig uc;
    private UpgLogger logger;
    private File beforeUpgPFile, duringUpgPFile, afterUpgPFile;
    private String tempDir;
    private String logsBase;
    private SteadyData steadyData;
    private String failedChecksLogName;

    public DBUIBuilder(UpgradeConfig uc, UpgLogger logger, JobProgress jobProgress, SteadyData steadyData) {
        this.uc = uc;
        this.logger = logger;
        this.jobProgress = jobProgress;
        this.steadyData = steadyData;
    }

    /**
     * Files for before, during and after the upgrade, kept as given; calling it again replaces all
     * three.
     */
    public DBUIBuilder pfiles(File before, File during, File after) {
        this.beforeUpgPFile = before;
        this.duringUpgPFile = during;
        this.afterUpgPFile = after;
        return this;
    }

    /**
     * The temporary folder, the folder of the stage's logs and the full path of its list of checks
     * that could not run.
     */
    public DBUIBuilder folders(String tempDir, String logsBase, String failedChecksLogName) {
        this.tempDir = tempDir;
        this.logsBase = logsBase;
        this.failedChecksLogName = failedChecksLogName;
        return this;
    }

    /**
     * Each call makes a new inspector from this builder.
     */
    public DBUpgradeInspector build() {
        return new DBUpgradeInspector(this);
    }

    /**
     * Package-private, like the other getters, so only classes of this package can read the
     * builder.
     */
    ChecksSet getChecksSet() {
        return checksSet;
    }

    JobProgress getJobProgress() {
        return jobProgress;
    }

    UpgradeConfig getUc() {
        return uc;
    }

    UpgLogger getLogger() {
        return logger;
    }

    File getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    File getDuringUpgPFile() {
        return duringUpgPFile;
    }

    File getAfterUpgPFile() {
        return afterUpgPFile;
    }

    String getTempDir() {
        return tempDir;
    }

    String getLogsBase() {
        return logsBase;
    }

    SteadyData getSteadyData() {
        return steadyData;
    }

    String getFailedChecksLogName() {
        return failedChecksLogName;
    }
}
