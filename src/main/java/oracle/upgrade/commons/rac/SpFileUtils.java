package oracle.upgrade.commons.rac;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Where the instances of a cluster database keep their spfile.
 */
public final class SpFileUtils {

    private SpFileUtils() {
    }

    /** The instance of this entry's SID. */
    public static Instance getCurrentInstance(UpgradeConfig uc) {
        return uc.getRACInfo().getLocalNode(uc);
    }

    /** The spfile lies in an ASM disk group (+DG/...). */
    public static boolean isASM(Instance instance) {
        return instance.getSpfile() != null && instance.getSpfile().startsWith("+");
    }

    /** Every instance names one and the same spfile, on a file system. */
    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        List<Instance> nodes = uc.getRACInfo().getNodes();
        String spfile = nodes.get(0).getSpfile();
        return spfile != null && !isASM(nodes.get(0)) && nodes.stream().allMatch(n -> spfile.equals(n.getSpfile()));
    }

    /** Creates the shared spfile from a pfile, once for all instances, in the source home. */
    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        ExecuteSql.execFromSource(logger, uc).quickSQL(null,
                "CREATE SPFILE='" + getCurrentInstance(uc).getSpfile() + "' FROM PFILE='" + pfile + "';", true);
    }
}
