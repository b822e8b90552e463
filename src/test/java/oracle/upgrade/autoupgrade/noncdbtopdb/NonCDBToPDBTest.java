/*
 * Checks NonCDBToPDB at the NONCDBTOPDB and NONCDBTOPDBXY stages against databases built fresh for
 * each test. job() makes cdb19 in the tgt home a CDB and runs the given SQL on the source
 * database: cdb12 for the unplug sample, emp otherwise. It then loads a sample config as job 100,
 * sets the job's stage and binds the BackBone to job 100. Tests then check the PDBs and violations
 * in cdb19 through cdb(), the files in the job's noncdbtopdb directory, and the NCDB_TASK entries
 * left in the job context.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The NONCDBTOPDB and NONCDBTOPDBXY stages as the dispatcher runs them, on the stand-in: the
 * non-CDB emp plugged into the CDB cdb19 of the target home, and unplugged PDBs converted there.
 */
class NonCDBToPDBTest {

    /**
     * Raises the instance and registry versions to 19.3.0.0.0, so the database being plugged in no
     * longer reports an older release.
     */
    private static final String UPGRADED = "update v$instance set version = '19.3.0.0.0';\n"
            + "update dba_registry set version = '19.3.0.0.0';";

    @TempDir
    Path dir;

    private StandIn db;
    private final BackBone context = new BackBone();

