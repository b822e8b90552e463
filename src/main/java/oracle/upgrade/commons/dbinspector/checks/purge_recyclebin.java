/*
 * Counts the rows of dba_recyclebin before the upgrade and, as an error-level check that can be
 * fixed, offers a purge of the whole bin as its fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Objects in the recycle bin slow the upgrade down; the fixup purges it.
 */
public class purge_recyclebin extends Check {

    public purge_recyclebin(ChecksEngine engine) {
        super(engine);
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        fixable = true;
        PDBCompatible = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The query yields CHK_SUCCESS for an empty bin and otherwise the count as text, for
        // example '3' for three objects.
        return Action.sql("select case when count(*) = 0 then '" + CHK_SUCCESS + "' else '' || count(*) end from dba_recyclebin;");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The statement is returned whatever the value of run.
        return Action.sql("purge dba_recyclebin;");
    }
}
