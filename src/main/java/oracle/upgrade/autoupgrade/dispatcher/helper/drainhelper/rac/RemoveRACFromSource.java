/*
 * Removes the database resource from the source home with "srvctl remove database ... -force". A
 * failure whose message matches "the resource for database ... could not" is accepted. Any other
 * failure is recorded with the UPG3114 cause and progress 0 and is not rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class RemoveRACFromSource extends RACWork {

    private final Language lang = Language.getInstance();
    /**
     * Kept here because RACWork's copy is private.
     */
    private final DispatcherHelper dispatcherHelper;

    public RemoveRACFromSource(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        removeDBFromSource();
    }

    private void removeDBFromSource() throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*the\\sresource\\sfor\\sdatabase.*\\scould\\snot.*", Pattern.CASE_INSENSITIVE);
        String command = sourceBin + srvctl;
        List<String> commands = new ArrayList<>(Arrays.asList(command, "remove", database, strDB, dispatcherHelper
                .getUc()
                .getDbName(), "-force"));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            // ERROR3114 has no "#", so ProcExecutor appends one before the output.
            process(commands, "", Constants.ERROR3114, pattern);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3114.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3114.CAUSE"));
        }
    }
}
