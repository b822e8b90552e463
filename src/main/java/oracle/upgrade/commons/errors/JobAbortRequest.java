package oracle.upgrade.commons.errors;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Thrown when a stop request ends a checks or fixups stage before its work is done. It is an
 * AutoUpgException, so it leaves through methods that declare only that.
 */
public class JobAbortRequest extends AutoUpgException {

    private static final long serialVersionUID = 1L;

    public JobAbortRequest() {
        super("Job abort requested");
    }
}
