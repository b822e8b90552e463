/*
 * Sets the compatible parameter in the after-upgrade pfile to the default compatible value for the
 * target version. raiseCompatible throws AutoUpgException when the pfile is missing. It returns
 * false when the version has no default or the file edit fails, and true otherwise. After a false
 * result or that exception, getErrorMsg gives the English reason.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RaiseCompatible {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stays empty unless raiseCompatible fails, so it is only meaningful after a false result or
     * an exception.
     */
    private String errMsg = "";

    public RaiseCompatible(final UpgradeConfig uc, final UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    public boolean raiseCompatible() throws AutoUpgException {

        logger.info(ZipUtils.lang.entxt("START"));

        boolean result = true;

        // Figure out what the pfile is after upgrade
        String afterUpgPFile = PFileLocation.getAfterPFileLocation(this.uc);

        // A missing pfile sets errMsg before throwing ERROR1500, so the caller can still read the
        // reason after catching.
        if (!Files.exists(Paths.get(afterUpgPFile))) {
            String msgeng = ZipUtils.lang.entxt("SPFILE_NOT_FOUND");
            String msgloc = ZipUtils.lang.txt("SPFILE_NOT_FOUND");
            this.errMsg = ZipUtils.lang.entxt("SPFILE_NOT_FOUND");
            logger.error(msgeng, msgloc);
            logger.info(ZipUtils.lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1500);
        } else {
            File fAfterUpgPFile = PFileLocation.getAfterPFile(this.uc);

            final PFileManager pfAfterUpgPFile = PFileManager.newInstance(fAfterUpgPFile, this.logger,
                    this.uc.getInstanceName());

            final String parameterName = "compatible";
            // "N/A" from getDefaultCompatible means the target version has no default. The method
            // then returns false without touching the pfile.
            if (Utilities.getDefaultCompatible(uc.getTargetVersion()).equals("N/A")) {
                this.errMsg = ZipUtils.lang.entxt("COMPA_FAIL_VERSION", uc.getTargetVersion());
                return false;
            }
            // The value is wrapped in single quotes as it is written into the pfile.
            final String parameterValue = "'"
                    + Utilities.getDefaultCompatible(uc.getTargetVersion()) + "'";

            try {
                // The existing compatible entry is replaced in place. If updateParameterValue
                // reports none was updated, the parameter is appended instead.
                if (!pfAfterUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                    pfAfterUpgPFile.addParameterToPFile(parameterName, parameterValue);
                }

                logger.info(ZipUtils.lang.entxt("COMPA_SUCCESS", parameterValue));
                logger.info(ZipUtils.lang.entxt("END"));

            } catch (final Exception e) {
                logger.error(ZipUtils.lang.entxt("COMPA_FAIL", e.getMessage()));
                logger.info(ZipUtils.lang.entxt("END"));
                logger.info(ZipUtils.lang.entxt("STOP"));
                this.errMsg = ZipUtils.lang.entxt("COMPA_FAIL", e.getMessage());
                result = false;
            }
        }
        return result;
    }

    public String getErrorMsg() {
        return this.errMsg;
    }
}
