package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the sqlnet.ora that the job copied into the target home, on each node where it recorded one.
 */
public class UndoSqlNet extends UndoORANFSTAB {

    public UndoSqlNet(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, RollBackList.SQLNET);
    }
}
