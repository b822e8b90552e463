package oracle.upgrade.commons.dbinspector;

/**
 * What the checklist asks of a fixup: run it, do not, skip it, or no fixup exists.
 */
public enum FxRun {
    YES, NO, SKIP, NOT_AVAILABLE
}
