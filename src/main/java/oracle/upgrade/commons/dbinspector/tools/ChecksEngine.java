package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * What the checks of one container work with: its logger, the config, the stage, the database of
 * the stage (the source before the upgrade, the target after it), the pfiles and the facts.
 */
public class ChecksEngine {

    public final ExecuteSql sql;
    public final Database db;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Stage stage;
    private final SteadyData steadyData;

    private ChecksEngine(UpgLogger logger, UpgradeConfig uc, Stage stage, SteadyData steadyData) {
        this.logger = logger;
        this.uc = uc;
        this.stage = stage;
        this.steadyData = steadyData;
        this.sql = SteadyData.sqlFor(uc, logger, stage);
        this.db = Database.useSmartDB(logger, uc, stage);
    }

    public static ChecksEngine newInstance(UpgLogger logger, UpgradeConfig uc, Stage stage, File beforeUpgPFile, File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, String tempDir) {
        return new ChecksEngine(logger, uc, stage, steadyData);
    }

    /**
     * The job of the stage, which the facts carry.
     */
    public int getJobID() {
        return steadyData.getJobId();
    }

    public UpgLogger getAutoUpgLogger() {
        return logger;
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    public Stage getStage() {
        return stage;
    }

    public SteadyData getSteadyData() {
        return steadyData;
    }
}
