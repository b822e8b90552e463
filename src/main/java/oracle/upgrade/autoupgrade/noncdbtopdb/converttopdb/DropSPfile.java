/*
 * Stops the original database and then deletes its spfile; the file sits in the target home's
 * configuration folder and is named after the SID, so a database whose SID is ORCL loses
 * spfileORCL.ora.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

/**
 * Shuts the converted database down and removes its spfile from the target home, so that it
 * cannot be started again beside its PDB.
 */
public class DropSPfile extends AbstractNonCDBToPDB {

    public DropSPfile(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // The folder is the target Oracle base config path with pfileForTZUpgPath appended as
        // plain text.
        Path spfile = Paths.get(upgcfg.getTargetOracleBaseConfig() + Constants.pfileForTZUpgPath,
                "spfile" + upgcfg.getSID() + ".ora");
        updateMessageAndDetails(lang.txt("DROP_SPFILE_MSG"), lang.txt("DROP_SPFILE", spfile));
        upgLogger.info(lang.entxt("DROP_SPFILE", spfile));
        // The delete runs only after shutDownDatabase returns.
        getDatabase(false).shutDownDatabase();
        try {
            // deleteIfExists makes an absent file no error, so running the task again still
            // succeeds.
            Files.deleteIfExists(spfile);
        } catch (IOException e) {
            // An I/O failure is raised as ERROR3000 with the exception message after '#'.
            throw new AutoUpgException(Constants.ERROR3000 + '#' + e.getMessage());
        }
    }
}
