/*
 * Checks that ExecutePreupgrade runs the before_action script named in the job config and records
 * how the PREUPGRADE stage ended in status.json. Each test writes a shell script into the temp
 * directory and loads a "full" sample whose before_action line points at it. It moves the stage
 * tracing to PREUPGRADE before calling executeStage. The script's output file, the job context,
 * the thrown error and the stage's status.json entry are then read back.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The PREUPGRADE stage as the dispatcher runs it: the user's before action.
 */
class ExecutePreupgradeTest {

    @TempDir
    Path dir;

    private UpgradeConfig uc;

    private ExecutePreupgrade stage(StandIn db, String script) throws Exception {
        Path file = Files.writeString(dir.resolve("before.sh"), script);
        // Kept in the field because status() needs this job's status directory, so status() is
        // only valid after stage() has run.
        uc = db.job(DeployMode.DEPLOY, db.sample("full", "upg1.before_action=" + file + " Y"));
        ExecutePreupgrade pre = new ExecutePreupgrade(100, uc, db.logger());
        // status() looks for the PREUPGRADE entry, so the tracing is moved to that stage before
        // executeStage writes it.
        pre.updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
        return pre;
    }

    /** The stage's entry of status.json, without white space. */
    private String status() throws Exception {
        String json = Files.readString(Paths.get(uc.path(Directories.STATUS_DIR.name()), "status.json"));
        // Removing white space lets the pattern match whatever the JSON layout is. The greedy
        // leading .* makes the last PREUPGRADE object win, and [^}]* stops at the first closing
        // brace. If nothing matches, the whole text comes back unchanged.
        return json.replaceAll("\\s", "").replaceFirst(".*(\\{\"stage\":\"PREUPGRADE\",[^}]*\\}).*", "$1");
    }

    @Test
    void theBeforeActionRunsOnTheSourceHome() throws Exception {
        StandIn db = new StandIn(dir);
        Path out = dir.resolve("before.out");
        ExecutePreupgrade pre = stage(db, "echo \"$ORACLE_SID $ORACLE_HOME\" > " + out + "\n");
        pre.executeStage();
        // The script echoes both variables, so "emp <HOMES>/src" shows the action ran with the
        // source SID and the source home in its environment.
        assertEquals("emp " + StandIn.HOMES.resolve("src"), Files.readString(out).trim());
        // orElse(null) turns a missing context entry into a readable assertion failure rather than
        // an exception.
        assertEquals("nice", pre.getJobContext(RollBackList.BEFORE_ACTION_CALLED.name()).orElse(null));
        // The comma after the number keeps the match exact, so a status of 0 cannot be matched by
        // a longer number that starts with the same digit.
        assertTrue(status().contains("\"status\":0,"), status());
    }

    @Test
    void aFailingCriticalBeforeActionEndsTheStageWithItsError() throws Exception {
        StandIn db = new StandIn(dir);
        // The script prints "broken" and then exits with a non-zero code. The test expects that
        // output to be carried into the exception message.
        ExecutePreupgrade pre = stage(db, "echo broken; exit 3\n");
        AutoUpgException e = assertThrows(AutoUpgException.class, pre::executeStage);
        // The message must hold the ERROR1901 code followed by '#', and also the script's own
        // output.
        assertTrue(e.getMessage().contains(Constants.ERROR1901 + "#") && e.getMessage().contains("broken"), e.getMessage());
        // The trailing comma stops "status":1 from matching a longer code such as 11.
        assertTrue(status().contains("\"status\":1,"), status());
    }
}
