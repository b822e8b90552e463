package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Base for one check. Subclasses supply checkCode, optionally fixUpCode, and metadata fields. This
 * class runs them, turns the result into bundle texts and records fixup outcomes in the job
 * context.
 */
public abstract class Check extends BackBone {


    // Lang
    protected final Language lang = Language.getInstance();


    public Version getRemovedInRelease() {
        return removedInRelease;
    }

    public Version getIntroducedInRelease() {
        return introducedInRelease;
    }


    public enum Severity {
        INFO, WARNING, ERROR, RECOMMEND
    }

    public enum RunScope {
        PREUPGRADE, AUTOUPGRADE, ALL
    }

    public enum ExecutionMode {
        EXCLUSIVE, SHARED
    }

    public enum RootOrder {
        NOORDER, ROOTORDER, APP;

        public boolean useOrdering() {
            return this != RootOrder.NOORDER;
        }
    }

    public enum FixupStage {
        PRE, POST, VALIDATION
    }


    protected boolean PDBCompatible;
    protected boolean fixable;
    protected Version minIncVersion;
    protected Version maxExcVersion;
    protected Version introducedInRelease = Constants.NONE;
    protected Version removedInRelease = Constants.NONE;
    protected Stage stage;
    protected Severity severity;
    private String[] messageData;
    private final String checkName;
    protected static final String CHK_SUCCESS = "SUCCESS";
    protected static final String CHK_FAILURE = "FAILURE";
    protected RunScope runScope = RunScope.ALL;
    protected ExecutionMode mode = ExecutionMode.EXCLUSIVE;
    protected boolean serialFixUp = false;
    protected byte weight = 0;
    protected RootOrder rootOrder = RootOrder.NOORDER;
    protected boolean skipFixupIfPreviouslySuccessful = false;
    /**
     * Maps a thread count to the one used for this check; identity by default.
     */
    protected Function<Integer, Integer> parallelFactor = integer -> integer;

    protected boolean isValidationCheck = false;

    protected static final String DELIMITER_CHAR = "#";

    /**
     * Passed to quickSQL as the timeout for every check and fixup statement.
     */
    private final long CHECK_TIME_OUT = -1;


