package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Deletes the spfile that CreateFinalSpfile made in the target home's dbs folder. A clusterware
 * database keeps its spfile where its instances name it, and DowngradeRAC makes that one again
 * (RAC_CREATED_SPFILE_IN_TARGET), so nothing is deleted for it.
 */
public class RemoveFinalSpfile implements RestoreStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public RemoveFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void runStep() {
        if (uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        Path spfile = Paths.get(uc.getTargetHome() + Constants.pfileForTZUpgPath, "spfile" + uc.getSID() + ".ora");
        try {
            if (Files.deleteIfExists(spfile)) {
                logger.info(lang.entxt("PR_M9", spfile.toString(), jobId));
            }
        } catch (IOException ex) {
            logger.warn(ex.getMessage(), ex);
        }
    }
}
