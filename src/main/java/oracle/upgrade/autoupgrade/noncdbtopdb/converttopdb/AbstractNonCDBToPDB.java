package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class represents the base class for all SQL related entities to be used
 * in the conversion of a non-CDB into a PDB. Certain methods are accessible for
 * extended classes such as executing SQL files and getting reusable SQL object
 * and references.
 */
public abstract class AbstractNonCDBToPDB extends BackBone implements Stoppable {
    /**
     * The errors captured by the command line output
     */
    final List<String> errorList = new ArrayList<>();
    /**
     * Global Upgrade logger
     */
    final UpgLogger upgLogger;
    /**
     * Non cdb conversion properties for properly managing the conversion
     */
    private final NonCDBToPDBProperties nonCDBToPDBProperties;
    /**
     * The global upgrade cfg that manages the environment and oracle specific
     * information.
     */
    final UpgradeConfig upgcfg;
    /**
     * Used to traced the stage that is executing this entity
     */
    final Stage stage;
    /**
     * Message system to handle strings and localizations
     */
    final Language lang = Language.getInstance();
    /**
     * Whether it is a RAC instance
     */
    final boolean isRAC;
    /**
     * Container used by subclasses: the container's own name in the unplugPlug work option,
     * otherwise CDB$ROOT.
     */
    final String conName;
    /**
     * Whether it is unplug case
     */
    final boolean isUnplugCase;
    /**
     * Pattern that cannot be matched
     */
    final Pattern unmatchablePattern = Pattern.compile("$^");

