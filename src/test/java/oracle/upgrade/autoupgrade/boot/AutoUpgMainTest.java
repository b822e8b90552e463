package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Whole runs of the modes that need no upgrade, through the command line and the console as a
 * user runs them, on the stand-in database.
 */
class AutoUpgMainTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path dir;

    /** Runs a command line with a console that types the given input, and gives its exit code. */
    static int run(InputStream console, ByteArrayOutputStream out, String... args) {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        System.setIn(console);
        // Autoflush, UTF-8, and one stream for stdout and stderr keep the output in the order it
        // was written.
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        System.setOut(print);
        System.setErr(print);
        try {
            return AutoUpgMain.run(args);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    private int run(String cfg, String mode) {
        return run(new ByteArrayInputStream(new byte[0]), out, "-config", cfg, "-mode", mode);
    }

    private Path logs() {
        return dir.resolve("logs");
    }

    @Test
    void analyzeWritesTheReportsAndTheStatusFolder() throws Exception {
        StandIn db = new StandIn(dir);
        Path cfg = Path.of(db.sample("full"));
        // Without start_time the analyze run must still work and must not complain that it cannot
        // evaluate it.
        Files.writeString(cfg, Files.readString(cfg).replace("upg1.start_time=NOW\n", ""));
        assertEquals(0, run(cfg.toString(), "analyze"), out.toString());
        assertFalse(out.toString().contains("cannot evaluate start_time"), out.toString());
        assertTrue(Files.readString(logs().resolve("upg1/100/prechecks/emp.html")).contains("stage PRECHECKS"));
        for (String file : new String[] {"status.json", "progress.json", "dashboard.html"}) {
            assertTrue(Files.isRegularFile(logs().resolve("status").resolve(file)), file);
        }
        String dashboard = Files.readString(logs().resolve("status/dashboard.html"));
        // The dashboard row for the job shows stage PRECHECKS, STOPPED, FINISHED.
        assertTrue(dashboard.contains("<td>PRECHECKS</td><td>STOPPED</td><td>FINISHED</td>"), dashboard);
        assertTrue(out.toString().contains("Jobs finished: 1; jobs failed: 0; jobs aborted: 0"), out.toString());
        // A finished analyze leaves no saved state behind.
        assertFalse(Files.exists(logs().resolve("config_files/saved_state.ser")));
        // A second run in the same log folder takes job number 101.
        assertEquals(0, run(cfg.toString(), "analyze"), out.toString());
        assertTrue(Files.isRegularFile(logs().resolve("upg1/101/prechecks/emp.html")));
    }

    @Test
    void fixupsPurgeTheRecycleBin() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", "insert into dba_recyclebin(owner, object_name, original_name, type, con_id) values ('SCOTT', 'BIN$1', 'T1', 'TABLE', 0);");
        // The mode is given in upper case here and in lower case in other tests; after the run the
        // recycle bin row must be gone.
        assertEquals(0, run(db.sample("full"), "FIXUPS"), out.toString());
        assertEquals("0", db.sqlplus("emp", "set heading off feedback off\nselect count(*) from dba_recyclebin;"));
        assertEquals(Stage.PREFIXUPS, AutoUpgMain.jobsTable.get(100).getStage());
    }

    @Test
    void postfixupsRunThePostChecksAndFixups() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", "select version from v$timezone_file;");
        // With timezone_upg=yes the postchecks report flags old time zones, and the fixups raise
        // the file to version 32.
        assertEquals(0, run(db.sample("full", "upg1.timezone_upg=yes"), "postfixups"), out.toString());
        String report = Files.readString(logs().resolve("upg1/100/postchecks/emp.html"));
        assertTrue(report.contains("OLD_TIME_ZONES_EXIST"), report);
        assertEquals("32", db.sqlplus("emp", "set heading off feedback off\nselect version from v$timezone_file;"));
    }

    @Test
    void theDashboardShowsTheMessageOfAFailedJobAsText() throws Exception {
        StandIn db = new StandIn(dir);
        // The script prints HTML special characters and exits 3, which fails the deploy.
        Path script = Files.writeString(dir.resolve("before.sh"), "echo '<b>broken & gone</b>'; exit 3\n");
        assertEquals(1, run(db.sample("full", "upg1.before_action=" + script + " Y"), "deploy"), out.toString());
        String dashboard = Files.readString(logs().resolve("status/dashboard.html"));
        // The message must appear with <, > and & written as entities.
        assertTrue(dashboard.contains("failed: &lt;b&gt;broken &amp; gone&lt;/b&gt;"), dashboard);
    }

    @Test
    void aJobThatDoesNotExistIsRefused() throws Exception {
        StandIn db = new StandIn(dir);
        // A restore of an unknown job exits 0, prints a refusal and creates no job folder.
        assertEquals(0, run(new ByteArrayInputStream(new byte[0]), out, "-config", db.sample("full"), "-restore", "-jobs", "999"));
        assertTrue(out.toString().contains("Job 999 does not exist and cannot be restored"), out.toString());
        assertFalse(Files.exists(logs().resolve("upg1/100")));
    }

    @Test
    void abortOnTheConsoleAbortsTheRunningJob() throws Exception {
        StandIn db = new StandIn(dir);
        PipedOutputStream typed = new PipedOutputStream();
        // Whatever the user thread writes to the pipe becomes the run's console input.
        PipedInputStream console = new PipedInputStream(typed);
        Thread user = new Thread(() -> {
            try {
                Job job;
                // Polls every 20 ms until job 100 exists and is at PRECHECKS, so the abort lands
                // before DBUPGRADE.
                while ((job = AutoUpgMain.jobsTable.get(100)) == null || job.getStage() != Stage.PRECHECKS) {
                    Thread.sleep(20);
                }
                typed.write("lsj\nabort -job 100\n".getBytes(StandardCharsets.UTF_8));
                typed.flush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        assertEquals(1, run(console, out, "-config", db.sample("full"), "-mode", "deploy"));
        user.join();
        // This class has no AfterEach, so the shared homes are cleaned here.
        StandIn.cleanHomes();
        assertEquals(Status.ABORTED, AutoUpgMain.jobsTable.get(100).getStatus());
        assertFalse(AutoUpgMain.jobsTable.get(100).getStartMark(Stage.DBUPGRADE).isPresent());
        assertEquals("12.2.0.1.0", db.query("src", "emp", "select version from v$instance;"));
        // The job may be at PRECHECKS or PREFIXUPS when the abort lands, so the regex takes
        // either.
        assertTrue(out.toString().matches("(?s).*100 +emp +PRE(CHECKS|FIXUPS) .*jobs aborted: 1.*"), out.toString());
        // Unlike a finished analyze, an aborted run leaves its saved state.
        assertTrue(Files.exists(logs().resolve("config_files/saved_state.ser")));
    }
}
