/*
 * Each constant carries the class-path location of one template file, fixed when the constant is
 * built, and val returns that path string unchanged.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Class-path locations of the sample file templates.
 */
public enum CfgPath {
    /**
     * Every path is relative, with no leading slash, and ends in .cfg.
     */
    INTERNAL_SETTING("autoupgrade/templates/settings.cfg"),
    SAMPLE_USER_CONFIG_HEADER("autoupgrade/templates/config_header.cfg"),
    SAMPLE_USER_CONFIG_FULL("autoupgrade/templates/config_full.cfg"),
    SAMPLE_USER_CONFIG_UNPLUG("autoupgrade/templates/config_unplug.cfg"),
    SAMPLE_USER_CONFIG_NONCDB("autoupgrade/templates/config_noncdb.cfg");

    private final String val;

    CfgPath(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
