package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

/** Creates the Windows service of the SID in the selected home, started by hand, so that the job opens the database itself (for example in upgrade mode). */
public class CreateService extends WindowsWork {

    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB, "-NEW", "-STARTMODE", "manual");
    }
}
