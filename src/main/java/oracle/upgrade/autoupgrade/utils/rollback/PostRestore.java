/*
 * Runs, as a single RestoreStep, a fixed sequence of twelve file-system RestoreSteps for one job.
 * These remove the password file, wallet, final spfile, init files and text-file copies, undo
 * changes to oratab, oranfstab, LDAP, tnsnames, sqlnet and listener files, and finally switch back
 * to the original spfile. The steps run one at a time in queue order. The first exception ends the
 * sequence, so later steps do not run.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.fs.DropInitFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.PasswordFileRemoval;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveFinalSpfile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveTextFilesCopy;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoLDAP;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoListener;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoORANFSTAB;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoOratab;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoSqlNet;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoTnsNames;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UseOriginalSPFile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.WalletRemoval;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post Restore Operations
 */
public class PostRestore extends BackBone implements RestoreStep {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * The job id is set on the base class first so that getJob() in runStep can supply the id
     * given to each step.
     */
    public PostRestore(final int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Builds the step queue on each call, so running it twice builds and runs a fresh set of step
     * objects.
     */
    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("PR_M1", getJob().getJobId()));

        // List order is execution order; UseOriginalSPFile is the only step built without a job id
        // and runs last, after the final spfile and init files have been handled.
        final Queue<RestoreStep> fsChanges
                = new LinkedList<> (Arrays.asList(
                        new PasswordFileRemoval(uc, logger, getJob().getJobId()),
                        new WalletRemoval(uc, logger, getJob().getJobId()),
                        new RemoveFinalSpfile(uc, logger, getJob().getJobId()),
                        new DropInitFiles(uc, logger, getJob().getJobId()),
                        new RemoveTextFilesCopy(uc, logger, getJob().getJobId()),
                        new UndoOratab(uc, logger, getJob().getJobId()),
                        new UndoORANFSTAB(uc, logger, getJob().getJobId()),
                        new UndoLDAP(uc, logger, getJob().getJobId()),
                        new UndoTnsNames(uc, logger, getJob().getJobId()),
                        new UndoSqlNet(uc, logger, getJob().getJobId()),
                        new UndoListener(uc, logger, getJob().getJobId()),
                        new UseOriginalSPFile(uc, logger)));

        // Logs the number of queued steps, twelve here, before any of them runs.
        logger.info(lang.entxt("PR_M2", fsChanges.size(), getJob().getJobId()));

        // Steps are removed as they run; an AutoUpgException from any step propagates at once and
        // leaves the remaining steps in the queue unexecuted.
        while (!fsChanges.isEmpty()) {
            RestoreStep step = fsChanges.remove();
            step.runStep();
        }

    }
}
