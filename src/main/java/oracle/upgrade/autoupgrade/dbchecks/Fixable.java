/*
 * A fixups stage, run by one call to executeFixups.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A fixups stage.
 */
interface Fixable {

    void executeFixups() throws AutoUpgException;
}
