/*
 * Checks that AutoUpgPostActions.runPostActions finishes the POSTUPGRADE stage on a database that
 * has already been upgraded. job() loads a sample as job 100 and sets its stage to POSTUPGRADE.
 * upgradedJob() adds a restore point, an after-upgrade pfile and a ctx file list. The tests check
 * files copied into the shared tgt home, the restore point count, the compatible and spfile
 * parameters, the PDB open modes and the POSTUPGRADE entry in status.json. The oratab test runs
 * only the Oratab step, against a file in the temp directory.
 */
package oracle.upgrade.autoupgrade.postupgrade;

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
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The POSTUPGRADE stage as the dispatcher runs it, on the stand-in database after its upgrade.
 */
class AutoUpgPostActionsTest {

    /**
     * The target home is shared and lives outside the temp directory. That is why each test's
     * leftovers there are removed after it.
     */
    private static final Path TGT = StandIn.HOMES.resolve("tgt");
    /**
     * A relative path that is listed in the ctx list file and expected to appear under TGT after
     * the run.
     */
    private static final String CTX_FILE = "ctx/admin/stopwords.txt";

    @TempDir
    Path dir;

    /** What a run leaves in the shared target home. */
    @AfterEach
    void cleanTargetHome() throws Exception {
        StandIn.cleanHomes();
    }

