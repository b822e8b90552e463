package oracle.upgrade.commons.pojos;

/**
 * What the user config asks for one PDB: the name it takes in the target CDB.
 */
public class PDBOptions {

    private final String targetName;

    public PDBOptions(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }
}
