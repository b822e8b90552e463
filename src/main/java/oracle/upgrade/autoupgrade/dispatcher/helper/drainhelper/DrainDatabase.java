/*
 * Switches the seed pluggable database between read-write and read-only, and reads its open mode.
 * It uses the Database and logger taken from a DispatcherHelper at construction. Both mode setters
 * do nothing while the database status is OPEN_MIGRATE. They log the original message of any
 * AutoUpgException, then rethrow one carrying only ERROR1603.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

@Deprecated
public class DrainDatabase {

    private final Database db;
    private final DispatcherHelper dispatcherHelper;
    private final UpgLogger logger;


    public DrainDatabase(DispatcherHelper dispatcherHelper) {
        this.dispatcherHelper = dispatcherHelper;
        this.db = dispatcherHelper.getDb();
        this.logger = dispatcherHelper.getLogger();
    }

    public final DBOpenMode checkOpenModeSeed() throws AutoUpgException {
        // Queries the open mode of the seed by its fixed name PDB$SEED.
        return db.getDbOpenMode("PDB$SEED");
    }

    public final void setReadWriteSeed() throws AutoUpgException {
        try {
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE)
                db.setPdbSeedReadWrite();
        } catch (AutoUpgException e) {
            logger.info(Constants.ERROR1603 + "#" + e.getMessage(), e);
            // Only the code reaches the caller, and the underlying message is kept in the log
            // entry above.
            throw new AutoUpgException(Constants.ERROR1603);
        }
    }

    public final void setReadOnlySeed() throws AutoUpgException {
        try {
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE)
                db.setPdbSeedReadOnly();
        } catch (AutoUpgException e) {
            logger.info(Constants.ERROR1603 + "#" + e.getMessage(), e);
            throw new AutoUpgException(Constants.ERROR1603);
        }
    }

}
