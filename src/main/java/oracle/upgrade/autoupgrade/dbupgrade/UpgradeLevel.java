package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * The order in which the containers of a CDB are upgraded: ZERO the root (or an application root
 * being opened), ONE the ordinary PDBs and the application roots, TWO and THREE the application
 * root clones (THREE with their root open outside upgrade mode), FOUR the application PDBs.
 */
public enum UpgradeLevel {
    ZERO, ONE, TWO, THREE, FOUR
}
