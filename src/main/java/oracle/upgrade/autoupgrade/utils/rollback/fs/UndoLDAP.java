/*
 * Deletes the files recorded under the LDAP rollback key on every cluster node, reusing the
 * parent's deleteFile for local or remote removal.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoLDAP extends UndoORANFSTAB {
    public UndoLDAP(UpgradeConfig uc, UpgLogger logger, int jobId){
        super(uc, logger, jobId);
    }
    
    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // The key has the form "LDAP_<instance>"; nodes with no job-context entry under it are
            // skipped.
            String ldapKey = RollBackList.LDAP.createPrefix(instance.getInstanceName());
            getJobContext(ldapKey).ifPresent(fileName -> deleteFile(fileName, instance));
        }

        logger.info(lang.entxt("END"));
    }
}
