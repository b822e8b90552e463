package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

/**
 * One instance of the database on one cluster node.
 */
public class Instance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hostName;
    private final String instanceName;
    private final String spfile;

    public Instance(String hostName, String instanceName, String spfile) {
        this.hostName = hostName;
        this.instanceName = instanceName;
        this.spfile = spfile;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getSpfile() {
        return spfile;
    }

    /** True when this is the instance of the given local SID. */
    public boolean isLocalNode(String sid) {
        return instanceName.equalsIgnoreCase(sid);
    }
}
