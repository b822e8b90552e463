package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ExecutionEnv.SelectDB;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Runs the user's before and after action scripts in the home that holds the database at that
 * point: a .sql script through its SQL*Plus, any other through its interpreter. A failed critical
 * action throws IllegalStateException; another failed action is only logged.
 */
public final class ActionsExecutor {

    private static final Language lang = Language.getInstance();

    private ActionsExecutor() {
    }

    /** The before action, on the source home. */
    public static void runBeforeAction(UpgradeConfig uc, UpgLogger logger) {
        run(uc.getBeforeAction(), uc, SelectDB.SOURCE, logger);
    }

    /** The after action, on the target home. */
    public static void runAfterAction(UpgradeConfig uc, UpgLogger logger) {
        run(uc.getAfterAction(), uc, SelectDB.TARGET, logger);
    }

    private static void run(UserAction action, UpgradeConfig uc, SelectDB db, UpgLogger logger) {
        String script = action.getScript();
        String failure = null;
        if (action.getType() == UserAction.Type.SQL) {
            try {
                (db == SelectDB.SOURCE ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc))
                        .quickSQL(null, "@" + script, true);
            } catch (SQLException e) {
                failure = e.getMessage();
            }
        } else {
            List<String> argv = switch (action.getType()) {
                case SHELL -> List.of("/bin/sh", script);
                case POWERSHELL -> List.of("powershell", "-File", script);
                default -> List.of("cmd", "/c", script);
            };
            ExecuteProcess.ProcessResult result = new ExecuteProcess(ExecutionEnv.getEnv(uc, db), logger)
                    .doCmds(argv, null, null);
            failure = result.wasSuccessful() ? null : result.getRawOutput();
        }
        if (failure == null) {
            return;
        }
        if (action.isCritical()) {
            throw new IllegalStateException(lang.entxt("USER_ACTION_FAILED", script, failure));
        }
        logger.warn(lang.entxt("USER_ACTION_FAILED", script, failure), lang.txt("USER_ACTION_FAILED", script, failure));
    }
}
