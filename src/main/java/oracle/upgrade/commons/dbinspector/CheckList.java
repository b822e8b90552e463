/*
 * Builds one fresh instance of each check, bound to the given engine, and keeps them in a
 * LinkedHashSet, so getChecks returns them in the order added.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;

/**
 * Every check there is, made anew for one container's engine.
 */
public class CheckList {

    private final Set<Check> checks = new LinkedHashSet<>();

    public CheckList(ChecksEngine engine) {
        // Added first, so it comes first whenever the set is iterated.
        checks.add(new purge_recyclebin(engine));
        checks.add(new old_time_zones_exist(engine));
    }

    public Set<Check> getChecks() {
        return checks;
    }
}
