package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;
import java.util.List;

import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The cluster layout of a database: its instances, one per node (a single-instance database has
 * one, local, node), and whether the clusterware manages the database as a resource.
 */
public class RACInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Instance> nodes;
    private final boolean clusterwareResource;

    public RACInfo(List<Instance> nodes, boolean clusterwareResource) {
        this.nodes = nodes;
        this.clusterwareResource = clusterwareResource;
    }

    public List<Instance> getNodes() {
        return nodes;
    }

    public boolean isClusterwareResource() {
        return clusterwareResource;
    }

    /** The spfile of the database, as the config loader read it with the instances. */
    public String getSpfile() {
        return nodes.get(0).getSpfile();
    }

    /** The instance of this entry's SID. */
    public Instance getLocalNode(UpgradeConfig uc) {
        return nodes.stream().filter(n -> n.isLocalNode(uc.getSID())).findFirst().orElse(nodes.get(0));
    }
}
