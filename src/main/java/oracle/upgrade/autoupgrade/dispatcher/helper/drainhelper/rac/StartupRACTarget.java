/*
 * Brings the upgraded RAC database back under cluster control from the target home. action runs
 * five steps in order: shut down the current instance unless its spfile is an absolute path,
 * upgrade the RAC metadata to the target Oracle home, enable the database, start it through
 * srvctl, then open the PDBs of a CDB. Only the shutdown step throws on failure; the srvctl steps
 * and PDB opening record a status error and let the sequence continue. The rollback markers
 * RAC_META_UPGRADE and RAC_IN_TARGET are added only after their srvctl command succeeds.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class StartupRACTarget extends RACWork {
    private final DispatcherHelper dispatcherHelper;

    public StartupRACTarget(DispatcherHelper dispatcherHelper,
                            ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        setJobId(dispatcherHelper.getJobId());
    }

    /**
     * Stop the current node, upgrade the RAC meta data, enable and start RAC, then open the PDBs
     * @throws AutoUpgException
     */
    @Override
    public void action() throws AutoUpgException {
        // Every srvctl call in this sequence uses the target home's binary, whereas the stop and
        // disable steps in ShutdownDisableStartRAC use the source home.
        String command = this.targetBin + srvctl;
        this.stopCurrentNode();
        this.upgradeRac(command);
        this.enableRAC(command);
        this.startRac(command);
        this.startPDBs();
    }

    /**
     * @param command srvctl executable used to start RAC
     */
    private void startRac(String command) throws AutoUpgException {
        Pattern p = Pattern.compile(".*is\\salready\\srunning.*",Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList(
                Arrays.asList(command, "start", "database", this.strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC"));

            process(commands, "", Constants.ERROR3105, p);
            // This marker is recorded only when process returns; on failure the catch reports
            // ERROR3105 and action moves on to startPDBs.
            this.addJobContext(RollBackList.RAC_IN_TARGET.name(), "");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3105.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3105.CAUSE"));
        }
    }

    private void upgradeRac(String command) throws AutoUpgException {
        // Matches output saying the database has already been upgraded, in any letter case.
        Pattern p = Pattern.compile(".*has\\salready\\sbeen\\supgraded.*",Pattern.CASE_INSENSITIVE);
        // The command list is the start, stop and enable form plus "-oraclehome" and the
        // configured target home: [targetBin+srvctl, "upgrade", "database", strDB, dbName,
        // "-oraclehome", targetHome].
        List<String> commands = new ArrayList(
                Arrays.asList(command, "upgrade", "database", this.strDB,
                        this.dispatcherHelper.getUc().getDbName(), "-oraclehome", this.dispatcherHelper.getUc().getTargetHome()));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("UPGRADE_RAC"));
            process(commands, "", Constants.ERROR3106, p);
            this.addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3106.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3106.CAUSE"));
        }
    }

    private void enableRAC(String command) throws AutoUpgException {
        Pattern p = Pattern.compile(".*is\\salready\\senabled.*",Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList(
                Arrays.asList(command, "enable", "database", this.strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC"));
            process(commands, "", Constants.ERROR3108, p);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3108.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3108.CAUSE"));
        }
    }

    private void stopCurrentNode() throws AutoUpgException {
        // A local-node spfile value beginning with "/" makes this step return at once and leaves
        // the instance running; any other value leads to "shutdown immediate" through a SQL
        // connection to the target.
        if (this.dispatcherHelper.getUc().getRACInfo().getLocalNode(this.dispatcherHelper.getUc()).getSpfile().startsWith("/")) {
            return;
        }
        try {
            logger.info(lang.entxt("RAC_COMMAND", "shutdown immediate"));
            racProgressHelper.updateRACProgress(1, lang.entxt("SHUTDOWN_RAC"));
            ExecuteSql.execFromTarget(logger, this.dispatcherHelper.getUc()).simpleQuery("shutdown immediate");
        } catch (SQLException e) {
            logger.error(lang.entxt("RAC_COMMAND", "shutdown failed", e));
            racProgressHelper.writeStatusError(e, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE",e.getMessage()));
            racProgressHelper.updateRACProgress(0, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE",e.getMessage()));
            throw new AutoUpgException(Constants.ERROR3109 + "#" + lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE",e.getMessage()));
        }
    }

    private void startPDBs() throws AutoUpgException {
        // A non-CDB database has no PDBs to open, so the step ends here.
        if (!this.dispatcherHelper.getUc().isCdb()) {
            return;
        }
        logger.info(lang.entxt("START_RAC_PDB"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
        int stat = Database.useTarget(logger, upgradeConfig, Stage.POSTUPGRADE.name()).openAllPDBsInUC(DBStatus.OPEN,
                DBLoginStatus.ALLOWED);
        // A result of 0 is treated as success; any other value writes an error status but does not
        // throw, so action still completes normally.
        if (stat != 0) {
            logger.error(lang.entxt("RAC_COMMAND", "start of PDBs failed"));
            racProgressHelper.writeStatusError(new AutoUpgException("start of PDBs failed"), lang.entxt("START_RAC_PDB"));
        } else {
            logger.info(lang.entxt("RAC_COMMAND", "PDBs started"));
            racProgressHelper.writeStatusSuccess(lang.entxt("RAC_COMMAND", "PDBs started"));
        }
    }
}
