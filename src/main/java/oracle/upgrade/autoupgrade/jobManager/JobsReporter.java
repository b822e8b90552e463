/*
 * Sorts the jobs in the shared AutoUpgMain.jobsTable into status lists by filtering its values on
 * stage, operation and status. The running and pending filters compare each job's stage with the
 * final stage that calculateFinalStage derives from the global deploy mode and the job's upgrade
 * configuration, so that settings lookup runs for each job on every call. Every call returns a new
 * list built from the table as it stands at that moment. The restore list instead walks
 * AutoUpgMain.restoreQueue and maps its keys back to jobs.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class JobsReporter {

    private JobsReporter() { }

    /**
     * Copies the table's values into a new list, so callers can change the result without touching
     * the table.
     */
    public static List<Job> getAllJobs() {
        return new ArrayList<>(AutoUpgMain.jobsTable.values());
    }

    public static List<Job> getFinishedJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter(JobsMonitor::checkForSuccessfulJob)
                .collect(Collectors.toList());
    }

    public static List<Job> getRunningJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter((job) -> {
                    // This is the stage where the current deploy mode ends; a job that has not
                    // reached it is still in progress.
                    Stage targetStage = calculateFinalStage(job.getDbname());
                    if (job.getStatus() == Status.ERROR || job.getStatus() == Status.ABORTED) {
                        return false;
                    }
                    // Jobs still in SETUP count as scheduled rather than running; getScheduledJobs
                    // picks them up.
                    if (job.getStage() == Stage.SETUP) {
                        return false;
                    }
                    if (job.getStage() != targetStage) {
                        return true;
                    }
                    // At the final stage a job counts as running only while its status is RUNNING;
                    // for example, in ANALYZE mode a job at PRECHECKS with status FINISHED is left
                    // out.
                    return job.getStage() == calculateFinalStage(job.getDbname())
                            && job.getStatus() == Status.RUNNING;
                })
                .collect(Collectors.toList());
    }

    public static List<Job> getPendingJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter((job) -> {
                    Stage targetStage = calculateFinalStage(job.getDbname());
                    if (job.getStatus() == Status.ERROR || job.getStatus() == Status.ABORTED) {
                        return false;
                    }
                    // Pending covers every job short of its final stage, SETUP jobs included.
                    if (job.getStage() != targetStage) {
                        return true;
                    }
                    // At the final stage only the STOPPED plus FINISHED combination marks the job
                    // as done; any other operation or status keeps it pending.
                    return job.getOperation() != Operation.STOPPED
                            || job.getStatus() != Status.FINISHED;
                })
                .collect(Collectors.toList());
    }

    public static List<Job> getScheduledJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter((job) -> (job.getStage() == Stage.SETUP)).collect(Collectors.toList());
    }

    public static List<Job> getFailedJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter((job) -> job.getStatus() == Status.ERROR)
                .collect(Collectors.toList());
    }

    public static List<Job> getAbortedJobs() {
        return AutoUpgMain.jobsTable.values().stream()
                .filter((job) -> job.getStatus() == Status.ABORTED)
                .collect(Collectors.toList());
    }

    /**
     * Maps the deploy mode to the last stage a job passes through: ANALYZE ends at PRECHECKS and
     * FIXUPS at PREFIXUPS, but a sameverpdb work option ends both at SETUP; DEPLOY and UPGRADE end
     * at SYSUPDATES, POSTFIXUPS at POSTFIXUPS, and any other mode throws IllegalArgumentException
     * carrying the mode's name.
     */
    public static Stage calculateFinalStage(String oracleSID) {
        Settings settings = Settings.getInstance();
        DeployMode mode = settings.getDepMode();
        UpgradeConfig uc = settings.findUpgradeConfigFromSID(oracleSID);
        WorkOption workOption = uc.getWorkOption();
        switch (mode) {
            case ANALYZE:
                return workOption != WorkOption.sameverpdb
                        ? Stage.PRECHECKS
                        : Stage.SETUP;
            case FIXUPS:
                return workOption != WorkOption.sameverpdb
                        ? Stage.PREFIXUPS
                        : Stage.SETUP;
            case DEPLOY:
            case UPGRADE:
                return Stage.SYSUPDATES;
            case POSTFIXUPS:
                return Stage.POSTFIXUPS;
            default:
                throw new IllegalArgumentException(mode.name());
        }
    }

    public static List<Job> getJobsBeingRestore() {
        List<Job> jobs = new ArrayList<>();
        // Entries whose task is FAILED or FINISHED are skipped and every other state counts as
        // restoring; each remaining job is looked up in jobsTable by the queue's integer key.
        for (Map.Entry<Integer, TaskState> e: AutoUpgMain.restoreQueue.entrySet()) {
            boolean notRestoring = e.getValue() == TaskState.FAILED
                    || e.getValue() == TaskState.FINISHED;
            if (notRestoring) {
                continue;
            }
            jobs.add(AutoUpgMain.jobsTable.get(e.getKey()));
        }
        return jobs;
    }

}
