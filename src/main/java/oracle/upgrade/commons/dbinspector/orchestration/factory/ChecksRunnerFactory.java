/*
 * Builds, for each container of the database, the list of CheckTrigger tasks to run in the current
 * stage, and hands their execution to an injected executor. getCDBChecks walks the root (when
 * included) and each PDB of the stage, while getNonCDBChecks covers the single non-CDB container.
 * Both go through getDatabaseChecksByContainer, which creates a ChecksEngine per container and
 * filters its checks by run scope, stage, PDB compatibility, version range and skip rules. The
 * surviving checks are wrapped in triggers that share the progress, latch and result queue.
 * setThreadCalculator and setExecutorFlow must be called before calculateThreadCount and
 * executorFlow, which use those objects without a null check.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.IChecksExecFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The ChecksRunnerFactory class builds and runs the checks associated with each container
 */
public class ChecksRunnerFactory implements Stoppable {

    private final Language lang = Language.getInstance();

    private final Map<String, UpgLogger> tmpLogs;

    private final UpgradeConfig uc;

    private final File beforeUpgPFile;

    private final File duringUpgPFile;

    private final File afterUpgPFile;

    private final SteadyData steadyData;

    private final String tempDir;

    private final JobProgress progress;

    private final WLatch latch;

    private final Multimap<String, ResultGear> checksQueue;

    private final ChecksSet checksSet;

    private final Stage stage;

    private final String checkOracleHome;

    private final Map<String, List<FxEntry>> checklistMap;

    private final UpgLogger logger;

    private ChecksCalculator threadCalculator = null;

    private IChecksExecFactory execFactory = null;

