package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A post-upgrade step with one status: PENDING until it runs, then SUCCESS, or FAILURE with the
 * exception that ended it. Its texts are the Language keys &lt;key&gt;_MSG and &lt;key&gt;_DETAILS
 * (database name, status, exception details).
 */
public abstract class AbstractPostUpgradeStep extends BackBone implements PostUpgradeStep {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    private final String key;
    private PostActions.PostStatus status = PostActions.PostStatus.PENDING;
    private AutoUpgException exception;

    protected AbstractPostUpgradeStep(UpgradeConfig uc, UpgLogger logger, int jobId, String key) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.key = key;
    }

    /** The work of the step; a failure is an AutoUpgException with the step's error code. */
    protected abstract void run() throws AutoUpgException;

    @Override
    public void executeStep() throws AutoUpgException {
        try {
            run();
            status = PostActions.PostStatus.SUCCESS;
        } catch (AutoUpgException e) {
            status = PostActions.PostStatus.FAILURE;
            exception = e;
            logger.error(lang.entxt(key + "_FAIL", e.getMessage()), e, lang.txt(key + "_FAIL", e.getMessage()));
            throw e;
        }
    }

    @Override
    public String getMessage() {
        return lang.txt(key + "_MSG");
    }

    @Override
    public String getDetails() {
        return lang.txt(key + "_DETAILS", uc == null ? "" : uc.getDbName(), lang.txt(status.name()),
                exception == null ? lang.txt("NONE") : exception.toString());
    }

    @Override
    public String getENDetails() {
        return lang.entxt(key + "_DETAILS", uc == null ? "" : uc.getDbName(), lang.entxt(status.name()),
                exception == null ? lang.entxt("NONE") : exception.toString());
    }
}
