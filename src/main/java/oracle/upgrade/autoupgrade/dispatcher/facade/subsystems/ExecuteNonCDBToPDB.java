/*
 * Runs the stage that converts a non-CDB into a PDB. The stage given at construction is used both
 * for the tracking updates and for the NonCDBToPDB worker. executeStage builds the worker, marks
 * the stage running, runs executeNonCDBToPDB and marks it finished. An IllegalStateException is
 * replaced by an AutoUpgException with ERROR3000, while an AutoUpgException is logged and
 * rethrown. stopNow forwards to the worker once it exists.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.Stoppable;

public class ExecuteNonCDBToPDB extends BackBone implements IExecFacade, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final Stage stage;
    private final UpgLogger logger;
    /**
     * Keeps the constructor's job id so the worker built in executeStage gets it directly.
     */
    private final int jobId;
    /**
     * Null until executeStage runs; stopNow checks for this before forwarding.
     */
    private NonCDBToPDB nonCDBToPDB;


    public ExecuteNonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.stage = stage;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        try {
            // Built inside the try, so an IllegalStateException from the constructor is also
            // turned into ERROR3000.
            nonCDBToPDB = new NonCDBToPDB(uc, stage, logger, jobId);
            updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, uc.getSID());
            // convert to CDB Actions
            logger.info(lang.entxt("STARTING_NONCDB"));
            nonCDBToPDB.executeNonCDBToPDB();

            updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, uc.getSID());

        } catch (IllegalStateException e) {
            // The original exception is neither attached nor logged here; only the error code
            // reaches the caller.
            throw new AutoUpgException(Constants.ERROR3000);
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINISH_NONCDB_ERROR", e.toString()), e, lang.txt("FINISH_NONCDB_ERROR", e.toString()));
            throw e;
        }


        logger.info(lang.entxt("FINISH_NONCDB_SUCCESSFULLY"));
    }

    @Override
    public void stopNow() {
        if(nonCDBToPDB!=null) nonCDBToPDB.stopNow();
    }
}
