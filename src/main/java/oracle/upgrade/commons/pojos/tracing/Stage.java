package oracle.upgrade.commons.pojos.tracing;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;

/**
 * The stages of a job, in pipeline order; {@link #getVal()} grows along the pipeline.
 */
public enum Stage {
    SETUP(Directories.JOB_DIRECTORY),
    GRP(Directories.JOB_DIRECTORY),
    PREUPGRADE(Directories.PREUPGRADE_DIR),
    PRECHECKS(Directories.PRECHECKS_DIR),
    PREFIXUPS(Directories.PREFIXUPS_DIR),
    DRAIN(Directories.JOB_DIRECTORY),
    DBUPGRADE(Directories.DBUPGRADE_DIR),
    NONCDBTOPDBXY(Directories.NONCDB_TO_PDB_DIR),
    POSTCHECKS(Directories.POSTCHECKS_DIR),
    POSTFIXUPS(Directories.POSTFIXUPS_DIR),
    POSTUPGRADE(Directories.POSTUPGRADE_DIR),
    NONCDBTOPDB(Directories.NONCDB_TO_PDB_DIR),
    SYSUPDATES(Directories.JOB_DIRECTORY),
    GRPRESTORE(Directories.JOB_DIRECTORY);

    private final Directories directory;

    Stage(Directories directory) {
        this.directory = directory;
    }

    public int getVal() {
        return ordinal();
    }

    /** The job folder where the stage writes its logs. */
    public Directories getDirectory() {
        return directory;
    }

    /** A stage before the database upgrade. */
    public boolean isPre() {
        return getVal() < DBUPGRADE.getVal();
    }

    /** A stage after the database upgrade. */
    public boolean isPost() {
        return getVal() > DBUPGRADE.getVal();
    }
}
