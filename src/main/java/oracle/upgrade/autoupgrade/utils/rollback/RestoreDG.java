/*
 * Undoes the Data Guard changes that two per-SID marker files in the job's temp directory record.
 * The first block reads the defer-logging list and replays its "alter system" lines through a SQL
 * session on the source database. The second block runs only when the broker-disable marker
 * exists: it runs dgmgrl from the source Oracle home, then may set DG_BROKER_START back to TRUE.
 * Each marker file is deleted only after its own work succeeds. Every failure is logged in English
 * and in the local language, then raised as AutoUpgException with ERROR2002.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class RestoreDG extends BackBone implements RestoreStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * These fields are assigned only in the SQLException branch; the other catch blocks declare
     * locals of the same names that shadow them.
     */
    private String msgeng = null;
    private String msgloc = null;
    
    public RestoreDG(int jobId,UpgradeConfig uc, UpgLogger logger){
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("RESTORE_DG", getJob().getJobId()), lang.txt("RESTORE_DG", getJob().getJobId()));

        // The SQL session comes from the source configuration, and its execution environment is
        // reused below to build the process runner and to find the Oracle home for dgmgrl.
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        final ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

        // DG - Re-enable the defer logging redo to DG
        Path deferListFile = Paths.get(uc.path(Directories.TEMP_DIR.name()), "defer_logging_list_" + uc.getSID());
        if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
            try (BufferedReader reader = Files.newBufferedReader(deferListFile,
                    Charset.forName("UTF-8"))) {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    // Re-enabled deferred redo logging only.
                    if (currentLine.startsWith("alter system")) {
                        // remove scope=both
                        sql.quickSQL(currentLine.replace(" scope=both", ""));
                    }
                }
                // The list is deleted only after every line has run; a delete failure is reported
                // through the IOException branch below.
                Files.delete(deferListFile);
            } catch (IOException ex) {
                // The English message includes the exception text, while the localized message
                // carries only the file path.
                String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + ex.getMessage();
                String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
                logger.error(msgeng, ex, msgloc);
                throw new AutoUpgException(Constants.ERROR2002);
            } catch (SQLException ex) {
                // The first failing statement ends the loop, so the list file stays on disk and
                // later lines are not attempted.
                msgeng = lang.entxt("REST_PHASE_ENABLE_REDO_ERR");
                msgloc = lang.txt("REST_PHASE_ENABLE_REDO_ERR");
                logger.error(msgeng, msgloc);
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }

        // Enable DG Broker
        Path disableDGBrokerFile = Paths.get(uc.path(Directories.TEMP_DIR.name()), "dg_broker_disable_" + uc.getSID());
        if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {

            ExecuteProcess.ProcessResult pResult;
            String oracleBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
            String dgmgrl = oracleBin + Constants.FILE_SEP + "dgmgrl";
            // dgmgrl is started with "/" as its connect argument, and doCmds feeds it the commands
            // chosen below.
            List<String> runCommands = Arrays.asList(dgmgrl, "/");
            List<String> commands;
            // When comparing V12101 with the source version gives zero or more, the whole broker
            // configuration is enabled; otherwise only this database's redo transport is switched
            // on through EDIT DATABASE.
            if (Utilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
                commands = Arrays.asList("ENABLE CONFIGURATION");
            } else {
                commands = Arrays.asList("EDIT DATABASE " + uc.getDbName() + " SET STATE=TRANSPORT-ON");
            }
            pResult = executeProcess.doCmds(runCommands, commands, null, true);
            // Success needs both a successful process result and no ORA error in the output;
            // either failure goes to the else branch.
            if (pResult.wasSuccessful() && !pResult.hasOraError()) {
                try {
                    if (Utilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
                        final String sqlQueryEnableDG = "ALTER SYSTEM SET DG_BROKER_START=TRUE scope=both;";
                        sql.quickSQL(sqlQueryEnableDG);
                    }
                    Files.delete(disableDGBrokerFile);
                } catch (Exception ex) {
                    String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR", ex.getMessage());
                    String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR", ex.getMessage());
                    logger.error(msgeng, msgloc);
                    throw new AutoUpgException(Constants.ERROR2002);
                }
            } else {
                // The dgmgrl output goes into the error: the English text uses the logged output
                // and the localized text uses the local output.
                String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedOutput());
                String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedLocalOutput());
                logger.error(msgeng, msgloc);
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }
        // This is reached only when each block was either skipped or fully succeeded.
        logger.info(lang.entxt("RESTORE_DG_DONE", getJob().getJobId()), lang.txt("RESTORE_DG_DONE", getJob().getJobId()));

    }
    
}
