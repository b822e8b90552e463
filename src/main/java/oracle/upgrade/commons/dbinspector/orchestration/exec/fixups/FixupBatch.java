package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.List;

import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;

/**
 * Fixups that run together, serially or in parallel as their first member says.
 */
class FixupBatch {

    private final List<FixUpTrigger> fixups;

    FixupBatch(List<FixUpTrigger> fixups) {
        this.fixups = fixups;
    }

    List<FixUpTrigger> getFixups() {
        return fixups;
    }
}
