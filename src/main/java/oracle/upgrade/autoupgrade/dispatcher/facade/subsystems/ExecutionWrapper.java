/*
 * Gives a dispatcher one object through which it starts each upgrade stage of a single job and
 * later stops the stage that is running. Each execute method runs a stage object built from the
 * shared config, logger and job id. The GRP, non-CDB-to-PDB and system-update objects are kept in
 * fields so that killTask can reach the instance last started. The constructors differ in whether
 * an AutoUpgrade instance is supplied: without one the drain object is null and the checks object
 * starts at PRECHECKS, so drain calls do nothing.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.sysupdates.DeploySystemUpdates;
import oracle.upgrade.autoupgrade.sysupdates.UpgradeSystemUpdates;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Wrapper for all execution subsystems
 *
 */
public class ExecutionWrapper {

    /**
     * Built once per wrapper and reused by every check stage, so killTask stops the same instance
     * that executeDbChecks started.
     */
    private final ExecuteDbChecks dbChecks;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final AutoUpgChecks auto;
    private final int jobId;
    /**
     * Assigned by executeGRP and read by killTask, which checks for null in case no GRP stage has
     * run.
     */
    private ExecuteGRP grp;
    /**
     * Assigned by executeNonCDBToPDB for either non-CDB-to-PDB stage; killTask skips the stop when
     * it is still null.
     */
    private ExecuteNonCDBToPDB nonCDBToPDB;
    /**
     * Null when the wrapper is built without AutoUpgrade; every use in this class checks for null
     * first.
     */
    private final ExecuteDrain drain;
    /**
     * Both system-update methods assign this field, so it holds the run started last, and a
     * SYSUPDATES kill stops that one.
     */
    private DeploySystemUpdates systemUpdates;

    /**
     * Constructor with an AutoUpgrade instance; drain and upgrade stages are available.
     */
    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
        this.dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger);
        this.drain = new ExecuteDrain(uc, logger, jobId);
    }

    /**
     * Constructor without an AutoUpgrade instance; no drain stage is available.
     */
    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = null;
        this.dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger, Stage.PRECHECKS); /* Only for prechecks */
        this.drain = null;
    }

    public void executePreupgrade() throws AutoUpgException {
        ExecutePreupgrade preup = new ExecutePreupgrade(jobId, uc, logger);
        preup.executeStage();    
    }


    public void executeDbChecks(Stage stage) throws AutoUpgException {
        // The same instance serves prechecks, prefixups, postchecks and postfixups, so the stage
        // must be set before each run.
        dbChecks.setStage(stage);
        dbChecks.executeStage();
    }


    public void executeGRP() throws AutoUpgException {
        grp = new ExecuteGRP(uc, logger, jobId);
        grp.executeStage();
    }


    public void executeSystemUpdates() throws AutoUpgException {
        systemUpdates = new DeploySystemUpdates(uc, logger, jobId);
        systemUpdates.execute();
    }
    
    public void executeUpgradeSystemUpdates() throws AutoUpgException {
        // UpgradeSystemUpdates is stored in the DeploySystemUpdates field, so it shares the
        // SYSUPDATES stop path.
        systemUpdates = new UpgradeSystemUpdates(uc, logger, jobId);
        systemUpdates.execute();
    }


    public void executeFixups(Stage stage) throws AutoUpgException {
        // Created per call and not stored; killTask sends PREFIXUPS and POSTFIXUPS to
        // dbChecks.killThread instead.
        ExecuteFixups executeFixups = new ExecuteFixups(uc, auto, jobId, logger);
        executeFixups.setStage(stage);
        executeFixups.executeStage();
    }


    private ExecuteDrain drainInstance() {
        return this.drain;
    }


    public void executeDrain() throws AutoUpgException {
        if (drainInstance() == null) {
            // no drain instance when built without AutoUpgrade
            return;
        }

        drainInstance().executeStage();
    }

    // The ExecuteDbUpgrade instance is needed both by executeStage() and killUpgrade(),
    // so it is created on demand
    private ExecuteDbUpgrade dbUpgradeInstance() {
        return new ExecuteDbUpgrade(uc, jobId, logger, this.autoUpgrade);
    }


    public void executeDbUpgrade() throws AutoUpgException {
        dbUpgradeInstance().executeStage();
    }


    public void executePostUpgrade() throws AutoUpgException {
        ExecutePostUpgrade postUpgrade = new ExecutePostUpgrade(uc, logger, jobId);
        postUpgrade.executeStage();
    }


    public void executeNonCDBToPDB(Stage stage) throws AutoUpgException {
        nonCDBToPDB = new ExecuteNonCDBToPDB(uc, stage, logger, jobId);
        nonCDBToPDB.executeStage();
    }


    public String killTask (Stage stage) throws AutoUpgException {
        
        // On Windows, a stage at or after DRAIN by getVal, other than DBUPGRADE, first reinstates
        // the Windows services through the drain object before the stage-specific stop below.
        if (Constants.IS_WINDOWS && stage.getVal() >= Stage.DRAIN.getVal() && stage.getVal() != Stage.DBUPGRADE.getVal()) {
            if (drainInstance() != null) {
                drainInstance().reinstateWindowsServices();
            }
        }

        // Each case stops only the object kept for that stage. A null field means that stage was
        // not started through this wrapper, so nothing is stopped but the success text is still
        // returned.
        switch(stage) { 
            case PRECHECKS:
            case PREFIXUPS:
            case POSTCHECKS:
            case POSTFIXUPS:
                dbChecks.killThread();
                break;
            case DBUPGRADE:
                // On Windows the upgrade service is deleted after the upgrade is killed, when a
                // drain object exists.
                dbUpgradeInstance().killUpgrade();
                if (Constants.IS_WINDOWS && drainInstance() != null) {
                    drainInstance().deleteUpgService();
                }
                break;
            case GRP:
                if (grp != null) {
                    grp.killSwitch();
                }
                break;
            case NONCDBTOPDB:
            case NONCDBTOPDBXY:
                if (nonCDBToPDB != null) {
                    nonCDBToPDB.stopNow();
                }
                break;
            case DRAIN:
                if (drain != null) {
                    drain.stopNow();
                }
                break;
            case SYSUPDATES:
                if (systemUpdates != null) {
                    systemUpdates.stopNow();
                }
                break; 
            // Stages without a case, such as SETUP, PREUPGRADE or POSTUPGRADE, raise ERROR1605
            // instead of returning text.
            default:
                throw new AutoUpgException(Constants.ERROR1605);
          }

        return stage.toString()+" process was killed successfully.";

    }

}
