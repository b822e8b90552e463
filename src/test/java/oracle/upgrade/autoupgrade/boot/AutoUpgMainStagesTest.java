package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Whole runs of the modes that upgrade, resume and restore, through the command line as a user
 * runs them, on the stand-in databases.
 */
class AutoUpgMainStagesTest {

    /**
     * VERSION carries its own heading and feedback settings, so sqlplus gives the bare version,
     * e.g. "12.2.0.1.0"; CRS has none and goes through query, which adds them.
     */
    private static final String VERSION = "set heading off feedback off\nselect version from v$instance;";
    /**
     * Each row reads as the home path, a space, then the enabled flag, so a registration in the
     * target home reads as the tgt path followed by " YES".
     */
    private static final String CRS = "select oracle_home || ' ' || enabled from crs$database;";

    /**
     * Collects stdout and stderr of the runs in a test; the assertions pass it as the failure
     * message, so a wrong exit code shows the console output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path dir;

    /**
     * Runs write password files, spfiles and network files into the shared stubs/home folders,
     * which lie outside the TempDir; deleting them keeps one test's files out of the next.
     */
    @AfterEach
    void cleanHomes() throws Exception {
        StandIn.cleanHomes();
    }

    private int run(String... args) {
        // The empty console gives end of input at once, so the run gets no console commands.
        return AutoUpgMainTest.run(new ByteArrayInputStream(new byte[0]), out, args);
    }

    private static Job job() {
        // The table is static, so it still holds the job after run returns; that is what lets the
        // tests read its stages and marks.
        return AutoUpgMain.jobsTable.get(100);
    }

    /** Runs a DEPLOY of emp that fails in DBUPGRADE (XDB INVALID); gives the config's path. */
    private String failedDeploy(StandIn db) throws Exception {
        // The change goes into the source before the run. The config path is returned so the
        // caller runs again on the same jobs and log folder.
        db.sqlplus("emp", "update dba_registry set status='INVALID' where comp_id='XDB';");
        String cfg = db.sample("full");
        assertEquals(1, run("-config", cfg, "-mode", "deploy"), out.toString());
        return cfg;
    }

    /** emp as a database of the clusterware with cluster_database TRUE and a running service. */
    private StandIn cluster() throws Exception {
        StandIn db = new StandIn(dir);
        // Setting isdefault to FALSE makes cluster_database read as set rather than defaulted; the
        // SVC1 row is the running service.
        db.sqlplus("emp", "update v$parameter set value='TRUE', isdefault='FALSE' where name='cluster_database';\n"
                + "insert into crs$service values ('SVC1', 'YES');");
        return db;
    }

    @Test
    void deployTakesANormalJobThroughEveryStageTo19() throws Exception {
        StandIn db = new StandIn(dir);
        // Proves the source starts at 12.2, so the 19.3 read below comes from the upgrade.
        assertEquals("12.2.0.1.0", db.sqlplus("emp", VERSION));
        assertEquals(0, run("-config", db.sample("full"), "-mode", "deploy"), out.toString());
        // The upgraded database is read through the target home's sqlplus under the same SID.
        assertEquals("19.3.0.0.0", db.sqlplus("tgt", "emp", VERSION));
        // A successful deploy leaves the job at SYSUPDATES, so that stage is checked here and left
        // out of the list below.
        assertTrue(JobsMonitor.checkForSuccessfulJob(job()) && job().getStage() == Stage.SYSUPDATES, job().toString());
        for (Stage stage : new Stage[] {Stage.GRP, Stage.PREUPGRADE, Stage.PRECHECKS, Stage.PREFIXUPS, Stage.DRAIN,
                Stage.DBUPGRADE, Stage.POSTCHECKS, Stage.POSTFIXUPS, Stage.POSTUPGRADE}) {
            assertTrue(job().getEndMark(stage).isPresent(), stage.name());
        }
        String status = Files.readString(dir.resolve("logs/status/status.json"));
        // (?s) lets .* span the JSON's lines; the pattern needs status 0 right after the DBUPGRADE
        // stage key, with any spacing.
        assertTrue(status.matches("(?s).*\"stage\"\\s*:\\s*\"DBUPGRADE\",\\s*\"status\"\\s*:\\s*0,.*"), status);
    }

