package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the text (ctx) files that TextFileCopy copied into the target home, on each node: every
 * file recorded under a REMOVE_FILE_&lt;name&gt;_CTX_FILE_&lt;id&gt; key, where the name is the SID
 * for the local node and the instance name for the others, as TextFileCopy records them.
 */
public class RemoveTextFilesCopy extends UndoORANFSTAB {

    public RemoveTextFilesCopy(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, RollBackList.REMOVE_FILE);
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String name = instance.isLocalNode(uc.getSID()) ? uc.getSID() : instance.getInstanceName();
            String prefix = RollBackList.REMOVE_FILE.createPrefix(name, RollBackList.CTX_FILE.name()) + "_";
            getJobContextStartingWith(prefix).values().forEach(fileName -> deleteFile(fileName, instance));
        }
        logger.info(lang.entxt("END"));
    }
}
