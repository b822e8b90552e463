/*
 * Builds the ordered list of post-upgrade steps for one upgrade job and runs them, reporting the
 * outcome to the job's status and progress records. The constructor picks the steps from the job's
 * work option. runPostActions drives them through upgPostActionsDriver, which keeps running later
 * steps after a step throws AutoUpgException, keeps only the first such failure, and advances the
 * stage progress after every step. writeStatusLog then records success or failure in the JSON
 * status, using the per-step details joined in English and localized form. The job ends with
 * return code 0 on success or 11 on failure.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.StagePostUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class PostActions extends BackBone {

    public enum PostStatus {PENDING, SUCCESS, FAILURE}

    private final Language lang = Language.getInstance();
    private final String sid;

    private final ManageStatus manageStatus;
    private final UpgLogger logger;
    private final String dispUserLog;

    /**
     * Filled only by the constructor, and the insertion order is the execution order used by the
     * driver and by both detail builders.
     */
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public PostActions(final UpgradeConfig upgcfg, final UpgLogger logger, final int jobId) {

        this.setJobId(jobId);
        this.logger = logger;

        this.sid = upgcfg.getSID();

        this.manageStatus = ManageStatus.getInstance();
        WorkOption workOption = upgcfg.getWorkOption();

        // The work option decides which steps are run. For example, the normal option gives six to
        // eight steps: the two optional ones are the network files step and the final restart.
        switch (workOption) {
            case normal -> {
                // oratab
                this.postUpgradeSteps.add(Oratab.replaceSourceWithTarget(this.getJob(), upgcfg, logger));

                // network files
                if (upgcfg.getNetworkFileOption() != NetworkFileOption.SKIP) {
                    // The network files step is added only when the network option is not SKIP;
                    // otherwise the skip is only logged.
                    this.postUpgradeSteps.add(NetworkFiles.createInstance(upgcfg, logger, this.getJob().getJobId()));
                } else {
                    logger.info(lang.entxt("POST_UPGRADE_SKIP_NETWORK", upgcfg.getTargetHome()),
                            lang.txt("POST_UPGRADE_SKIP_NETWORK", upgcfg.getTargetHome()));
                }

                // text files
                this.postUpgradeSteps.add(new TextFileCopy(upgcfg, logger, this.getJob().getJobId()));

                // The database state step comes from getDBStateInstance, so it is present even
                // when no saved state could be read.
                this.postUpgradeSteps.add(this.getDBStateInstance(upgcfg));
                // drop guaranteed restore points
                this.postUpgradeSteps.add(new DropGRP(upgcfg, logger, jobId));

                // Update the compatible parameter in the after-upgrade pfile
                this.postUpgradeSteps.add(new UpdateCompatibleAfterPfile(upgcfg, logger, jobId));

                // Recreate final spfile
                this.postUpgradeSteps.add(new CreateFinalSpfile(upgcfg, logger, jobId));

                // Restart - because we changed compatible in the pfile
                if (!upgcfg.getRACInfo().isClusterwareResource()) {
                    // The final restart is added only when the database is not registered as a
                    // clusterware resource.
                    this.postUpgradeSteps.add(new FinalRestart(upgcfg, logger, jobId));
                }
            }
            case noncdb20 -> {
                // Post steps for 2.0 non-CDB to PDB.
                // remove source(s) entries from oratab
                this.postUpgradeSteps.add(Oratab.removeSourceEntry(this.getJob(), upgcfg, logger));

                this.postUpgradeSteps.add(this.getDBStateInstance(upgcfg));
                this.postUpgradeSteps.add(new FinalRestart(upgcfg, logger, jobId));
            }
            case noncdb2pdb -> {
                this.postUpgradeSteps.add(this.getDBStateInstance(upgcfg));
            }
            case unplugPlug -> {
                this.postUpgradeSteps.add(this.getDBStateInstance(upgcfg));
                this.postUpgradeSteps.add(new FinalRestart(upgcfg, logger, jobId));
                // One ValidateNewPDB step is appended per entry in the PDB list, after the
                // restart. An empty list adds none.
                upgcfg.getPdbList().forEach(targetContainer -> {
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                            .job(this.getJob().getJobId())
                            .logger(logger)
                            .uc(upgcfg)
                            .container(targetContainer)
                            .stage(Stage.POSTUPGRADE).build();
                    this.postUpgradeSteps.add(new ValidateNewPDB(properties));
                });
            }
            // Any other work option is logged and then rejected with IllegalStateException, so no
            // PostActions object is built for it.
            default -> {
                logger.info(lang.entxt("PA_M1", workOption.name()));
                throw new IllegalStateException();
            }
        }

        // Path of the job's user log, shown in brackets in the reason text of the JSON status.
        this.dispUserLog = upgcfg.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_" + this.getJob().getLogExtension() + "_user.log";

        logger.info(Constants.NEW_LINE + lang.entxt("DBNAME") + sid + Constants.NEW_LINE + lang.entxt("SID")
                + upgcfg.getSID() + Constants.NEW_LINE + lang.entxt("SRCHOME")
                + upgcfg.getSourceHome() + Constants.NEW_LINE + lang.entxt("TGTHOME")
                + upgcfg.getTargetHome() + Constants.NEW_LINE);
    }

    /**
     * Deserializes the saved database state. If that throws IllegalStateException or
     * AutoUpgException, a new default DBState is returned instead of failing construction.
     */
    private DBState getDBStateInstance(final UpgradeConfig upgcfg) {
        final DBState dbState;
        try {
            dbState = DBState.deserialize(logger, upgcfg);
        } catch (IllegalStateException | AutoUpgException e) {
            return new DBState();
        }
        return dbState;
    }

    /**
     * Marks preparation finished and execution running, then runs the driver. Returns 0, or 11
     * when the driver rethrows an AutoUpgException; other exceptions are not caught here.
     */
    int runPostActions() {

        this.updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");

        logger.info(lang.entxt("START"));

        // Update status
        this.updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
        int retStat;
        try {
            retStat = this.upgPostActionsDriver();
        } catch (final AutoUpgException e) {
            retStat = 11;
            // A malformed-input cause gets an extra network-files error message on top of the
            // failure code.
            if (e.getCause() instanceof MalformedInputException) {
                logger.errorBoth("NETWORKFILES_MALFORMED_INPUT");
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    private int upgPostActionsDriver() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        AutoUpgException firstException = null;

        // Looks up this job's POSTUPGRADE stage progress by SID. The cast requires that stage's
        // progress object to be a StagePostUpgradeProgress.
        StagePostUpgradeProgress progress = (StagePostUpgradeProgress)
                manageStatus.getManageProgress().getProgress().getJob(this.sid).getStageProgress(Stage.POSTUPGRADE.name());

        // Kept as a double so that the division below is not integer division.
        double stepsDone = 0;
        for (PostUpgradeStep step : this.postUpgradeSteps) {
            logger.info(lang.entxt("POST_UPGRADE_CLASS", step.getClass().getName()));
            try {
                // The status message shows the current step's text while it runs and is cleared
                // after the loop.
                this.updateMessage(step.getMessage());
                step.executeStep();
            } catch (AutoUpgException e) {
                // Only the first failure is kept for the final rethrow; later failures appear only
                // through the steps' own details.
                if (firstException == null) {
                    firstException = e;
                }
            } finally {
                // Runs in finally, so failed steps also advance the progress. The prefix increment
                // counts the current step before dividing, and the int cast truncates. With 3
                // steps: 1/3 gives 33, 2/3 gives 66, 3/3 gives 100.
                progress.update((int) ((++stepsDone / this.postUpgradeSteps.size()) * 100D),
                        getDetails());
                this.updateDetails(getDetails());
            }
        }
        this.updateMessage("");
        // The status is written before the rethrow, so the JSON status reflects the outcome in
        // both cases.
        writeStatusLog(firstException);
        if (firstException != null) {
            String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", sid);
            String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", sid);
            logger.error(msgeng, firstException, msgloc);
            logger.error(getENDetails(), getDetails());
            throw firstException;
        }
        logger.info(getENDetails(), getDetails());
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Joins every step's English details, each followed by a blank line. getDetails does the same
     * with the localized text.
     */
    private String getENDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : this.postUpgradeSteps) {
            details.append(step.getENDetails()).append(Constants.NEW_LINE)
                    .append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    private String getDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : this.postUpgradeSteps) {
            details.append(step.getDetails()).append(Constants.NEW_LINE)
                    .append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    /**
     * Writes code 0 with a success reason, or code 11 with a failure reason, "MANUAL" action and
     * the error flag set. An UpgException while writing is logged as a warning and swallowed, so
     * the driver still returns or rethrows normally.
     */
    private void writeStatusLog(AutoUpgException exception) {
        try {
            if (exception == null) {
                String msgeng =  lang.entxt("RETURN_SUCCESS");
                String msgloc =  lang.txt("RETURN_SUCCESS");
                logger.info(msgeng, msgloc);

                // Update status
                this.updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
                manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(),
                        0, msgloc,
                        lang.txt("POSTUPG_REASON", lang.txt("SUCCEEDED"), "[" + this.dispUserLog + "]"),
                        lang.txt("NONE"), msgloc, false, lang.txt("NONE"));
            } else {
                String errorMessage;
                // When the exception has no usable message, its stack trace is used as the error
                // text instead.
                if (exception.getMessage() == null || exception.getMessage().equals("")) {
                    errorMessage = Arrays.toString(exception.getStackTrace());
                } else {
                    errorMessage = exception.getMessage();
                }
                String msgeng = lang.entxt("RETURN_ERROR") + Constants.NEW_LINE
                        + Constants.NEW_LINE + getENDetails();
                String msgloc = lang.txt("RETURN_ERROR") + Constants.NEW_LINE
                        + Constants.NEW_LINE + getDetails();
                logger.error(msgeng, msgloc);
                // Update status
                this.updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
                manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(), 11, msgloc,
                        lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + this.dispUserLog + "]"),
                        lang.txt("MANUAL"), exception.getMessage(),
                        true, errorMessage);
            }
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(),
                    lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(),
                    lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
        }
    }
}