    /**
     * upgcfg must be assigned before conName, isRAC and isUnplugCase, because all three read from
     * it.
     */
    AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.nonCDBToPDBProperties = nonCDBToPDBProperties;
        this.upgLogger = nonCDBToPDBProperties.getLogger();
        this.upgcfg = nonCDBToPDBProperties.getUc();
        this.stage = getNonCDBToPDBProperties().getStage();
        setJobId(nonCDBToPDBProperties.getConvertJob());
        //This needs to be CDB$ROOT unless it is the unplug case
        this.conName = (upgcfg.getWorkOption() == WorkOption.unplugPlug) ?
                nonCDBToPDBProperties.getContainer().getName() : UpgradeConfig.ROOT;
        this.isRAC = upgcfg.getRACInfo().isClusterwareResource();
        this.isUnplugCase = (upgcfg.getWorkOption() == WorkOption.unplugPlug);
    }

    /**
     * This entry point has to be specified by each action. It is intended for
     * the generic base class to dispatch the conversion strategy.
     *
     * @throws AutoUpgException exyception when the action is triggered
     */
    public abstract void action() throws AutoUpgException;

    public NonCDBToPDBProperties getNonCDBToPDBProperties() {
        return nonCDBToPDBProperties;
    }

    /**
     * Runs a SQL file in CDB$ROOT of the target CDB through a login process, with its stdout read
     * into outputPath and errorList. Every failure is reported as an AutoUpgException whose
     * message starts with error followed by '#', except an abort, which is ERROR3007.
     */
    void execScript(Path sqlCmdFile, Path outputPath, Pattern ignorePattern,
                            String error, boolean includeViolationsInError) throws AutoUpgException {
        try {
            upgLogger.info(lang.entxt("EXECUTING_STMT_FROM_NCDB",
                    sqlCmdFile.getFileName().toString()));

            ExecuteSql executeSqlCDB = getExecuteSql(true);
            ExecuteProcess execProcess = new ExecuteProcess(executeSqlCDB.getEnv(),
                    upgLogger);
            Process process = execProcess.startNonSilentSqlProcessWithLogin(upgcfg, UpgradeConfig.ROOT);
            getNonCDBToPDBProperties().addProcess(process);
            NonCDBToPDBHelper.stdoutReader(process, outputPath, errorList, ignorePattern, upgLogger);
            executeSqlCDB.executeSqlScript(process, UpgradeConfig.ROOT, sqlCmdFile.toString(), false);
            // A non-zero exit status counts as a failure only after an abort has started.
            // Otherwise SQL errors are detected solely from the lines collected in errorList.
            if (process.exitValue() != 0 && getNonCDBToPDBProperties().isAbortInitiated()) {
                throw new AutoUpgException(Constants.ERROR3007);
            }
            // With includeViolationsInError the message carries the pending plug-in violations.
            // Otherwise it carries only the first captured error line.
            if (errorList.size() != 0) {
                upgLogger.error(lang.entxt("DATABASE_ERROR", errorList));
                if (includeViolationsInError) {
                    throw new AutoUpgException(getPluginViolationExceptionMessage(error));
                } else {
                    throw new AutoUpgException(error + '#' + errorList.get(0));
                }
            }
        } catch (IOException e) {
            upgLogger.warn(lang.entxt("IO_ERROR", e));
            upgLogger.warn(lang.entxt("SR_ERR_CONTINUE"));
            throw new AutoUpgException(error + '#' + e.getMessage());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            upgLogger.error(lang.entxt("SR_INTERRUPTION"));
            throw new AutoUpgException(error + '#' + ie.getMessage());
        }
    }

    /**
     * Each row holds nine fields joined by ":_:". Columns 3, 4 and 8 must parse as integers, or a
     * NumberFormatException is thrown. A field that itself contains ":_:" would shift every later
     * column.
     */
    List<PluginViolation> getPDBPlugInViolations(boolean onlyPendingRows) throws SQLException {
        String queryDelimiter = ":_:";
        List<String> plugInViolationRows = getExecuteSql(true).quickSQL(getPluginViolationQuery(queryDelimiter, onlyPendingRows));
        upgLogger.info(lang.entxt("NCP_M1", plugInViolationRows.size()));
        List<PluginViolation> plugInViolations = new ArrayList<>();
        for (String row : plugInViolationRows) {
            String[] columns = row.split(queryDelimiter);

            PluginViolation violation = new PluginViolation(
                    columns[0],
                    columns[1],
                    columns[2],
                    Integer.parseInt(columns[3]),
                    Integer.parseInt(columns[4]),
                    columns[5],
                    columns[6],
                    columns[7],
                    Integer.parseInt(columns[8]));
            plugInViolations.add(violation);
        }
        return plugInViolations;
    }

    /**
     * Reports only pending violations. On a SQLException it returns a single entry holding the
     * exception text, so the caller still gets something to show.
     */
    List<String> getPluginViolationsReport() {
        try {
            return getPDBPlugInViolations(true).stream()
                    .map(PluginViolation::getReportableString)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            return Collections.singletonList(e.toString());
        }
    }

    /**
     * Returns error unchanged when there is nothing to report. Otherwise it appends '#' and the
     * localized violation text.
     */
    String getPluginViolationExceptionMessage(String error) {
        String violations = String.join(Constants.NEW_LINE, getPluginViolationsReport());
        String errorText;
        if (!violations.isEmpty()) {
            String targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
            String pluginViolations = lang.entxt("PLUGIN_VIOLATIONS", targetPdbName, upgcfg.getTargetCdb(), violations);
            upgLogger.warn(
                    pluginViolations,
                    lang.txt("PLUGIN_VIOLATIONS", targetPdbName, upgcfg.getTargetCdb(), violations)
            );
            errorText = '#' + pluginViolations;
        } else {
            errorText = "";
        }
        return error + errorText;
    }

    /**
     * With onlyPendingRows false, "1=1" keeps the chain of "and" conditions valid. The PDB name is
     * compared case-insensitively. A null name is concatenated as the text null.
     */
    private String getPluginViolationQuery(String queryDelimiter, boolean onlyPendingRows) {
        String targetPdbName = getNonCDBToPDBProperties().getTargetPdbName();
        // Quotes are doubled so the name stays inside the SQL literal
        String quotedPdbName = targetPdbName == null ? null : targetPdbName.replace("'", "''");
        return String.join(Constants.NEW_LINE,
                "select name || '" + queryDelimiter + "' ||",
                "       cause || '" + queryDelimiter + "' ||",
                "       type || '" + queryDelimiter + "' ||",
                "       error_number || '" + queryDelimiter + "' ||",
                "       line || '" + queryDelimiter + "' ||",
                "       message || '" + queryDelimiter + "' ||",
                "       status || '" + queryDelimiter + "' ||",
                "       action || '" + queryDelimiter + "' ||",
                "       con_id || '" + queryDelimiter + "'",
                "from PDB_PLUG_IN_VIOLATIONS ",
                "where type = 'ERROR' and ",
                (onlyPendingRows ? "status = 'PENDING'" : "1=1") + " and",
                "upper(name) = upper('" + quotedPdbName + "')",
                "order by time;"
        );
    }

    /**
     * Retrieves the ExecuteSql object for all sqls related to the CDB or DB
     * @param targetCDB whether we need the target or the original DB
     * @return ExecuteSql object
     */
    final ExecuteSql getExecuteSql(boolean targetCDB) {
        // true selects the target CDB connection and false the original database.
        if (targetCDB) {
            return nonCDBToPDBProperties.getTargetCDBSql();
        } else {
            return nonCDBToPDBProperties.getOriginalDBSql();
        }
    }

    final Database getDatabase(boolean targetCDB) {
        if (targetCDB) {
            return nonCDBToPDBProperties.getTargetCDBDB();
        } else {
            return nonCDBToPDBProperties.getOriginalDB();
        }
    }

    PDBOptions getPdbOptions() {
        return upgcfg.getPdbOptions(nonCDBToPDBProperties.getContainer());
    }

    /**
     * Counts non-ignorable violations for the target PDB, pending or not, using the given
     * predicate. A SQLException becomes ERROR3000.
     */
    int queryResultCount(BiPredicate<PluginViolation, UpgradeConfig> predicate) throws AutoUpgException {
        CheckPluginCompatibility check = new CheckPluginCompatibility(getNonCDBToPDBProperties(), predicate);
        try {
            return check.getQueryResults().size();
        } catch (SQLException e) {
            upgLogger.warn(lang.entxt("EXCEPTION_ERROR"), e);
            throw new AutoUpgException(Constants.ERROR3000);
        }
    }

    /**
     * Only logs and prints the abort message. It does not end a running process.
     */
    @Override
    public void stopNow() {
        String taskName = Utilities.getClassName(getClass());
        upgLogger.info(lang.entxt("LIMITED_ABORT_MSG", taskName), lang.txt("LIMITED_ABORT_MSG", taskName));
        StdUtil.println(lang.txt("LIMITED_ABORT_MSG", taskName));
    }
}