    @Test
    void aClusterDeployUpgradesWithoutClusterDatabaseAndMovesTheRegistration() throws Exception {
        StandIn db = cluster();
        assertEquals(0, run("-config", db.sample("full"), "-mode", "deploy"), out.toString());
        assertEquals("19.3.0.0.0", db.sqlplus("tgt", "emp", VERSION));
        // After the upgrade the registration names the tgt home and stays enabled.
        assertEquals(StandIn.HOMES.resolve("tgt") + " YES", db.query("tgt", "emp", CRS));
    }

    @Test
    void aClusterRestoreEnablesTheSourceRegistrationAgain() throws Exception {
        StandIn db = cluster();
        String cfg = failedDeploy(db);
        assertEquals(0, run("-config", cfg, "-restore", "-jobs", "100"), out.toString());
        assertEquals("12.2.0.1.0", db.sqlplus("emp", VERSION));
        // After the restore the registration names the src home again, enabled.
        assertEquals(StandIn.HOMES.resolve("src") + " YES", db.query("src", "emp", CRS));
    }

    @Test
    void upgradeRunsFromDbupgradeOn() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", VERSION);
        assertEquals(0, run("-config", db.sample("full"), "-mode", "upgrade"), out.toString());
        assertEquals("19.3.0.0.0", db.sqlplus("tgt", "emp", VERSION));
        assertTrue(JobsMonitor.checkForSuccessfulJob(job()), job().toString());
        // Upgrade mode starts at DBUPGRADE: it has end marks from there on, and no start mark for
        // the earlier PRECHECKS or DRAIN.
        assertTrue(job().getEndMark(Stage.DBUPGRADE).isPresent() && job().getEndMark(Stage.POSTFIXUPS).isPresent());
        assertFalse(job().getStartMark(Stage.PRECHECKS).isPresent() || job().getStartMark(Stage.DRAIN).isPresent());
    }

    @Test
    void noncdb2pdbDeployEndsWithThePdbInTheTargetCdb() throws Exception {
        StandIn db = new StandIn(dir);
        // The stub must report cdb19 as a container database before the non-CDB is plugged into
        // it.
        db.sqlplus("tgt", "cdb19", "update v$database set cdb='YES';");
        db.sqlplus("emp", VERSION);
        String cfg = db.sample("noncdbtopdb");
        // The noncdbtopdb sample schedules the job at +10m; NOW lets it start without waiting.
        Files.writeString(Path.of(cfg), Files.readString(Path.of(cfg)).replace("upg1.start_time=+10m", "upg1.start_time=NOW"));
        assertEquals(0, run("-config", cfg, "-mode", "deploy"), out.toString());
        // con_id > 2 skips the root and the seed, leaving only the plugged-in PDB.
        assertEquals("pdb12 READ WRITE", db.sqlplus("tgt", "cdb19",
                "set heading off feedback off\nselect name || ' ' || open_mode from v$pdbs where con_id > 2;"));
        assertTrue(JobsMonitor.checkForSuccessfulJob(job()), job().toString());
    }

    @Test
    void noncdb20DeployEndsWithThePdbOpenInTheRelease21Cdb() throws Exception {
        StandIn db = new StandIn(dir);
        Path home = db.home21();
        // The release 21 CDB also starts on time zone file 26, so the 32 read below shows the
        // PDB's time zone was upgraded.
        db.sqlplus(home.toString(), "cdb21", "update v$database set cdb='YES';\n"
                + "update v$timezone_file set version=26, filename='timezlrg_26.dat';");
        db.sqlplus("emp", VERSION);
        String cfg = db.sample("noncdbtopdb", "upg1.target_home=" + home, "upg1.target_cdb=cdb21", "upg1.timezone_upg=yes");
        Files.writeString(Path.of(cfg), Files.readString(Path.of(cfg)).replace("upg1.start_time=+10m", "upg1.start_time=NOW"));
        assertEquals(0, run("-config", cfg, "-mode", "deploy"), out.toString());
        // restricted NO means the PDB opened fully after the plug-in.
        assertEquals("pdb12 READ WRITE NO", db.query(home.toString(), "cdb21",
                "select name || ' ' || open_mode || ' ' || restricted from v$pdbs where con_id > 2;"));
        assertEquals("32", db.query(home.toString(), "cdb21", "alter session set container=\"pdb12\";\nselect version from v$timezone_file;"));
        assertTrue(JobsMonitor.checkForSuccessfulJob(job()) && job().getStage() == Stage.SYSUPDATES, job().toString());
        // Removing all whitespace lets the contains check below match whatever way the JSON is
        // laid out.
        String status = Files.readString(dir.resolve("logs/status/status.json")).replaceAll("\\s", "");
        // Unlike the plain deploy, this list also holds NONCDBTOPDBXY and SYSUPDATES, each with
        // status 0.
        for (Stage stage : new Stage[] {Stage.GRP, Stage.PREUPGRADE, Stage.PRECHECKS, Stage.PREFIXUPS, Stage.DRAIN,
                Stage.DBUPGRADE, Stage.NONCDBTOPDBXY, Stage.POSTCHECKS, Stage.POSTFIXUPS, Stage.POSTUPGRADE, Stage.SYSUPDATES}) {
            assertTrue(status.contains("\"stage\":\"" + stage + "\",\"status\":0,"), stage + " " + status);
        }
    }

    @Test
    void unplugPlugDeployUpgradesThePdbsInTheTargetCdb() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("tgt", "cdb19", "update v$database set cdb='YES';");
        // The two-argument sqlplus uses the src home; these PDB names are the ones the unplug
        // sample lists in upg1.pdbs.
        db.sqlplus("cdb12", "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'MYPDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'MYPDB2', 'READ WRITE');");
        String cfg = db.sample("unplug");
        // replaceFirst with a regex replaces whatever start_time value the sample holds.
        Files.writeString(Path.of(cfg), Files.readString(Path.of(cfg)).replaceFirst("upg1.start_time=.*", "upg1.start_time=NOW"));
        assertEquals(0, run("-config", cfg, "-mode", "deploy"), out.toString());
        // The PDBs come back under the target_pdb_name names the sample gives, in name order.
        assertEquals("altpdb1 READ WRITE NO\naltpdb2 READ WRITE NO", db.sqlplus("tgt", "cdb19",
                "set heading off feedback off\nselect name || ' ' || open_mode || ' ' || restricted from v$pdbs where con_id > 2 order by name;"));
        assertEquals("19.3.0.0.0", db.sqlplus("tgt", "cdb19",
                "set heading off feedback off\nalter session set container=\"altpdb2\";\nselect distinct version from dba_registry;"));
    }

    @Test
    void aSecondRunResumesAtTheFailedStage() throws Exception {
        StandIn db = new StandIn(dir);
        String cfg = failedDeploy(db);
        // The failed job stays at the stage that failed.
        assertEquals(Stage.DBUPGRADE, job().getStage());
        // Clears the XDB fault in the database as the target home sees it, after a startup
        // upgrade.
        db.sqlplus("tgt", "emp", "startup upgrade\nupdate dba_registry set status='VALID' where comp_id='XDB';");
        // Only the second run's output is checked below.
        out.reset();
        assertEquals(0, run("-config", cfg, "-mode", "deploy"), out.toString());
        assertFalse(out.toString().contains("failed in stage"), out.toString());
        // The log path shows the second run reused job 100 instead of taking a new number.
        assertTrue(Files.readString(dir.resolve("logs/upg1/100/autoupgrade_100.log")).contains("Resuming the job of emp at stage DBUPGRADE"));
        assertEquals("19.3.0.0.0", db.sqlplus("tgt", "emp", VERSION));
        assertTrue(JobsMonitor.checkForSuccessfulJob(job()), job().toString());
    }

    @Test
    void restoreGivesTheSourceVersionBackAfterAFailedDeploy() throws Exception {
        StandIn db = new StandIn(dir);
        String cfg = failedDeploy(db);
        // Sets emp to 19.3 through the target home before the restore runs.
        db.sqlplus("tgt", "emp", "update v$instance set version='19.3.0.0.0';");
        assertEquals(0, run("-config", cfg, "-restore", "-jobs", "100"), out.toString());
        assertEquals("12.2.0.1.0", db.sqlplus("emp", VERSION));
        assertEquals(Stage.GRPRESTORE, job().getStage());
        // The saved state is gone after a successful restore; after an abort it stays (see
        // AutoUpgMainTest).
        assertFalse(Files.exists(dir.resolve("logs/config_files/saved_state.ser")));
    }
}