    /**
     * Texts are looked up as CHECK.<NAME>.RULE, BROKEN_RULE and ACTION in this bundle, loaded
     * once. A missing bundle makes class initialisation fail.
     */
    private static final List<ResourceBundle> checksText = Collections.singletonList(ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages"));

    protected final ExecuteSql sql;
    protected final Database db;
    protected final UpgLogger logger;


    private static final Pattern tablePattern = Pattern.compile(".*<Tableout.*");

    protected final ChecksEngine engine;
    protected final UpgradeConfig uc;

    public Check(ChecksEngine engine) {
        this.setJobId(engine.getJobID());
        this.engine = engine;
        // The upper-cased class name is the key part for bundle texts and for the job context.
        this.checkName = Utilities.getClassName(this.getClass()).toUpperCase();
        this.logger = engine.getAutoUpgLogger();
        this.uc = engine.getUpgradeConfig();
        this.sql = engine.sql;
        this.db = engine.db;
    }

    /**
     * This method takes a Oracle Home path and a connection name and this method must contain the definition of the test.
     *
     * @param oh OH
     * @param conName Connection name
     * @return the Action holding the check
     */
    public abstract Action checkCode(String oh, String conName) throws Exception;

    /**
     * This method takes a Oracle Home path and a connection name and this method must contain the definition of the fixup.
     *
     * @param oh OH
     * @param conName ConName
     * @param run true is executed by an user or AutoUpgrade, false if executed by checkCode
     * @return the Action holding the fixup
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        return null;
    }

    /**
     * Runs the fixup for real. If fixUpCode returns null, as the base implementation does, the
     * exception is recorded as a runtime error like any other.
     */
    final FixupResult runFix(String oh, String conName) {
        String errorMessage = "";
        boolean runtimeError = false;
        try {
            Action fixUpAction = fixUpCode(oh, conName,true);
            if (fixUpAction.getType() == Action.Type.JAVA) {
                // Only the side effects of getCode matter here; its return value is discarded.
                fixUpAction.getCode();
            } else {
                String outHeader = "# " + checkName;
                List<String> out = sql.quickSQL(conName, fixUpAction.getCode(), CHECK_TIME_OUT);
                out.add(0, outHeader);
                logger.info(String.join(Constants.NEW_LINE, out));
            }
        } catch (InterruptedException ie) {
            errorMessage = errorMessage + Utilities.formatTrace(ie);
            runtimeError = true;
            // Restores the interrupt flag after recording the error.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            errorMessage = errorMessage + Utilities.formatTrace(e);
            runtimeError = true;
        }

        // Store it in the job context
        addFixupJobContext(conName,errorMessage);

        // And send back the result
        return new FixupResult(checkName, conName, errorMessage, runtimeError);
    }

    /**
     * This method presents the @checkCode results for this check in a database
     * @param oh ORACLE_HOME
     * @param conName Connection name
     * @return the ResultGear structure with the result
     */
    public final ResultGear presentInDb(String oh,String conName) {
        long checkExecutionStart = System.currentTimeMillis();
        Action checkAction = null;
        Action fixUpAction = null;
        HashMap<String, String> data = new HashMap<>();
        Result action = new Result();
        Result rule =  new Result();
        Result brokenRule =  new Result();

        String errorMessage = null;
        boolean executionError = false;
        boolean success = false;
        final String NORESULT = "NOTHING";
        // The message data of an earlier run of this check, if any, is not this run's.
        messageData = null;

        // Run the checkCode
        try {
            checkAction = checkCode(oh,conName);
            String checkResult;
            if (checkAction.getType() == Action.Type.JAVA) {
                checkResult = checkAction.getCode();
            } else {
                List<String> tmp = sql.quickSQL(conName, checkAction.getCode(), CHECK_TIME_OUT);
                // An empty SQL result becomes NOTHING, which is treated as an execution error, not
                // as a pass or fail.
                checkResult = tmp.isEmpty() ? NORESULT : tmp.get(0);
            }

            if (checkResult.equals(NORESULT)) {
                throw new Exception(checkName + " failed running on " + conName);
            }

            // Now check the return code of the checkCode
            success = checkResult.equals(CHK_SUCCESS);

            // if it failed, fetch data from resource bundle and set data. If the check returns anything different than
            // FAILURE then set the messageData
            if (!success) {
                if (!checkResult.equals(CHK_FAILURE))
                    setMessageData(checkResult);
                // Get info from resource bundles
                String RULE = "CHECK." + checkName + ".RULE";
                String BROKEN_RULE = "CHECK." + checkName + ".BROKEN_RULE";
                String ACTION = "CHECK." + checkName + ".ACTION";

                // Interpolate what comes from the resource bundle with the data
                String rawRule = getStringFromKey(RULE);
                String rawAction = getStringFromKey(ACTION);
                String rawBrokenRule = getStringFromKey(BROKEN_RULE);

                data.put("RULE", rawRule);
                data.put("BROKEN_RULE", rawBrokenRule);
                data.put("ACTION", rawAction);

                /*
                    Run the fixupCode to see if we can fix the problem
                    if the check passed we won't run a fixUpCode
                    If there's an exception in checkCode, we won't run a fixUpCode
                    If the main check didn't pass (recommend/warning/error) we'll run the fixUpCode
                */
                fixUpAction = fixUpCode(oh, conName,false);

                // Now produce a AdHoc tables if special conditions are found
                action = packageResult(rawAction);
                rule = packageResult(rawRule);
                brokenRule = packageResult(rawBrokenRule);
            }
        } catch (Exception e) {
            // Any exception, including a NOTHING result, gives executionError with success false.
            // Whatever was collected before it is still returned.
            logger.warn("Error executing check " + checkName + "[" + conName + "]");
            logger.debug("Error executing check " + checkName + "[" + conName + "]");
            errorMessage = Utilities.formatTrace(e);
            executionError = true;
        }
        List<String> tmp = (messageData != null) ? Arrays.asList(messageData) : new ArrayList<>();
        return new ResultGear(success, conName, errorMessage, executionError, new CheckResult(this, checkAction, fixUpAction, data, action, rule, brokenRule, tmp), checkName,checkExecutionStart);
    }

    /**
     * Text before the first "TT[" stays prose. The rest, with every "TT", "[" and "]" removed even
     * inside cells, becomes rows split on newline and cells on '|'. For example,
     * "Found:TT[a|b\nc|d]" gives "Found:" and rows [a,b],[c,d].
     */
    private Result packageResult(String input) {
        // If not packaged in current structure
        if (!input.contains("TT[")) {
            return new Result(input);
        }

        List<List<String>> table = new ArrayList<>();
        int tPoint = input.indexOf("TT[");

        String text = input.substring(0, tPoint);
        String plainTable = input.substring(tPoint);
        plainTable = plainTable.replace("TT", "").replace("[", "").replace("]", "");
        String[] rows = plainTable.split("\n");
        for (String row : rows) {
            List<String> itemsInRow = new ArrayList<>(Arrays.asList(row.split("\\|")));
            table.add(itemsInRow);
        }

        return new Result(text, table);
    }

    private void setMessageData(String messageData) {
        // Limit -1 keeps trailing empty fields, so "a##" gives a and two empty strings.
        this.messageData = messageData.split(DELIMITER_CHAR, -1);
    }

    public String getCheckName() {
        return checkName;
    }

    /**
     * Swallows the error unless a line carries an ORA code outside the ignorable list. An error
     * with no ORA line at all is also swallowed.
     */
    protected void runNotReRunnableScript(String sqlScript, String conName) throws SQLException {
        try {
            sql.quickSQL(conName, sqlScript);
        } catch (SQLException sqlErr) {
            List<String> ignorableErrors = Arrays.asList(new String[]{"04043", "01432", "00942"});
            // Allows an optional leading dot; group 1 holds the digits.
            Pattern pattern = Pattern.compile("^\\.?ORA-(\\d+).*$");
            for (String line : sqlErr.getMessage().split(Constants.NEW_LINE)) {
                //   syntax that can have for the pattern
                //   ORA-01234 [] comment
                //   .ORA-01234
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    String errCode = m.group(1);
                    if (!ignorableErrors.contains(errCode)) throw sqlErr;
                }
            }
        }
    }

