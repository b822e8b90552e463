/*
 * Single-method callback that runs one stage and may raise AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

interface ExecHelper<T> {
    void apply(T stage) throws AutoUpgException;
}
