package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Runs the check triggers and returns the failed checks per container.
 */
public interface IChecksExecFactory extends Stoppable {

    Map<String, List<CheckResult>> execute() throws InterruptedException;
}
