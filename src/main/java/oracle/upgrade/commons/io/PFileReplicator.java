package oracle.upgrade.commons.io;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Writes a parameter file from the parameters of the running instance ({@code CREATE PFILE ... FROM
 * MEMORY}), replacing the file when it exists. The instance runs from the target home in UPGRADE
 * mode, which starts at the database upgrade, and from the source home in the other modes.
 */
public final class PFileReplicator {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String pfilePath;

    private PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pfilePath) {
        this.uc = uc;
        this.logger = logger;
        this.pfilePath = pfilePath;
    }

    public static PFileReplicator newInstance(UpgradeConfig uc, UpgLogger logger, String pfilePath) {
        return new PFileReplicator(uc, logger, pfilePath);
    }

    /**
     * @return the path of the written file
     * @throws AutoUpgException ERROR1318 when the instance cannot write it
     */
    public String createPFile() throws AutoUpgException {
        ExecuteSql sql = Settings.getInstance().getDepMode() == DeployMode.UPGRADE
                ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
        try {
            sql.quickSQL("CREATE PFILE='" + pfilePath.replace("'", "''") + "' FROM MEMORY;");
        } catch (SQLException e) {
            logger.error(lang.entxt("PFILE_CREATE_FAILED", pfilePath, e.getMessage()),
                    lang.txt("PFILE_CREATE_FAILED", pfilePath, e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1318 + "#" + e.getMessage());
        }
        return pfilePath;
    }
}
