/*
 * Creates, drops and flashes back to a guaranteed restore point for one job's database, always
 * under the single name built by getGRPName. The constructor picks a source-home or target-home
 * SQL executor and looks up the job's progress entries, which may be absent. createGRP checks
 * ARCHIVELOG mode and a recovery file destination, drops any point of the same name, creates the
 * new one, then records it and reports to progress and the JSON status. restoreGRP requires the
 * database to be mounted before running the flashback. Failures reach callers as AutoUpgException
 * carrying a Constants error code.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageGRPProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Handle operations related to GRP (Guaranteed Restore Point)
 */
public class Grp extends BackBone {
    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final ManageStatus manageStatus;
    /**
     * Computed once in the constructor, so create, drop and restore all act on the same restore
     * point name.
     */
    private final String grpName;
    private final AutoJobProgress progress;
    private final StageGRPProgress grpProgress;

    /**
     * useSource selects the executor built from the source side of the configuration; otherwise
     * the target side is used, so the same class can run before or after the home switch.
     */
    public Grp(final UpgradeConfig uc, final UpgLogger logger, final int jobId,
               final boolean useSource) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.manageStatus = ManageStatus.getInstance();
        if (useSource) {
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }
        grpName = getGRPName(uc);
        // The job is looked up by SID; when no progress entry exists, both progress fields stay
        // null and updateProgress becomes a no-op.
        progress = (AutoJobProgress)manageStatus.getManageProgress().getProgress().getJob(uc.getSID());
        if (progress != null) {
            grpProgress = (StageGRPProgress)progress.getStageProgress(Stage.GRP.name());
        } else {
            grpProgress = null;
        }
    }

    /**
     * Create a GRP (Guaranteed Restore Point)
     * @param xConName Container to create the GRP
     * @throws AutoUpgException if GRP creation fails or can't be done
     */
    public void createGRP(String xConName)
            throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // This first check uses the name as passed; the name is upper-cased only afterwards, and
        // the same check runs again inside isDbReadyToCreateGrp.
        if (!isDbInArchiveMode(xConName)) {
            throw new AutoUpgException(Constants.ERROR2005 + "#"  + lang.entxt("CANNOT_CREATE_GRP_ERROR"));
        }
        this.updateProgress(StageGRPProgress.GRP_RUNNING, "");
        xConName = xConName.toUpperCase();
        if (!this.isDbReadyToCreateGrp(xConName)) {
            throw new AutoUpgException(Constants.ERROR1402);
        }
        // Dropping first removes a leftover point with the same name, which would otherwise make
        // the CREATE fail; dropGRP treats a missing point as success.
        if (!this.dropGRP(xConName)) {
            throw new AutoUpgException(Constants.ERROR1403);
        }
        final String sqlCode = "CREATE RESTORE POINT " + grpName + " GUARANTEE FLASHBACK DATABASE;";
        try {
            sql.quickSQL(xConName, sqlCode);
        } catch (SQLException e) {
            String errMessage;
            String errAUException;
            // Failures whose message contains ORA-38708 get the space-related message key and
            // ERROR2004; any other SQL error maps to ERROR2000.
            if (e.getMessage().contains("ORA-38708")) {
                errMessage = "GRP_CREATION_FAILED_SPACE";
                errAUException = Constants.ERROR2004;
            } else {
                errMessage = "GRP_CREATION_FAILED";
                errAUException = Constants.ERROR2000;
            }
            logger.errorBoth(lang.entxt(errMessage, xConName), e);
            logger.debug(lang.entxt("SQLEXCEPTION") + e.getMessage());
            this.updateDetails(lang.txt(errMessage, xConName));
            this.updateProgress(StageGRPProgress.GRP_RUNNING, e.getMessage());
            // Writes a failed GRP stage entry, with 1 as the result code and the raw SQL message
            // as detail, before throwing, so the status file shows the failure even though the
            // caller only sees the error code.
            this.manageStatus.writeJsonStatus(
                    logger,
                    uc.getSID(),
                    Stage.GRP.name(),
                    1,
                    null,
                    lang.entxt(errMessage, xConName),
                    lang.txt("NONE"),
                    lang.txt("NONE"),
                    true,
                    e.getMessage());
            throw new AutoUpgException(errAUException);
        }
        logger.info(lang.entxt("GRP_ADD",
                grpName,
                getJob().getJobId()));
        // Recorded only after the CREATE succeeds, so the stored name always refers to a point
        // that was actually created.
        this.addGrpName(xConName, grpName);

        this.updateProgress(StageGRPProgress.GRP_COMPLETED, "");
        // Success is reported with code 0 and the RETURN_SUCCESS text, mirroring the failure call
        // above.
        this.manageStatus.writeJsonStatus(
                logger,
                uc.getSID(),
                Stage.GRP.name(),
                0,
                null,
                lang.txt("NONE"),
                lang.txt("NONE"),
                lang.txt("RETURN_SUCCESS"),
                false,
                lang.txt("NONE"));
        logger.info(
                lang.entxt("GRP_CREATION_SUCCESSFUL", xConName, grpName),
                lang.txt("GRP_CREATION_SUCCESSFUL", xConName, grpName)
        );
        this.updateDetails(lang.txt("GRP_CREATION_SUCCESSFUL"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Get the list of restore point names for the current database
     *
     * @return list of restore points
     */
    private List<String> getGrps() {
        // Lists restore points oldest first; a null container lets the executor run the query
        // without naming a container.
        final String query =
                "select name from sys.v$restore_point order by time asc;";
        List<String> result = new ArrayList<>();
        try {
            // On SQL failure the empty list created above is returned, so callers get an empty
            // list and never null.
            result = sql.quickSQL(null, query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"));
            logger.debug(e.getMessage());
        }
        return result;
    }

    /**
     * Restore the guaranteed restore point associated with the database
     *
     * @throws AutoUpgException In case of error
     */
    void restoreGRP(String xConName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The current list of restore points is logged only for diagnosis; the flashback always
        // targets grpName regardless of what the list holds.
        logger.info(lang.entxt("REST_GRPS_FOUND", getGrps().toString(),
                getJob().getJobId(), uc.getSID()));
        final String recoverSql = "flashback database to restore point " + grpName + ";";
        try {
            if (!isDbReadyToRestoreGrp(uc, xConName)) {
                throw new AutoUpgException(Constants.ERROR2002);
            }
            final long maxWait = 3600000L;  // 1 hour wait
            // Passes an explicit one-hour limit (3,600,000 ms), since a flashback can run far
            // longer than an ordinary statement.
            sql.quickSQL(xConName, recoverSql, maxWait);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_RECOVER_FAILED"), e,
                    lang.txt("GRP_RECOVER_FAILED"));
            logger.debug(lang.entxt("GRP_RECOVER_FAILED"));
            throw new AutoUpgException(Constants.ERROR2002);
        }
        logger.info(
                lang.entxt("GRP_RECOVER_SUCCESSFUL", xConName, grpName),
                lang.txt("GRP_RECOVER_SUCCESSFUL", xConName, grpName)
        );
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Assess if DB is ready to restore a GRP.
     *
     * @param uc       Upgrade Configuration file
     * @param xConName Container to restore the GRP
     * @return true if ready to recover
     * @throws AutoUpgException in case of PDB container is invalid
     */
    private boolean isDbReadyToRestoreGrp(UpgradeConfig uc, String xConName)
            throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // In a CDB only the root container is accepted; any other container name is rejected
        // before the database status is read.
        if (uc.isCdb() && !xConName.equals(UpgradeConfig.ROOT)) {
            throw new AutoUpgException(Constants.ERROR2003);
        }
        final Database database = Database.useSource(logger, uc, getJob().getStageName());
        final DBStatus dbStatus = database.getDbStatus();
        // The status is read through the source-side Database for the job's current stage;
        // anything other than MOUNTED blocks the flashback.
        if (dbStatus != DBStatus.MOUNTED) {
            logger.warn(lang.entxt("GRP_RECOVER_INV_DB_SATE",
                    xConName),
                    lang.txt("GRP_RECOVER_INV_DB_SATE", xConName)
            );
            logger.debug(xConName + " is not ready to recover");
            logger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR2003);
        }
        // When the container counts as a PDB for the GRP stage or is PDB$SEED, the root must also
        // be open READ WRITE and that container mounted.
        if (uc.isCdb() && (uc.isContainerPDB(xConName, Stage.GRP)
                || xConName.equals("PDB$SEED"))) {
            DBOpenMode rootStatus;
            DBStatus conStatus;
            try {
                rootStatus = database.getDbOpenMode();
                conStatus = database.getDbStatus(xConName);
            } catch (AutoUpgException e) {
                logger.error(lang.entxt("INVALID_CONTAINER", xConName),
                        lang.txt("INVALID_CONTAINER", xConName));
                throw new AutoUpgException(Constants.ERROR2003);
            }
            logger.debug("CDB$ROOT [" + rootStatus + "] " + xConName
                    + "[" + conStatus + "]");
            if (rootStatus != DBOpenMode.READ_WRITE
                    || conStatus != DBStatus.MOUNTED) {
                logger.warn(lang.entxt("GRP_RECOVER_INV_SATE",
                        rootStatus, xConName, conStatus));
                logger.info(lang.entxt("STOP"));
                throw new AutoUpgException(Constants.ERROR2003);
            }
        }
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Drop guaranteed restore points
     *
     * @param xConName Container to drop GRP
     * @return True if successful dropped
     * @throws AutoUpgException Throws if it fails to remove GRP
     */
    public boolean dropGRP(String xConName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        xConName = xConName.toUpperCase();
        // The anonymous block ignores SQLCODE -38780, described in its own comment as a missing
        // restore point, and re-raises every other error, so dropping a nonexistent point counts
        // as success.
        final String sqlCode = String.join("\n",
                "BEGIN",
                "   EXECUTE IMMEDIATE 'DROP RESTORE POINT " + grpName + "';",
                "EXCEPTION WHEN OTHERS THEN",
                "   IF SQLCODE = -38780 THEN",
                "     NULL;-- RESTORE POINT DOES NOT EXIST.",
                "   ELSE",
                "     RAISE;",
                "   END IF;",
                "END;",
                "/");
        try {
            sql.quickSQL(xConName, sqlCode);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_REMOVAL_FAILED", xConName, grpName), e,
                    lang.txt("GRP_REMOVAL_FAILED", xConName, grpName));
            // Stores the failure text as the job message before throwing ERROR2001; createGRP
            // turns this into ERROR1403.
            this.updateMessage(lang.txt("GRP_REMOVAL_FAILED", xConName, grpName));
            throw new AutoUpgException(Constants.ERROR2001);
        }
        this.rmGrpName(xConName);
        logger.info(
                lang.entxt("GRP_REMOVAL_SUCCESSFUL", xConName, grpName),
                lang.txt("GRP_REMOVAL_SUCCESSFUL", xConName, grpName)
        );
        this.updateDetails(lang.txt("GRP_REMOVAL_SUCCESSFUL", xConName, grpName));
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Assess if DB is ready to create GRP
     *
     * @param xConName Container to create the GRP
     * @return true if ready to create the GRP
     */
    private boolean isDbReadyToCreateGrp(String xConName) {
        if (!isDbInArchiveMode(xConName)) {
            return false;
        }
        return this.isRecoveryFileDest(xConName);
    }

    /**
     * Check if DB is in archive mode
     *
     * @param xConName Container to check
     * @return True if it is in ARCHIVELOG mode
     */
    private boolean isDbInArchiveMode(String xConName) {
        final String sqlCode = "select log_mode from sys.v$database;";
        // A null result, from a failed or empty query, is treated the same as a non-ARCHIVELOG
        // mode.
        final String log_mode = this.sql.simpleQueryNoError(xConName, sqlCode);
        boolean isRetStat;
        if (log_mode == null || !log_mode.equals("ARCHIVELOG")) {
            isRetStat = false;
            logger.error(lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"),
                    lang.txt("GRP_IS_NOT_READY_TO_BE_CREATED"));
        } else {
            isRetStat = true;
        }
        return isRetStat;
    }

    /**
     * Assess if recovery file dest is not null
     *
     * @param xConName Container to check
     * @return true if recovery file dest is not null
     */
    private boolean isRecoveryFileDest(String xConName) {
        // The count comes back as text, so "0" or a null result means no recovery file destination
        // is configured and creation is refused.
        final String recoveryFileDest = this.sql.simpleQueryNoError(xConName,
                "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;");
        boolean isRetStat;
        if (recoveryFileDest == null || recoveryFileDest.equals("0")) {
            logger.error(lang.entxt("GRP_NO_RECOVERY_FILE_DEST"),
                    lang.txt("GRP_NO_RECOVERY_FILE_DEST"));
            isRetStat = false;
        } else {
            isRetStat = true;
        }
        return isRetStat;
    }

    /**
     * Update progress
     *
     * @param status         Status to add to progress
     * @param additionalInfo Additional information related to error
     */
    private void updateProgress(final int status, final String additionalInfo) {
        if (this.progress != null) {
            this.progress.setCurrentStage(Stage.GRP.toString());
            if (this.grpProgress != null) {
                this.grpProgress.update(status, additionalInfo);
            }
        }
    }

    /**
     * Send a kill switch to stop all SQL
     */
    public void killSwitch() {
        // Delegates to the executor, so it affects whichever SQL this instance started, including
        // a long flashback in restoreGRP.
        sql.stopAllSql();
    }

    /**
     * Generate guaranteed restore point name which contains information about
     * the database in it.
     *
     * @param uc Upgrade configuration file.
     * @return Formatted guaranteed restore point name.
     */
    public static String getGRPName(final UpgradeConfig uc) {
        return ("AUTOUPGRADE_9212_"
                + uc.getDbName()
                + uc.getSourceVersion().replace(".", "")).toUpperCase();
    }
}
