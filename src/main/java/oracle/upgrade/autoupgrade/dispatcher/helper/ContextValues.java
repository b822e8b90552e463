/*
 * Enum constants naming two context values, rac and skip_tde_key_import.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

public enum ContextValues {
    rac,
    skip_tde_key_import
}
