package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class is going to be dedicated to all the additional Database calls in
 * case an additional help is needed
 * 
 *
 */
public class DispatcherDBHelper {

	/**
	 * This method will provide the actual open mode of the seed
	 * 
	 * @param uc {@link UpgradeConfig}
	 * @param db {@link Database}
	 * @return {@link DBOpenMode}
	 * @throws AutoUpgException
	 */
	public static DBOpenMode checkOpenModeSeed(UpgradeConfig uc, Database db, UpgLogger logger)
			throws AutoUpgException {
		// Callers must enable the PDB seed in the config first. Without it this is a programming
		// error, raised unchecked rather than as AutoUpgException.
		if (!uc.isIncludePDBSeed()) {
			throw new IllegalStateException();
		}
		final Language lang = Language.getInstance();
		String checkOpenMode = "CHECK OPEN MODE";
		try {
			logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", checkOpenMode));
			DBOpenMode openMode = db.getDbOpenMode("PDB$SEED");
			logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", checkOpenMode));
			return openMode;
		} catch (Exception e) {
			logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", checkOpenMode, e.getMessage()));
			// Any failure, runtime ones included, is rewrapped as ERROR1603 with the cause's
			// toString after '#'.
			throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
		}

	}

	/**
	 * Opens the seed in read write mode unless the database is open in migrate mode
	 * 
	 * @param uc {@link UpgradeConfig}
	 * @param db {@link Database}
	 * @throws AutoUpgException
	 */
	public static void setReadWriteSeed(UpgradeConfig uc, Database db, UpgLogger logger) throws AutoUpgException {
		if (!uc.isIncludePDBSeed()) {
			throw new IllegalStateException();
		}
		final Language lang = Language.getInstance();
		String rwMode = "SET PDB$SEED TO OPEN IN READ WRITE MODE";
		try {
			// In migrate mode the seed is left as it is and no command is logged.
			if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
				logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", rwMode));
				db.setPdbSeedReadWrite();
				logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", rwMode));
			}
		} catch (AutoUpgException e) {
			logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", rwMode, e.getMessage()));
			throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
		}


	}

	/**
	 * Opens the seed in read only mode unless the database is open in migrate mode
	 * 
	 * @param db {@link Database}
	 * @throws AutoUpgException
	 */
	public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException {
		// Unlike setReadWriteSeed, this does not check the include-seed setting, so it runs
		// whatever the config says.
		final Language lang = Language.getInstance();

		try {
			if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
				logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", "SET PDB$SEED TO OPEN READ ONLY"));
				db.setPdbSeedReadOnly();
				logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", "SET PDB$SEED TO OPEN READ ONLY"));
			}

		} catch (AutoUpgException e) {
			logger.info(
					lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", "SET PDB$SEED TO OPEN READ ONLY", e.getMessage()));
			throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
		}

	}
}
