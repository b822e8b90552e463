/*
 * Base class for RAC steps. It derives the home paths, srvctl flags and progress helper from the
 * dispatcher's configuration for its subclasses, and it runs commands through ProcExecutor with
 * the stored dispatcher helper and execution environment. Subclasses implement action() and build
 * srvctl command lists from sourceBin or targetBin, srvctl and strDB.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

public abstract class RACWork extends BackBone {

    final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;
    final ExecutionEnv.SelectDB executionEnv;
    final String sourceHome;
    final String targetHome;
    final String bin = "bin";
    final String fileSeparator = File.separator;
    final String sourceBin;
    final String targetBin;
    final UpgLogger logger;
    final String strDB;
    final String srvctl = "srvctl";
    final String database = "database";
    final UpgradeConfig upgradeConfig;
    final String modeSpfile;
    final RACProgressHelper racProgressHelper;

    public RACWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv) {
        this.dispatcherHelper = dispatcherHelper;
        this.executionEnv = executionEnv;
        strDB = dispatcherHelper
                .getUc()
                .getSourceVersion()
                .startsWith("11") ? "-d" : "-db";
        upgradeConfig = dispatcherHelper.getUc();
        sourceHome = dispatcherHelper
                .getUc()
                .getSourceHome();
        targetHome = dispatcherHelper
                .getUc()
                .getTargetHome();
        // The trailing separator lets "srvctl" be appended directly, for example
        // "/u01/home/bin/srvctl".
        sourceBin = sourceHome + fileSeparator + bin + fileSeparator;
        targetBin = targetHome + fileSeparator + bin + fileSeparator;
        logger = dispatcherHelper.getLogger();
        String src0Dots = Utilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        if (Utilities.cmpVersions(src0Dots, Version.V11204.to0DotVal()) == 0) {
            modeSpfile = "-p";
        } else {
            modeSpfile = "-spfile";
        }
        // The job id is set before getJob() is read to get the stage passed to the helper.
        setJobId(dispatcherHelper.getJobId());
        racProgressHelper = new RACProgressHelper(upgradeConfig, logger, getJob().getStage());
    }

    //wrapper method around process
    protected String process(List<String> runCommand,
                             String token,
                             String error,
                             Pattern ignorePattern) throws AutoUpgException {
        // This wrapper passes no warning suppression.
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv);
    }

    //wrapper method around process
    protected String process(List<String> runCommand,
                             String token,
                             String error,
                             Pattern ignorePattern,
                             boolean suppressWarningOnError) throws AutoUpgException {
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv,
                suppressWarningOnError);
    }

    public abstract void action() throws AutoUpgException;
}
