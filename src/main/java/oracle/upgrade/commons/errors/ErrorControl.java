package oracle.upgrade.commons.errors;

import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class ErrorControl {

    private static final Language lang = Language.getInstance();

    /**
     * build the Error Management for the given error, logger, log location and job
     * @param errorStr
     * @param logger
     * @param userLoggerFullpath
     * @param job
     * @return the object Error Management
     */
    public static ErrorManagement printError(String errorStr, UpgLogger logger, String userLoggerFullpath, Job job) {

        // Only builds the ErrorManagement and returns it; nothing is printed here, so the caller
        // decides where the message goes.
        return new ErrorManagement.ErrorBuilder(errorStr)
                .withLogger(logger)
                .withLogLocation(userLoggerFullpath)
                .withJob(job)
                .build();
    }

    /**
     * print Error in platform
     * @param errorCode
     */
    public static void printError(String errorCode) {

        // No logger is set, so the cause is resolved without logging; a string with no CON or UPG
        // code falls back to ERROR1699.
        ErrorManagement errorHandler = new ErrorManagement.ErrorBuilder(errorCode)
                .build();

        StdUtil.errPrintln(lang.txt("ERROR_SUMMARY", errorHandler.getErrorDetails().getCause()));
    }

    /**
     * only print Error in platform with values
     * @param errorCode
     * @param values
     */
    public static void printError(String errorCode, Object... values) {

        // The values fill the cause text only when the code found is a CON code; UPG codes ignore
        // them.
        ErrorManagement errorHandler = new ErrorManagement.ErrorBuilder(errorCode)
                .withValues(values)
                .build();

        StdUtil.errPrintln(lang.txt("ERROR_SUMMARY", errorHandler.getErrorDetails().getCause()));
    }


}
