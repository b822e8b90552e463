/*
 * Runs a quick plug-in compatibility check for a non-CDB by running a describe step and then a
 * compatibility check, in that order, over the same properties object. Both entry points delete
 * the XML description file at the path held by those properties in a finally block, so the file is
 * removed whether the check passes or throws. When run as a drain step, an error whose message
 * contains ERROR3001 is ignored if the source version is older than Version.V122.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class QuickPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep {
    private final PerformDescribe performDescribe;
    private final CheckPluginCompatibility checkPluginCompatibility;

    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        performDescribe = new PerformDescribe(nonCDBToPDBProperties, false);
        checkPluginCompatibility = new CheckPluginCompatibility(nonCDBToPDBProperties);
    }

    /**
     * Same as the first constructor, except the checker gets a caller-supplied predicate that
     * decides, per violation and upgrade config, whether it counts.
     */
    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties, BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
        super(nonCDBToPDBProperties);
        performDescribe = new PerformDescribe(nonCDBToPDBProperties, false);
        checkPluginCompatibility = new CheckPluginCompatibility(nonCDBToPDBProperties, compatibilityPredicate);
    }

    /**
     * Execute a quick plugin compatibility check
     *
     * @throws AutoUpgException
     */
    @Override
    public void action() throws AutoUpgException {
        try {
            // Describe runs first so the check has a description to work on; if describe throws,
            // the check is skipped and the finally block still cleans up.
            performDescribe.action();
            checkPluginCompatibility.action();
        } finally {
            deleteXmlFile();
        }
    }

    /**
     * Runs only the description SQL instead of the full describe action, then returns the
     * checker's reportable violations; a SQLException propagates after the XML file is deleted.
     */
    public List<PluginViolation> getReportableViolations() throws SQLException {
        try {
            performDescribe.execDescriptionSQL();
            return checkPluginCompatibility.getReportableViolations();
        } finally {
            deleteXmlFile();
        }
    }

    private void deleteXmlFile() {
        File xmlFile = new File(getNonCDBToPDBProperties().getXmlDescFullPath());
        // A missing file is skipped, and a failed delete only logs a warning instead of throwing.
        if (xmlFile.exists() && !xmlFile.delete()) {
            upgLogger.warn(lang.entxt("DELETE_FILE_ERROR", xmlFile.getAbsolutePath()));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        try {
            action();
        } catch (AutoUpgException e) {
            String msg = e.getMessage();
            // A null message counts as no match, so the exception is rethrown.
            boolean descException = msg != null && msg.contains(Constants.ERROR3001);
            // For example, a source older than Version.V122 with ERROR3001 in the message returns
            // normally; the same message on a newer source, or any other error, is rethrown.
            if (descException && Utilities.cmpVersions(upgcfg.getSourceVersion(), Version.V122) < 0) {
                return;
            }
            throw e;
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
    }
}
