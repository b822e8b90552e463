package oracle.upgrade.autoupgrade.postupgrade;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Makes the spfile that the database starts with from the target home, from the after-upgrade
 * pfile: in the target home's default place, or for a clusterware database where its instances
 * keep their spfile, which is then recorded as RAC_CREATED_SPFILE_IN_TARGET for the restore.
 */
public class CreateFinalSpfile extends AbstractPostUpgradeStep {

    public CreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, "FINAL_SPFILE");
    }

    @Override
    protected void run() throws AutoUpgException {
        boolean rac = uc.getRACInfo().isClusterwareResource();
        String spfile = rac ? SpFileUtils.getCurrentInstance(uc).getSpfile() : null;
        String statement = "CREATE SPFILE" + (spfile == null ? "" : "='" + spfile.replace("'", "''") + "'")
                + " FROM PFILE='" + PFileLocation.getAfterPFileLocation(uc).replace("'", "''") + "';";
        logger.info(lang.entxt("FINAL_SPFILE_START", statement));
        try {
            ExecuteSql.execFromTarget(logger, uc).quickSQL(null, statement, true);
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e.getMessage(), e);
        }
        if (rac) {
            addJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name(), spfile == null ? "" : spfile);
        }
    }
}
