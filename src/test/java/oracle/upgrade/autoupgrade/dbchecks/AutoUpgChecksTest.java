/*
 * Runs prechecks, postchecks and their fixups through AutoUpgChecks on a StandIn database, then
 * checks the reports, the checklist and the database rows they change. runDBChecks writes the
 * HTML, log and cfg reports under the stage directory and records the checklist path in the job
 * context. runDBFixups then reads that checklist, so the checks must run first. FixupParser reads
 * the same checklist per container to show which fixups are set to run. The last tests drive
 * FixUpsRunner directly to show that a stop ends a blocked batch, and show that a failing check
 * query raises AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks and fixups stages as the dispatcher runs them, on the stand-in database.
 */
class AutoUpgChecksTest {

    /**
     * One SCOTT recycle-bin row in the container given by %d: 0 for the non-CDB tests, 3 for PDB1
     * in the CDB test. This row is what makes PURGE_RECYCLEBIN fire.
     */
    private static final String BIN_ROW = "insert into dba_recyclebin(owner, object_name, original_name, type, con_id) values ('SCOTT', 'BIN$1', 'T1', 'TABLE', %d);";

    @TempDir
    Path dir;

    /**
     * Each test builds its own AutoUpgChecks on the job, with a fresh empty message queue.
     */
    private AutoUpgChecks checks(StandIn db, UpgradeConfig uc) {
        return new AutoUpgChecks(uc, db.logger(), 100, new LinkedBlockingQueue<>());
    }

