/*
 * Lists the network configuration files, each constant holding the file name on disk that val
 * returns.
 */
package oracle.upgrade.autoupgrade.postupgrade;

public enum NetworkFile {
    ORANFSTAB("oranfstab"),
    LDAP("ldap.ora"),
    TNSNAMES("tnsnames.ora"),
    SQLNET("sqlnet.ora"),
    LISTENER("listener.ora");
    private final String val;
    NetworkFile(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
