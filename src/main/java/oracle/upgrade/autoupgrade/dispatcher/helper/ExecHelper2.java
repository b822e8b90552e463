package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Stage-free action, for the wrapper calls that take no stage.
 */
interface ExecHelper2 {
    void apply2() throws AutoUpgException;
}