    public ChecksRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc, File beforeUpgPFile,
            File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, String tempDir, JobProgress progress,
            WLatch latch, Multimap<String, ResultGear> checksQueue, ChecksSet checksSet, Stage stage, UpgLogger logger,
            Map<String, List<FxEntry>> checklistMap) {
        this.uc = Objects.requireNonNull(uc);
        this.checksSet = Objects.requireNonNull(checksSet);
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.progress = Objects.requireNonNull(progress);
        this.latch = Objects.requireNonNull(latch);
        this.checksQueue = Objects.requireNonNull(checksQueue);
        this.stage = Objects.requireNonNull(stage);
        // Postchecks inspect the target home and every other stage the source home; this home is
        // given to every trigger built here.
        this.checkOracleHome = stage == Stage.POSTCHECKS ? uc.getTargetHome() : uc.getSourceHome();
        // checklistMap and logger are stored as given, without the null checks above; here they
        // are only passed on to Filters.checkSkipRules.
        this.checklistMap = checklistMap;
        this.logger = logger;
    }

    public void setThreadCalculator(ChecksCalculator checksCalculator) {
        this.threadCalculator = checksCalculator;
    }

    public int calculateThreadCount() {
        // Throws NullPointerException if setThreadCalculator has not been called first.
        return threadCalculator.getThreadCount();
    }

    public void setExecutorFlow(IChecksExecFactory execFactory) {
        this.execFactory = execFactory;
    }

    public Map<String, List<CheckResult>> executorFlow() throws InterruptedException {
        // Throws NullPointerException if setExecutorFlow has not been called first.
        return this.execFactory.execute();
    }

    /**
     * If we are running in AutoUpgrade style, we keep the checks scoped to
     * AUTOUPGRADE or ALL. If we are running as preupgrade.jar, we keep the
     * checks scoped to PREUPGRADE or ALL.
     *
     * @param checks all the available checks
     * @return the checks that apply to the current checks set
     */
    private List<Check> filterChecksByScope(Set<Check> checks) {
        // A check scoped ALL passes for either set, while AUTOUPGRADE-only and PREUPGRADE-only
        // checks pass only for the matching set. If checksSet is neither value, nothing is kept.
        List<Check> filteredChecks = new ArrayList<>();

        for (Check check : checks) {
            boolean autoupg_all = check.getRunScope().equals(Check.RunScope.AUTOUPGRADE)
                    || check.getRunScope().equals(Check.RunScope.ALL);
            boolean preupg_all = check.getRunScope().equals(Check.RunScope.PREUPGRADE)
                    || check.getRunScope().equals(Check.RunScope.ALL);

            if (checksSet == ChecksSet.AUTOUPGRADE && autoupg_all) {
                filteredChecks.add(check);
            } else if (checksSet == ChecksSet.PREUPGRADE && preupg_all) {
                filteredChecks.add(check);
            }
        }

        return filteredChecks;
    }

    /**
     * Even if introduced in a version less than target, need to check whether
     * it's removed in a version less than target. The check runs only if all
     * of the conditions are met.
     * 
     * @param check which may or may not apply
     * @return true if this check has to run for the target
     */
    private boolean isThisCheckWithinRangeForTarget(Check check) {
        // Two windows must both hold: the current database version must lie in [minInclusive,
        // maxExclusive), and the target full version in [introduced, removed). A bound that is
        // Constants.NONE, compared by reference, leaves that side open.
        Version minInclusive = check.getMinIncVersion();
        Version maxExclusive = check.getMaxExcVersion();
        String currentVersion = (String) this.steadyData.getConstants().get("DB_VERSION_4_DOTS");
        boolean minVersionInclusiveOk = minInclusive == Constants.NONE;
        // The upper bound also counts as met when the C_ORACLE_HIGH_VERSION_4_DOTS constant equals
        // the current version. Because of the ||, that constant is only looked up when
        // maxExclusive is set.
        boolean maxVersionExclusiveOk = maxExclusive == Constants.NONE
                || ((String) this.steadyData.getConstants().get("C_ORACLE_HIGH_VERSION_4_DOTS"))
                        .equals(currentVersion);

        if (!minVersionInclusiveOk) {
            // The third argument is the count of dots in the bound, as given by Utilities.occurs,
            // so the comparison follows the bound's own number of components.
            minVersionInclusiveOk = Utilities.cmpVersions(currentVersion, minInclusive,
                    Utilities.occurs(minInclusive, '.')) >= 0;
        }

        if (!maxVersionExclusiveOk) {
            maxVersionExclusiveOk = Utilities.cmpVersions(currentVersion, maxExclusive,
                    Utilities.occurs(maxExclusive, '.')) < 0;
        }

        Version targetIntroduced = check.getIntroducedInRelease();
        Version targetRemoved = check.getRemovedInRelease();
        // The target side uses the full version string, not the 4-dot form used for the current
        // version above.
        String targetVersion = (String) this.steadyData.getConstants().get("C_ORACLE_HIGH_VERSIONFULL");

        boolean target_introduced_ok = targetIntroduced == Constants.NONE;
        boolean target_removed_ok = targetRemoved == Constants.NONE;

        if (!target_introduced_ok) {
            target_introduced_ok = Utilities.cmpVersions(targetVersion, targetIntroduced,
                    Utilities.occurs(targetIntroduced, '.')) >= 0;
        }

        if (!target_removed_ok) {
            target_removed_ok = Utilities.cmpVersions(targetVersion, targetRemoved,
                    Utilities.occurs(targetRemoved, '.')) < 0;
        }

        // Example: a check introduced in 19 and removed in 21 passes for a 19.x target, since 19.x
        // >= 19 and 19.x < 21, but fails for a 21.x target.
        return minVersionInclusiveOk && maxVersionExclusiveOk && target_introduced_ok && target_removed_ok;
    }

    private List<CheckTrigger> getDatabaseChecksByContainer(String conName) {

        // A fresh engine is built per container with that container's logger from tmpLogs; a name
        // missing from tmpLogs passes null.
        ChecksEngine engine = ChecksEngine.newInstance(
                this.tmpLogs.get(conName), this.uc, this.stage,
                this.beforeUpgPFile, this.duringUpgPFile, this.afterUpgPFile,
                this.steadyData, this.tempDir);

        CheckList checkList = new CheckList(engine);

        // filter by stage, container compatibility and version range
        List<Check> filteredChecks = new ArrayList<>();

        for (Check check : filterChecksByScope(checkList.getChecks())) {
            // In POSTCHECKS only checks whose own stage is POSTCHECKS survive; in other stages a
            // check's stage is not filtered here.
            if (this.stage.equals(Stage.POSTCHECKS)
                    && !check.getStage().equals(this.stage)) {
                continue;
            }
            // In a CDB, a check that is not PDB-compatible is kept only for the root container.
            if (this.uc.isCdb() && !check.isPDBCompatible() && !this.uc.isContainerRoot(conName)) {
                continue;
            }
            if (!isThisCheckWithinRangeForTarget(check)) {
                continue;
            }
            filteredChecks.add(check);
        }

        // Applying business logic skip rules
        Filters.checkSkipRules(this.checklistMap, conName, this.logger, this.uc, filteredChecks);

        // now make the tasks

        List<CheckTrigger> checksToExecute = new ArrayList<>();

        // Each remaining check becomes a trigger bound to this container, the stage's Oracle home
        // and the shared progress, latch and checksQueue. In a CDB the root/PDB-compatibility test
        // is applied again, so a non-PDB-compatible check is wrapped only for the root.
        for (Check check : filteredChecks) {
            if (this.uc.isCdb()) {
                if (this.uc.isContainerRoot(conName) || check.isPDBCompatible()) {
                    checksToExecute.add(
                            new CheckTrigger(
                                    check, this.checkOracleHome, conName,
                                    this.progress, this.latch, this.checksQueue
                            )
                    );
                }
            } else {
                checksToExecute.add(
                        new CheckTrigger(
                                check, this.checkOracleHome, conName,
                                this.progress, this.latch, this.checksQueue
                        )
                );
            }
        }

        return checksToExecute;
    }

    @Override
    public void stopNow() {
        // The executor is unset when a stop arrives before setExecutorFlow, and then there is
        // nothing to stop.
        if (this.execFactory != null) {
            this.execFactory.stopNow();
        }
    }

    public List<CheckTrigger> getCDBChecks() {
        List<CheckTrigger> checks = new ArrayList<>();

        // The root is included only when the config asks for it, and its triggers come before
        // those of the stage's PDBs in the returned list.
        if (this.uc.isIncludeCDBRoot()) {
            checks.addAll(this.getDatabaseChecksByContainer(UpgradeConfig.ROOT));
        }

        for (String conName : this.uc.getPdbNamesList(this.stage)) {
            checks.addAll(this.getDatabaseChecksByContainer(conName));
        }

        return checks;
    }

    public List<CheckTrigger> getNonCDBChecks() {
        // A non-CDB is treated as one container keyed by its SID (its PDB once plugged in), which
        // is also the key used to look up tmpLogs.
        return this.getDatabaseChecksByContainer(this.uc.getNonCdbContainer(this.stage));
    }
}
