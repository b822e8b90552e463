/*
 * Runs the SYSUPDATES stage through DeploySystemUpdates on a StandIn database whose
 * cluster_database parameter is TRUE. It checks that afterwards the target home is registered and
 * enabled in crs$database, the instance is OPEN, and status.json records status 0 for SYSUPDATES.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The SYSUPDATES stage as the dispatcher runs it, on the stand-in database.
 */
class DeploySystemUpdatesTest {

    @TempDir
    Path dir;

    @Test
    void aClusterwareDatabaseIsRegisteredAndStartedInTheTargetHome() throws Exception {
        StandIn db = new StandIn(dir);
        // Marks the database as clustered, which is the case this test covers.
        db.sqlplus("emp", "update v$parameter set value = 'TRUE' where name = 'cluster_database';");
        UpgradeConfig uc = db.job(DeployMode.DEPLOY, db.sample("full"));
        // The target instance is down before the stage runs, so the OPEN status checked below can
        // only come from the stage.
        db.sqlplus("tgt", "emp", "shutdown immediate");

        new DeploySystemUpdates(uc, db.logger(), 100).execute();
        // The query joins crs$database and v$instance into one row, expected as "<target home> YES
        // OPEN".
        assertEquals(uc.getTargetHome() + " YES OPEN", db.sqlplus("tgt", "emp", "set heading off feedback off\n"
                + "select c.oracle_home || ' ' || c.enabled || ' ' || i.status from crs$database c, v$instance i;"));
        String status = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        // Whitespace is stripped so that JSON layout doesn't matter. The trailing comma keeps a
        // status such as 10 from matching 0, and the whole file is the failure message.
        assertTrue(status.replaceAll("\\s", "").contains("\"stage\":\"SYSUPDATES\",\"status\":0,"), status);
    }
}
