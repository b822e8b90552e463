/*
 * Runs the database upgrade stage by calling AutoUpgrade.runDBUpgrade and turning its result into
 * success or failure. Exceptions from the upgrade are logged and rethrown unchanged. A normal
 * return with a non-zero status is raised as an AutoUpgException with ERROR1419, logged with the
 * kill switch text. killUpgrade asks the same AutoUpgrade instance to abort and logs that it did.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * DBUPGRADE subsystem
 *
 */
public class ExecuteDbUpgrade extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final AutoUpgrade auto;
    private final UpgLogger logger;

    public ExecuteDbUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        this.setName("UPGRADE");
        this.auto = autoUpgrade;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        logger.info(lang.entxt("STARTING_DBUPGRADE"));
        // Starts at 0 and changes only through the value runDBUpgrade returns; every exception
        // path rethrows before the status check below.
        int returnStatus = 0 ;

        try {
            // run upgrade action
            logger.info(lang.entxt("EXECUTING_DBUPGRADE"));
            updateMessage("Running");
            returnStatus = auto.runDBUpgrade();
        } catch (AutoUpgException ex) {
            logger.info(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        } catch (RuntimeException ex) {
            logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
            throw ex;
        }

        // a non-zero status means the upgrade was aborted
        if (returnStatus != 0) {
            logger.info(lang.entxt("DBUPGRADE_ERROR", lang.entxt("KILLSWITCH_UPGRADE_ACTIVED")));
            // For example, if runDBUpgrade returns 1, the kill switch message is logged and
            // ERROR1419 is thrown, so the stage fails even though no exception came from the
            // upgrade.
            throw new AutoUpgException(Constants.ERROR1419);
        }
        logger.info(lang.entxt("FINISH_DBUPGRADE"));

    }

    /**
     * Package-private; it only forwards the abort to the AutoUpgrade given in the constructor and
     * then logs it.
     */
    void killUpgrade() {
        auto.abortAutoUpgrade();
        logger.info(lang.entxt("DBUPGRADE_KILLED"));
    }
}
