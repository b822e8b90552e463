/*
 * Writes a SQL*Plus script into the temp directory and runs it through execScript, with the log
 * going to the base directory of the conversion properties.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;

/**
 * Runs noncdb_to_pdb.sql of the target home in the new PDB, then closes and opens that PDB so it
 * allows logins; the output is logged in the stage directory.
 */
public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {
    private final String targetPdbName;
    private final Path script;
    private final Path log;

    public NonCDBToPDBSQL(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        // For the database SALES and the target PDB1, this gives noncdbtopdb_sales_PDB1.sql and
        // noncdbtopdb_sales_PDB1.log; only the database name is lowercased.
        String name = "noncdbtopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName;
        this.script = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), name + ".sql");
        this.log = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), name + ".log");
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("NONCDB_TO_PDB_SQL_MSG"), lang.txt("NONCDB_TO_PDB_SQL", targetPdbName, log));
        upgLogger.info(lang.entxt("NONCDB_TO_PDB_SQL", targetPdbName, log));
        // The container is set again after the called script so that CLOSE and OPEN act on the new
        // PDB, whatever container that script leaves the session in. The PDB name is
        // double-quoted, so its case is kept, and the closing empty element ends the script with a
        // newline.
        String content = String.join(Constants.NEW_LINE,
                "ALTER SESSION SET CONTAINER=\"" + targetPdbName + "\";",
                "@" + Paths.get(upgcfg.getTargetHome(), "rdbms", "admin", "noncdb_to_pdb.sql"),
                "ALTER SESSION SET CONTAINER=\"" + targetPdbName + "\";",
                "ALTER PLUGGABLE DATABASE CLOSE;",
                "ALTER PLUGGABLE DATABASE OPEN;",
                "");
        // createFileWithContent has already logged the write failure; the error carries only the
        // script path.
        if (!NonCDBToPDBHelper.createFileWithContent(script, content, upgLogger)) {
            throw new AutoUpgException(Constants.ERROR3000 + '#' + script);
        }
        // Output lines that match IGNORE_ERRORS do not make the task fail.
        execScript(script, log, ErrConstants.IGNORE_ERRORS.getRegex(), Constants.ERROR3000, false);
    }
}