    @Test
    void prechecksReportTheRecycleBinAndPrefixupsPurgeIt() throws Exception {
        StandIn db = new StandIn(dir);
        // job_queue_processes is set to 1 first, so the test can later show that the fixups leave
        // it at 1 after raising it.
        db.sqlplus("emp", String.format(BIN_ROW, 0) + "\nalter system set job_queue_processes=1 scope=memory;");
        UpgradeConfig uc = db.job(DeployMode.FIXUPS, db.sample("full"));
        AutoUpgChecks checks = checks(db, uc);

        // Prechecks run first because they produce the emp.cfg checklist that the fixups step
        // reads.
        checks.runDBChecks(Stage.PRECHECKS);
        Path reports = Paths.get(uc.path(Directories.PRECHECKS_DIR.name()));
        String html = Files.readString(reports.resolve("emp.html"));
        // The single inserted row shows up as a count of 1 in the report text.
        assertTrue(html.contains("PURGE_RECYCLEBIN") && html.contains("The recycle bin holds 1 objects."), html);
        assertTrue(Files.readString(reports.resolve("emp.log")).contains("Purge the recycle bin"));
        String checklist = reports.resolve("emp.cfg").toString();
        // runDBChecks records the checklist path under the CHECKLIST key, and it must equal
        // emp.cfg in the prechecks directory.
        assertEquals(checklist, checks.getJobContext(Parameters.CHECKLIST.val()).orElse(null));
        String progress = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "progress.json"));
        // progress.json lists the failed checks by name under checksFailed.
        assertTrue(progress.contains("\"checksFailed\"") && progress.contains("PURGE_RECYCLEBIN"), progress);

        // Fixups take the checklist path explicitly, and afterwards the recycle bin is empty.
        checks.runDBFixups(Stage.PREFIXUPS, checklist);
        assertEquals("0", db.query("src", "emp", "select count(*) from dba_recyclebin;"));
        // Raised for the fixups, then set back.
        assertEquals("1", db.query("src", "emp", "select value from v$parameter where name = 'job_queue_processes';"));
        // The prefixups.xml report names the fixup that ran.
        assertTrue(Files.readString(Paths.get(uc.path(Directories.PREFIXUPS_DIR.name()), "prefixups.xml")).contains("PURGE_RECYCLEBIN"));
    }

    @Test
    void theChecklistReadsBackAndAFixupSetToNoIsNotRun() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", String.format(BIN_ROW, 0));
        UpgradeConfig uc = db.job(DeployMode.FIXUPS, db.sample("full"));
        AutoUpgChecks checks = checks(db, uc);
        checks.runDBChecks(Stage.PRECHECKS);
        // The checklist path is taken from the job context rather than rebuilt, so the test
        // follows whatever runDBChecks recorded.
        Path checklist = Paths.get(checks.getJobContext(Parameters.CHECKLIST.val()).get());

        // The parser maps each container name to its fixups for the given stage. An entry prints
        // as the check name, the stage that found it, its runfix value YES, and further fields.
        Map<String, List<FxEntry>> pre = new FixupParser(db.logger(), uc).parse(Stage.PREFIXUPS, checklist.toString());
        assertEquals("[PURGE_RECYCLEBIN PRECHECKS YES true ERROR]", pre.get("emp").toString());
        // Postfixups read the same checklist but get a different entry, OLD_TIME_ZONES_EXIST,
        // found by postchecks and marked WARNING.
        assertEquals("[OLD_TIME_ZONES_EXIST POSTCHECKS YES true WARNING]",
                new FixupParser(db.logger(), uc).parse(Stage.POSTFIXUPS, checklist.toString()).get("emp").toString());

        // Rewrites only the first [runfix] YES in the file to NO, keeping the whitespace captured
        // as group 1. The next assertion confirms the changed entry is PURGE_RECYCLEBIN's.
        Files.writeString(checklist, Files.readString(checklist).replaceFirst("(\\[runfix\\]\\s+)YES", "$1NO"));
        assertEquals(FxRun.NO, new FixupParser(db.logger(), uc).parse(Stage.PREFIXUPS, checklist.toString()).get("emp").get(0).getRunFix());
        checks.runDBFixups(Stage.PREFIXUPS, checklist.toString());
        // With runfix set to NO the fixup is skipped, so the row is still there.
        assertEquals("1", db.query("src", "emp", "select count(*) from dba_recyclebin;"));
    }

    @Test
    void postFixupsUpgradeTheTimeZoneFileOnlyWhenAsked() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", "select version from v$timezone_file;");
        // Runs no before yes on the same database. The no pass leaves the time zone file alone, so
        // the yes pass still starts from version 26.
        for (String asked : new String[] {"no", "yes"}) {
            UpgradeConfig uc = db.job(DeployMode.POSTFIXUPS, db.sample("full", "upg1.timezone_upg=" + asked));
            AutoUpgChecks checks = checks(db, uc);
            checks.runDBChecks(Stage.POSTCHECKS);
            // Postchecks report the version gap whatever timezone_upg is set to.
            assertTrue(Files.readString(Paths.get(uc.path(Directories.POSTCHECKS_DIR.name()), "emp.html")).contains("version 26, and the target home holds version 32"));
            checks.runDBFixups(Stage.POSTFIXUPS, checks.getJobContext(Parameters.CHECKLIST.val()).get());
            // Only timezone_upg=yes moves the version to 32.
            assertEquals(asked.equals("yes") ? "32" : "26", db.query("src", "emp", "select version from v$timezone_file;"));
        }
    }

    @Test
    void everyContainerOfACdbGetsItsOwnResult() throws Exception {
        StandIn db = new StandIn(dir);
        // Makes emp a CDB with two PDBs and puts the recycle-bin row in con_id 3, which is PDB1.
        db.sqlplus("emp", "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'PDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'PDB2', 'READ WRITE');\n"
                + String.format(BIN_ROW, 3));
        UpgradeConfig uc = db.job(DeployMode.ANALYZE, db.sample("full"));
        checks(db, uc).runDBChecks(Stage.PRECHECKS);
        Map<String, List<FxEntry>> found = new FixupParser(db.logger(), uc).parse(Stage.PREFIXUPS,
                Paths.get(uc.path(Directories.PRECHECKS_DIR.name()), "emp.cfg").toString());
        // Only PDB1 carries the fixup. PDB2 still has a key, mapped to an empty list, so each
        // container gets its own result even when nothing is found.
        assertEquals("[PURGE_RECYCLEBIN PRECHECKS YES true ERROR]", found.get("PDB1").toString());
        assertEquals("[]", found.get("PDB2").toString());
        // The HTML report also has a section for the root container.
        assertTrue(Files.readString(Paths.get(uc.path(Directories.PRECHECKS_DIR.name()), "emp.html")).contains("Container CDB$ROOT"));
    }

    @Test
    void aStopEndsABatchWhoseFixupsAreStillQueued() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = db.job(DeployMode.FIXUPS, db.sample("full"));
        SteadyData data = SteadyData.newInstance(100, uc, db.logger(), Stage.PREFIXUPS);
        // The PREFIXUPS engine is built directly rather than through AutoUpgChecks, so the runner
        // can be fed triggers made by hand.
        ChecksEngine engine = ChecksEngine.newInstance(db.logger(), uc, Stage.PREFIXUPS, null, null, null, data, null);
        // Takes the first check that is a serial fixup; get() fails the test if there is none.
        Check serial = new CheckList(engine).getChecks().stream().filter(Check::isSerialFixUp).findFirst().get();
        // No permit of the container is free: the first fixup waits for them, the second is queued.
        Map<String, Semaphore> mutexes = Map.of("emp", new Semaphore(0));
        WLatch latch = WLatch.newInstance();
        List<FixUpTrigger> fixups = new ArrayList<>();
        // Both triggers target emp, so both must take a permit from the emp semaphore in the map.
        for (int i = 0; i < 2; i++) {
            fixups.add(new FixUpTrigger(serial, uc.getSourceHome(), "emp", db.logger(), latch, null, null,
                    StageToolBox.progress(uc), mutexes, SyncMultimapLinkedList.create()));
        }
        FixUpsRunner runner = new FixUpsRunner(uc, null, latch, new AtomicLong(), db.logger(), Stage.PREFIXUPS);
        runner.setup(fixups);
        // execute blocks, so it runs on its own thread and the test thread stays free to call
        // stopNow.
        ExecutorService stage = Executors.newSingleThreadExecutor();
        Future<?> run = stage.submit(() -> {
            runner.execute(4);
            return null;
        });
        // Polls every 10 ms until a thread waits on the emp semaphore, so stopNow is called only
        // once the batch is really blocked.
        while (!mutexes.get("emp").hasQueuedThreads()) {
            Thread.sleep(10);
        }
        runner.stopNow();
        // The 30-second limit makes the test fail with a TimeoutException instead of hanging if
        // the stop does not end the batch.
        run.get(30, TimeUnit.SECONDS);
        stage.shutdown();
    }

    @Test
    void aCheckWhoseSqlFailsIsAnExecutionError() throws Exception {
        StandIn db = new StandIn(dir);
        // Dropping the table makes the recycle-bin check's query fail.
        db.sqlplus("emp", "drop table dba_recyclebin;");
        UpgradeConfig uc = db.job(DeployMode.ANALYZE, db.sample("full"));
        AutoUpgException e = assertThrows(AutoUpgException.class, () -> checks(db, uc).runDBChecks(Stage.PRECHECKS));
        assertTrue(e.getMessage().contains(Constants.ERROR1316), e.getMessage());
        // The failure is also written to failed_prechecks.log as container,check.
        assertTrue(Files.readString(Paths.get(uc.path(Directories.PRECHECKS_DIR.name()), "failed_prechecks.log")).contains("emp,PURGE_RECYCLEBIN"));
    }
}