    /**
     * Replaces {1}, {2}, ... with messageData values in order. For example, "Found {1} in {2}"
     * with "3#SYS" gives "Found 3 in SYS". If the text contains "<Tableout" and a value starts
     * with TT[, the whole text becomes that value.
     */
    private String getStringFromKey(String key) {
        int idx = 0;
        int sIdx = 1;
        String txt = findTextInResources(key);
        if (messageData != null) {

            // Assure that if we have a Tableout in the message, it should be formated as a TT[]
                while (idx < messageData.length) {
                    Matcher matcher = tablePattern.matcher(txt);
                    if (matcher.find() && messageData[idx].startsWith("TT[")) {
                        txt = messageData[idx];
                    } else {
                        txt = txt.replace("{" + sIdx + "}", messageData[idx]);
                    }
                    idx = idx + 1;
                    sIdx = sIdx + 1;
                }
        }

            return txt;
    }

    private String findTextInResources(String key) {
        for (ResourceBundle rb : checksText) {
            if (rb.containsKey(key)) {
                return rb.getString(key);
            }
        }
        // A missing key yields a visible placeholder instead of an exception.
        return "TEXT_NOT_FOUND_" + key;
    }

    // Getters and Setters

    public boolean isPDBCompatible() {
        return PDBCompatible;
    }

    public boolean isFixable() {
        return fixable;
    }

    public Version getMinIncVersion() {
        return minIncVersion;
    }

    public Version getMaxExcVersion() {
        return maxExcVersion;
    }

    public Stage getStage() {
        return stage;
    }

    public Severity getSeverity() {
        return severity;
    }

    public RunScope getRunScope() {
        return runScope;
    }

    public boolean isSerialFixUp() {
        return serialFixUp;
    }

    public byte getWeight() {
        return this.weight;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public ExecutionMode getMutexMode(){
        return this.mode;
    }

    public RootOrder getRootOrder() {
        return rootOrder;
    }

    public FixupStage getFixupStage() {
        // Validation checks report VALIDATION regardless of stage; otherwise the stage decides PRE
        // or POST.
        if (this.isValidationCheck)
            return FixupStage.VALIDATION;
        else if (stage.isPre())
            return FixupStage.PRE;
        else
            return FixupStage.POST;
    }

    private String getFixupJobContextKey(String conName) {
        return String.format("fixup-%s-%s", checkName, conName);
    }

    private void addFixupJobContext(String conName, String errorMessage) {
        // A null or empty error is stored as N/A, which marks the fixup as successful.
        addJobContext(getFixupJobContextKey(conName), (errorMessage != null && !errorMessage.equals("")) ? errorMessage : "N/A");
    }

    /**
     * True only when the check opts in and the last recorded fixup for this container succeeded.
     */
    boolean skipFixupDueToPreviousSuccess(String conName) {
        boolean successfulFixup = getJobContext(getFixupJobContextKey(conName)).orElse("").equals("N/A");
        return (skipFixupIfPreviouslySuccessful && successfulFixup);
    }
}
