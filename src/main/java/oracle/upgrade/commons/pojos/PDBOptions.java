package oracle.upgrade.commons.pojos;

import java.util.Optional;

/**
 * What the user config asks for one PDB: the name it takes in the target CDB and the copy clause
 * of its plug-in.
 */
public class PDBOptions {

    private final String targetName;
    private final String copyOption;

    public PDBOptions(String targetName) {
        this(targetName, null);
    }

    public PDBOptions(String targetName, String copyOption) {
        this.targetName = targetName;
        this.copyOption = copyOption;
    }

    public String getTargetName() {
        return targetName;
    }

    /** The target_pdb_copy_option value, e.g. file_name_convert=('a', 'b'); empty when none is set. */
    public Optional<String> getCopyOption() {
        return Optional.ofNullable(copyOption);
    }
}
