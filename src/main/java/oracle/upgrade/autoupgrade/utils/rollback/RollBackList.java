/*
 * Names the operations that can be rolled back and builds the string keys their recorded data is
 * stored under, in the form <NAME>_<instance>, optionally followed by underscore-joined suffixes.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

/*
 * This is a list of known operations that
 * we can roll back automatically.
 */
public enum RollBackList {
    WALLET_EWALLET,
    WALLET_CWALLET,
    CTX_FILE,
    ORANFSTAB,
    LDAP,
    SQLNET,
    LISTENER,
    RAC_META_UPGRADE,
    RAC_STOPPED_SOURCE,
    RAC_IN_TARGET,
    RAC_CREATED_SPFILE_IN_TARGET,
    BEFORE_ACTION_CALLED,
    AFTER_ACTION_CALLED,
    TNSNAMES,
    FILE_DELTA,
    REMOVE_FILE,
    UNDEFINED;
    
    public String createPrefix(String instanceName, String uniqueID){
        return name() + "_" + instanceName + "_" + uniqueID;
    }
    
    /**
     * Each part is appended with a trailing "_" and the last character is then dropped, so
     * LDAP.createPrefix("db1", "a", "b") gives "LDAP_db1_a_b". With no suffixes the "_" after the
     * instance is dropped, giving "LDAP_db1", the same as the one-argument form.
     */
    public String createPrefix(String instanceName, String... suffix){
        StringBuilder sb = new StringBuilder();
        sb.append(name()).append("_").append(instanceName).append("_");
        for(String part : suffix){
            sb.append(part).append("_");
        }
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }
    
    public String createPrefix(String instanceName){
        return name() + "_" + instanceName;
    }
    
    
}
