package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

/** Starts the Windows service of the SID in the selected home. */
public class StartService extends WindowsWork {

    public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB, "-STARTUP", "-STARTTYPE", "SRVC");
    }
}
