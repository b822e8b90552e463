package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Removes the clusterware registration of the plugged-in database through the source home's
 * srvctl; a failure is reported in the job status, not raised.
 */
public class RemoveRACFromSource extends AbstractNonCDBToPDB {

    public RemoveRACFromSource(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("REMOVE_RAC_SOURCE_MSG"), lang.txt("REMOVE_RAC_SOURCE", upgcfg.getDbName()));
        upgLogger.info(lang.entxt("REMOVE_RAC_SOURCE", upgcfg.getDbName()));
        DispatcherHelperEngine.removeRACSource(new DispatcherHelper.DispatcherHelperBuilder()
                .db(getDatabase(false)).uc(upgcfg).logger(upgLogger).job(getJob().getJobId())
                .stage(stage.name()).build());
    }
}
