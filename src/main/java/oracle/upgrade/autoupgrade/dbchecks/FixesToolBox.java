/*
 * Runs the fixups of one side on the inspector of a ChecksToolBox, building that inspector first
 * when the checks toolbox has none. executeFixups parses the checklist and runs the fixups.
 * evaluateNonFixables then fails the stage when any ERROR check still fails. setFixupStatus and
 * generateReports write the status and the fixups report. generateReports and stopNow work on the
 * inspector that executeFixups keeps, so before that call both do nothing.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Runs the fixups that a checklist asks for on one side of the upgrade, judges what the checks
 * find afterwards, and writes the stage's status and report.
 */
class FixesToolBox extends StageToolBox implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    /**
     * Empty until executeFixups replaces it with the parsed checklist.
     */
    private Map<String, List<FxEntry>> fixupsList = new HashMap<>();
    /** The inspector that ran the fixups; it holds their results. */
    private DBUpgradeInspector fixupsInspector;

    private FixesToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, Stage stage) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
    }

    static FixesToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.PREFIXUPS);
    }

    static FixesToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.POSTFIXUPS);
    }

    /**
     * Reads the checklist and runs its fixups in each container, writing the logs to dir.
     */
    void executeFixups(String dir, BlockingQueue<String> queue, String checklist, ChecksToolBox ctb) throws AutoUpgException, IOException, InterruptedException {
        // A null checklist fails with ERROR1312 before any logging, parsing or inspector set-up.
        if (checklist == null) {
            throw new AutoUpgException(Constants.ERROR1312 + "#" + lang.txt("FIXUPS_NO_CHECKLIST", uc.getSID()));
        }
        logger.info(lang.entxt(stage.isPre() ? "EXECUTING_FIXUPS_OF" : "EXECUTING_POSTFIXUPS_OF", uc.getSID()));
        fixupsList = new FixupParser(logger, uc).parse(stage, checklist);
        // A checks toolbox made fresh for the fixups has no inspector yet, so one is built here,
        // which reads the database facts again.
        if (ctb.dbUpgradeInspector == null) {
            ctb.initializeDBUI();
        }
        // Shares the checks toolbox's inspector. From here on, stopNow and generateReports act on
        // it.
        fixupsInspector = ctb.dbUpgradeInspector;
        AutoJobProgress progress = progress(uc);
        if (progress != null) {
            progress.setCurrentStage(stage.name());
            progress.setFixupStage(stage);
        }
        // The log folder is set on the inspector before the fixups run, so that their logs go
        // under dir.
        fixupsInspector.setLogsBase(dir);
        fixupsInspector.gossipInit();
        fixupsInspector.executeFixups(fixupsList, stage);
    }

    Map<String, List<FxEntry>> getFixupsList() {
        return fixupsList;
    }

    /**
     * Logs each check that still fails after its fixup; one of severity ERROR fails the stage.
     */
    void evaluateNonFixables(Map<String, List<CheckResult>> stillFailing, ChecksToolBox ctb) throws AutoUpgException {
        List<String> errors = new ArrayList<>();
        // Every still-failing result is warned about, whatever its severity, but only ERROR
        // results are collected. For example, PDB1 with an ERROR result B and a result A of
        // another severity gives two warnings and the message ERROR1312#PDB1: B.
        stillFailing.forEach((con, results) -> results.forEach(r -> {
            logger.warn(lang.entxt("FIXUP_DID_NOT_FIX", r.getCheckName(), con), lang.txt("FIXUP_DID_NOT_FIX", r.getCheckName(), con));
            if (r.getSeverity() == Check.Severity.ERROR) errors.add(con + ": " + r.getCheckName());
        }));
        // An empty map, or one with no ERROR result, lets the stage pass.
        if (!errors.isEmpty()) {
            throw new AutoUpgException(Constants.ERROR1312 + "#" + String.join(", ", errors));
        }
    }

    void setFixupStatus() {
        writeStatus(logger, uc, stage);
    }

    /**
     * Writes the fixups report of the stage, when fixups ran; a failure is only logged.
     */
    void generateReports() {
        // There is nothing to report when executeFixups never took an inspector, for example after
        // a null checklist.
        if (fixupsInspector == null) {
            return;
        }
        ReportAssistant ra = stage.isPre()
                ? ReportAssistant.newPreFixupsAssistant(fixupsInspector.getSteadyData(), fixupsInspector.getFixupsQueue(), uc, logger)
                : ReportAssistant.newPostFixupsAssistant(fixupsInspector.getSteadyData(), fixupsInspector.getFixupsQueue(), uc, logger);
        // A report failure is logged and swallowed, so it cannot change the stage's outcome.
        try {
            ra.createFixupsReports();
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
        }
    }

    @Override
    public void stopNow() {
        // Before executeFixups takes an inspector, there is nothing to stop.
        if (fixupsInspector != null) {
            fixupsInspector.stopNow();
        }
    }
}
