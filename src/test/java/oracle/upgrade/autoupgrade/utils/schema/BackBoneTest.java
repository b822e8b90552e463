/*
 * Checks the job context that BackBone objects share by job id. A value written by one BackBone is
 * read by a new one, even after the job record is replaced with an upper-case SID. Removals are
 * seen by every BackBone of the job, jobs 100 and 101 keep separate contexts, and 80 concurrent
 * writers lose no key. setUp registers both jobs in the static AutoUpgMain.jobsTable with paths
 * under the temp dir, and tearDown removes them so other tests don't see them.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsFixture;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The job context that the parts of a job share, within a run and across runs.
 */
class BackBoneTest {

    @TempDir
    Path dir;

    /** Jobs 100 (db1) and 101 (db2). */
    @BeforeEach
    void setUp() {
        // The map is copied into a HashMap so the config gets a modifiable map rather than the
        // immutable one from Map.of. Each database gets its own log_dir under the temp dir.
        UpgradeConfig db1 = new UpgradeConfig(new HashMap<>(Map.of("sid", "db1", "log_dir", dir.resolve("db1").toString())));
        UpgradeConfig db2 = new UpgradeConfig(new HashMap<>(Map.of("sid", "db2", "log_dir", dir.resolve("db2").toString())));
        Settings settings = SettingsFixture.install(DeployMode.DEPLOY, dir.toString(), db1, db2);
        JmUtils.addPaths(db1, 100, settings);
        JmUtils.addPaths(db2, 101, settings);
        AutoUpgMain.jobsTable.put(100, new Job(100, "db1"));
        AutoUpgMain.jobsTable.put(101, new Job(101, "db2"));
    }

    @AfterEach
    void tearDown() {
        AutoUpgMain.jobsTable.remove(100);
        AutoUpgMain.jobsTable.remove(101);
    }

    /**
     * Each call returns a new BackBone, so any value read back must come from state shared by job
     * id, not from the object.
     */
    private static BackBone part(int jobId) {
        BackBone part = new BackBone();
        part.setJobId(jobId);
        return part;
    }

    @Test
    void contextWrittenByOnePartIsReadByANewOne() {
        part(100).addJobContext("RAC_STOPPED_SOURCE", "yes");
        // a later run reloads the job record, with the SID as the user wrote it then
        AutoUpgMain.jobsTable.put(100, new Job(100, "DB1"));

        assertEquals(Optional.of("yes"), part(100).getJobContext("RAC_STOPPED_SOURCE"));
    }

    @Test
    void removedKeysAreGoneAndJobsKeepTheirOwnContext() {
        BackBone part = part(100);
        part.addJobContext(ContextValues.skip_tde_key_import.name(), "1");
        part.addJobContext("ORIGINAL_ORATAB", "db1:/u01/src:N");
        // The key is removed through a different BackBone, yet the first one sees it gone below,
        // so reads are not served from a per-object copy.
        part(100).removeJobContext("ORIGINAL_ORATAB");

        assertEquals(Optional.empty(), part.getJobContext("ORIGINAL_ORATAB"));
        assertEquals(Optional.of("1"), part(100).getJobContext(ContextValues.skip_tde_key_import));
        // Job 101 never wrote the key, so its context stays empty even though job 100 has it.
        assertEquals(Optional.empty(), part(101).getJobContext(ContextValues.skip_tde_key_import));
    }

    @Test
    void partsWritingAtOnceLoseNoKey() throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // 80 tasks on 8 threads each write one key, CHECK_0 to CHECK_79, through their own
        // BackBone.
        IntStream.range(0, 80).forEach(i -> pool.submit(() -> part(100).addJobContext("CHECK_" + i, "N/A")));
        pool.shutdown();
        // The awaitTermination result is ignored, so any write not done in time shows up as a
        // short count below.
        pool.awaitTermination(1, TimeUnit.MINUTES);

        BackBone reader = part(100);
        // All 80 keys must be present, for example CHECK_0 through CHECK_79.
        assertEquals(80, IntStream.range(0, 80).filter(i -> reader.getJobContext("CHECK_" + i).isPresent()).count());
    }
}
