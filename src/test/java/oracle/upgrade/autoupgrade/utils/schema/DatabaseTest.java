/*
 * Follows the source instance through Database.useSource. It checks the status is OPEN at first,
 * DOWN after shutDownDatabase, and OPEN_MIGRATE after dbOpenForUpgradeRootOnly starts it with a
 * given pfile.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The instance state as Database sees it on the stand-in source home.
 */
class DatabaseTest {

    @TempDir
    Path dir;

    @Test
    void statusFollowsShutdownAndStartup() throws Exception {
        UpgradeConfig uc = new StandIn(dir).source();
        Database db = Database.useSource(new UpgLoggerBuilder(dir.toString()).newAppender("db.log").create(), uc,
                Stage.DBUPGRADE.name());
        assertEquals(DBStatus.OPEN, db.getDbStatus());
        db.shutDownDatabase();
        assertEquals(DBStatus.DOWN, db.getDbStatus());
        // A one-line pfile named initemp.ora in the temp dir is enough for the startup.
        Path pfile = Files.writeString(dir.resolve("initemp.ora"), "processes=300\n");
        // A return value of 0 is the success result expected before the status check.
        assertEquals(0, db.dbOpenForUpgradeRootOnly(pfile.toString()));
        assertEquals(DBStatus.OPEN_MIGRATE, db.getDbStatus());
    }
}
