/*
 * Runs the database upgrade for one job and reports its outcome. The constructor registers the job
 * id with the BackBone base before building the DbUpgrade worker, which reads that id back.
 * runDBUpgrade first writes the after-upgrade pfiles and then delegates to DbUpgrade. A finally
 * block then logs success or failure, updates the job message and, on success, writes the JSON
 * status. abortAutoUpgrade forwards to the worker's abort.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class AutoUpgrade extends BackBone{
    private final Language lang = Language.getInstance();
    private final DbUpgrade dbUpgrade;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final BlockingQueue<String> queue;

    public AutoUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.queue = queue;
        // Must come before the DbUpgrade construction, which takes the id from super.getJob().
        super.setJobId(jobId);
        this.dbUpgrade = new DbUpgrade(this.upgCfg, this.logger, super.getJob().getJobId(), this.queue);
    }

    
    /**
     *
     * @return 0 when the database upgrade succeeded, otherwise the failure status
     * @throws AutoUpgException any AUTOUPG exception
     */
    public int runDBUpgrade() throws AutoUpgException {
        /**
         * Prior to runDBUPgrade, create after upgrade pfile
         */
        createAfterUpgradePfile();
        // Creates the DBUPGRADE directory, including any missing parents, before the worker is
        // started.
        new File(upgCfg.path(Directories.DBUPGRADE_DIR.name())).mkdirs();
        String msgeng="", msgloc ="";
        String dbName = upgCfg.getDbName().toLowerCase();
        int retStat=0; //return status of dbupgrade
        
        logger.info(lang.entxt("START_JOB", super.getJob().getJobId()));

        try {
        	retStat = dbUpgrade.upgradeStartUp();
        } catch (AutoUpgException e ) {
        	// Marks the run as failed so the finally block below logs the failure before the
        	// exception reaches the caller.
        	retStat = 1;
        	throw e;
        } finally {
            msgeng=dbName +" ";
            msgloc=dbName +" ";
            // Zero is the only success value; any other status from upgradeStartUp takes the
            // failure branch, which updates the message but writes no JSON status.
            if (retStat == 0) {
                msgeng += lang.entxt("RETURN_SUCCESS");
                msgloc += lang.txt("RETURN_SUCCESS");
                logger.info(msgeng, msgloc);
                msgloc = lang.txt("UPGRADE_COMPLETED",lang.txt("SUCCEEDED"));
                updateMessage(msgloc);
                ManageStatus.getInstance().writeJsonStatus(logger, upgCfg.getSID(), Stage.DBUPGRADE.name(), 0, null,
                        lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
            } else {
                msgeng += lang.entxt("RETURN_ERROR");
                msgloc += lang.txt("RETURN_ERROR");
                logger.error(msgeng, msgloc);
                msgloc = lang.txt("UPGRADE_COMPLETED",lang.txt("FAILED"));
                updateMessage(msgloc);
            }
            logger.info(lang.entxt("END_JOB", super.getJob().getJobId()));

        }
        return retStat;
    }

    private void createAfterUpgradePfile() throws AutoUpgException {
        // In DEPLOY mode the pfile step is skipped entirely, without any start or end logging.
        if (Settings.getInstance().getDepMode() == DeployMode.DEPLOY) {
            return;
        }
            
        logger.info(lang.entxt("START"));
        try{
            PFileActions pFileActions= new PFileActions(upgCfg, logger);
            // The pfiles are created first and hidden parameters are removed afterwards; an
            // IOException from either step is logged and turned into ERROR1318, which stops
            // runDBUpgrade before the upgrade starts.
            pFileActions.createPFiles();
            pFileActions.removeHiddenParameters();
        } catch(IOException e){
            logger.error(lang.entxt("CREATE_PFILE_FAILED"), e, lang.txt("CREATE_PFILE_FAILED"));
            throw new AutoUpgException(Constants.ERROR1318);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     *
     * @return the status returned by the database upgrade abort
     */
    public int abortAutoUpgrade() {
        int retstat = 0;
        logger.info(lang.entxt("START"));
        // Returns whatever status the worker's abort gives, without interpreting it here.
        retstat = dbUpgrade.abortDbUpgrade();
        logger.info(lang.entxt("STOP"));
        return retstat;
    }
}
