/*
 * Names tuning settings by a string value and maps such a string back to its constant.
 */
package oracle.upgrade.commons.pojos;

public enum TuneSetting {

    QUERY_HINT_PARALLEL("QUERY_HINT_PARALLEL"),
    ;

    private String val;

    TuneSetting(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Uses an exact, case-sensitive match on val. An unknown or null string returns null instead
     * of throwing as valueOf does.
     */
    public static TuneSetting contains(String val) {
        for (TuneSetting tuneSetting : TuneSetting.values()) {
            if (tuneSetting.getVal().equals(val)) {
                return tuneSetting;
            }
        }
        return null;
    }

}
