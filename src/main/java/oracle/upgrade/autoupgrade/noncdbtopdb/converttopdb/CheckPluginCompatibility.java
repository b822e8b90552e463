/*
 * Checks whether the described PDB can be plugged into the target CDB, as a drain step. It runs
 * DBMS_PDB.CHECK_PLUG_COMPATIBILITY with the XML descriptor and PDB name, reads the ERROR rows of
 * PDB_PLUG_IN_VIOLATIONS for that PDB, and keeps only those that pass compatibilityPredicate. The
 * step fails with ERROR3003 only when the check answers NO and at least one pending row survives
 * the filter. Other steps build it with their own predicate and call getQueryResults to count
 * matching violations of any status, without running the check.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/*
 * This class manages the plugin compatibility. This is a drain step.
 */
public class CheckPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep {
    private final String targetPdbName;
    private final String xmlDescFullPath;
    private final BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate;
    /**
     * A violation counts unless its cause is a version mismatch or app-root-to-PDB conversion. A
     * SQLPATCH violation counts only when cmpVersions ranks the source version above the target
     * version.
     */
    public static final BiPredicate<PluginViolation, UpgradeConfig> DEFAULT_PREDICATE = (violation, uc) ->
            !violation.hasCause(PluginViolation.PluginCause.VERSION_MISMATCH)
                    && !violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB)
                    && (!violation.hasCause(PluginViolation.PluginCause.SQLPATCH)
                    || (Utilities.cmpVersions(uc.getSourceVersion(), uc.getTargetVersion()) > 0));

    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties, BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
        super(nonCDBToPDBProperties);
        this.xmlDescFullPath = getNonCDBToPDBProperties().getXmlDescFullPath();
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        // A null predicate falls back to the default filter, so the filtering step never has a
        // null predicate to test.
        this.compatibilityPredicate = compatibilityPredicate != null ? compatibilityPredicate : DEFAULT_PREDICATE;
    }

    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this(nonCDBToPDBProperties, DEFAULT_PREDICATE);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN", xmlDescFullPath));
        execCheckPlugIn();
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_OK"));
        updateDetails(lang.txt("END_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("END_PLUG_IN_MSG"));
    }

    /**
     * Execute the procedure for checking the plugin compatibility.
     *
     * @throws AutoUpgException when any error while checking the plug in occurs
     */
    private void execCheckPlugIn() throws AutoUpgException {
        try {
            List<PluginViolation> violations = getReportableViolations();

            // The full violation list goes only to the log, while the exception carries just the
            // short message that names the CDB and PDB.
            if (violations.size() > 0) {
                StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
                for (PluginViolation row : violations) {
                    sb.append(row.getReportableString()).append(Constants.NEW_LINE);
                }

                upgLogger.error(lang.entxt("CHECK_PLUG_IN_FAILURE", sb.toString()));
                throw new AutoUpgException(
                        Constants.ERROR3003 + '#' + lang.txt("CHECK_PLUG_IN_NOT_OK", upgcfg.getTargetCdb(), targetPdbName));
            }
        } catch (SQLException e) {
            // Failures in either the check block or the violations query end up here as ERROR3000,
            // with the SQL message after the separator.
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(
                    Constants.ERROR3000 + '#' + e.getMessage());
        }
    }

    /**
     * Returns a non-empty list only when both signals agree. If the check says YES, any leftover
     * violations are ignored, and if it says NO but every pending violation is filtered out, the
     * result is empty and the step passes.
     */
    List<PluginViolation> getReportableViolations() throws SQLException {
        String chkPlugIn = getExecuteSql(true).simpleQuery(getChkPlgStmt());
        upgLogger.info(lang.entxt("CHECK_PLUGIN_COMPATIBILITY", chkPlugIn));
        List<PluginViolation> plugInViolations = getPDBPlugInViolations(true);
        List<PluginViolation> nonIgnorableViolations = getNonIgnorableViolations(plugInViolations);
        if (nonIgnorableViolations.size() > 0 && chkPlugIn.equals("NO")) {
            return nonIgnorableViolations;
        } else {
            return Collections.emptyList();
        }
    }

    /*
     * Returns the non ignorable violations, pending or not.
     */
    List<PluginViolation> getQueryResults() throws SQLException {
        List<PluginViolation> plugInViolations = getPDBPlugInViolations(false);
        return getNonIgnorableViolations(plugInViolations);
    }

    private List<PluginViolation> getNonIgnorableViolations(List<PluginViolation> plugInViolations) {
        List<PluginViolation> nonIgnorableViolations = new ArrayList<>();
        for (PluginViolation violation : plugInViolations) {
            String reportableString = violation.getReportableString();

            // A false predicate marks the violation as ignorable, so it is only logged and not
            // returned.
            if (!compatibilityPredicate.test(violation, upgcfg)) {
                upgLogger.info(lang.entxt("NCP_M2", reportableString));
            } else {
                upgLogger.info(lang.entxt("NCP_M3", reportableString));
                nonIgnorableViolations.add(violation);
            }
        }

        upgLogger.info(lang.entxt("NCP_M4", nonIgnorableViolations.size()));
        return nonIgnorableViolations;
    }

    /**
     * It returns the plug in compatibility statement for fetching the DBMS
     * statement
     *
     * @return compatibility statement
     */
    private String getChkPlgStmt() {
        // Quotes are doubled so the values stay inside the PL/SQL literals
        String quotedDescPath = xmlDescFullPath == null ? null : xmlDescFullPath.replace("'", "''");
        String quotedPdbName = targetPdbName == null ? null : targetPdbName.replace("'", "''");
        // SERVEROUTPUT ON lets the PUT_LINE result come back to simpleQuery, and the slash runs
        // the anonymous block, so the query yields a single YES or NO line.
        return String.join(Constants.NEW_LINE,
                "SET feedback off SERVEROUTPUT ON",
                "DECLARE",
                "  compatibleOK  boolean ;",
                "  compatibleStr VARCHAR2(3) ;",
                "BEGIN",
                "  compatibleOK  := DBMS_PDB.CHECK_PLUG_COMPATIBILITY(pdb_descr_file => '" + quotedDescPath + "', pdb_name => '" + quotedPdbName + "');",
                "  compatibleStr := (CASE when compatibleOK then 'YES' else 'NO' end);",
                "",
                "  DBMS_OUTPUT.PUT_LINE(compatibleStr);",
                "END;",
                "/",
                ""
        );
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
    }
}
