package oracle.upgrade.commons.dbinspector.tools;

/**
 * The set of checks a run uses; it selects checks by their run scope.
 */
public enum ChecksSet {
    AUTOUPGRADE, PREUPGRADE
}
