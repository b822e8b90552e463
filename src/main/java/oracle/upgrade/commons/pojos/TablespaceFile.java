/*
 * Pairs a data file name with whether the file can auto-extend. Tablespace uses this flag to
 * choose which file to report.
 */
package oracle.upgrade.commons.pojos;

public class TablespaceFile {

    private String name;
    private boolean autoExtend;

    public TablespaceFile(String name, boolean autoExtend) {
        this.name = name;
        this.autoExtend = autoExtend;
    }

    public String getName() {
        return name;
    }

    public boolean isAutoExtend() {
        return autoExtend;
    }

    @Override
    public String toString() {
        // Example: a file f1 with auto-extend on prints as [f1][true].
        return "[" + this.name + "][" + this.autoExtend + "]";
    }
}
