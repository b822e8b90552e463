package oracle.upgrade.autoupgrade.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Check for errors in a file or buffer.
 */
public class CheckForErrors {
    /** The language tool. */
    private final Language lang = Language.getInstance();

    /**
     * Reference to the ORACLE_HOME which this session is running from i.e. from
     * the toolkit from one ORACLE install.
     */
    private final String oracleHome;
    /**
     * Reference to the ORACLE_SID which this session is running from i.e. from
     * the toolkit from one ORACLE install.
     */
    private final String oracleSid;

    /** The execute processor. */
    private final ExecuteProcess executeProcess;

    /**
     * May be null; then flagged lines are only logged and no JSON status is written.
     */
    private final ManageStatus manageStatus;

    /**
     * Reference to the Module name which this session is running from, saved for
     * reference.
     */
    private final String moduleName;

    /**
     * Constants for ORA- error
     */
    private final String FATAL_ERRORS = "^\\.?ORA-00600|^\\.?ORA-07445";

    /** The <code>Logger</code> instance to log messages. */
    private final UpgLogger logger;

    /**
     * Buffer null message.
     */
    private final String BUF_NULL_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_NULL");

    /**
     * Buffer error message.
     */
    private final String BUF_ERROR_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_ERRORS");

    /**
     * Buffer okay message.
     */
    private final String BUF_OKAY_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_OKAY");
    /**
     * Compiled regex SQL ERROR pattern.
     */
    private Pattern gptnSqlError = ErrConstants.SQL_ERRORS.getRegex();
    /**
     * Compiled regex ERROR pattern.
     */
    private Pattern gptnStopError = ErrConstants.STOP_ERRORS.getRegex();
    /**
     * Compiled regex ERROR pattern.
     */
    private Pattern gptnFatalError = Pattern.compile(FATAL_ERRORS);
    /**
     * Compiled regex ERROR pattern.
     */
    private Pattern gptnIgnoreError = ErrConstants.IGNORE_ERRORS.getRegex();
    /**
     * Compiled regex WARNING pattern.
     */
    private Pattern gptnWarning = ErrConstants.WARNINGS.getRegex();

    /**
     * Return: success.
     */
    public final int SUCCESS = 0;
    /**
     * Return: error found.
     */
    public final int ERROR = 1;
    /**
     * Return: error with stop.
     */
    public final int COM_ERROR = 2;
    /**
     * Return: error with exit
     * */
    public final int FATAL_ERROR = 3;

