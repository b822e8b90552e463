package oracle.upgrade.commons.io;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Full paths of a job's parameter files: its temp directory + the scope's file name for the SID.
 */
public final class PFileLocation {

    private PFileLocation() {
    }

    private static String location(UpgradeConfig uc, PFileScope scope) {
        return uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + scope.getFileName(uc.getSID());
    }

    public static String getBeforePFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.BEFORE_UPGRADE);
    }

    public static String getDuringPFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.DURING_UPGRADE);
    }

    public static String getAfterPFileLocation(UpgradeConfig uc) {
        return location(uc, PFileScope.AFTER_UPGRADE);
    }

    public static File getAfterPFile(UpgradeConfig uc) {
        return new File(getAfterPFileLocation(uc));
    }
}
