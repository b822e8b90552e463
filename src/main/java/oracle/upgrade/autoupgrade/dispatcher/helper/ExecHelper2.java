package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Stage-free action, used for the preupgrade step.
 */
interface ExecHelper2 {
    void apply2() throws AutoUpgException;
}
