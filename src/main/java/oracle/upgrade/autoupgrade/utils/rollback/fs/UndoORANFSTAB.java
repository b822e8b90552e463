/*
 * Deletes files whose paths were recorded in the job context, on every cluster node. For each node
 * and each recorded rollback entry, runStep looks up the key <ENTRY>_<instance>. If a path is
 * present, deleteFile removes it locally or on the node's host through clusterware. Subclasses can
 * pass other entries through the protected constructor or override runStep and reuse deleteFile.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class UndoORANFSTAB extends BackBone implements RestoreStep{
    
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    
    /** The entries whose recorded files this step deletes. */
    private final RollBackList[] recorded;

    public UndoORANFSTAB(UpgradeConfig uc, UpgLogger logger, int jobId){
        this(uc, logger, jobId, RollBackList.ORANFSTAB);
    }

    /**
     * The entries are taken as varargs; passing none makes runStep only log START and END.
     */
    protected UndoORANFSTAB(UpgradeConfig uc, UpgLogger logger, int jobId, RollBackList... recorded){
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.recorded = recorded;
    }

    @Override
    public void runStep() {
        
        logger.info(lang.entxt("START"));
        for(Instance instance : uc.getRACInfo().getNodes()){
            for (RollBackList entry : recorded) {
                // For example, ORANFSTAB with instance "db1" gives the key "ORANFSTAB_db1".
                String contextKey = entry.createPrefix(instance.getInstanceName());
                getJobContext(contextKey).ifPresent(fileName -> deleteFile(fileName, instance));
            }
        }
        logger.info(lang.entxt("END"));
    }
    
    protected void deleteFile(String fileName, Instance instance){
        logger.info(lang.entxt("START"));
        try {
            // The node counts as local when it matches this job's SID; deleteIfExists means an
            // already missing file is not an error.
            if(instance.isLocalNode(uc.getSID())){
                logger.info(lang.entxt("PR_M9", fileName, getJob().getJobId()));
                Files.deleteIfExists(Paths.get(fileName));
            } else {
                // Existence is checked on the remote host first, so a missing remote file is
                // skipped without a delete attempt.
                boolean fileExists = ClusterwareUtils.fileExists(fileName, instance.getHostName(), logger);
                if(fileExists){
                    logger.info(lang.entxt("PR_M10", fileName, getJob().getJobId(), instance.getHostName()));
                    ClusterwareUtils.remoteDelete(fileName,
                            instance.getHostName(),
                            logger);
                }
            }
        } catch (IOException ex) {
            logger.warn(ex.getMessage(),ex);
        }
        logger.info(lang.entxt("END"));
    }    
    
}
