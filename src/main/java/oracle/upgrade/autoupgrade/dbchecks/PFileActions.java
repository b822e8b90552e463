package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The three parameter files of a job in its temp directory (see {@link PFileLocation}): before the
 * upgrade (kept to restore the source), during the upgrade, and after it.
 */
public class PFileActions {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public PFileActions(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    public File getBeforeUpgPFile() {
        return new File(PFileLocation.getBeforePFileLocation(uc));
    }

    public File getDuringUpgPFile() {
        return new File(PFileLocation.getDuringPFileLocation(uc));
    }

    public File getAfterUpgPFile() {
        return PFileLocation.getAfterPFile(uc);
    }

    private List<File> pfiles() {
        return List.of(getBeforeUpgPFile(), getDuringUpgPFile(), getAfterUpgPFile());
    }

    /** Writes the three files afresh from the parameters of the running instance. */
    public void createPFiles() throws IOException {
        for (File pfile : pfiles()) {
            try {
                String path = PFileReplicator.newInstance(uc, logger, pfile.getPath()).createPFile();
                logger.info(lang.entxt("PFILE_CREATION", path));
            } catch (AutoUpgException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Pre-upgrade: writes the files from the source instance as it is now; a clusterware database
     * is upgraded with cluster_database FALSE.
     */
    public void updatePFiles() throws IOException {
        createPFiles();
        if (uc.getRACInfo().isClusterwareResource()) {
            PFileManager.newInstanceWithoutInstanceName(getDuringUpgPFile(), logger).updateParameterValue("cluster_database", "FALSE");
        }
    }

    /**
     * The user config has no option that adds or removes parameters in these files, so this only
     * makes sure that they exist.
     */
    public void customPFiles() throws IOException {
        if (!pfiles().stream().allMatch(File::isFile)) {
            createPFiles();
        }
    }

    /** Removes the hidden ("_") parameters of every instance from the after-upgrade file. */
    public void removeHiddenParameters() throws IOException {
        PFileManager.newInstanceWithoutInstanceName(getAfterUpgPFile(), logger).removeHiddenParameters();
    }
}
