package oracle.upgrade.commons.pojos;

/**
 * The mode of a run, chosen on the command line for all its jobs.
 */
public enum DeployMode {
    ANALYZE, FIXUPS, DEPLOY, UPGRADE, POSTFIXUPS
}
