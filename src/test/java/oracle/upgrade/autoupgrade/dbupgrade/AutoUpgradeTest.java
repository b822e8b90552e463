/*
 * Runs the DBUPGRADE stage through AutoUpgrade.runDBUpgrade on a StandIn database, then checks the
 * versions, object status, logs and marker files it leaves. The tests expect 0 from a successful
 * run and a nonzero value from a failed one, and failures also arrive as messages on the queue
 * passed in. The CDB test runs the stage twice on the same job to show that the second run touches
 * only the failed PDB.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The DBUPGRADE stage as ExecuteDbUpgrade runs it, on the stand-in database and upgrade driver.
 */
class AutoUpgradeTest {

    /**
     * Two queries in one call, whose output lines are joined by a newline, so a fully upgraded
     * database reads 19.3.0.0.0 twice.
     */
    private static final String VERSIONS = "select version from v$instance;\nselect distinct version from dba_registry;";

    @TempDir
    Path dir;

    @Test
    void aNonCdbMovesTo19AndIsRecompiledOnlyWhenAsked() throws Exception {
        for (String asked : new String[] {"yes", "no"}) {
            // Each pass gets its own subdirectory, so the yes and no runs do not share database
            // state.
            StandIn db = new StandIn(dir.resolve(asked));
            // Adds one INVALID procedure so the effect of run_utlrp can be seen.
            db.sqlplus("emp", "insert into dba_objects(owner, object_name, object_type, status) values ('SCOTT', 'P1', 'PROCEDURE', 'INVALID');");
            // catctl_options=-n 4 sets the parallel degree that catupgrd0.log reports.
            UpgradeConfig uc = db.job(DeployMode.UPGRADE, db.sample("full", "upg1.run_utlrp=" + asked, "upg1.catctl_options=-n 4"));

            assertEquals(0, new AutoUpgrade(uc, db.logger(), 100, new LinkedBlockingQueue<>()).runDBUpgrade());
            assertEquals("19.3.0.0.0\n19.3.0.0.0", db.query("tgt", "emp", VERSIONS));
            // Only with run_utlrp=yes does the procedure become VALID.
            assertEquals(asked.equals("yes") ? "VALID" : "INVALID", db.query("tgt", "emp", "select status from dba_objects where owner = 'SCOTT';"));
            Path upg = Paths.get(uc.path(Directories.DBUPGRADE_DIR.name()));
            assertTrue(Files.readString(upg.resolve("catupgrd0.log")).contains("parallel degree 4"));
            assertTrue(Files.exists(upg.resolve("emp.success")));
            String progress = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "progress.json"));
            // progress.json shows the DBUPGRADE stage at 100 percent.
            assertTrue(progress.matches("(?s).*\"stage\":\"DBUPGRADE\",\\s*\"percentCompleted\":\"100\".*"), progress);
        }
    }

    @Test
    void aFailedPdbIsReportedAndOnlyItRunsAgain() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("emp", "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'PDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'PDB2', 'READ WRITE');\n"
                + "insert into dba_registry values ('APEX', 'Application Express', '12.2.0.1.0', 'INVALID', null, 'APEX', 4);");
        UpgradeConfig uc = db.job(DeployMode.UPGRADE, db.sample("full"));
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        assertNotEquals(0, new AutoUpgrade(uc, db.logger(), 100, queue).runDBUpgrade());
        Path upg = Paths.get(uc.path(Directories.DBUPGRADE_DIR.name()));
        // PDB2's log catupgrdpdb20.log holds ORA-04045, and the same error reaches the queue as a
        // UPG-1412 message.
        assertTrue(Files.readString(upg.resolve("catupgrdpdb20.log")).contains("ORA-04045"));
        assertTrue(queue.stream().anyMatch(e -> e.startsWith("UPG-1412#") && e.contains("ORA-04045")), queue.toString());
        // One marker file per container: success for the root and PDB1, failure for PDB2.
        assertTrue(Files.exists(upg.resolve("emp_cdbroot.success")) && Files.exists(upg.resolve("emp_pdb1.success"))
                && Files.exists(upg.resolve("emp_pdb2.failure")));

        // Makes APEX valid so PDB2 can pass, and sets PDB1's OWM back to 12.2.0.1.0. That version
        // would change if PDB1 were upgraded again, so it shows that only PDB2 runs.
        db.query("tgt", "emp", "update dba_registry set status = 'VALID' where comp_id = 'APEX';\n"
                + "update dba_registry set version = '12.2.0.1.0' where con_id = 3 and comp_id = 'OWM';");
        assertEquals(0, new AutoUpgrade(uc, db.logger(), 100, queue).runDBUpgrade());
        assertEquals("19.3.0.0.0\n19.3.0.0.0", db.query("tgt", "emp", VERSIONS));
        // The PDBs are opened and the session is switched to PDB1 to read its OWM version, which
        // is still the old one.
        assertEquals("12.2.0.1.0", db.query("tgt", "emp", "alter pluggable database all open;\nalter session set container=PDB1;\nselect version from dba_registry where comp_id = 'OWM';"));
        assertEquals("19.3.0.0.0", db.query("tgt", "emp", "alter session set container=PDB2;\nselect distinct version from dba_registry;"));
        // A success on the rerun also removes PDB2's failure marker.
        assertTrue(Files.exists(upg.resolve("emp_pdb2.success")) && !Files.exists(upg.resolve("emp_pdb2.failure")));
    }

    @Test
    void aDatabaseThatCannotOpenInUpgradeModeIsRefused() throws Exception {
        StandIn db = new StandIn(dir);
        // With cluster_database=TRUE the database cannot open in upgrade mode, so the stage is
        // refused.
        db.sqlplus("emp", "alter system set cluster_database=TRUE;");
        UpgradeConfig uc = db.job(DeployMode.UPGRADE, db.sample("full"));
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        assertNotEquals(0, new AutoUpgrade(uc, db.logger(), 100, queue).runDBUpgrade());
        assertTrue(queue.stream().anyMatch(e -> e.startsWith("UPG-1412#")), queue.toString());
        // The instance stays at the old version and only mounted.
        assertEquals("12.2.0.1.0 MOUNTED", db.query("tgt", "emp", "select version || ' ' || status from v$instance;"));
    }
}
