package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Copies each NetworkFile that the source home holds in network/admin into the target home's
 * network/admin, on every node of the database, never over a file that is already there. Each
 * copy is recorded under its RollBackList key (for example TNSNAMES_&lt;instance&gt;) before it is
 * made, so that the restore can delete it.
 */
public class NetworkFiles extends AbstractPostUpgradeStep {

    private NetworkFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, "NETWORK_FILES");
    }

    public static NetworkFiles createInstance(UpgradeConfig uc, UpgLogger logger, int jobId) {
        return new NetworkFiles(uc, logger, jobId);
    }

    @Override
    protected void run() throws AutoUpgException {
        Path source = Paths.get(uc.getSourceHome(), "network", "admin");
        Path target = Paths.get(uc.getTargetHome(), "network", "admin");
        try {
            for (Instance node : uc.getRACInfo().getNodes()) {
                for (NetworkFile file : NetworkFile.values()) {
                    copy(node, source.resolve(file.val()), target.resolve(file.val()),
                            RollBackList.valueOf(file.name()).createPrefix(node.getInstanceName()));
                }
            }
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1518 + "#" + e.getMessage(), e);
        }
    }

    /** Copies one file on a node: locally for the entry's own instance, else through the clusterware. */
    private void copy(Instance node, Path from, Path to, String rollbackKey) throws IOException {
        String host = node.getHostName();
        boolean local = node.isLocalNode(uc.getSID());
        if (!(local ? Files.exists(from) : ClusterwareUtils.fileExists(from.toString(), host, logger))) {
            return;
        }
        if (local ? Files.exists(to) : ClusterwareUtils.fileExists(to.toString(), host, logger)) {
            logger.info(lang.entxt("FILE_EXISTS", to), lang.txt("FILE_EXISTS", to));
            return;
        }
        addJobContext(rollbackKey, to.toString());
        if (local) {
            Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
        } else {
            ClusterwareUtils.remoteLocalCopy(from.toString(), to.toString(), host, logger);
        }
        logger.info(lang.entxt("NETWORK_FILE_COPIED", from, to, host), lang.txt("NETWORK_FILE_COPIED", from, to, host));
    }
}
