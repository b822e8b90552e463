/*
 * Starts the source database for the conversion unless it is already running. If the database
 * reports OPEN or OPEN_MIGRATE, nothing is started and only a log line is written. Otherwise it is
 * opened for upgrade with the during-upgrade pfile in the conversion's temp directory. The
 * progress message and log entries mark the start and end of the step.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Starts the source database in upgrade mode
 */
public class StartDB extends AbstractNonCDBToPDB {
    private final File duringUpgPFile;

    public StartDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        // The pfile name comes from the SID under the DURING_UPGRADE scope and is joined to the
        // temp path; the file does not need to exist at construction.
        final String pfileName = PFileScope.DURING_UPGRADE.getFileName(upgcfg.getSID());
        this.duringUpgPFile = Paths.get(nonCDBToPDBProperties.getTempPath(), pfileName).toFile();
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("STARTDB_STARTING_MSG"), lang.txt("STARTDB_STARTING"));
        upgLogger.info(lang.entxt("STARTDB_STARTING"));
        Database db = getDatabase(false);
        DBStatus dbStatus = db.getDbStatus();
        if (dbStatus == DBStatus.OPEN || dbStatus == DBStatus.OPEN_MIGRATE) {
            upgLogger.info(lang.entxt("STARTDB_ALREADY_OPEN"));
        } else {
            int startStatus = db.dbOpenForUpgradeRootOnly(duringUpgPFile.getAbsolutePath());
            // Only a start status of exactly 1 is treated as failure (ERROR3006); any other value
            // lets the step finish.
            if (startStatus == 1) {
                throw new AutoUpgException(Constants.ERROR3006);
            }
        }
        updateMessage(lang.txt("STARTDB_END"));
        upgLogger.info(lang.entxt("STARTDB_END"));
    }
}
