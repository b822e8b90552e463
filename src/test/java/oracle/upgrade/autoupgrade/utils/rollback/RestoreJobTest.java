/*
 * Takes a job through guaranteed restore point creation and preupgrade, then sets up by hand what
 * the upgrade and post-upgrade steps leave, and runs RestoreJob. The first test expects version
 * 12.2.0.1.0, an open instance on the source spfile, no target-home files left, and FINISHED in
 * restoreQueue, the job and status.json. The second test expects a job with no restore point to
 * fail with ERROR2002 and leave the instance open. SRC and TGT live outside the temp dir and are
 * shared by tests, so cleanHomes empties them after each one.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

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
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteGRP;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePreupgrade;
import oracle.upgrade.autoupgrade.postupgrade.CreateFinalSpfile;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFiles;
import oracle.upgrade.autoupgrade.postupgrade.TextFileCopy;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The restore of a job to its guaranteed restore point, on the stand-in database.
 */
class RestoreJobTest {

    private static final Path SRC = StandIn.HOMES.resolve("src");
    private static final Path TGT = StandIn.HOMES.resolve("tgt");
    /**
     * Paths relative to a home that the post-upgrade steps place in the target home. The restore
     * must remove each of them.
     */
    private static final String[] TARGET_FILES = {"network/admin/tnsnames.ora", "network/admin/sqlnet.ora",
        "ctx/admin/stopwords.txt", "dbs/spfileemp.ora"};

    @TempDir
    Path dir;

    /** What a run leaves in the shared homes. */
    @AfterEach
    void cleanHomes() throws Exception {
        // TempDir only covers dir. Files left in the shared homes would make the exists checks of
        // the next test pass or fail for the wrong reason.
        StandIn.cleanHomes();
    }

    private String status(UpgradeConfig uc) throws Exception {
        // Whitespace is removed so the contains checks can match compact "key":value pairs.
        return Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json")).replaceAll("\\s", "");
    }

    @Test
    void anUpgradedJobGoesBackToTheSourceVersionAndHome() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        // The source spfile is written before the restore point is taken. It is the spfile
        // expected to be in use after the restore.
        Files.writeString(SRC.resolve("dbs/spfileemp.ora"), "*.db_name='EMP'\n");
        // ExecuteGRP creates the restore point that RestoreJob needs. Without it the run fails as
        // in aJobWithoutRestorePointFails.
        new ExecuteGRP(uc, db.logger(), 100).executeStage();
        new ExecutePreupgrade(100, uc, db.logger()).executeStage();
        // What the upgrade and the post-upgrade steps leave: version 19, files in the target home,
        // the database running from the target home with its new spfile.
        db.sqlplus("tgt", "emp", "update dba_registry set version = '19.0.0.0.0';\nupdate v$instance set version = '19.0.0.0.0';");
        NetworkFiles.createInstance(uc, db.logger(), 100).executeStep();
        // CreateFinalSpfile builds dbs/spfileemp.ora in the target home from this pfile.
        Files.writeString(Paths.get(PFileLocation.getAfterPFileLocation(uc)), "*.compatible='19.0.0'\n*.db_name='EMP'\n");
        new CreateFinalSpfile(uc, db.logger(), 100).executeStep();
        Path ctxList = Paths.get(uc.getLogDir(), "temp", "ctx_move_text_file_list_emp");
        Files.writeString(ctxList, "ctx/admin/stopwords.txt\n");
        new TextFileCopy(uc, db.logger(), 100).executeStep();
        // The restart makes the instance run from the target home with its new spfile, which is
        // the state the restore has to undo.
        db.sqlplus("tgt", "emp", "shutdown immediate\nstartup");
        // This confirms every target file exists first, so the later assertFalse shows the restore
        // removed it.
        for (String file : TARGET_FILES) {
            assertTrue(Files.exists(TGT.resolve(file)), file);
        }

        RestoreJob restore = new RestoreJob(100, uc, db.logger());
        restore.execute();
        // The expected row is "12.2.0.1.0 OPEN <source home>/dbs/spfileemp.ora", showing the
        // version, the open state and the source spfile together.
        assertEquals("12.2.0.1.0 OPEN " + SRC.resolve("dbs/spfileemp.ora"), db.sqlplus("emp", "set heading off feedback off\n"
                + "select i.version || ' ' || i.status || ' ' || p.value from v$instance i, v$parameter p where p.name = 'spfile';"));
        assertEquals("12.2.0.1.0", db.sqlplus("emp", "set heading off feedback off\nselect distinct version from dba_registry;"));
        for (String file : TARGET_FILES) {
            assertFalse(Files.exists(TGT.resolve(file)), file);
        }
        // restoreQueue is keyed by job id, here 100.
        assertEquals(TaskState.FINISHED, AutoUpgMain.restoreQueue.get(100));
        assertEquals(Status.FINISHED, restore.getJob().getStatus());
        assertTrue(status(uc).contains("\"stage\":\"GRPRESTORE\",\"status\":0,"), status(uc));
    }

    @Test
    void aJobWithoutRestorePointFails() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        RestoreJob restore = new RestoreJob(100, uc, db.logger());
        // The message carries the error code followed by '#'.
        AutoUpgException e = assertThrows(AutoUpgException.class, restore::execute);
        assertTrue(e.getMessage().contains(Constants.ERROR2002 + "#"), e.getMessage());
        assertEquals(TaskState.FAILED, AutoUpgMain.restoreQueue.get(100));
        assertEquals(Status.ERROR, restore.getJob().getStatus());
        assertTrue(status(uc).contains("\"stage\":\"GRPRESTORE\",\"status\":1,"), status(uc));
        // A failed restore still leaves the source instance OPEN.
        assertEquals("OPEN", db.sqlplus("emp", "set heading off feedback off\nselect status from v$instance;"));
    }
}
