/*
 * Holds the immutable settings for one check: its name, stage, whether a fixup exists, the FxRun
 * choice and a severity string, built only through the two static factory methods. Equality and
 * hash codes use only the check name, so a set or map of entries treats two entries with the same
 * name but different stage, flag or severity as one.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.Objects;

import oracle.upgrade.commons.pojos.tracing.Stage;

public class FxEntry {
    private final String checkName;
    private final Stage stage;
    private final boolean fixupAvailable;
    private final FxRun runFix;
    private final String severity;

    private FxEntry(String checkName, Stage stage, boolean fixupAvailable, FxRun runFix, String severity) {
        this.checkName = checkName;
        this.stage = stage;
        this.fixupAvailable = fixupAvailable;
        this.runFix = runFix;
        this.severity = severity;
    }

    public static FxEntry newInstance(String checkName, Stage stage, boolean fixupAvailable, FxRun runFix, String severity) {
        return new FxEntry(checkName, stage, fixupAvailable, runFix, severity);
    }

    /**
     * Fills in defaults: stage PREFIXUPS, no fixup, FxRun.YES and severity "N/A".
     */
    public static FxEntry newMinimalInstance(String checkName) {
        return new FxEntry(checkName, Stage.PREFIXUPS, false, FxRun.YES, "N/A");
    }

    public String getCheckName() {
        return checkName;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean getFixupAvailable() {
        return fixupAvailable;
    }

    public FxRun getRunFix() {
        return runFix;
    }

    public String getSeverity() {
        return severity;
    }
    @Override
    public String toString() {
        return getCheckName() + " " + getStage() + " " + getRunFix() + " " + getFixupAvailable() + " " + getSeverity();
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null.
        if (!(o instanceof FxEntry)) {
            return false;
        }
        FxEntry oo = (FxEntry) o;
        // Only names are compared; stage, flags and severity are ignored.
        return this.getCheckName().equals(oo.getCheckName());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null name, which keeps it consistent with equals'
        // name-only comparison.
        return Objects.hashCode(this.getCheckName());
    }
}
