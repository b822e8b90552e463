package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

/**
 * Moves the TDE master keys of the original database into the new PDB when that database has a
 * keystore: they are exported with a one-time secret to a file beside the description and
 * imported in the PDB, both through the keystores' external store. When the original database
 * does not answer, the import is skipped and recorded as skip_tde_key_import, so that the PDB,
 * which may lack its keys, is not validated.
 */
public class ImportTDEKeys extends AbstractNonCDBToPDB {
    private final String targetPdbName;

    public ImportTDEKeys(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("TDE_IMPORT_MSG"), lang.txt("TDE_IMPORT", targetPdbName));
        String keystores;
        try {
            keystores = getExecuteSql(false).simpleQuery(
                    "SELECT COUNT(*) FROM V$ENCRYPTION_WALLET WHERE STATUS <> 'NOT_AVAILABLE';");
        } catch (SQLException e) {
            upgLogger.warn(lang.entxt("TDE_IMPORT_SKIPPED", upgcfg.getSID(), e.getMessage()),
                    lang.txt("TDE_IMPORT_SKIPPED", upgcfg.getSID(), e.getMessage()));
            addJobContext(ContextValues.skip_tde_key_import.name(), targetPdbName);
            return;
        }
        if (keystores.equals("0")) {
            upgLogger.info(lang.entxt("TDE_NO_KEYSTORE", upgcfg.getSID()));
            return;
        }
        upgLogger.info(lang.entxt("TDE_IMPORT", targetPdbName));
        File keys = new File(getNonCDBToPDBProperties().getXmlDescFullPath() + ".exp");
        String secret = " WITH SECRET \"" + UUID.randomUUID() + "\" ";
        String file = " '" + keys.getPath().replace("'", "''") + "' FORCE KEYSTORE IDENTIFIED BY EXTERNAL STORE";
        try {
            getExecuteSql(false).quickSQL(null, "ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS" + secret + "TO" + file + ";", true);
            getExecuteSql(true).quickSQL(targetPdbName,
                    "ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS" + secret + "FROM" + file + " WITH BACKUP;", true);
        } catch (SQLException e) {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getMessage()), e);
            throw new AutoUpgException(Constants.ERROR3000 + '#' + e.getMessage());
        } finally {
            if (keys.exists() && !keys.delete()) {
                upgLogger.warn(lang.entxt("DELETE_FILE_ERROR", keys.getAbsolutePath()));
            }
        }
    }
}
