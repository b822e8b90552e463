/*
 * Checks the DRAIN stage of a noncdb20 job, whose target CDB reports a plug-in violation. The test
 * makes cdb19 in home21 a CDB without an XDB registry row and builds the job against that home. It
 * creates the pfiles and then expects executeStage to throw. Afterwards it checks that the
 * violation is still pending and that status.json marks DRAIN as failed.
 */
package oracle.upgrade.autoupgrade.drain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The DRAIN stage of a work option that plugs the database in before the upgrade.
 */
class ExecuteDrainPlugInTest {

    @TempDir
    Path dir;

    @AfterEach
    void cleanHomes() throws Exception {
        // Runs after each test so the files that this test's databases leave in the shared homes
        // do not reach the next test.
        StandIn.cleanHomes();
    }

    @Test
    void aNonCdb20JobFailsItsPlugInCheckOnAViolation() throws Exception {
        StandIn db = new StandIn(dir);
        Path home = db.home21();
        // Dropping the XDB row is what later shows up as the OPTION MISSING violation read at the
        // end of the test.
        db.sqlplus(home.toString(), "cdb19", "update v$database set cdb='YES';\ndelete from dba_registry where comp_id = 'XDB';");
        db.sqlplus("emp", "select 1 from dual;");
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("noncdbtopdb", "upg1.target_home=" + home));
        // Guards the setup: this sample combined with a home21 target home must resolve to
        // noncdb20. Otherwise the test would not exercise the plug-in path.
        assertEquals(WorkOption.noncdb20, uc.getWorkOption());
        // The pfiles are created before the stage runs, as the drain expects them to exist.
        new PFileActions(uc, db.logger()).createPFiles();

        AutoUpgException e = assertThrows(AutoUpgException.class, () -> new ExecuteDrain(uc, db.logger(), 100).executeStage());
        // The message must start the ERROR3003 entry, followed by '#'.
        assertTrue(e.getMessage().contains(Constants.ERROR3003 + "#"), e.getMessage());
        // The violation is still PENDING, so the failed check leaves it unresolved.
        assertEquals("PENDING", db.sqlplus(home.toString(), "cdb19", "set heading off feedback off\n"
                + "select status from pdb_plug_in_violations where cause = 'OPTION MISSING';"));
        String status = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        // White space is removed so the stage name and the status must sit next to each other in
        // one entry. The trailing comma keeps 1 from matching a longer code.
        assertTrue(status.replaceAll("\\s", "").contains("\"stage\":\"DRAIN\",\"status\":1,"), status);
    }
}
