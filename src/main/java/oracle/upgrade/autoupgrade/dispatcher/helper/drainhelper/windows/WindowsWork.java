package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Base of the Windows service steps: runs the service tool (oradim) of the selected home with the
 * step's verb for the entry's SID, as RACWork runs srvctl. Callers run these steps only on Windows.
 */
public abstract class WindowsWork {
    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB executionEnv;
    private final List<String> command = new ArrayList<>();

    WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv, String verb, String... options) {
        this.dispatcherHelper = dispatcherHelper;
        this.executionEnv = executionEnv;
        command.addAll(Arrays.asList(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv).tool("oradim"), verb,
                "-SID", dispatcherHelper.getUc().getSID()));
        command.addAll(Arrays.asList(options));
    }

    /** Runs the command; a failure is ERROR3115 with the tool's output. */
    public void action() throws AutoUpgException {
        dispatcherHelper.getLogger().info(lang.entxt("WIN_SERVICE_COMMAND", command));
        ProcExecutor.execProcess(command, "", Constants.ERROR3115, null, dispatcherHelper, executionEnv);
    }
}
