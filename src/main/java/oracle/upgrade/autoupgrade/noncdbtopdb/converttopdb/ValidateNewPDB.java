/*
 * Validates the PDB created by the conversion by checking that it is open and that logins are
 * allowed. action records the outcome in validationStatus and, on failure, keeps the exception.
 * getDetails and getENDetails read that state afterwards, so calling them before action reports
 * PENDING with no exception. If the job context holds skip_tde_key_import, the check is skipped
 * and the step counts as a success.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Validates new PDB creation
 */
public class ValidateNewPDB extends AbstractNonCDBToPDB implements PostUpgradeStep {

    private final String targetPdbName;
    /**
     * Starts as PENDING and is changed only by action, to SUCCESS or FAILURE.
     */
    private PostActions.PostStatus validationStatus;
    /**
     * Set only on failure; the detail methods read it only when the status is FAILURE, so it is
     * never dereferenced while null.
     */
    private Exception validationException;

    public ValidateNewPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        this.validationStatus = PostActions.PostStatus.PENDING;
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("VALIDATING_NEW_PDB", targetPdbName));
        upgLogger.info(lang.entxt("VALIDATING_NEW_PDB", targetPdbName));
        try {
            checkPdbStatus();
            validationStatus = PostActions.PostStatus.SUCCESS;
        } catch (AutoUpgException e) {
            validationStatus = PostActions.PostStatus.FAILURE;
            validationException = e;
            // The exception is rethrown after being recorded, so callers still see the failure and
            // the end message is not written.
            throw e;
        }
        updateDetails(lang.txt("END_VALIDATING_NEW_PDB", targetPdbName));
        upgLogger.info(lang.entxt("END_VALIDATING_NEW_PDB", targetPdbName));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    private void checkPdbStatus() throws AutoUpgException {
        // Only the presence of the key matters; its value is not read.
        if (getJobContext(ContextValues.skip_tde_key_import).isPresent()) {
            //TDE key import was skipped; no new PDB to validate
            return;
        }
        DBStatus dbStatus = getDatabase(true).getDbStatus(targetPdbName);
        // Any status other than OPEN fails the validation.
        if (dbStatus != DBStatus.OPEN) {
            throw new AutoUpgException(getPluginViolationExceptionMessage(Constants.ERROR3009));
        }
        DBLoginStatus dbLoginStatus = getDatabase(true).getLoginMode(targetPdbName);
        // Both checks raise the same ERROR3009, so the message does not say which check failed.
        if (dbLoginStatus != DBLoginStatus.ALLOWED) {
            throw new AutoUpgException(getPluginViolationExceptionMessage(Constants.ERROR3009));
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("VALIDATING_NEW_PDB_MSG");
    }

    @Override
    public String getDetails() {
        // The status name is itself used as a message key; for example, SUCCESS is looked up with
        // lang.txt("SUCCESS").
        String exceptionDetails = validationStatus == PostActions.PostStatus.FAILURE ? validationException.toString() : lang.txt("NONE");
        return lang.txt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.txt(validationStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        // English-only variant of getDetails, built the same way with entxt lookups.
        String exceptionDetails = validationStatus == PostActions.PostStatus.FAILURE ? validationException.toString() : lang.entxt("NONE");
        return lang.entxt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.entxt(validationStatus.name()), exceptionDetails);
    }

}
