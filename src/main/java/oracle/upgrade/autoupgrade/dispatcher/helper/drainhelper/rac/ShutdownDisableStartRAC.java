/*
 * Takes the source RAC database out of cluster control before an upgrade. action stops the
 * database and then disables it, both through the source home's srvctl. It then removes the spfile
 * parameter from the during-upgrade pfile, restarts only the current node, and records
 * RAC_STOPPED_SOURCE in the job context. Each step sends progress 1 to racProgressHelper when it
 * starts, and progress 0 with a status error when it fails. Failures in stop, spfile removal and
 * restart abort the sequence; a disable failure is recorded and the sequence goes on.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ShutdownDisableStartRAC extends RACWork {
    private final DispatcherHelper dispatcherHelper;

    public ShutdownDisableStartRAC(DispatcherHelper dispatcherHelper,
                                   ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        setJobId(dispatcherHelper.getJobId());
    }

    @Override
    public void action() throws AutoUpgException {
        String command = this.sourceBin + srvctl;
        this.stopRac(command);
        this.disableRac(command);
        // Any exception from editing the pfile, not only AutoUpgException, is reported and
        // rethrown as ERROR3104, so the current node is not restarted when the spfile entry could
        // not be removed.
        try {
            this.removeSpfileParameter();
        } catch (Exception e) {
            racProgressHelper.writeStatusError(new AutoUpgException(Constants.ERROR3104),
                    lang.entxt("ERROR3104.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3104.CAUSE"));
            throw new AutoUpgException(Constants.ERROR3104);
        }
        this.startCurrentNode();
        // The rollback marker is written last, so it exists only when every earlier step has
        // returned without throwing; a failed disable still counts as returned.
        this.addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "BigB");
    }

    /**
     * Stops all RAC nodes of the source database
     * @throws AutoUpgException
     */
    public void stopSourceRac() throws AutoUpgException {
        this.stopRac(this.sourceBin + srvctl);
    }

    public void stopTargetRac() throws AutoUpgException {
        this.stopRac(this.targetBin + srvctl);
    }

    public void disableSourceRac() throws AutoUpgException {
        this.disableRac(this.sourceBin + srvctl);
    }

    private void stopRac(String command) throws AutoUpgException {
        // Matches srvctl output saying the database was already stopped, in any letter case; the
        // pattern is passed to process together with the ERROR3102 code.
        Pattern p = Pattern.compile(".*was\\salready\\sstopped.*",Pattern.CASE_INSENSITIVE);
        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("STOP_RAC"));
        List<String> commands = new ArrayList(
                Arrays.asList(command, "stop", "database", strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3102 + "#", p)));
            // After srvctl returns, the database status is read again; a status still OPEN means
            // the stop did not take effect, and ERROR3113 is reported.
            DBStatus dbStatus = this.dispatcherHelper.getDb().getDbStatus();
            if (dbStatus == DBStatus.OPEN) {
                racProgressHelper.writeStatusError(new AutoUpgException(Constants.ERROR3113),
                        lang.entxt("ERROR3113.CAUSE"));
                racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3113.CAUSE"));
                throw new AutoUpgException(Constants.ERROR3113);
            }
            logger.info(lang.entxt("STOP"));
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3102.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3102.CAUSE"));
            throw new AutoUpgException(Constants.ERROR3102);
        }
    }

    /**
     * Disable failures are written as an ERROR3103 status but not rethrown, and no progress 0 is
     * sent, so action continues to the spfile step.
     */
    private void disableRac(String command) {
        Pattern p = Pattern.compile(".*is\\salready\\sdisabled.*",Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList(
                Arrays.asList(command, "disable", "database", this.strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DISABLE_RAC"));
            logger.info(lang.entxt("RAC_COMMAND", process(commands, "", Constants.ERROR3103 + "#", p)));
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(new AutoUpgException(Constants.ERROR3103),
                    lang.entxt("ERROR3103.CAUSE"));
        }
    }

    private void startCurrentNode() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("RAC_COMMAND", "restart"));
            racProgressHelper.updateRACProgress(1, lang.entxt("RESTART_RAC"));
            this.dispatcherHelper.getDb().restartDB(Stage.PREUPGRADE);
            logger.info(lang.entxt("STOP"));
        } catch (AutoUpgException exc) {
            logger.error(lang.entxt("RAC_COMMAND_ERROR",exc.getMessage()),exc);
            racProgressHelper.writeStatusError(exc, lang.entxt("RAC_COMMAND_ERROR", exc.getMessage()));
            racProgressHelper.updateRACProgress(0, lang.entxt("RAC_COMMAND_ERROR"));
            throw exc;
        }
    }

    /**
     * Locates the during-upgrade pfile for this configuration through PFileLocation and deletes
     * its spfile entry; any failure here surfaces in action as ERROR3104.
     */
    private void removeSpfileParameter() throws Exception {
        logger.info(lang.entxt("REMOVE_SPFILE"));
        racProgressHelper.updateRACProgress(1, lang.entxt("REMOVE_SPFILE"));
        File duringUpgradePfile = new File(PFileLocation.getDuringPFileLocation(this.dispatcherHelper.getUc()));
        PFileManager pfm = PFileManager.newInstanceWithoutInstanceName(duringUpgradePfile, this.logger);
        pfm.removeParameter("spfile");
    }
}
