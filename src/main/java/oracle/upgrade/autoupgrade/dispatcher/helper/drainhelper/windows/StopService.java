package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.commons.processes.ExecutionEnv;

/** Stops the instance and the Windows service of the SID in the selected home. */
public class StopService extends WindowsWork {

    public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB, "-SHUTDOWN", "-SHUTTYPE", "SRVC,INST", "-SHUTMODE", "immediate");
    }
}