    /** Job 100 of a sample config, at the POSTUPGRADE stage as the dispatcher leaves it there. */
    private UpgradeConfig job(StandIn db, String type, String... configLines) throws Exception {
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample(type, configLines));
        // Sets the stage in the shared jobsTable entry of job 100.
        AutoUpgMain.jobsTable.get(100).setStage(Stage.POSTUPGRADE);
        return uc;
    }

    /** A normal job after its upgrade: a restore point, the after-upgrade pfile and a ctx list. */
    private UpgradeConfig upgradedJob(StandIn db, String... configLines) throws Exception {
        UpgradeConfig uc = job(db, "full", configLines);
        // The restore point is made on the root for a CDB and on the SID otherwise. The tests then
        // expect zero restore points after the run.
        new Grp(uc, db.logger(), 100, true).createGRP(uc.isCdb() ? UpgradeConfig.ROOT : uc.getSID());
        // Written with compatible 12.2.0, so the later assertion shows that the post actions raise
        // it to 19.0.0.
        Files.writeString(Paths.get(PFileLocation.getAfterPFileLocation(uc)), "*.compatible='12.2.0'\n*.db_name='EMP'\n");
        // The list file is named after the database emp and placed under the log directory's temp
        // folder.
        Path ctxList = Paths.get(uc.getLogDir(), "temp", "ctx_move_text_file_list_emp");
        Files.createDirectories(ctxList.getParent());
        Files.writeString(ctxList, CTX_FILE + "\n");
        return uc;
    }

    private String status(UpgradeConfig uc) throws Exception {
        return Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
    }

    @Test
    void aNormalJobEndsInTheTargetHome() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = upgradedJob(db);
        AutoUpgPostActions actions = new AutoUpgPostActions(uc, db.logger(), 100);
        actions.runPostActions();

        // Both network files must be copied into TGT/network/admin under lower-case names. The
        // context key for each, FILE_instance, must hold the copy's path.
        for (String file : new String[] {"TNSNAMES", "SQLNET"}) {
            Path copy = TGT.resolve("network/admin/" + file.toLowerCase() + ".ora");
            assertTrue(Files.exists(copy), copy.toString());
            assertEquals(copy.toString(), actions.getJobContext(file + "_" + uc.getInstanceName()).orElse(null));
        }
        assertTrue(Files.exists(TGT.resolve(CTX_FILE)));
        // The restore point created in upgradedJob must have been dropped.
        assertEquals("0", db.query("tgt", "emp", "select count(*) from v$restore_point;"));
        assertTrue(Files.readString(PFileLocation.getAfterPFile(uc).toPath()).contains("compatible='19.0.0'"));
        assertTrue(Files.exists(TGT.resolve("dbs/spfileemp.ora")));
        // compatible is now 19.0.0, and spfile points at the spfile created in the target home.
        assertEquals("19.0.0 " + TGT.resolve("dbs/spfileemp.ora"), db.query("tgt", "emp",
                "select c.value || ' ' || s.value from v$parameter c, v$parameter s where c.name = 'compatible' and s.name = 'spfile';"));
        // (?s) lets .* cross line breaks, and \s* accepts any layout between the stage and its
        // status.
        assertTrue(status(uc).matches("(?s).*\"stage\":\"POSTUPGRADE\",\\s*\"status\":0,.*"), status(uc));
    }

    @Test
    void aFailingStepFailsTheStageAfterTheLaterStepsRan() throws Exception {
        StandIn db = new StandIn(dir);
        // The source becomes a CDB with PDB1 open before its state is saved.
        db.sqlplus("emp", "update v$database set cdb='YES';\ninsert into v$pdbs(con_id, name, open_mode) values (3, 'PDB1', 'READ WRITE');");
        // SKIP stops the network files from being copied, which the tnsnames.ora check below
        // relies on.
        UpgradeConfig uc = upgradedJob(db, "upg1.manage_network_files=SKIP");
        DBState.save(db.logger(), uc);
        // PDB1 is deleted after DBState.save, so the saved state no longer matches the database
        // when the post actions run.
        db.sqlplus("emp", "delete from v$pdbs where name = 'PDB1';");

        AutoUpgException e = assertThrows(AutoUpgException.class,
                () -> new AutoUpgPostActions(uc, db.logger(), 100).runPostActions());
        // ERROR1500 is the code on the thrown exception. The step's own code, ERROR1523, is read
        // from status.json below.
        assertTrue(e.getMessage().contains(Constants.ERROR1500), e.getMessage());
        assertFalse(Files.exists(TGT.resolve("network/admin/tnsnames.ora")));
        // The restore point is dropped and the spfile created even though a step failed, so the
        // stage keeps running after the failure.
        assertEquals("0", db.query("tgt", "emp", "select count(*) from v$restore_point;"));
        assertTrue(Files.exists(TGT.resolve("dbs/spfileemp.ora")));
        // The stage is recorded with status 11, followed somewhere by the ERROR1523 code.
        assertTrue(status(uc).matches("(?s).*\"stage\":\"POSTUPGRADE\",\\s*\"status\":11,.*" + Constants.ERROR1523 + ".*"), status(uc));
    }

    @Test
    void aNonCdbPluggedInOpensAsAPdbOfTheTargetCdb() throws Exception {
        StandIn db = new StandIn(dir);
        // PDB12 exists in cdb19 with no open mode set. The post actions must open it.
        db.sqlplus("tgt", "cdb19", "update v$database set cdb='YES';\ninsert into v$pdbs(con_id, name) values (3, 'PDB12');");
        UpgradeConfig uc = job(db, "noncdbtopdb", "upg1.target_pdb_name=PDB12");
        // The work option is set after loading, so the job runs as noncdb20 whatever the sample
        // resolved to.
        uc.setWorkOption(WorkOption.noncdb20);
        new AutoUpgPostActions(uc, db.logger(), 100).runPostActions();
        assertEquals("READ WRITE", db.query("tgt", "cdb19", "select open_mode from v$pdbs where name = 'PDB12';"));
    }

    @Test
    void unpluggedPdbsAreOpenedAndValidatedInTheTargetCdb() throws Exception {
        StandIn db = new StandIn(dir);
        db.sqlplus("cdb12", "update v$database set cdb='YES';\ninsert into v$pdbs(con_id, name, open_mode) values (3, 'MYPDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'MYPDB2', 'READ WRITE');");
        db.sqlplus("tgt", "cdb19", "update v$database set cdb='YES';\ninsert into v$pdbs(con_id, name) values (3, 'ALTPDB1');\n"
                + "insert into v$pdbs(con_id, name) values (4, 'ALTPDB2');");
        // Maps each source PDB to the name it has in the target CDB.
        UpgradeConfig uc = job(db, "unplug", "upg1.target_pdb_name.mypdb1=ALTPDB1",
                "upg1.target_pdb_name.mypdb2=ALTPDB2");
        assertEquals(WorkOption.unplugPlug, uc.getWorkOption());
        new AutoUpgPostActions(uc, db.logger(), 100).runPostActions();
        // Both renamed PDBs must end open READ WRITE and not restricted.
        assertEquals("READ WRITE NO\nREAD WRITE NO", db.query("tgt", "cdb19",
                "select open_mode || ' ' || restricted from v$pdbs where name like 'ALTPDB%' order by name;"));
    }

    @Test
    void theOratabLineOfTheSidPointsAtTheTargetHome() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        Path oratab = dir.resolve("oratab");
        // The other line and the emp line's flag and trailing comment must come through unchanged.
        Files.writeString(oratab, "other:" + uc.getSourceHome() + ":N\nemp:" + uc.getSourceHome() + ":Y  # db\n");
        // oratabTesting points the step at this temp file instead of the system oratab.
        Oratab.oratabTesting(oratab, uc, db.logger()).executeStep();
        // Only the home field of the emp line changes, from the source home to the target home.
        assertEquals("other:" + uc.getSourceHome() + ":N\nemp:" + uc.getTargetHome() + ":Y  # db\n", Files.readString(oratab));
    }
}
