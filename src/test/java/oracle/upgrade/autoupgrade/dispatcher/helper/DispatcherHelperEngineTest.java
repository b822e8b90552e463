/*
 * Checks the RAC steps of DispatcherHelperEngine against a database whose clusterware registration
 * is the crs$database table. helper() builds a fresh database and job 100, sets the job's stage,
 * and wraps a source Database in a DispatcherHelper. It also binds the test's BackBone to job 100,
 * so context entries written here are the ones the engine reads and writes. Each test runs one
 * static engine method and then checks the registration row, the open state, the during-upgrade
 * pfile or status.json.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The clusterware paths of the engine against the stand-in srvctl: the drain stops and disables
 * the registration, the restore downgrades and re-enables it.
 */
class DispatcherHelperEngineTest {

    @TempDir
    Path dir;

    private StandIn db;
    private UpgradeConfig uc;
    /**
     * This object is bound to job 100 in helper(). Tests put entries in before the engine runs and
     * read the engine's entries back afterwards.
     */
    private final BackBone context = new BackBone();

    /**
     * Must run first in every test, because it creates db and uc, which crs() and the assertions
     * use.
     */
    private DispatcherHelper helper(Stage stage) throws Exception {
        db = new StandIn(dir);
        uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        // The job's stage decides which stage progress the RAC steps update.
        AutoUpgMain.jobsTable.get(100).setStage(stage);
        context.setJobId(100);
        // The helper works on the source side, with the stage name passed through to
        // Database.useSource.
        return new DispatcherHelper.DispatcherHelperBuilder().db(Database.useSource(db.logger(), uc, stage.name()))
                .uc(uc).logger(db.logger()).job(100).stage(stage.name()).build();
    }

    private String crs() throws Exception {
        // Returns one line of "home enabled" for the registration, for example "<source home>
        // YES".
        return db.query("src", "emp", "select oracle_home||' '||enabled from crs$database;");
    }

    @Test
    void drainStopsAndDisablesTheRegistrationAndRestartsTheLocalInstance() throws Exception {
        DispatcherHelper helper = helper(Stage.DRAIN);
        // The drain rewrites this file. Its contents before and after show that the spfile line is
        // removed and the other parameters are kept.
        Path pfile = Paths.get(PFileLocation.getDuringPFileLocation(uc));
        Files.createDirectories(pfile.getParent());
        Files.writeString(pfile, "*.spfile='/u01/dbs/spfileemp.ora'\n*.processes=300\n");

        DispatcherHelperEngine.shutdownDisableStartRAC(helper);
        // Only the enabled flag is checked, because the home part of the line is not fixed by this
        // test.
        assertTrue(crs().endsWith(" NO"), crs());
        assertEquals("*.processes=300\n", Files.readString(pfile));
        // The registration is stopped and disabled, yet the local instance must be open again when
        // the drain returns.
        assertEquals("OPEN", helper.getDb().getDbStatus().name());
        // Only the entry's presence is checked; its value is not compared.
        assertTrue(context.getJobContext(RollBackList.RAC_STOPPED_SOURCE.name()).isPresent());
    }

    @Test
    void restoreDowngradesTheRegistrationAndStartsItFromTheSourceHome() throws Exception {
        DispatcherHelper helper = helper(Stage.SETUP);
        // Puts the database in the state left after an upgrade: the registration points at the
        // target home, it is disabled, and the instance is down.
        db.sqlplus("emp", "update crs$database set oracle_home = '" + uc.getTargetHome() + "', enabled = 'NO';\nshutdown immediate");
        // This test sets both RAC_META_UPGRADE and RAC_STOPPED_SOURCE before the downgrade; the
        // failure test below sets only the first.
        context.addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");
        context.addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "BigB");

        DispatcherHelperEngine.downgradeRACSource(helper);
        // Exact match, so the home must be the source home and the registration enabled again.
        assertEquals(uc.getSourceHome() + " YES", crs());
        assertEquals("OPEN", helper.getDb().getDbStatus().name());
    }

    @Test
    void aFailedDowngradeIsRecordedWithItsCodeAndTheSrvctlMessage() throws Exception {
        DispatcherHelper helper = helper(Stage.SETUP);
        // With the registration row gone, the downgrade's srvctl call has nothing to act on and
        // fails.
        db.sqlplus("emp", "delete from crs$database;");
        context.addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");

        // The call sits outside assertThrows, so the failure must be recorded rather than thrown,
        // or the test errors out.
        DispatcherHelperEngine.downgradeRACSource(helper);
        String status = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        // The code, the "RAC DB" target and the srvctl message code are joined by '#' in the
        // recorded entry.
        assertTrue(status.contains("UPG-3110#RAC DB#PRCD-1120"), status);
    }
}
