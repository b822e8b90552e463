/*
 * Runs the pre-upgrade fixups for one job. It temporarily raises the source database's
 * job_queue_processes while the fixup scripts run, and always restores the original value
 * afterwards. After the fixups, the fixups list is re-run as PRECHECKS and judged by
 * evaluateNonFixables. It then creates invalid-object tables for the root (or the SID, when not a
 * CDB) and for every PDB. The finally block sets the status, writes reports and, for a CDB,
 * reopens the PDBs in a mode chosen by the deploy mode. stopNow sets a flag that is tested once,
 * after the fixups and the restore.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

class PreFixups extends BackBone implements Fixable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;
    /**
     * A SQL executor bound to the source database, used only to run the job_queue_processes
     * change.
     */
    private final ExecuteSql sql;
    private boolean interruptedExternally = false;

    PreFixups(UpgradeConfig uc, UpgLogger logger, String checklist, BlockingQueue<String> queue, int jobId, ChecksToolBox toolBox) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklist;
        this.checksToolBox = toolBox;
        this.fixupsToolBox = FixesToolBox.createPreInstance(jobId, uc, logger);
        this.queue = queue;
        this.sql = ExecuteSql.execFromSource(logger, uc);
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        try {
            // The Database handle is created up front but only used at the end, to create the
            // invalid-object tables.
            Database database = Database.useSource(logger, uc, Stage.PREFIXUPS.name());
            checksToolBox.setStage(Stage.PREFIXUPS);
            // Runs before getCurrentJQP, which reads the parameter from the steady data of the
            // toolbox's inspector.
            checksToolBox.initializeDBUI();
            int currentJobQueueProcesses = getCurrentJQP();
            int newJQPValue = calculateJQP(currentJobQueueProcesses);
            // The inner finally restores the original value even when the fixups throw. The
            // swapped arguments make the restore a no-op when nothing was changed.
            try {
                updateJQP(newJQPValue, currentJobQueueProcesses);
                fixupsToolBox.executeFixups(uc.path(Directories.PREFIXUPS_DIR.name()), queue, checklistLocation, checksToolBox);
            } finally {
                updateJQP(currentJobQueueProcesses, newJQPValue);
            }
            // The interruption check comes after the restore, so an abort never leaves the raised
            // value in place.
            if (interruptedExternally) throw new JobAbortRequest();
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_PREUPGRADE"));
            DBUpgradeInspector checkInspector = checksToolBox.initializeDBUI(true);
            checkInspector.setLogsBase(uc.path(Directories.PREFIXUPS_DIR.name()));
            Map<String, List<CheckResult>> fixupsListAfterFixes = checkInspector.executeChecks(fixupsToolBox.getFixupsList(), Stage.PRECHECKS);
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);
            // The root container is used for a CDB and the SID otherwise; each PDB then gets its
            // own table.
            database.createInvalidObjectTable(uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID(), Stage.PREFIXUPS);
            if (uc.isCdb()) {
                for (String container : uc.getPdbNamesList(Stage.PREFIXUPS)) {
                    database.createInvalidObjectTable(container, Stage.PREFIXUPS);
                }
            }
        } catch (JobAbortRequest jar) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getSID()), jar, lang.txt("INTERRUPTED_FIXUPS", uc.getSID()));
            throw jar;
        } catch (SteadyDataInitException e) {
            fixupsToolBox.setExecStatus(1);
            this.checksToolBox.setMsgLoc(e.getMessage());
            throw e;
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            // As in the post-upgrade path, only the three listed codes propagate, and other
            // AutoUpgExceptions are recorded and swallowed.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage().contains(Constants.ERROR1318)) {
                throw ex;
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getSID()), e, lang.txt("FIXUPS_NOT_COMPLETED", uc.getSID()));
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            fixupsToolBox.setFixupStatus();
            fixupsToolBox.generateReports();
            // For a CDB, the PDBs are reopened whatever the outcome: in final mode when the deploy
            // mode is FIXUPS, and read-write otherwise.
            if (uc.isCdb()) {
                if (Settings.getInstance().getDepMode() == DeployMode.FIXUPS) {
                    DBUtils.openPDBsInFinalMode(uc, Stage.PREFIXUPS, logger);
                } else {
                    DBUtils.openPDBsInRWMode(uc, Stage.PREFIXUPS, logger);
                }
            }
        }
    }

    /**
     * Chooses the value used during fixups. For example, a current value of 12 stays 12, and 0
     * stays 0 with a warning. A value of 4 becomes 4 on a 2-core host (2 times 2) and 8 on a
     * 16-core host.
     */
    private int calculateJQP(int currentJobQueueProcesses) {
        logger.info(lang.entxt("START"));

        // Already at the desired level.
        if (currentJobQueueProcesses > 8) {
            return currentJobQueueProcesses;
        }

        // Serial execution -> keep serial.
        if (currentJobQueueProcesses == 0) {
            logger.warn(lang.entxt("SERIAL_UTLPRP"), lang.txt("SERIAL_UTLPRP"));
            return 0;
        }

        // Low CPU count server, x2
        if (Constants.CPU_CORES < 4) {
            return Constants.CPU_CORES * 2;
        }

        return 8;
    }

    /**
     * Does nothing when the two values are equal. Otherwise it issues the change in the root
     * container with scope=memory, so the stored parameter file is left unchanged, and logs the
     * statement output line by line.
     */
    private void updateJQP(int newJobQueueProcesses, int oldJobQueueProcesses) throws SQLException {
        logger.info(lang.entxt("START"));

        if (newJobQueueProcesses == oldJobQueueProcesses) return;

        String jqp = "alter system set job_queue_processes=" + newJobQueueProcesses + " scope=memory;";
        logger.info(String.join(System.lineSeparator(), sql.quickSQL(UpgradeConfig.ROOT, jqp)));
    }

    /**
     * Reads the parameter from the root container for a CDB and from the SID otherwise. A null
     * value warns and yields 0, which calculateJQP keeps serial. Quotes are stripped before
     * parsing, so '4' gives 4. A non-numeric value throws and ends up as ERROR1301 in
     * executeFixups.
     */
    private int getCurrentJQP() {
        logger.info(lang.entxt("START"));
        String containerName = uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID();
        String currentJobQueueProcesses = checksToolBox.dbUpgradeInspector.getSteadyData().getMyParameters(containerName).get("job_queue_processes").getValue();
        logger.info("job_queue_processes=" + currentJobQueueProcesses);
        if (currentJobQueueProcesses == null) {
            logger.warn(lang.entxt("PF_M1"));
            return 0;
        }
        return Integer.parseInt(currentJobQueueProcesses.replace("'", ""));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // The flag is set first, then both toolboxes are stopped, so the next check in
        // executeFixups aborts.
        interruptedExternally = true;
        this.checksToolBox.stopNow();
        this.fixupsToolBox.stopNow();
        logger.info(lang.entxt("END"));
    }
}
