package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * The folders of a job; the name of each is its key in the entry's path map.
 */
public enum Directories {
    JOB_DIRECTORY,
    STATUS_DIR,
    TEMP_DIR,
    PRECHECKS_DIR,
    PREFIXUPS_DIR,
    POSTCHECKS_DIR,
    POSTFIXUPS_DIR,
    PREUPGRADE_DIR,
    POSTUPGRADE_DIR,
    DBUPGRADE_DIR,
    NONCDB_TO_PDB_DIR
}
