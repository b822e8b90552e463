/*
 * Runs the DRAIN stage through ExecuteDrain on a StandIn database whose state each test sets with
 * SQL; the job helper also creates the parameter files the stage edits. The tests check the
 * password file copied to the target home, the saved state, the deferred standby destination and
 * its restore by RestoreDG, and a clusterware database left disabled. StandIn.HOMES is static
 * rather than under the temp directory, so it is cleaned after each test.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreDG;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The DRAIN stage as the dispatcher runs it, on the stand-in database.
 */
class ExecuteDrainTest {

    /**
     * The emp password file in the target home. It is deleted before each job so the copy
     * assertion shows that the stage wrote it.
     */
    private static final Path TARGET_PWD = StandIn.HOMES.resolve("tgt/dbs/orapwemp");

    @TempDir
    Path dir;

    /** Job 100 of the full sample after SQL that shapes emp, with its parameter files made. */
    private UpgradeConfig job(StandIn db, String sql) throws Exception {
        Files.deleteIfExists(TARGET_PWD);
        db.sqlplus("emp", sql);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        // createPFiles must run before the stage, because the stage edits the during-upgrade
        // parameter file.
        new PFileActions(uc, db.logger()).createPFiles();
        return uc;
    }

    @AfterEach
    void cleanHomes() throws Exception {
        StandIn.cleanHomes();
    }

    @Test
    void thePasswordFileIsCopiedTheStateSavedAndTheStandbyDeferred() throws Exception {
        StandIn db = new StandIn(dir);
        // Makes destination 2 a valid standby destination, so the stage has something to defer.
        UpgradeConfig uc = job(db, "update v$archive_dest set status = 'VALID', target = 'STANDBY', destination = 'stby' where dest_id = 2;");
        new ExecuteDrain(uc, db.logger(), 100).executeStage();

        assertEquals(Files.readString(StandIn.HOMES.resolve("src/dbs/orapwemp")), Files.readString(TARGET_PWD));
        Path temp = Paths.get(uc.path(Directories.TEMP_DIR.name()));
        // The database state is saved as dbstate.ser in the job's temp directory.
        assertTrue(Files.exists(temp.resolve("dbstate.ser")));
        String dests = "set heading off feedback off\nselect status || ' ' || (select value from v$parameter "
                + "where name = 'log_archive_dest_state_2') from v$archive_dest where dest_id = 2;";
        // Both the destination status and its state parameter show the deferral, and the
        // during-upgrade parameter file records it as well.
        assertEquals("DEFERRED defer", db.sqlplus("emp", dests));
        assertTrue(Files.readString(Paths.get(PFileLocation.getDuringPFileLocation(uc))).toLowerCase().contains("log_archive_dest_state_2=defer"));
        String status = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        assertTrue(status.replaceAll("\\s", "").contains("\"stage\":\"DRAIN\",\"status\":0,"), status);

        // RestoreDG puts the destination back to VALID and enable.
        new RestoreDG(100, uc, db.logger()).runStep();
        assertEquals("VALID enable", db.sqlplus("emp", dests));
    }

    @Test
    void aClusterwareDatabaseIsLeftStoppedAndDisabledInTheCluster() throws Exception {
        StandIn db = new StandIn(dir);
        // cluster_database=TRUE is what routes the stage through the clusterware path.
        UpgradeConfig uc = job(db, "update v$parameter set value = 'TRUE' where name = 'cluster_database';");
        ExecuteDrain drain = new ExecuteDrain(uc, db.logger(), 100);
        drain.executeStage();

        assertEquals("NO", db.sqlplus("emp", "set heading off feedback off\nselect enabled from crs$database;"));
        // The stage records the stopped source under RAC_STOPPED_SOURCE in the job context, and
        // the value read back is BigB.
        assertEquals("BigB", drain.getJobContext(RollBackList.RAC_STOPPED_SOURCE.name()).orElse(null));
    }
}
