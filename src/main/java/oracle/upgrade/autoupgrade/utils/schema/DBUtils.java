package oracle.upgrade.autoupgrade.utils.schema;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Opens the PDBs of an entry's CDB again after work that may have left them closed. Failures are
 * logged, not thrown: callers run this in a finally block.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /** The entry's PDBs read write, for the stages that follow in the same run. */
    public static void openPDBsInRWMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
        Database.useSmartDB(logger, uc, stage).openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
    }

    /**
     * The layout the CDB keeps when the run ends here: the entry's PDBs read write and PDB$SEED
     * read only again.
     */
    public static void openPDBsInFinalMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
        Database db = Database.useSmartDB(logger, uc, stage);
        db.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        try {
            if (db.getDbOpenMode("PDB$SEED") != DBOpenMode.READ_ONLY) {
                db.setPdbSeedReadOnly();
            }
        } catch (AutoUpgException e) {
            logger.warn(e.getMessage());
        }
    }
}
