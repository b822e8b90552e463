/*
 * Runs the GRP stage through ExecuteGRP on a StandIn database and reads v$restore_point back with
 * sqlplus. The stage creates a restore point named by Grp.getGRPName and records that name on the
 * job. On a second run it replaces the point instead of adding another. A database in NOARCHIVELOG
 * mode makes the stage throw, leaving no point and no recorded name.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The GRP stage as the dispatcher runs it, on the stand-in database.
 */
class ExecuteGRPTest {

    /**
     * Prints each point as its name, a space and its time; the time is what tells two points of
     * the same name apart.
     */
    private static final String POINTS = "set heading off feedback off\nselect name || ' ' || time from v$restore_point;";

    @TempDir
    Path dir;

    @Test
    void theRestorePointIsMadeRecordedAndReplacedOnASecondRun() throws Exception {
        StandIn db = new StandIn(dir);
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        String name = Grp.getGRPName(uc);
        assertEquals("AUTOUPGRADE_9212_EMP122010", name);

        ExecuteGRP grp = new ExecuteGRP(uc, db.logger(), 100);
        grp.executeStage();
        String first = db.sqlplus("emp", POINTS);
        assertTrue(first.startsWith(name + " "), first);
        // The stage records the name on the job, where getGrpName reads it back.
        assertEquals(name, grp.getJob().getGrpName(uc));
        String status = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        assertTrue(status.replaceAll("\\s", "").contains("\"stage\":\"GRP\",\"status\":0,"), status);

        // A second ExecuteGRP on the same job leaves one line with a different time, so the point
        // was replaced rather than added.
        new ExecuteGRP(uc, db.logger(), 100).executeStage();
        String second = db.sqlplus("emp", POINTS);
        assertEquals(1, second.lines().count(), second);
        assertTrue(second.startsWith(name + " ") && !second.equals(first), second);
        assertEquals(name, grp.getJob().getGrpName(uc));
    }

    @Test
    void aDatabaseInNoArchiveLogModeFails() throws Exception {
        StandIn db = new StandIn(dir);
        // Switching the log mode to NOARCHIVELOG is the only change from the passing test.
        db.sqlplus("emp", "update v$database set log_mode='NOARCHIVELOG';");
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        ExecuteGRP grp = new ExecuteGRP(uc, db.logger(), 100);
        AutoUpgException e = assertThrows(AutoUpgException.class, grp::executeStage);
        assertTrue(e.getMessage().contains(Constants.ERROR2005 + "#"), e.getMessage());
        // Empty output means no restore point was made.
        assertEquals("", db.sqlplus("emp", POINTS));
        assertNull(grp.getJob().getGrpName(uc));
    }
}
