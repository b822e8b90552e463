/*
 * Turns an application root into an ordinary PDB inside the target CDB, and only does so when the
 * plug-in violations show that the conversion is still pending. action first counts pending
 * app-root-to-PDB violations through queryResultCount and returns early when there are none.
 * Otherwise it writes a generated SQL script to the temp directory and runs it in CDB$ROOT through
 * execScript, which spools output to the log path. A failed script write raises ERROR3000, and any
 * error line in the script output raises ERROR3010 followed by the first captured error.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AppRootToPdb extends AbstractNonCDBToPDB {
    private final String targetPdbName;
    private final Path appRootScript;
    private final Path appRootLog;

    public AppRootToPdb(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        // Both names combine the lower-cased database name and the PDB name as typed, so database
        // ORCL with PDB pdb1 gives approottopdb_orcl_pdb1 with the SQL or LOG file-type suffix.
        this.appRootScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
                "approottopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.SQL);
        this.appRootLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "approottopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.LOG);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("EXECUTING_APP_ROOT_TO_PDB_MSG"), lang.txt("EXECUTING_APP_ROOT_TO_PDB"));
        upgLogger.info(lang.entxt("EXECUTING_APP_ROOT_TO_PDB"));

        if (!appRootScriptPending()) {
            upgLogger.infoBoth("APP_ROOT_TO_PDB_NOT_NEEDED");
            return;
        }

        boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(appRootScript, getScriptContent(), upgLogger);
        if (contentWritten && Files.exists(appRootScript)) {
            // The unmatchable pattern means no output line is treated as ignorable, so every error
            // line reaches errorList, and passing false keeps the plug-in violations report out of
            // the exception message.
            execScript(appRootScript, appRootLog, unmatchablePattern,
                    oracle.upgrade.commons.context.Constants.ERROR3010, false);
        } else {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
    }

    private boolean appRootScriptPending() throws AutoUpgException {
        // queryResultCount reads violations of every status, so this predicate checks for PENDING
        // itself to skip conversions already resolved.
        final BiPredicate<PluginViolation, UpgradeConfig> predicate =
                (violation, uc) -> violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB)
                        && violation.getStatus() == PluginViolation.Status.PENDING;
        return queryResultCount(predicate) > 0;
    }

    private String getScriptContent() {
        // Placeholders are filled in order as spool file, PDB name, target home and PDB name
        // again. The container is set a second time so the close and open act on the converted
        // PDB, and the trailing empty element ends the script with a newline.
        String appRootScriptContentPreFormat = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
                "spool %s",
                "alter session set container=\"%s\";",
                "start %s/rdbms/admin/approot_to_pdb.sql",
                "alter session set container=\"%s\";",
                "alter pluggable database close;",
                "alter pluggable database open;",
                "spool off",
                ""
        );

        return String.format(
                appRootScriptContentPreFormat,
                appRootLog.toString(),
                targetPdbName,
                upgcfg.getTargetHome(),
                targetPdbName
        );
    }
}