    /** Job 100 of a sample config at a stage, after SQL that shapes its database before the load. */
    private UpgradeConfig job(String type, Stage stage, String sourceSql, String... configLines) throws Exception {
        // A new StandIn per call, kept in the field because cdb() and the assertions read from it.
        db = new StandIn(dir);
        db.sqlplus("tgt", "cdb19", "update v$database set cdb='YES';");
        // The unplug sample's source database is cdb12; every other sample uses emp.
        db.sqlplus(type.equals("unplug") ? "cdb12" : "emp", sourceSql);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample(type, configLines));
        // The stage is set in the shared jobsTable entry of job 100 before NonCDBToPDB runs.
        AutoUpgMain.jobsTable.get(100).setStage(stage);
        // Binding to job 100 lets tests seed task entries that NonCDBToPDB reads, and check the
        // entries it leaves behind.
        context.setJobId(100);
        return uc;
    }

    /** The password files that making the databases left in the shared homes. */
    @AfterEach
    void cleanHomes() throws Exception {
        StandIn.cleanHomes();
    }

    private String cdb(String sql) throws Exception {
        return db.query("tgt", "cdb19", sql);
    }

    @Test
    void aClusterNonCdbIsPluggedInOpenAndUnregistered() throws Exception {
        // Setting cluster_database to TRUE makes emp a cluster database, which the test then
        // expects to be unregistered.
        UpgradeConfig uc = job("noncdbtopdb", Stage.NONCDBTOPDB, "update v$parameter set value = 'TRUE' where name = 'cluster_database';");
        assertEquals(WorkOption.noncdb2pdb, uc.getWorkOption());
        // Run after the job is built, against emp in the tgt home, so the plugged-in database
        // reports 19.3.
        db.sqlplus("tgt", "emp", UPGRADED);

        new NonCDBToPDB(uc, Stage.NONCDBTOPDB, db.logger(), 100).executeNonCDBToPDB();
        // con_id > 2 skips the root and the seed. The new PDB must be open READ WRITE and not
        // restricted.
        assertEquals("pdb12 READ WRITE NO", cdb("select name || ' ' || open_mode || ' ' || restricted from v$pdbs where con_id > 2;"));
        assertEquals("RESOLVED", cdb("select status from pdb_plug_in_violations where cause = 'NON-CDB TO PDB';"));
        Path stageDir = Paths.get(uc.path(Directories.NONCDB_TO_PDB_DIR.name()));
        // Both the PDB description and the conversion log for emp must be written to the stage
        // directory.
        assertTrue(Files.exists(stageDir.resolve("pdb12.xml")) && Files.exists(stageDir.resolve("noncdb_to_pdb_emp.log")));
        // Both task entries for the PDB must be cleared once the conversion succeeds.
        assertFalse(context.getJobContext("NCDB_TASK-pdb12").isPresent() || context.getJobContext("NCDB_TASK_STATUS-pdb12").isPresent());
        // emp is started so the registration table can be queried. The output must end with the
        // open message and a count of 0.
        String crs = db.sqlplus("emp", "startup\nset heading off feedback off\nselect count(*) from crs$database;");
        assertTrue(crs.endsWith("Database opened.\n0"), crs);
    }

    @Test
    void aResumedRunGoesOnAfterTheTaskRecordedDone() throws Exception {
        UpgradeConfig uc = job("noncdbtopdb", Stage.NONCDBTOPDB, UPGRADED, "upg1.target_pdb_name=PDB12");
        // The PDB already exists and is open, matching the CreatePluggableDatabase task recorded
        // below as done.
        cdb("insert into v$pdbs(con_id, name, open_mode) values (3, 'PDB12', 'READ WRITE');");
        context.addJobContext("NCDB_TASK-PDB12", "CreatePluggableDatabase");
        // Status "0" for the recorded task. The run has to go on from the step after it, not start
        // over.
        context.addJobContext("NCDB_TASK_STATUS-PDB12", "0");

        new NonCDBToPDB(uc, Stage.NONCDBTOPDB, db.logger(), 100).executeNonCDBToPDB();
        // No PDB12.xml is written, which shows that the steps before the recorded task were not
        // run again.
        assertFalse(Files.exists(Paths.get(uc.path(Directories.NONCDB_TO_PDB_DIR.name()), "PDB12.xml")));
        assertEquals("READ WRITE", cdb("select open_mode from v$pdbs where name = 'PDB12';"));
    }

    @Test
    void anOlderReleaseInTheDescriptionStopsTheJobWithItsViolation() throws Exception {
        // A no-op source statement leaves emp at its original version, so the plug-in check
        // reports a VERSION MISMATCH violation.
        UpgradeConfig uc = job("noncdbtopdb", Stage.NONCDBTOPDB, "select 1 from dual;", "upg1.target_pdb_name=PDB12");
        AutoUpgException e = assertThrows(AutoUpgException.class,
                () -> new NonCDBToPDB(uc, Stage.NONCDBTOPDB, db.logger(), 100).executeNonCDBToPDB());
        assertTrue(e.getMessage().contains(Constants.ERROR3009 + "#PDB PDB12 has plug-in violations") && e.getMessage().contains("VERSION MISMATCH"), e.getMessage());
        // The task entry is left at the step that failed, so a later run can resume from it.
        assertEquals("ValidateNewPDB", context.getJobContext("NCDB_TASK-PDB12").orElse(null));
    }

    @Test
    void unpluggedPdbsEachRunTheApplicationRootConversionAndTheKeyImport() throws Exception {
        // The source cdb12 becomes a CDB holding MYPDB1 and MYPDB2, the PDBs this sample unplugs.
        UpgradeConfig uc = job("unplug", Stage.NONCDBTOPDBXY, "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'MYPDB1', 'READ WRITE'), (4, 'MYPDB2', 'READ WRITE');");
        // The target already holds the two PDBs as application roots, each with a pending APP ROOT
        // TO PDB error. These are what the conversion must clear.
        cdb("insert into v$pdbs(con_id, name, open_mode, application_root) values (3, 'altpdb1', 'READ WRITE', 'YES'), "
                + "(4, 'altpdb2', 'READ WRITE', 'YES');\ninsert into pdb_plug_in_violations(name, cause, type, status, con_id) "
                + "values ('ALTPDB1', 'APP ROOT TO PDB', 'ERROR', 'PENDING', 1), ('ALTPDB2', 'APP ROOT TO PDB', 'ERROR', 'PENDING', 1);");

        new NonCDBToPDB(uc, Stage.NONCDBTOPDBXY, db.logger(), 100).executeNonCDBToPDB();
        // After the run, both PDBs are no longer application roots and are open READ WRITE.
        assertEquals("altpdb1 NO READ WRITE\naltpdb2 NO READ WRITE",
                cdb("select name || ' ' || application_root || ' ' || open_mode from v$pdbs where con_id > 2 order by name;"));
        String log = Files.readString(dir.resolve("logs/upg1/100/noncdbtopdb/noncdb_to_pdb_cdb12.log"));
        // split with a limit of -1 keeps empty trailing pieces, so the number of pieces minus one
        // is the number of occurrences: here 2, one per PDB.
        assertEquals(2, log.split("has no keystore", -1).length - 1, log);
    }
}
