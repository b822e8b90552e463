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
 * Plugs the described database into the target CDB under its target name, with the copy clause
 * of the entry (COPY alone when none is set), and opens the new PDB. A PDB plugged in before the
 * upgrade stays mounted: the drain opens it in upgrade mode.
 */
public class CreatePluggableDatabase extends AbstractNonCDBToPDB {
    private final String targetPdbName;
    private final Path script;
    private final Path log;

    public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        String name = "createpdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName;
        this.script = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), name + ".sql");
        this.log = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), name + ".log");
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("CREATE_PDB_MSG"), lang.txt("CREATE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        upgLogger.info(lang.entxt("CREATE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        String pdb = "\"" + targetPdbName + "\"";
        String content = String.join(Constants.NEW_LINE,
                "CREATE PLUGGABLE DATABASE " + pdb + " USING '"
                        + getNonCDBToPDBProperties().getXmlDescFullPath().replace("'", "''") + "' COPY"
                        + getPdbOptions().getCopyOption().map(o -> " " + o).orElse("") + ";",
                upgcfg.getWorkOption().pluginBeforeUpgrade() ? "" : "ALTER PLUGGABLE DATABASE " + pdb + " OPEN;",
                "");
        if (!NonCDBToPDBHelper.createFileWithContent(script, content, upgLogger)) {
            throw new AutoUpgException(Constants.ERROR3000 + '#' + script);
        }
        // Opening a plugged-in non-CDB before its conversion warns "PDB altered with errors".
        execScript(script, log, ErrConstants.IGNORE_ERRORS.getRegex(), Constants.ERROR3000, false);
    }
}
