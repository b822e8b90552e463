/*
 * A checks stage runs its checks, then hands over the toolbox that a fixups stage can reuse.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.errors.JobAbortRequest;

/**
 * A checks stage.
 */
interface Checkable {

    void executeChecks() throws AutoUpgException, JobAbortRequest;

    ChecksToolBox getChecksToolBox();
}
