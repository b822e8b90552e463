package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * What a checks run of one side of the upgrade needs: the facts, the inspector built on them, the
 * results, the reports and the stage status. The pre side works on the source database, the post
 * side on the target one.
 */
class ChecksToolBox extends StageToolBox implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    /** PRECHECKS or POSTCHECKS, or the fixups stage that re-runs the checks. */
    private Stage stage;
    DBUpgradeInspector dbUpgradeInspector;
    private Map<String, List<CheckResult>> checkList = new HashMap<>();

    private ChecksToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions, Stage stage) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.pFileActions = pFileActions;
        this.stage = stage;
    }

    static ChecksToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.PRECHECKS);
    }

    static ChecksToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.POSTCHECKS);
    }

    /**
     * Reads the facts of the database and builds the inspector on them, with the stage's folder
     * for its logs.
     */
    DBUpgradeInspector initialSetup() throws SteadyDataInitException {
        String stageDir = getStageDirectory(stage);
        new File(stageDir).mkdirs();
        SteadyData steadyData = SteadyData.newInstance(getJob().getJobId(), uc, logger, stage);
        String failedChecks = stageDir + Constants.FILE_SEP + "failed_" + checksStage().name().toLowerCase() + ".log";
        dbUpgradeInspector = new DBUIBuilder(uc, logger, progress(uc), steadyData)
                .pfiles(pFileActions.getBeforeUpgPFile(), pFileActions.getDuringUpgPFile(), pFileActions.getAfterUpgPFile())
                .folders(uc.path(Directories.TEMP_DIR.name()), stageDir, failedChecks)
                .build();
        return dbUpgradeInspector;
    }

    DBUpgradeInspector initializeDBUI() throws SteadyDataInitException {
        return initializeDBUI(false);
    }

    /**
     * A new inspector for the fixups stage; with rerun, the one that runs the checks again after
     * the fixups, which leaves the checks stage's progress as it is.
     */
    DBUpgradeInspector initializeDBUI(boolean rerun) throws SteadyDataInitException {
        initialSetup();
        AutoJobProgress progress = progress(uc);
        if (rerun && progress != null) {
            progress.setDBCheckStage(stage.isPre() ? StagePrecheckProgress.PRECHECKS_AFTER_PREFIXUP : StagePrecheckProgress.POSTCHECKS_AFTER_POSTFIXUP);
        }
        return dbUpgradeInspector;
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    String getStageDirectory(Stage stage) {
        return uc.path(stage.getDirectory().name());
    }

    private Stage checksStage() {
        return stage.isPre() ? Stage.PRECHECKS : Stage.POSTCHECKS;
    }

    /**
     * Writes the stage's result to status.json.
     */
    void setCheckStatus() {
        writeStatus(logger, uc, stage);
    }

    /**
     * Makes the checks stage the job's current one, so the checks report their progress to it.
     */
    void notifyProgress() {
        AutoJobProgress progress = progress(uc);
        if (progress != null) {
            progress.setCurrentStage(stage.name());
            progress.setDBCheckStage(stage.isPre() ? StagePrecheckProgress.PRECHECKS : StagePrecheckProgress.POSTCHECKS);
        }
    }

    void startWork() throws InterruptedException {
        checkList = dbUpgradeInspector.executeChecks(null, stage);
    }

    Map<String, List<CheckResult>> getCheckList() {
        return checkList;
    }

    /**
     * Writes the reports and keeps the checklist's path in the job context, where the fixups stage
     * finds it.
     */
    void generateReports(ReportAssistant ra) throws AutoUpgException {
        ra.createReports();
        addJobContext(Parameters.CHECKLIST.val(), ra.getCheckListFile());
    }

    /**
     * Posts each check that could not run on the queue.
     */
    void scanResults(BlockingQueue<String> queue) throws InterruptedException {
        for (ResultGear rg : dbUpgradeInspector.getChecksWithRuntimeErrors()) {
            queue.put(Constants.ERROR1316 + "#" + lang.txt("DBUI_XXCHECK", rg.getConName(), rg.getCheckName(), "", ""));
        }
    }

    boolean isExecutionWithErrors() {
        return !dbUpgradeInspector.getChecksWithRuntimeErrors().isEmpty();
    }

    /**
     * One line per failed check of severity ERROR that has no fixup.
     */
    List<String> getPreCheckBlockers(Map<String, List<CheckResult>> checks) {
        List<String> blockers = new ArrayList<>();
        checks.forEach((con, results) -> results.stream()
                .filter(r -> r.getSeverity() == Check.Severity.ERROR && !r.getCheck().isFixable())
                .forEach(r -> blockers.add(con + ": " + r.getCheckName())));
        return blockers;
    }

    @Override
    public void stopNow() {
        // The facts being read when the stop comes are read no further.
        ExecutorService setup = SteadyData.getExecutor(uc.getSID());
        if (setup != null) {
            setup.shutdownNow();
        }
        if (dbUpgradeInspector != null) {
            dbUpgradeInspector.stopNow();
        }
    }
}
