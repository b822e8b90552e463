package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

/**
 * On Windows, deletes the service of the plugged-in database, which no longer runs on its own;
 * nothing to do elsewhere.
 */
public class WindowServices extends AbstractNonCDBToPDB {

    public WindowServices(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        if (Constants.IS_WINDOWS) {
            upgLogger.info(lang.entxt("DELETE_WINDOWS_SERVICE", upgcfg.getSID()));
            DispUtils.deleteWindowsService(getDatabase(false), upgcfg, upgLogger, getJob().getJobId());
        }
    }
}
