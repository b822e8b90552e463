/*
 * Restores the source database's oratab entry during rollback. runStep returns early on Windows,
 * for unplugPlug jobs, and for noncdb2pdb jobs that have no group name. Otherwise it picks an
 * Oratab operation by work option: normal replaces the target entry with the source entry, while
 * noncdb2pdb, noncdb20 and sameverpdb add a source entry. It then executes that operation, and
 * both an unsuccessful result and an AutoUpgException are only warned.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.postupgrade.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoOratab extends BackBone implements RestoreStep{
    
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    
    public UndoOratab(UpgradeConfig uc, UpgLogger logger, int jobId){
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        // This and the two early returns below skip the END log, although START was already
        // logged.
        if (Constants.IS_WINDOWS) {
            // No oratab on Windows
            return;
        }

        if (uc.getWorkOption() == WorkOption.unplugPlug) {
            // We cannot rollback this step
            return;
        }
        // Check for NONCDB2PDB, if it has been created. If not, we don't
        // have anything to rollback.
        if (uc.getWorkOption() == WorkOption.noncdb2pdb) {
            // A null restore point name means the PDB was never created, so there is nothing to restore.
            String grpName = getJob().getGrpName(uc);
            if (grpName == null) {
                return;
            }
        }
        Oratab oratab;
        switch (uc.getWorkOption()) {
            case normal:
                oratab = Oratab.replaceTargetWithSource(getJob(), uc, logger);
                break;
            case noncdb2pdb:
            case noncdb20:
            case sameverpdb:
                oratab = Oratab.addSourceEntry(getJob(), uc, logger);
                break;
            // Any other work option raises IllegalArgumentException; it is thrown outside the try
            // block, so it escapes runStep.
            default:
                throw new IllegalArgumentException(uc.getWorkOption().name());
        }

        try {
            oratab.executeStep();
            // executeStep can finish without throwing yet still report failure, so both outcomes
            // are checked.
            if (!oratab.isSuccessful()) {
                final String msgeng = lang.entxt("REST_PHASE_ORATAB_ERR", oratab.getOratabFile(), jobId,
                        "[" + uc.getDbName() + "]");
                final String msgloc = lang.txt("REST_PHASE_ORATAB_ERR", oratab.getOratabFile(), jobId,
                        "[" + uc.getDbName() + "]");
                // Report this, but don't exit
                logger.warn(msgeng, msgloc);
            }
        } catch (AutoUpgException ex) {
            // The AutoUpgException is reduced to a warning, so runStep still logs END and returns
            // normally.
            logger.warn(ex.getMessage(), ex);
        }
        logger.info(lang.entxt("END"));
    }
    
}