    /**
     * Constructor.
     *
     * @param oracleHome Oracle Home pertaining to the RDBMS to analyze its error
     *                   codes.
     * @param oracleSid  Oracle SID
     * @param logger     The UpgLogger.
     * @param dbName     DB Name
     */
    public CheckForErrors(String oracleHome, String oracleSid, UpgLogger logger, String dbName,
            ManageStatus manageStatus, String moduleName) {
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSid;
        this.manageStatus = manageStatus;
        // The oerr lookups run with an environment built only from this Oracle home.
        this.executeProcess = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), this.logger);
        this.moduleName = moduleName;
    }

    /**
     * Return the Oracle error message looking up the oerr utility.
     *
     * @param line A string that contains the ORA- error
     * @return The output of oerr
     */
    private String getOracleError(String line) {
        logger.info(lang.entxt("START"));
        // No oerr lookup on Windows; a single space keeps the DETAIL_INFO text non-empty.
        if (Constants.IS_WINDOWS) {
            return " ";
        }
        String errorPrefix;
        String errorNumber;
        // Anchored at line start: "ORA-01017: x" gives prefix "ORA" and number "01017", but
        // ".ORA-00600:" does not match.
        Pattern oraPattern = Pattern.compile("^(...)-(\\d{4,5}):");
        Matcher oraMatcher = oraPattern.matcher(line);

        if (!oraMatcher.find()) {
            logger.info(lang.entxt("END"));
            return " ";
        }
        errorPrefix = oraMatcher.group(1);
        errorNumber = oraMatcher.group(2);
        List<String> runCommand = new ArrayList<String>();

        runCommand.add(this.oracleHome + File.separator + "bin" + File.separator + "oerr");
        runCommand.add(errorPrefix);
        runCommand.add(errorNumber);
        this.logger.info(lang.entxt("BEGIN") + runCommand.get(0));
        ExecuteProcess.ProcessResult pResult;
        // One oerr process is started for each flagged line, so large outputs with many errors
        // spawn many processes.
        pResult = executeProcess.doCmds(runCommand, null, null);
        this.logger.info(lang.entxt("END") + runCommand.get(0));
        logger.info(lang.entxt("END"));
        return pResult.getRawOutput();
    }

    /**
     * Check a buffer for errors.
     *
     * @param buffer The <code>String</code> containing buffer to check for errors.
     * @return The status of the check: {@link #SUCCESS}, {@link #ERROR},
     *         {@link #COM_ERROR} or {@link #FATAL_ERROR}.
     */
    public int checkBuf(String buffer) {
        return checkBuf(null, buffer);
    }

    /**
     * Check a buffer for errors.
     *
     * @param conName Optionally, a container name
     * @param buffer  The <code>String</code> containing buffer to check for errors.
     * @return The status of the check: {@link #SUCCESS}, {@link #ERROR},
     *         {@link #COM_ERROR} or {@link #FATAL_ERROR}.
     */
    public int checkBuf(String conName, String buffer) {
        // The result is the highest status seen, which relies on SUCCESS < ERROR < COM_ERROR <
        // FATAL_ERROR.
        int retstatus = SUCCESS;
        int status = SUCCESS;
        // Line numbers in messages are 1-based.
        int idx = 1;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_BUFFER"));

        // A null or empty buffer counts as SUCCESS.
        if ((buffer == null) || (buffer.length() == 0)) {
            logger.info(lang.entxt("END") + BUF_NULL_MSG);
            return retstatus;
        }

        String[] lines = buffer.split(Constants.NEW_LINE);

        for (String line : lines) {
            status = checkForErrors(conName, line, "Buffer", idx);
            if (retstatus < status) {
                retstatus = status;
            }
            // Plain errors keep scanning, but COM_ERROR or FATAL_ERROR stops at once and later
            // lines are never checked.
            if (status == SUCCESS || status == ERROR) {
                idx = idx + 1;
                continue;
            }
            break;
        }

        String msg = BUF_ERROR_MSG;

        if (retstatus == SUCCESS) {
            msg = BUF_OKAY_MSG;
        }
        logger.info(lang.entxt("END") + msg);
        logger.info(lang.entxt("STOP"));

        return retstatus;
    }

    /**
     * Check a file for errors.
     *
     * @param fileName The file name to check for errors.
     * @return The status of the check: {@link #SUCCESS}, {@link #ERROR},
     *         {@link #COM_ERROR} or {@link #FATAL_ERROR}.
     */
    public int checkFile(String fileName) {
        return checkFile(null, fileName);
    }

    /**
     * Check a file for errors.
     *
     * @param conName  Optionally, a container name
     * @param fileName The file name to check for errors.
     * @return The status of the check: {@link #SUCCESS}, {@link #ERROR},
     *         {@link #COM_ERROR} or {@link #FATAL_ERROR}.
     */
    public int checkFile(String conName, String fileName) {
        int status = SUCCESS;
        int retstatus = SUCCESS;
        int lineCounter = 1;
        String message;
        String line;

        logger.info(lang.entxt("START"));

        // A null file name counts as SUCCESS, not as an error.
        if (fileName == null) {
            message = lang.entxt("FILE_NULL", fileName);
            logger.info(message);
            logger.info(lang.entxt("STOP"));
            return retstatus;
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));
        logger.info(lang.entxt("BEGIN") + lang.entxt("OPENING_FILE", fileName));
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));

            line = "";
            while ((line = br.readLine()) != null) {

                status = checkForErrors(conName, line, fileName, lineCounter);
                if (retstatus < status) {
                    retstatus = status;
                }
                // Same stop rule as checkBuf: only SUCCESS and ERROR let reading go on.
                if (status == SUCCESS || status == ERROR) {
                    lineCounter = lineCounter + 1;
                    continue;
                }
                break;
            }
            logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
        } catch (FileNotFoundException e) {
            retstatus = ERROR;
            String msgeng = lang.entxt("FILENAME_NOT_FOUND") + " " + e.getMessage();
            String msgloc = lang.txt("FILENAME_NOT_FOUND");
            logger.error(msgeng, e, msgloc);
        } catch (IOException e) {
            retstatus = ERROR;
            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + fileName;
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(lang.entxt("END") + lang.entxt("OPENING_FILE", fileName));
        }
        if (retstatus == SUCCESS) {
            message = lang.entxt("FILE_OKAY", fileName);
        } else {
            message = lang.entxt("FILE_ERRORS", fileName);
        }
        logger.info(lang.entxt("END") + message);
        logger.info(lang.entxt("STOP"));
        return retstatus;
    }

    private int checkForErrors(String conName, String line, String fileName, int lineCounter) {
        // For example, SID "CDB1" with container "PDB1" shows as "CDB1-PDB1", and "None" is used
        // when there is no SID.
        String dbDisplayName = (this.oracleSid != null) ? this.oracleSid : "None";

        if (conName != null && !conName.equals("")) {
            dbDisplayName = dbDisplayName + "-" + conName;
        }

        boolean isOkay = true;
        String msgeng = null;
        String msgloc = null;
        String msg = null;
        String infoloc = null;
        boolean executionError = false;
        String errorMessage = "";

        // Warnings are only logged and never change the return value. A line that is both a
        // warning and an SQL error runs oerr twice.
        isOkay = isLineOkay(line, gptnWarning, gptnIgnoreError);
        if (!isOkay) {
            msg = lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
            infoloc = getOracleError(line);
            msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) +
                    lang.entxt("REASON", line) + lang.entxt("ACTION", lang.entxt("MANUAL"))
                    + lang.entxt("DETAIL_INFO", infoloc);
            msg = lang.txt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
            msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) +
                    lang.txt("REASON", line) + lang.txt("ACTION", lang.txt("MANUAL")) +
                    lang.txt("DETAIL_INFO", infoloc);
            logger.warn(msgeng, msgloc);
        }

        // Only lines that match the SQL error pattern and not the ignore pattern go on. Stop and
        // fatal patterns are never tried on other lines.
        isOkay = isLineOkay(line, gptnSqlError, gptnIgnoreError);
        if (isOkay) {
            return SUCCESS;
        }

        msg = lang.entxt("AT_LINE", Integer.toString(lineCounter), fileName);
        infoloc = getOracleError(line);
        msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) +
                lang.entxt("REASON", line) + lang.entxt("ACTION", lang.entxt("MANUAL"))
                + lang.entxt("DETAIL_INFO", infoloc);
        // msg is reassigned to the localized text here, and that localized text is what goes into
        // the JSON status below.
        msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
        msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) +
                lang.txt("REASON", line) + lang.txt("ACTION", lang.txt("MANUAL")) +
                lang.txt("DETAIL_INFO", infoloc);
        logger.error(msgeng, msgloc);

        // Failing to write the status is only warned about, so the status from this line is still
        // returned.
        try {
            if (this.manageStatus != null) {
                this.manageStatus.writeJsonStatus(oracleSid, moduleName, 1, msg, line, lang.txt("MANUAL"), infoloc,
                        executionError, errorMessage);
            }
        } catch (UpgException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
        }

        // The stop pattern is tried before the fatal one, so a line matching both returns
        // COM_ERROR.
        isOkay = isLineOkay(line, gptnStopError, gptnIgnoreError);
        if (!isOkay) {
            return COM_ERROR;
        }
        isOkay = isLineOkay(line, gptnFatalError, gptnIgnoreError);
        if (!isOkay) {
            return FATAL_ERROR;
        }

        return ERROR;
    }

    /**
     * Evaluate a line of text against a set of regular expressions. If the line has
     * an error, check if same error is ignorable.
     *
     * @param line           The line of text to evaluate
     * @param ptnError       The error pattern
     * @param ptnIgnoreError The pattern of ignorable errors
     * @return {@code true} if no error, or if error is ignorable;{@code false}
     *         otherwise
     */
    private boolean isLineOkay(String line, Pattern ptnError, Pattern ptnIgnoreError) {
        // find() searches anywhere in the line unless the pattern itself is anchored. A match of
        // the ignore pattern anywhere overrides the error match.
        boolean isOkay = true;
        Matcher error;
        Matcher ignoreError;

        error = ptnError.matcher(line);
        if (error.find()) {
            ignoreError = ptnIgnoreError.matcher(line);
            if (!ignoreError.find()) {
                isOkay = false;
            }
        }
        return isOkay;
    }
}
