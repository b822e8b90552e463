/*
 * Runs the database checks stage for one job. executeStage sets the stage tracking fields, opens a
 * Database handle on the source for PRECHECKS or on the target otherwise, and hands the work to
 * AutoUpgChecks.runDBChecks. In normal mode on a CDB that includes the seed, PDB$SEED is switched
 * to read write before the checks and back to read only in a finally block, so the seed is reset
 * whether the checks pass or throw. killThread forwards a stop request to the same AutoUpgChecks,
 * and setStage can replace the stage given at construction.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * DBCHECKS subsystem
 *
 */
public class ExecuteDbChecks extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private UpgradeConfig uc;
    private AutoUpgChecks upgChecks;
    private UpgLogger logger;
    /**
     * Decides source versus target and is passed on to runDBChecks. It is null after the
     * four-argument constructor unless setStage is called, which sends executeStage to the target
     * database.
     */
    private Stage stage;

    public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger, Stage stage) {
        this.setJobId(jobId);
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;

    }

    public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger) {
        this.setJobId(jobId);
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.stage =null;

    }




    @Override
    public void executeStage() throws AutoUpgException {


        // set stage
        updateAllFields(stage, Operation.PREPARING, Status.FINISHED, lang.txt("CHECKS"));
        // The name is built on each run from the SID, so a SID of ORCL gives "ORCL DB CHECKS".
        setName(uc.getSID() + " DB CHECKS");


        // create Database objects - only needed for PDB Seed
        Database database;
        // Only PRECHECKS reads the source database; every other stage value, including null, uses
        // the target.
        if (stage == Stage.PRECHECKS)
            database = Database.useSource(logger, uc, this.getJob().getStageName());
        else
            database = Database.useTarget(logger, uc, this.getJob().getStageName());

        // if normal mode, prepare PDB$SEED for DB Checks
        if (uc.getWorkOption() == WorkOption.normal && uc.isCdb() && uc.isIncludePDBSeed()) {
            logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW", database.getDbOpenMode("PDB$SEED")));
            database.setPdbSeedReadWrite();
            logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW", database.getDbOpenMode("PDB$SEED")));
        }


        // run checks
        logger.info(lang.entxt("REQUEST_EXECUTE_DBS"));
        // Both catch blocks log and rethrow the same exception, so the caller still sees the
        // failure, and the finally block runs before it propagates.
        try {
            logger.info(lang.entxt("RUNNING_DB_CHECKS"));
            upgChecks.runDBChecks(stage);
        } catch (AutoUpgException ex) {
            logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"), lang.txt("DBCHECKS_ENDED_UNSUCCESSFULLY"));
            throw ex;
        } catch (Exception ex) {
            logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()), lang.txt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
            throw ex;
        } finally {
            // set PDB$SEED back to read only
            if (database.isDBOpened(false) && uc.getWorkOption() == WorkOption.normal && uc.isCdb() && uc.isIncludePDBSeed()) {
                database.setPdbSeedReadOnly();
                logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", database.getDbOpenMode("PDB$SEED")));
            }
        }

        // if everything went good, let's mark this
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED, lang.entxt("ENDED_CHECKS"));
        logger.info(lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void killThread() {
        upgChecks.stopNow();
    }
}
