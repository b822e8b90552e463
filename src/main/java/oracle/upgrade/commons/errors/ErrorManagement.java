/*
 * Turns a raw error string into a user-facing report. The builder collects the string plus an
 * optional logger, log directory, job and format values, and construction at once extracts a CON-
 * or UPG- code from the string and hands it to an ErrorParser. getErrorDetails delegates to that
 * parser for the Error pojo, and getMessage joins localized lines for code, message, cause and
 * user log path.
 */
package oracle.upgrade.commons.errors;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class ErrorManagement {

    private final Language lang = Language.getInstance();

    private final String errorStr;
    private String logLocation = null;
    private UpgLogger logger = null;
    private Job job = null;
    private Object[] values = null;
    private String msgError;
    private ErrorParser errorParser = null;
    private String logUser = null;

    // Gets the platform dependent end of line character
    private static final String NEW_LINE = System.lineSeparator();

    private ErrorManagement(ErrorBuilder errorBuilder) {
        this.errorStr = errorBuilder.error;
        this.logLocation = errorBuilder.logLocation;
        this.logger = errorBuilder.logger;
        this.job = errorBuilder.job;
        // Without a job this name stays null, and getMessage still appends it to the log path.
        this.logUser = (job != null) ? "autoupgrade_" + job.getLogExtension() + "_user.log" : null;
        this.values = errorBuilder.values;
        // Must run after values and logger are copied, since generateErrorParser reads both.
        this.errorParser = generateErrorParser();
    }

    public static class ErrorBuilder {

        private String error;
        private UpgLogger logger;
        private String logLocation;
        private Job job;
        private Object[] values;

        public ErrorBuilder(String error) {
            this.error = error;
        }

        public ErrorBuilder withLogger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public ErrorBuilder withLogLocation(String logLocation) {
            this.logLocation = logLocation;
            return this;
        }

        public ErrorBuilder withJob(Job job) {
            this.job = job;
            return this;
        }

        public ErrorBuilder withValues(Object[] values) {
            this.values = values;
            return this;
        }

        public ErrorManagement build() {
            return new ErrorManagement(this);
        }
    }

    /**
     * getters
     */
    public oracle.upgrade.commons.pojos.Error getErrorDetails() {
        // The parser loads and caches the pojo on the first call, so later calls, such as the two
        // in getMessage, reuse it.
        return this.errorParser.getErrorPojo();
    }

    public String getMessage() {
        String errorCode = this.getErrorDetails().getError();
        String cause = this.getErrorDetails().getCause();
        return NEW_LINE + lang.txt("EM_ERROR", errorCode) +
                NEW_LINE + msgError +
                NEW_LINE + lang.txt("EM_CAUSE", cause) +
                NEW_LINE + lang.txt("EM_SEE_LOG_FILE", logLocation + File.separator + this.logUser);
    }

    /**
     *  Logic to get the error key (CONXXXX/UPGXXXX), possibly message internal and values
     */
    private ErrorParser generateErrorParser() {
        // Default English message; only the "#" branch below replaces it.
        msgError = lang.entxt("EXCEPTION_ERROR");
        // The greedy leading ".*" backtracks, so group 1 starts at the last CON-digits or
        // UPG-digits in the string and its own ".*" keeps the rest, including any "]". For
        // "[UPG-1316]" group 1 is "UPG-1316]", and removing the first "]" leaves "UPG-1316". A
        // string with no such code falls through to the ERROR1699 parser below.
        Pattern pattern = Pattern.compile("\\[*.*(CON-\\d+.*|UPG-\\d+.*)]*");
        Matcher matcher = pattern.matcher(errorStr);
        if (matcher.find()) {
            // Rare cases where we have a message with error code - need to print error code and message
            if (matcher.group(1).contains("#")) {
                // "#" splits code from message: "UPG-1400#disk full]" gives error "UPG-1400" and
                // msgError "disk full"; text after a second "#" is dropped.
                String[] errorMsg = matcher.group(1).split("#");
                String error = errorMsg[0];
                msgError = errorMsg[1].replaceFirst("]", "");
                return new ErrorParser(error, logger);
            } else {
                String error = matcher.group(1).replaceFirst("]", "");
                // Only CON codes get the values constructor, so their cause text is formatted with
                // values; a null logger here still selects the logger constructor by static type.
                if (error.startsWith("CON")) {
                    return new ErrorParser(error, values);
                }
                return new ErrorParser(error, logger);
            }
        }
        // not found so unknown error
      return new ErrorParser(Constants.ERROR1699, logger);
    }
}
