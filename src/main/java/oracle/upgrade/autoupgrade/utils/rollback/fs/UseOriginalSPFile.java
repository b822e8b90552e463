/*
 * Restarts the source database and reopens its PDBs, but only for non-clusterware jobs with the
 * normal work option. Every other job returns right after the START log. The work goes through a
 * Database bound to the source at the PREUPGRADE stage.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Only applicable to normal option jobs before upgrade
 */
public class UseOriginalSPFile implements RestoreStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public UseOriginalSPFile(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (uc.getRACInfo().isClusterwareResource()) {
            // Skipped for clusterware resources
            return;
        }

        if (uc.getWorkOption() != WorkOption.normal) {
            return;
        }
        // The instance is restarted first and the PDBs listed in the configuration are opened
        // afterwards, with status OPEN and logins ALLOWED. Nothing here catches exceptions from
        // these calls.
        Database database = Database.useSource(logger, uc, Stage.PREUPGRADE.name());

        database.restartDB(Stage.PREUPGRADE);
        database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        logger.info(lang.entxt("END"));
    }

}
