/*
 * Runs the fixups stage for one job. setStage must be called before executeStage, because the
 * stage decides whether the source (PREFIXUPS) or the target database is opened, and it is also
 * passed on to AutoUpgChecks.runDBFixups. Fixups only run when Settings reports deploy mode. In
 * normal mode on a CDB that includes the seed, PDB$SEED is opened read write through
 * DispatcherDBHelper before the fixups and set back to read only afterwards if the database is
 * still open. runFixups takes the checklist file from the config, or from the job context when the
 * config holds "N/A".
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * FIXUPS subsystem
 *
 */
public class ExecuteFixups extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();

    private UpgradeConfig uc;
    private AutoUpgChecks auto;
    private UpgLogger logger;
    /**
     * No constructor sets it; it stays null until setStage, and a null stage makes executeStage
     * use the target database.
     */
    private Stage stage;

    public ExecuteFixups(UpgradeConfig uc, AutoUpgChecks auto, int jobId, UpgLogger logger) {
        this.setJobId(jobId);
        this.auto = auto;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {

        Database database;
        // Only PREFIXUPS uses the source; any other value, including null, uses the target.
        if (this.stage == Stage.PREFIXUPS)
            database = Database.useSource(logger, uc, this.getJob().getStageName());
        else
            database = Database.useTarget(logger, uc, this.getJob().getStageName());

        // modify label
        updateAllFields(this.stage, Operation.PREPARING, Status.FINISHED, lang.txt("STARTING_FIXUPS"));
        // For example, a SID of ORCL gives the name "ORCL FIXUPS".
        setName(uc.getSID() + " FIXUPS");


        // check if MODE=DEPLOY and if is normal mode/ prepare PDB$SEED for fixups
        if (uc.getWorkOption() == WorkOption.normal && uc.isCdb() && settings.isDeploy() && uc.isIncludePDBSeed()) {

            // open pdb seed in rw
            DBOpenMode openMode = DispatcherDBHelper.checkOpenModeSeed(uc, database, logger);
            logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW", openMode));
            DispatcherDBHelper.setReadWriteSeed(uc, database, logger);
            openMode = DispatcherDBHelper.checkOpenModeSeed(uc, database, logger);
            logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW", openMode));

            // run fixups
            runFixups();

            // set PDB$SEED back to read only
            if (database.isDBOpened(false)) {
                // Reached only when runFixups returns normally, since an exception from it leaves
                // this method before this point.
                DispatcherDBHelper.setReadOnlySeed(database, logger);
                openMode = DispatcherDBHelper.checkOpenModeSeed(uc, database, logger);
                logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", openMode));
            }
        } else {
            // Outside deploy mode this branch does nothing, so the stage ends after the label and
            // name updates.
            if (settings.isDeploy())
                runFixups();
        }
    }

    private void runFixups() throws AutoUpgException {
        String ckFile;
        // A checklist set in the config wins. "N/A" means none was given, so the CHECKLIST job
        // context value is used instead, or null when the context holds none.
        if (!uc.getCheckListFile().equals("N/A"))
            ckFile = uc.getCheckListFile();
        else
            ckFile = this.getJobContext(Parameters.CHECKLIST.val()).orElse(null);
        logger.info(lang.entxt("FIXUPS_CHECKLIST_FILE", ckFile), lang.txt("FIXUPS_CHECKLIST_FILE", ckFile));

        try {
            logger.info(lang.entxt("STARTING_FIXUPS"));
            updateAllFields(this.stage, Operation.EXECUTING, Status.RUNNING, lang.txt("STARTING_FIXUPS"));
            // ckFile may be null here when neither the config nor the job context supplied a
            // checklist.
            auto.runDBFixups(this.stage, ckFile);
            logger.info(lang.entxt("FIXUPS_SUCCESSFUL"));
            updateAllFields(this.stage, Operation.EXECUTING, Status.FINISHED, lang.txt("FIXUPS_SUCCESSFUL"));
        } catch (AutoUpgException ex) {
            logger.error(lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY"));
            throw ex;
        } catch (Exception ex) {
            logger.error(lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
            throw ex;
        }
    }


    public void setStage(Stage stage) {
        // The stage is logged and then stored; it takes effect on the next executeStage call.
        logger.info(lang.entxt("FIXUPS_SETTING_STAGE", stage));
        this.stage = stage;
    }
}
