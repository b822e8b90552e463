package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

/**
 * Removes the oratab line of the plugged-in database; Oratab keeps the line in the job context so
 * that a restore can add it again.
 */
public class OratabEntryRemoval extends AbstractNonCDBToPDB {

    public OratabEntryRemoval(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        Oratab oratab = Oratab.removeSourceEntry(getJob(), upgcfg, upgLogger);
        updateMessageAndDetails(oratab.getMessage(), lang.txt("ORATAB_REMOVE", upgcfg.getSID()));
        upgLogger.info(lang.entxt("ORATAB_REMOVE", upgcfg.getSID()));
        oratab.executeStep();
        if (!oratab.isSuccessful()) {
            throw new AutoUpgException(Constants.ERROR3008 + '#' + oratab.getENDetails());
        }
    }
}
