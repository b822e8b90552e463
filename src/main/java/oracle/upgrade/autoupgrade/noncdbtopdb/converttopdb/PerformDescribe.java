package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Writes the XML description of the original database with DBMS_PDB.DESCRIBE. For the real
 * plug-in the database is first opened read only, as the plug-in copies it from there; the quick
 * check describes it as it runs.
 */
public class PerformDescribe extends AbstractNonCDBToPDB {
    private final boolean plugIn;

    public PerformDescribe(NonCDBToPDBProperties nonCDBToPDBProperties, boolean plugIn) {
        super(nonCDBToPDBProperties);
        this.plugIn = plugIn;
    }

    @Override
    public void action() throws AutoUpgException {
        String xml = getNonCDBToPDBProperties().getXmlDescFullPath();
        updateMessageAndDetails(lang.txt("DESCRIBE_DB_MSG"), lang.txt("DESCRIBE_DB", upgcfg.getSID(), xml));
        upgLogger.info(lang.entxt("DESCRIBE_DB", upgcfg.getSID(), xml));
        try {
            if (plugIn) {
                openReadOnly();
            }
            execDescriptionSQL();
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3001 + '#' + e.getMessage());
        }
    }

    /** Restarts the original database read only unless it is open so already. */
    private void openReadOnly() throws AutoUpgException, SQLException {
        Database db = getDatabase(false);
        if (db.getDbOpenMode() != DBOpenMode.READ_ONLY) {
            db.shutDownDatabase();
            getExecuteSql(false).quickSQL(null, "STARTUP OPEN READ ONLY", true);
        }
    }

    /**
     * Runs DBMS_PDB.DESCRIBE of the original database into the XML file of the conversion.
     */
    void execDescriptionSQL() throws SQLException {
        String xml = getNonCDBToPDBProperties().getXmlDescFullPath().replace("'", "''");
        getExecuteSql(false).quickSQL(String.join(Constants.NEW_LINE,
                "BEGIN",
                "  DBMS_PDB.DESCRIBE(pdb_descr_file => '" + xml + "');",
                "END;",
                "/"));
    }
}
