/*
 * Checks that ProgressRecovery rebuilds the in-memory progress and status of a job from the
 * progress.json and status.json files in its status directory. setUp gives a two-PDB CDB job 100
 * its paths and resets both singletons. A test then fills progress and status through
 * ManageProgress and ManageStatus, which write the files. recover() clears the singletons again
 * before calling recoverStatus, so everything asserted afterwards comes from the files. The
 * broken-file test calls recoverStatus without clearing, to see that a bad file leaves the live
 * progress in place.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsFixture;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageGRPProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageSysUpdatesProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * progress.json and status.json as a resumed run reads them back.
 */
class ProgressStatusRecoveryTest {

    @TempDir
    Path dir;

    private UpgradeConfig uc;
    private String statusDir;
    private UpgLogger logger;

    /** A CDB with two PDBs in DEPLOY mode, job 100. */
    @BeforeEach
    void setUp() throws IOException {
        // Map.of is immutable, so the entries are copied into a HashMap to give the config a
        // mutable map.
        uc = new UpgradeConfig(new HashMap<>(Map.of("sid", "cdb1", "log_dir", dir.resolve("cdb1").toString())));
        uc.setCdb(true);
        uc.setDbName("CDB1");
        uc.setWorkOption(WorkOption.normal);
        // Two PDBs with container ids 3 and 4. Together with the root they give the three
        // containers whose check counts are set later.
        uc.setPdbList(List.of(new Container("PDB1", "3", false, false, false, false, "N/A"),
                new Container("PDB2", "4", false, false, false, false, "N/A")));
        Settings settings = SettingsFixture.install(DeployMode.DEPLOY, dir.toString(), uc);
        // Gives job 100 its directory layout, so uc.path(STATUS_DIR) resolves to a real location.
        JmUtils.addPaths(uc, 100, settings);
        statusDir = uc.path(Directories.STATUS_DIR.name());
        Files.createDirectories(Paths.get(statusDir));
        logger = settings.getLogger();
        // ManageProgress and ManageStatus are shared singletons. Resetting them keeps one test's
        // state out of the next.
        ManageProgress.reset();
        ManageStatus.getInstance().setStatus(new Status());
    }

    private static AutoJobProgress progressOf(String sid) {
        // Returns the progress of one database by SID. The first test writes it under "cdb1" and
        // reads it back under "CDB1".
        return (AutoJobProgress) ManageProgress.getInstance().getProgress().getJob(sid);
    }

    private static List<String> percents(AutoJobProgress job) {
        // Builds "STAGE=percent" strings in stage order, so comparing two lists checks both the
        // order and the values.
        return job.getStages().stream().map(s -> s.getStage() + "=" + s.getPercentCompleted())
                .collect(Collectors.toList());
    }

    private void recover() {
        // Clearing both singletons first means the recovered values cannot be left over from
        // memory.
        ManageProgress.reset();
        ManageStatus.getInstance().setStatus(new Status());
        new ProgressStatusRecovery(statusDir, logger).recoverStatus();
    }

    @Test
    void writtenProgressAndStatusComeBackTheSame() throws Exception {
        ManageStatus status = ManageStatus.getInstance();
        // Ties CDB1 to job 100, which is why the recovered progress reports job number 100.
        status.setJobNo("CDB1", 100);
        status.getStatus().setLogDirectory("cdb1", uc.path(Directories.JOB_DIRECTORY.name()));
        AutoJobProgress job = progressOf("cdb1");
        ((StageGRPProgress) job.getStageProgress("GRP")).update(StageGRPProgress.GRP_COMPLETED, "");
        job.setCurrentStage("PRECHECKS");
        // Four checks in total (2 + 1 + 1). One completed check out of four fits the PRECHECKS=25
        // expected after recovery.
        job.initChecks(Map.of("CDB$ROOT", 2, "PDB1", 1, "PDB2", 1));
        job.updatePDBChecksRun("PDB1", "CHECK_A", StagePrecheckProgress.CHECK_COMPLETED, "");
        job.addCheckFailed("PDB1", "CHECK_A", "one failure");
        ((StageDBUpgradeProgress) job.getStageProgress("DBUPGRADE"))
                .updatePDB("PDB2", DbUpgThreads.UPGRADE_RUNNING, "", 60, "");
        ((StageSysUpdatesProgress) job.getStageProgress("SYSUPDATES")).update(40, "");
        job.setCurrentStage("SYSUPDATES");
        // Two entries are written, one per form of the call. The GRP entry has status 0; the
        // PRECHECKS entry has status 1 and the UPG-1316 code.
        status.writeJsonStatus("CDB1", "GRP", 0, null, "created", "none", "", false, "");
        status.writeJsonStatus(logger, "cdb1", "PRECHECKS", 1, "checks failed", "see the report", "fix it", "",
                true, "UPG-1316");
        // Captured before recovery, so the comparison at the end is against what was actually
        // written.
        JsonObject writtenStatus = status.getStatus().getJson();

        recover();

        AutoJobProgress back = progressOf("CDB1");
        // The ten stages come back in this order, and only GRP, PRECHECKS, DBUPGRADE and
        // SYSUPDATES are non-zero.
        assertEquals(List.of("GRP=100", "PREUPGRADE=0", "PRECHECKS=25", "PREFIXUPS=0", "DRAIN=0", "DBUPGRADE=20",
                "POSTCHECKS=0", "POSTFIXUPS=0", "POSTUPGRADE=0", "SYSUPDATES=40"), percents(back));
        assertEquals(percents(job), percents(back));
        // 18 matches the mean of the ten percents above, 185 / 10, with the fraction dropped.
        assertEquals(18, back.getTotalPercentCompleted());
        assertEquals(100, back.getJobNo());
        assertEquals("SYSUPDATES", back.getCurrentStage());
        assertEquals(job.getStageProgress("PRECHECKS").getJson(), back.getStageProgress("PRECHECKS").getJson());
        assertEquals(job.getStageProgress("DBUPGRADE").getJson(), back.getStageProgress("DBUPGRADE").getJson());
        // The whole status JSON must come back equal, not just the entries that were written.
        assertEquals(writtenStatus, ManageStatus.getInstance().getStatus().getJson());
    }

    @Test
    void resumedProgressKeepsWritingItsFile() throws Exception {
        // Setting the stage before recovery gives progress.json something to recover.
        progressOf("cdb1").setCurrentStage("GRP");

        recover();
        // This change is made on the recovered object, so the test shows that it still writes
        // progress.json.
        progressOf("cdb1").setCurrentStage("DRAIN");

        try (Reader in = Files.newBufferedReader(Paths.get(statusDir, "progress.json"))) {
            JsonObject written = Json.createReader(in).readObject();
            // The job is the first element of the "jobs" array in the written file.
            assertEquals("DRAIN", written.getJsonArray("jobs").getJsonObject(0).getString("currentStage"));
        }
    }

    @Test
    void brokenProgressFileLeavesTheCurrentProgress() throws Exception {
        // Not valid JSON, so reading it must fail.
        Files.writeString(Paths.get(statusDir, "progress.json"), "{ not json");
        Progress current = ManageProgress.getInstance().getProgress();

        // The singletons are not cleared here. A failed read must therefore leave the same
        // progress object, which assertSame checks by identity.
        new ProgressStatusRecovery(statusDir, logger).recoverStatus();

        assertSame(current, ManageProgress.getInstance().getProgress());
    }
}
