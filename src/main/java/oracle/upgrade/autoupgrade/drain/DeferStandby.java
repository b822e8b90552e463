/*
 * Prepares the source database's standby setup before the upgrade. executeStep reads
 * dg_broker_start from the source instance: when it is TRUE the Data Guard broker is turned off
 * through dgmgrl, otherwise each valid standby archive destination is deferred. Either path writes
 * the new parameter value into the during-upgrade and after-upgrade pfiles in the temp directory
 * before changing the running instance. It also leaves a file in the temp directory holding the
 * text or statements for re-enabling. The broker configuration files are then copied from the
 * source home to the target home.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DeferStandby implements DrainStep {

    /**
     * Source of the SID, DB name, versions, homes and temp directory used by every method;
     * drainLogger receives every step and error message.
     */
    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();

    DeferStandby(UpgradeConfig upgcfg, UpgLogger drainLogger) {
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("START"));
        drainLogger.info(lang.entxt("BEGIN") + lang.entxt("DEFER_STANDBY"));

        // Exactly one of the two ways to stop redo shipping runs; isBrokerEnabled throws rather
        // than returning false when the parameter can't be read, so the step stops before either.
        if (isBrokerEnabled()) {
            disableDGBroker();
        } else {
            deferLogging();
        }

        // Runs after either branch, so the broker config files are copied even when the broker was
        // off.
        copyBrokerConfigs();

        drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
        drainLogger.info(lang.entxt("STOP"));
    }

    /**
     * Returns true when the first row of the dg_broker_start query contains TRUE in any case, e.g.
     * "true" gives true and "FALSE" gives false. No row, a SQL error or any other exception is
     * logged with END and STOP lines and ends in ERROR1711.
     */
    private boolean isBrokerEnabled() throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        try {
            String sqlQueryBroker = "select value from v$parameter2 where name='dg_broker_start';";
            List<String> resultsBroker = sql.quickSQL(sqlQueryBroker);
            if (resultsBroker == null || resultsBroker.isEmpty()) {
                throw new AutoUpgException(Constants.ERROR1711);
            }
            return (resultsBroker.get(0).toUpperCase(Locale.ENGLISH).indexOf("TRUE") != -1);
        } catch (Exception e) {
            String msgeng = lang.entxt("DG_BROKER_PARAM_ERROR", e.getMessage());
            String msgloc = lang.txt("DG_BROKER_PARAM_ERROR", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711);
        }
    }

    /**
     * Checks that v$dataguard_config has at least one row, then runs dgmgrl with either the
     * commands that disable fast-start failover and the configuration, or, for the other version
     * range, one that sets the database's transport off. Only when dgmgrl succeeds with no ORA
     * error does it record how to undo this in dg_broker_disable_<SID> in the temp directory.
     */
    private void disableDGBroker() throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);

        drainLogger.info(lang.entxt("DEFER_STANDBY_DISABLE_DG_BROKER"), lang.txt("DEFER_STANDBY_DISABLE_DG_BROKER"));
        try {
            String sqlQueryBroker = "select count(1) from v$dataguard_config;";
            List<String> resultsBroker = sql.quickSQL(sqlQueryBroker);
            // A count of 0 means no broker configuration exists, so dgmgrl is never started; the
            // thrown AutoUpgException is caught below and rethrown with the English message
            // appended after '#'.
            if (resultsBroker == null || resultsBroker.isEmpty() || Integer.parseInt(resultsBroker.get(0)) == 0) {
                throw new AutoUpgException(Constants.ERROR1711);
            }
        } catch (AutoUpgException | SQLException e) {
            String msgeng = lang.entxt("DG_BROKER_CONFIG_NOT_FOUND", e.getMessage());
            String msgloc = lang.txt("DG_BROKER_CONFIG_NOT_FOUND", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711 + "#" + msgeng);
        }
        String oracleBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
        String dgmgrl = oracleBin + Constants.FILE_SEP + "dgmgrl";
        // dgmgrl is taken from the bin directory of the source environment's Oracle home and given
        // the single argument "/"; the lines in commands are passed to doCmds along with it.
        List<String> runCommands = Arrays.asList(dgmgrl, "/");
        List<String> commands;
        // The same version comparison is repeated below, so the dgmgrl commands and the undo text
        // always come from the same branch.
        if (Utilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) >= 0) {
            commands = Arrays.asList("DISABLE FAST_START FAILOVER", "DISABLE CONFIGURATION");
        } else {
            commands = Arrays.asList("EDIT DATABASE " + upgcfg.getDbName() + " SET STATE=TRANSPORT-OFF");
        }
        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommands, commands, null, true);
        // A run that exits successfully but reports an ORA error still counts as a failure and
        // takes the else branch, which logs the dgmgrl output.
        if (pResult.wasSuccessful() && !pResult.hasOraError()) {
            try {
                String fileContent;
                if (Utilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) >= 0) {
                    // The pfiles are updated before ALTER SYSTEM, so if updateSpfile fails the
                    // running instance keeps its broker setting.
                    updateSpfile("DG_BROKER_START", "FALSE");
                    String sqlQueryDisableDG = "ALTER SYSTEM SET DG_BROKER_START=FALSE scope=both;";
                    sql.quickSQL(sqlQueryDisableDG);
                    fileContent = lang.txt("DB_ENABLE_DGBROKER", upgcfg.getDbName());
                } else {
                    fileContent = lang.txt("DB_ENABLE_DGBROKER_DGMGRL", upgcfg.getDbName(), "EDIT DATABASE " + upgcfg.getDbName() + " SET STATE=TRANSPORT-ON;");
                }
                Path disableDGBrokerFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), "dg_broker_disable_" + upgcfg.getSID());
                drainLogger.info(lang.entxt("DGBROKERFILE_CREATION_DETAIL", disableDGBrokerFile), lang.txt("DGBROKERFILE_CREATION_DETAIL", disableDGBrokerFile));
                // getBytes uses the platform default charset, so the localized text is written in
                // that encoding.
                byte[] strToBytes = fileContent.getBytes();
                Files.write(disableDGBrokerFile, strToBytes);
            } catch (Exception e) {
                String msgeng = lang.entxt("DG_BROKER_DISABLE_ERROR", e.getMessage());
                String msgloc = lang.txt("DG_BROKER_DISABLE_ERROR", e.getMessage());
                drainLogger.error(msgeng, msgloc);
                drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
                drainLogger.info(lang.entxt("STOP"));
                throw new AutoUpgException(Constants.ERROR1711);
            }
        } else {
            String msgeng = lang.entxt("DG_BROKER_DISABLE_ERROR", pResult.getLoggedOutput());
            String msgloc = lang.txt("DG_BROKER_DISABLE_ERROR", pResult.getLoggedLocalOutput());
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711);
        }
    }

    /**
     * Defers every archive destination that v$archive_dest reports as VALID with target STANDBY,
     * changing both pfiles and the running instance, and saves the statements that re-enable them
     * in defer_logging_list_<SID>. With no such destination it returns without writing anything.
     */
    private void deferLogging() throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);

        drainLogger.info(lang.entxt("DEFER_STANDBY_DEFER_REDO"), lang.txt("DEFER_STANDBY_DEFER_REDO"));
        try {
            String sqlQueryDest = "select DEST_NAME from v$archive_dest where status = 'VALID' and target = 'STANDBY';";
            List<String> resultsDest = sql.quickSQL(sqlQueryDest);
            if (resultsDest == null || resultsDest.isEmpty()) {
                return;
            }
            List<String> deferList = new ArrayList<>();
            // The first line is a localized header built from the DB name; each enable statement
            // follows in query order.
            deferList.add(lang.txt("DB_ENABLE_LOGGING", upgcfg.getDbName()));
            for (String result : resultsDest) {
                if (result.indexOf("LOG_ARCHIVE_DEST_") != -1) {
                    // Turns a destination name into its state parameter, e.g. LOG_ARCHIVE_DEST_2
                    // becomes LOG_ARCHIVE_DEST_STATE_2; rows without LOG_ARCHIVE_DEST_ are
                    // skipped.
                    String dest = result.replaceAll("LOG_ARCHIVE_DEST_", "LOG_ARCHIVE_DEST_STATE_");
                    updateSpfile(dest, "defer");
                    String sqlQueryDefer = "alter system set " + dest + "=defer scope=both;";
                    sql.quickSQL(sqlQueryDefer);
                    // The saved statement is the reverse of the one just run, with the same
                    // parameter and scope=both.
                    deferList.add("alter system set " + dest + "=enable scope=both;");
                }
            }
            if (deferList != null && !deferList.isEmpty()) {
                // Because the header line is always added, the file is written whenever the query
                // returned rows, even if none held a LOG_ARCHIVE_DEST_ name.
                Path deferListFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), "defer_logging_list_" + upgcfg.getSID());
                drainLogger.info(lang.entxt("DEFERFILE_CREATION_DETAIL", deferListFile), lang.txt("DEFERFILE_CREATION_DETAIL", deferListFile));
                Files.write(deferListFile, deferList);
            }

        } catch (Exception e) {
            String msgeng = lang.entxt("DEFER_LOGGING_ERROR", e.getMessage());
            String msgloc = lang.txt("DEFER_LOGGING_ERROR", e.getMessage());
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711);
        }
    }

    /**
     * Sets parameterName to parameterValue in the during-upgrade and after-upgrade pfiles, each
     * named from its PFileScope prefix plus the SID and .ora. An existing entry is updated; when
     * updateParameterValue returns false the parameter is appended instead. Both files must exist,
     * otherwise it logs SPFILE_NOT_FOUND and throws ERROR1711 without touching either.
     */
    private void updateSpfile(String parameterName, String parameterValue) throws AutoUpgException {
        String duringUpgPFile = upgcfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + upgcfg.getSID() + ".ora";
        String afterUpgPFile = upgcfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + upgcfg.getSID() + ".ora";
        if (Files.exists(Paths.get(duringUpgPFile)) && Files.exists(Paths.get(afterUpgPFile))) {
            File fDuringUpgPFile = new File(duringUpgPFile);
            File fAfterUpgPFile = new File(afterUpgPFile);
            PFileManager pfDuringUpgPFile = PFileManager.newInstance(fDuringUpgPFile, drainLogger, upgcfg.getInstanceName());
            PFileManager pfAfterUpgPFile = PFileManager.newInstance(fAfterUpgPFile, drainLogger, upgcfg.getInstanceName());
            try {
                // The during-upgrade file is changed first, so a failure in the after-upgrade file
                // leaves the first one already changed.
                if (!pfDuringUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                    pfDuringUpgPFile.addParameterToPFile(parameterName, parameterValue);
                }

                if (!pfAfterUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                    pfAfterUpgPFile.addParameterToPFile(parameterName, parameterValue);
                }
            } catch (Exception e) {
                String msgeng = lang.entxt("UPDATE_SPFILE_ERROR", parameterName, parameterValue);
                String msgloc = lang.txt("UPDATE_SPFILE_ERROR", parameterName, parameterValue);
                drainLogger.error(msgeng, msgloc);
                drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
                drainLogger.info(lang.entxt("STOP"));
                throw new AutoUpgException(Constants.ERROR1711);
            }
        } else {
            String msgeng = lang.entxt("SPFILE_NOT_FOUND");
            String msgloc = lang.txt("SPFILE_NOT_FOUND");
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711);
        }
    }
    
    /**
     * Both broker config parameters are handled the same way, file1 before file2; an error on
     * file1 stops before file2 is tried.
     */
    private void copyBrokerConfigs()
            throws AutoUpgException {
        copyBrokerConfig("dg_broker_config_file1");
        copyBrokerConfig("dg_broker_config_file2");
    }
    
    /**
     * Reads the named parameter's path and copies that file to the dbs directory (database on
     * Windows) of the target home under the same file name. The copy happens only when the path
     * exists, a file of that name exists in the source home's directory, the target has none yet,
     * and the parameter path is the same file as that source one; any other case does nothing.
     */
    private void copyBrokerConfig(String file)
            throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        try {
            //Move Broker Config
            String sqlQueryBroker = "select value from v$parameter2 where name='"+file+"';";
            List<String> resultsBrokerConfig = sql.quickSQL(sqlQueryBroker);
            if (resultsBrokerConfig == null || resultsBrokerConfig.isEmpty()) {
                // An unset parameter gives no rows, and the method returns without copying.
                return;
            }
            drainLogger.info(resultsBrokerConfig+"|"+resultsBrokerConfig.size());

            String brokerConfig = resultsBrokerConfig.get(0);
            
            String dir;
            if (Constants.IS_WINDOWS) {
                dir = "database";
            } else {
                dir = "dbs";
            }
            Path paramBrokerConfig = Paths.get(brokerConfig);
            // Only the file name of the parameter value is kept, e.g. a value ending in
            // dr1ORCL.dat gives <source home>/dbs/dr1ORCL.dat and <target home>/dbs/dr1ORCL.dat.
            Path sourceBrokerConfig = Paths.get(this.upgcfg.getSourceOrabaseHome(), dir, paramBrokerConfig.getFileName().toString());
            Path targetBrokerConfig = Paths.get(this.upgcfg.getTargetOrabaseHome(), dir, paramBrokerConfig.getFileName().toString());
            if (Files.exists(paramBrokerConfig)) {
                if (Files.exists(sourceBrokerConfig) && !Files.exists(targetBrokerConfig)) {                    
                    // isSameFile skips the copy when the parameter points outside the source
                    // home's directory.
                    if (Files.isSameFile(paramBrokerConfig, sourceBrokerConfig)) {
                        drainLogger.info(lang.entxt("DG_BROKER_CONFIG_DETAIL", paramBrokerConfig, targetBrokerConfig), lang.txt("DG_BROKER_CONFIG_DETAIL", paramBrokerConfig, targetBrokerConfig));
                        Files.copy(paramBrokerConfig, targetBrokerConfig, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
            //End Move Broker Config
        } catch (Exception e) {
            String msgeng = lang.entxt("DG_BROKER_CONFIG_ERROR", e.getMessage());
            String msgloc = lang.txt("DG_BROKER_CONFIG_ERROR", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1711);
        }        
    }    

    @Override
    public String getMessage() {
        return lang.txt("DEFER_STANDBY");
    }
}
