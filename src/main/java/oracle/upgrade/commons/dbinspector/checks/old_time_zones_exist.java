package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Paths;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The time-zone file of the database is older than the newest one of the target home. The fixup
 * upgrades it with the target home's time-zone scripts; it runs only when the config asks for
 * the time-zone upgrade.
 */
public class old_time_zones_exist extends Check {

    public old_time_zones_exist(ChecksEngine engine) {
        super(engine);
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
        fixable = true;
        PDBCompatible = true;
        serialFixUp = true;
        rootOrder = RootOrder.ROOTORDER;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        return Action.java(() -> {
            String current = sql.quickSQL(conName, "select version from v$timezone_file;").get(0);
            int newest = (Integer) engine.getSteadyData().getConstants().get("C_TZ_HIGH_VERSION");
            return Integer.parseInt(current) < newest ? current + DELIMITER_CHAR + newest : CHK_SUCCESS;
        });
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        return Action.java(() -> {
            for (String script : new String[] {"utltz_upg_check.sql", "utltz_upg_apply.sql"}) {
                sql.quickSQL(conName, "@" + Paths.get(oh, "rdbms", "admin", script));
            }
            return CHK_SUCCESS;
        });
    }
}
