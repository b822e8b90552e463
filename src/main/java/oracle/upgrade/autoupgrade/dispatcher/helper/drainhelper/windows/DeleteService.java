package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

/** Deletes the Windows service of the SID from the selected home. */
public class DeleteService extends WindowsWork {

    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB, "-DELETE");
    }
}
