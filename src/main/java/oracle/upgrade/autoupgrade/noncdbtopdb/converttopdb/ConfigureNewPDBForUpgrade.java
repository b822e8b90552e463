/*
 * Opens the newly created target PDB in upgrade mode on the target CDB connection, as a drain
 * step. Any SQL failure is logged and reported as ERROR3000.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

public class ConfigureNewPDBForUpgrade extends AbstractNonCDBToPDB implements DrainStep {
    /**
     * This field hides the inherited conName, which is CDB$ROOT outside the unplug case, so the
     * statement runs inside the target PDB and not in the root.
     */
    private final String conName;

    public ConfigureNewPDBForUpgrade(NonCDBToPDBProperties properties) {
        super(properties);
        this.conName = properties.getTargetPdbName();
    }

    @Override
    public void action() throws AutoUpgException {
        upgLogger.info(lang.entxt("CNPU_M1", conName));

        try {
            getExecuteSql(true).quickSQL(conName, "alter pluggable database open upgrade;", false);
        } catch (SQLException e) {
            upgLogger.error(e.getMessage(), e);
            throw new AutoUpgException(Constants.ERROR3000);
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CNPU_M2");
    }
}
