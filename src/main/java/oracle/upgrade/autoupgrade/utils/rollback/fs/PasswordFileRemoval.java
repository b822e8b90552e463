/*
 * Deletes the target password file on the local node and, for clusterware-managed databases, on
 * every other cluster node through a remote delete. The local path and each remote path come from
 * DrainUtils, keyed per instance name for remote nodes. Each delete failure is logged as a warning
 * and does not stop the step or the loop over nodes.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.upgrade.autoupgrade.drain.DrainUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Remove, locally and remotely, the target password file.
 */
public class PasswordFileRemoval implements RestoreStep {
    
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    
    /**
     * Constructor.
     * @param uc UpgradeConfig from job
     * @param logger UpgLogger from job
     * @param jobId int job
     */
    public PasswordFileRemoval(UpgradeConfig uc, UpgLogger logger, int jobId){
         this.uc = uc;
         this.logger = logger;
         this.jobId = jobId;
     }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        Path passwordFile = DrainUtils.getTargetPwdFile(uc);
        // A missing local file means there is nothing to remove, and no message is logged for it.
        if(Files.exists(passwordFile)){
            logger.info(lang.entxt("PR_M3", passwordFile.toString(), jobId));            
            try {
                // We simply remove the file
                logger.info(lang.entxt("PR_M9", passwordFile.toString(), jobId));
                // An IOException here is only a warning, so the remote cleanup below still runs.
                Files.delete(passwordFile);
            } catch (IOException ex) {
                logger.warn(lang.entxt("PR_M8", passwordFile.toString(), jobId), ex);                 
            }
        }
        // Remote copies are handled only when the database is a clusterware resource; otherwise
        // only the local file is touched.
        if(uc.getRACInfo().isClusterwareResource()){
            for(Instance i : uc.getRACInfo().getNodes()){                
                // The node matching this job's SID was already handled by the local delete above.
                if(i.isLocalNode(uc.getSID())){
                    continue; 
                }
                // Each remote path is resolved through the instance name, so it can differ from
                // the local path.
                Path remotePasswordFile = DrainUtils.getTargetPwdFile(uc, 
                        i.getInstanceName());                   
                try {
                    logger.info(lang.entxt("PR_M10", remotePasswordFile.toString(), jobId, i.getInstanceName()));
                    // The delete targets the node's host name; a failure on one node is warned and
                    // the loop moves on to the next node.
                    ClusterwareUtils.remoteDelete(remotePasswordFile.toString(),
                            i.getHostName(),
                            logger);
                } catch (IOException ex) {
                    logger.warn(lang.entxt("PR_M11", remotePasswordFile.toString(), jobId, i.getInstanceName()), ex);   
                }    
            }
            
        }
        
        logger.info(lang.entxt("END"));
    }
    
}
