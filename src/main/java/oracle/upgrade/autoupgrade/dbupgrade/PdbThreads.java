package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The upgrade of one PDB at its level, run on the executor of DbUpgrade: opens the PDB as the
 * level needs, then upgrades it through the shared DbUpgThreads. Gives 0 on success.
 */
public final class PdbThreads implements Callable<Integer> {
    private final Language lang = Language.getInstance();
    private final DbUpgThreads dbUpgThreads;
    private final String pdb;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgradeLevel upgradeLevel;

    public PdbThreads(DbUpgThreads dbUpgThreads, String pdb, UpgradeConfig upgCfg, UpgLogger logger, UpgradeLevel upgradeLevel) {
        this.dbUpgThreads = dbUpgThreads;
        this.pdb = pdb;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.upgradeLevel = upgradeLevel;
    }

    @Override
    public Integer call() {
        logger.info(lang.entxt("PDB_UPGRADE_START", upgCfg.getDbName(), pdb, upgradeLevel.name()));
        if (dbUpgThreads.openPdb(pdb, upgradeLevel) != 0) {
            return dbUpgThreads.fail(pdb, lang.txt("DBOPEN_FAILED", pdb, upgradeLevel.name()));
        }
        return dbUpgThreads.upgrade(pdb);
    }
}
