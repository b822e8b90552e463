/*
 * Stops every service of the source RAC database with the source home's srvctl, and reports a
 * failure without throwing it. action delegates straight to stopServices. listServices builds a
 * status query on the same pattern and returns the command output, or an empty string when there
 * is none.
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

public class ShutdownRACServices extends RACWork {
    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;

    public ShutdownRACServices(DispatcherHelper dispatcherHelper,
                               ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {
        stopServices();
    }

    private String listServices() throws AutoUpgException {
        String services;
        String command = this.sourceBin + srvctl;
        List<String> commands = new ArrayList(
                Arrays.asList(command, "status", "service", this.strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        services = process(commands, "", Constants.ERROR3100+"#", null);
        if (services.length() > 0)
            return services;
        return "";
    }

    private void stopServices() throws AutoUpgException {
        // Either "is not running" or "is already stopped", in any letter case, matches srvctl
        // output for services that need no stopping; the pattern goes to process with ERROR3100.
        Pattern p = Pattern.compile(".*is\\snot\\srunning.*|.*is\\salready\\sstopped.*",Pattern.CASE_INSENSITIVE);
        String command = this.sourceBin + srvctl;
        List<String> commands = new ArrayList(
                Arrays.asList(command, "stop", "service", this.strDB,
                        this.dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            process(commands, "", Constants.ERROR3100, p);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3100.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3100.CAUSE"));
        }
    }
}
