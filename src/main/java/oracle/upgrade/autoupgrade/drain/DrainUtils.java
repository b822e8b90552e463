package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Static helpers that build password file paths for the source and target config directories.
 */
public class DrainUtils {

    /**
     * Prevent instanciation
     */
    private DrainUtils() {
    }

    /**
     * Build up the Path representing the local source Pwd File. Windows and
     * Unix files have different names, so naming is specific depending on OS.
     *
     * @param uc upgradeConfig
     * @return the Path to local source pwd file
     */
    public static Path getSourcePwdFile(final UpgradeConfig uc) {

        if (!Constants.IS_WINDOWS) {
            // Example for SID ORCL: <source config>/dbs/orapwORCL on Unix, <source
            // config>/database/PWDORCL.ora on Windows.
            return Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "orapw" + uc.getSID());
        } else {
            return Paths.get(uc.getSourceOracleBaseConfig(), "database", "PWD" + uc.getSID() + ".ora");
        }
    }

    /**
     * Build up the Path representing the local target Pwd File. Windows and
     * Unix files have different names, so naming is specific depending on OS.
     *
     * @param uc upgradeConfig
     * @return the Path to local target pwd file
     */
    public static Path getTargetPwdFile(final UpgradeConfig uc) {

        if (!Constants.IS_WINDOWS) {
            return Paths.get(uc.getTargetOracleBaseConfig(), "dbs", "orapw" + uc.getSID());
        } else {
            return Paths.get(uc.getTargetOracleBaseConfig(), "database", "PWD" + uc.getSID() + ".ora");
        }
    }
    
        /**
     * Build up the Path representing the local target Pwd File. Windows and
     * Unix files have different names, so naming is specific depending on OS.
     *
     * @param uc upgradeConfig
     * @param oracleSID Instance oracle SID
     * @return the Path to local target pwd file
     */
    public static Path getTargetPwdFile(final UpgradeConfig uc, String oracleSID) {

        // Same naming as the one-argument form, but with the given SID in place of the config's.
        // Example: SID ORCL2 gives <target config>/dbs/orapwORCL2.
        if (!Constants.IS_WINDOWS) {
            return Paths.get(uc.getTargetOracleBaseConfig(), "dbs", "orapw" + oracleSID);
        } else {
            return Paths.get(uc.getTargetOracleBaseConfig(), "database", "PWD" + oracleSID + ".ora");
        }
    }

}
