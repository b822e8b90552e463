/*
 * Holds the space figures, data files and kind flags of one tablespace, all set once by the
 * constructor, with no setters. Besides plain getters, it answers two questions about its file
 * list: whether any file can auto-extend, and which file to name, preferring one that can.
 */
package oracle.upgrade.commons.pojos;

import java.util.List;
import java.util.Optional;

public class Tablespace {

    private String name;
    private long inUse;
    private long allocatedToTbs;
    private long autoExtendAvail;
    private long available;
    private long reqForUpgrade;
    private long toIncrease;
    private long minReqForUpgrade;
    private long addAllocForUpgrade;
    private List<TablespaceFile> tsFiles;
    private boolean isTempTbs;
    private boolean isLocallyManaged;
    private String contents;
    private boolean isUndoTbs;

    /**
     * The flag arguments come in the order temp, undo, locally managed, which differs from the
     * field order, so callers must pass them in this order.
     */
    public Tablespace(String name, long inUse, long allocatedToTbs, long autoExtendAvail, long available,
                      long reqForUpgrade, long toIncrease, long minReqForUpgrade, long addAllocForUpgrade,
                      List<TablespaceFile> tsFiles, boolean isTempTbs, boolean isUndoTbs, boolean  isLocallyManaged, String contents) {
        this.name = name;
        this.inUse = inUse;
        this.allocatedToTbs = allocatedToTbs;
        this.autoExtendAvail = autoExtendAvail;
        this.available = available;
        this.reqForUpgrade = reqForUpgrade;
        this.toIncrease = toIncrease;
        this.minReqForUpgrade = minReqForUpgrade;
        this.addAllocForUpgrade = addAllocForUpgrade;
        this.tsFiles = tsFiles;
        this.isTempTbs = isTempTbs;
        this.isUndoTbs = isUndoTbs;
        this.isLocallyManaged = isLocallyManaged;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public long getInUse() {
        return inUse;
    }

    public long getAllocatedToTbs() {
        return allocatedToTbs;
    }

    public long getAutoExtendAvail() {
        return autoExtendAvail;
    }

    public long getAvailable() {
        return available;
    }

    public long getReqForUpgrade() {
        return reqForUpgrade;
    }

    public long getToIncrease() {
        return toIncrease;
    }

    public long getMinReqForUpgrade() {
        return minReqForUpgrade;
    }

    public long getAddAllocForUpgrade() {
        return addAllocForUpgrade;
    }

    /**
     * This method loops through all the files of a temp / undo tablespace and if at least one file has auto extend on,
     * then it returns any one file which has auto extend on
     * If no file of that tablespace has autoextend on then it returns any one file (which has autoextend off)
     */
    public String getFileNameInTbs() {
        // The comparator ranks auto-extend files before the others and treats files of the same
        // kind as equal, so min returns an auto-extend file whenever one exists.
        Optional<TablespaceFile> tsFile = this.tsFiles.stream().min((o1, o2) -> {
            if (o1.isAutoExtend() == o2.isAutoExtend()) {
                return 0;
            } else if (o1.isAutoExtend()) {
                return -1;
            } else {
                return 1;
            }
        });

        // An empty file list gives an empty Optional, so the result is null.
        return tsFile.map(TablespaceFile::getName).orElse(null);
    }

    /**
     * Returns false for an empty file list.
     */
    public boolean isaFileHasAutoExtendOn() {
        return this.tsFiles.stream().anyMatch(TablespaceFile::isAutoExtend);
    }

    public boolean isUndoTbs() {
        return isUndoTbs;
    }

    public boolean isTempTbs() {
        return isTempTbs;
    }

    public boolean isLocallyManaged() {
        return isLocallyManaged;
    }

    public String getContents() {
        return contents;
    }
}
