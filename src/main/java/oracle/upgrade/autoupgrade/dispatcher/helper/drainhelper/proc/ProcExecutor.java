/*
 * Runs an external command in the environment selected for the source or target database and
 * returns its raw output, or throws an AutoUpgException. A run fails when the process reports
 * failure or when its output lacks the expected token, compared without case. The thrown message
 * is the error code, a "#" separator and then the output. An optional ignore pattern is tested
 * against that whole message, and a match makes the failure pass, so the output is returned just
 * as on success.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc;

import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ProcExecutor {

    public static String execProcess(List<String> runCommand,
                                     String token,
                                     String error,
                                     Pattern ignorePattern,
                                     DispatcherHelper dispatcherHelper,
                                     ExecutionEnv.SelectDB executionEnv) throws AutoUpgException {
        // This overload keeps warnings on error by passing false for suppressWarningOnError.
        return execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv, false);
    }

    public static String execProcess(List<String> runCommand,
                                     String token,
                                     String error,
                                     Pattern ignorePattern,
                                     DispatcherHelper dispatcherHelper,
                                     ExecutionEnv.SelectDB executionEnv,
                                     boolean suppressWarningOnError) throws AutoUpgException {
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv),
                dispatcherHelper.getLogger());

        ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, suppressWarningOnError);
        String rawOutput = pResult.getRawOutput();
        // A run fails when the process reports failure or the output lacks the token, in any case.
        // An empty token always matches.
        if (!pResult.wasSuccessful() || !rawOutput.toLowerCase().contains(token.toLowerCase())) {
            // Example: error "ERROR3110#RAC DB" becomes "ERROR3110#RAC DB#" followed by the
            // output. An error that already ends in "#" does not get a second one.
            String excMessage = (error.endsWith("#") ? error : error + "#") + rawOutput;
            if (ignorePattern == null || !ignorePattern.matcher(excMessage).find()) {
                throw new AutoUpgException(excMessage);
            }
        }
        return rawOutput;
    }
}
