/*
 * Copies the database password file from the source configuration directory to the target one on
 * every cluster node listed in the RAC info. The source and target paths are built once for the
 * local SID; for other nodes the SID in the file name is swapped for that node's instance name,
 * and the checks and copy run on that host through ClusterwareUtils. An existing target is left as
 * is and a missing source is only logged, so only an IOException fails the step, with ERROR1512.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Step to copy the Oracle Password File (PWDxxx.ora on Windows, orapwxxx on
 * Unix) from the source configuration directory (database or dbs) to the
 * target one, on the local node and on the other cluster nodes.
 *
 */
public class PasswordFileCopy implements DrainStep {

    private final Language lang = Language.getInstance();
    /**
     * Both paths use the local SID; copyPasswordFileOtherNode derives the per-instance names from
     * them.
     */
    private final Path sourcePwdFile;
    private final Path targetPwdFile;

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    public PasswordFileCopy(final UpgradeConfig upgcfg, final UpgLogger logger) {

        this.upgcfg = upgcfg;
        this.logger = logger;

        this.sourcePwdFile = DrainUtils.getSourcePwdFile(upgcfg);
        this.targetPwdFile = DrainUtils.getTargetPwdFile(upgcfg);

    }

    /**
     * Copy the Password File taking into account the OS
     *
     * @throws AutoUpgException
     */
    private void copyPasswordFileLocally() throws AutoUpgException {

        logger.info(lang.entxt("BEGIN") + lang.entxt("PASSWORD_FILE_COPY"));

        // Local source password file copy to target
        try {
            // A target already present is kept, so an earlier copy or a password file already in
            // the target is never overwritten.
            if (Files.exists(targetPwdFile)) {
                logger.info(lang.entxt("FILE_EXISTS", targetPwdFile), lang.txt("FILE_EXISTS", targetPwdFile));
            } else if (Files.exists(sourcePwdFile)) {
                logger.info(lang.entxt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile), lang.txt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile));
                Files.copy(sourcePwdFile, targetPwdFile, StandardCopyOption.COPY_ATTRIBUTES);
                logger.info(lang.entxt("PASSWORD_FILE_COPY_SUCCEED"), lang.txt("PASSWORD_FILE_COPY_SUCCEED"));
            } else {
                // A missing source file is logged but not treated as an error, and the step goes
                // on.
                logger.info(lang.entxt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile), lang.txt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile));
            }
        } catch (IOException e) {
            // The IOException details are logged before being replaced by ERROR1512; the finally
            // block still logs END.
            logger.info(lang.entxt("PASSWORD_FILE_COPY_FAIL"), lang.txt("PASSWORD_FILE_COPY_FAIL"));
            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
            throw new AutoUpgException(Constants.ERROR1512);
        } finally {
            logger.info(lang.entxt("END") + lang.entxt("PASSWORD_FILE_COPY"));
        }

    }

    /**
     * Same rules as the local copy, but both existence checks and the copy go through
     * ClusterwareUtils on the instance's host.
     */
    private void copyPasswordFileOtherNode(Instance instance) throws AutoUpgException {
        logger.info(lang.entxt("BEGIN") + lang.entxt("PASSWORD_FILE_COPY"));
        try {
            // The SID is swapped in the file name alone, so the folder stays the same. Example: SID
            // ORCL1 with instance ORCL2 turns .../dbs/orapwORCL1 into .../dbs/orapwORCL2.
            String remoteTargetPwdFile = targetPwdFile.resolveSibling(targetPwdFile.getFileName().toString().replace(this.upgcfg.getSID(), instance.getInstanceName())).toString();
            // Checked before the source, so a node whose target already exists needs no lookup of
            // its source.
            if (ClusterwareUtils.fileExists(remoteTargetPwdFile, instance.getHostName(), logger)) {
                logger.infoBoth("FILE_EXISTS_N", instance.getHostName(), remoteTargetPwdFile);
                return;
            }
            // String.replace swaps every occurrence of the SID in the file name, not just one.
            String remoteSourcePwdFile = sourcePwdFile.resolveSibling(sourcePwdFile.getFileName().toString().replace(this.upgcfg.getSID(), instance.getInstanceName())).toString();
            logger.info(lang.entxt("LOOKING_FILE_N", instance.getHostName(), remoteSourcePwdFile));
            if (ClusterwareUtils.fileExists(remoteSourcePwdFile, instance.getHostName(), logger)) {
                logger.infoBoth("PASSWORD_FILE_COPY_DETAIL", remoteSourcePwdFile, remoteTargetPwdFile);
                ClusterwareUtils.remoteLocalCopy(remoteSourcePwdFile, remoteTargetPwdFile, instance.getHostName(), logger);
                logger.infoBoth("PASSWORD_FILE_COPY_SUCCEED");
            } else {
                logger.infoBoth("PASSWORD_FILE_NOT_FOUND_N", instance.getHostName(), remoteSourcePwdFile);
            }
        } catch (IOException e) {
            logger.infoBoth("REMOTE_PASSWORD_FILE_COPY_FAIL");
            logger.errorBoth("IOEXCEPTION_ERROR", e.getMessage(), e);
            throw new AutoUpgException(Constants.ERROR1512);
        } finally {
            logger.info(lang.entxt("END") + lang.entxt("PASSWORD_FILE_COPY"));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Each node gets its own BEGIN and END log lines; the local node is recognized by
        // isLocalNode with this config's SID, and an error on one node stops the loop for the
        // nodes after it.
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            if (instance.isLocalNode(upgcfg.getSID())) {
                copyPasswordFileLocally();
            } else {
                copyPasswordFileOtherNode(instance);
            }
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("PASSWORD_FILE_MSG");
    }
}
