package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the listener.ora that the job copied into the target home, on each node where it recorded one.
 */
public class UndoListener extends UndoORANFSTAB {

    public UndoListener(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, RollBackList.LISTENER);
    }
}
