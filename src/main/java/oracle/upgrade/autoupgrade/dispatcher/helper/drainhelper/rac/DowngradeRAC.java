/*
 * Rolls back the RAC side of an upgrade, with each step gated by a marker in the job context: the
 * srvctl metadata downgrade, spfile recreation in the source, and re-enabling and restarting the
 * source database. Commands run through the RACWork process wrappers as srvctl, asmcmd or SQL, and
 * each step reports to RACProgressHelper. The srvctl steps catch their own failures and record
 * them, so the steps after them still run. Spfile errors propagate up to action(), which records
 * them and returns without rethrowing. For an ASM spfile, the alias is repointed to the newest
 * PARAMETERFILE entry when the database directory shows an spfile alias.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.rac.SpFileUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DowngradeRAC extends RACWork {

    public DowngradeRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        // RACWork's constructor already sets this same job id.
        setJobId(dispatcherHelper.getJobId());
    }

    @Override
    public void action() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            // Callers pass 1 when a step starts and 0 with the error text when it fails.
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC"));

            // sourceBin and targetBin end with a separator, so these are full paths to each home's
            // srvctl.
            String targetSrvctl = targetBin + srvctl;
            String sourceSrvctl = sourceBin + srvctl;

            // 1) if a meta upgrade has been successfully performed then downgrade the meta data of srvctl
            Optional<String> upgradeSuccessFull = getJobContext(RollBackList.RAC_META_UPGRADE.name());
            // The target home's srvctl performs the downgrade, pointing the database back to the
            // source home and version.
            if (upgradeSuccessFull.isPresent()) {
                logger.info(lang.entxt("REST_PHASE_DG_SRVCTL_M1", getJob().getJobId()));
                downGradeSrvctl(targetSrvctl);
            }

            // recreate the spfile in source if one was created in target
            Optional<String> racSpfile = getJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name());
            if (racSpfile.isPresent()) {
                sourceSpFileCreation();
            }

            // if source RAC was stopped, re-enable it and restart it
            Optional<String> racStoppedSource = getJobContext(RollBackList.RAC_STOPPED_SOURCE.name());
            // The source database is enabled, started, stopped and started again. Each call
            // catches its own failure, so the next call runs regardless.
            if (racStoppedSource.isPresent()) {
                enableRACInSource(sourceSrvctl);
                startRACInSource(sourceSrvctl);
                stopRACInSource(sourceSrvctl);
                startRACInSource(sourceSrvctl);
            }
            logger.info(lang.entxt("END"));
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, e.getMessage());
            racProgressHelper.updateRACProgress(0, e.getMessage());
        }
    }

    private void sourceSpFileCreation() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        String beforePFileLocation = PFileLocation.getBeforePFileLocation(upgradeConfig);
        logger.info(lang.entxt("SPFILE_CREATION", beforePFileLocation));
        racProgressHelper.updateRACProgress(1, lang.entxt("SPFILE_CREATION"));
        Instance myInstance = SpFileUtils.getCurrentInstance(upgradeConfig);
        boolean isASM = SpFileUtils.isASM(myInstance);
        // On a shared non-ASM filesystem, one creation serves all nodes and the method returns
        // early, which skips the END log.
        if (SpFileUtils.allNodesShareFilesystemSPfile(upgradeConfig) && !isASM) {
            try {
                logger.info(lang.entxt("UOSP_M1"));
                SpFileUtils.createSPfileOnce(upgradeConfig, logger, beforePFileLocation);
                return;
            } catch (SQLException sqle) {
                logger.errorBoth(sqle.getMessage(), sqle);
                throw new AutoUpgException(sqle.getMessage());
            }
        } else {
            String spfile;
            if (isASM) {
                // Keeps only the disk group part, so "+ORADATA2/ORCL/spfileorcl.ora" becomes
                // "+ORADATA2" and CREATE SPFILE targets that disk group.
                spfile = myInstance
                        .getSpfile()
                        .substring(0, myInstance
                                .getSpfile()
                                .indexOf("/"));
            } else {
                // Outside ASM the spfile is spfile<SID>.ora in the "database" directory (Windows)
                // or "dbs" directory under the source Oracle base config.
                String platform = Constants.IS_WINDOWS ? "/database" : "/dbs";
                // Example: on a non-Windows host with SID "orcl1", this gives the source base
                // config path followed by "/dbs/spfileorcl1.ora".
                spfile = upgradeConfig
                        .getSourceOracleBaseConfig() + platform + "/spfile" + upgradeConfig.getSID() + ".ora";
            }
            createRegularFilesystemSPfile(spfile, beforePFileLocation, isASM);
        }
        logger.info(lang.entxt("END"));
    }

    private void createRegularFilesystemSPfile(String spfile, String beforePFileLocation, boolean spfileOnASM)
            throws AutoUpgException {
        try {
            // The SQL runs in the source database environment.
            ExecuteSql executeSql = ExecuteSql.execFromSource(logger, upgradeConfig);
            String createSpfileString = "CREATE SPFILE='" + spfile + "' FROM  PFILE='" + beforePFileLocation + "';\n";
            logger.info(lang.entxt("RAC_COMMAND", createSpfileString));
            executeSql.simpleQuery(createSpfileString);
            // Alias handling happens only for ASM and only when an alias line to an spfile is
            // listed. The name used is the last PARAMETERFILE entry found.
            if (spfileOnASM && spfileIsAnAlias(upgradeConfig
                    .getRACInfo()
                    .getSpfile())) {
                String spfileName = findSpfileNameOnASM(upgradeConfig
                        .getRACInfo()
                        .getSpfile());
                renameASMAlias(spfileName, executeSql);
            }
        } catch (SQLException e) {
            logger.error("ERROR3107", e);
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3107.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3107.CAUSE"));
            // The message is the ERROR3107 code followed by the SQL error text.
            throw new AutoUpgException(Constants.ERROR3107 + "#" + e.getMessage());
        }
    }

    // points the database spfile alias within ASM to the given spfile
    private void renameASMAlias(String spfileName, ExecuteSql executeSql) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START"));
        logger.info(spfileName);
        String posixSep = "/";
        // Example: "+ORADATA2/ORCL/PARAMETERFILE/spfile.281.1001304475" gives disk group
        // "ORADATA2", with the "+" dropped for ALTER DISKGROUP. With database name "orcl", the
        // alias becomes "+ORADATA2/ORCL/spfileorcl.ora".
        String diskGroup = spfileName.substring(1, spfileName.indexOf("/"));
        String aliasNameWithinASM = String.join(posixSep, "+" + diskGroup, upgradeConfig
                .getDbName()
                .toUpperCase(Locale.ENGLISH), "spfile" + upgradeConfig.getDbName() + ".ora");
        String dropAlias = String.format("ALTER DISKGROUP %s DROP ALIAS '%s';", diskGroup, aliasNameWithinASM);
        String addAlias = String.format("ALTER DISKGROUP %s ADD ALIAS '%s' FOR '%s';", diskGroup, aliasNameWithinASM,
                spfileName);
        // The drop runs before the add because the alias name is reused. SQL failures here are
        // logged and recorded to status and progress but not rethrown.
        try {
            String dropOut = executeSql.simpleQuery(dropAlias);
            logger.info(dropOut);
            String addOut = executeSql.simpleQuery(addAlias);
            logger.info(addOut);
        } catch (SQLException t) {
            logger.error(t.getMessage(), t);
            racProgressHelper.writeStatusError(t, t.getMessage());
            racProgressHelper.updateRACProgress(0, t.getMessage());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Lists the database directory in the spfile's disk group with asmcmd and reports whether any
     * line shows an alias to an spfile.
     */
    private boolean spfileIsAnAlias(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String posixSep = "/";
        // Example: "+ORADATA2/ORCL/spfileorcl.ora" with database "orcl" gives "+ORADATA2", then
        // "+ORADATA2/ORCL" in upper case.
        String directory = spfile.substring(0, spfile.indexOf("/"));
        String spfileDir = String.join(posixSep, directory, upgradeConfig.getDbName()).toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        //looks for alias lines pointing to an spfile, e.g.:
        //PARAMETERFILE => +ORADATA2/ORCL/spfile.281.1001304475
        //+ORADATA2/ORCL/spfile.281.1001304475 => +ORADATA2/ORCL/PARAMETERFILE/spfile.281.1001304475
        List<String> spfiles = parseCommandOutput(output, Pattern.compile(
                "PARAMETERFILE.*spfile.*" + "\\s+=>\\s+\\+.*spfile.*", Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());
        logger.info(lang.entxt("END"));
        // This is true when at least one line matched. The pattern has no capture group, so
        // parseCommandOutput keeps whole lines.
        return spfiles.isEmpty() ? false : true;
    }

    /**
     * Runs the target home's asmcmd as "-p ls -l" on the directory. The empty token leaves the
     * process outcome alone to decide failure, which is reported under ERROR3111.
     */
    private String asmCmdCommand(String spfileDir) throws AutoUpgException {
        String asmcmdExec = upgradeConfig.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        List<String> commands = new ArrayList<>(Arrays.asList(asmcmdExec, "-p", "ls", "-l", spfileDir));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        return this.process(commands, "", Constants.ERROR3111 + "#RAC DB", null);
    }

    /**
     * Returns the PARAMETERFILE directory joined to the last captured name, for example
     * "+ORADATA2/ORCL/PARAMETERFILE/spfile.281.1001304475".
     */
    private String findSpfileNameOnASM(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String posixSep = "/";
        // Example: "+ORADATA2/ORCL/spfileorcl.ora" with database "orcl" gives the directory
        // "+ORADATA2/ORCL/PARAMETERFILE".
        String diskGroup = spfile.substring(0, spfile.indexOf("/"));
        String spfileDir = String.join(posixSep, diskGroup, upgradeConfig
                .getDbName(), "PARAMETERFILE").toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        //PARAMETERFILE => +ORADATA2/ORCL/spfile.281.1001304475
        List<String> spfiles = parseCommandOutput(output, Pattern.compile("PARAMETERFILE.*(spfile\\..*)",
                Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());
        logger.info(lang.entxt("END"));
        //return only the last
        return spfileDir + "/" + spfiles.get(spfiles.size() - 1);
    }

    /**
     * Yields one entry per matching line: the trimmed first capture group when the pattern has
     * one, otherwise the whole line. Empty output gives an empty list, and reader IOExceptions are
     * wrapped.
     */
    private List<String> parseCommandOutput(String output, Pattern pattern) throws AutoUpgException {
        try (StringReader sr = new StringReader(output); BufferedReader br = new BufferedReader(sr)) {
            String line;
            List<String> matches = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    if (m.groupCount() > 0) {
                        matches.add(m
                                .group(1)
                                .trim());
                    } else {
                        matches.add(line);
                    }
                }
            }
            return matches;
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
    }

    private void downGradeSrvctl(String command) throws AutoUpgException {
        String sourceVersion;
        // For source versions 18 and later, -targetversion gets the version converted with zero
        // dots. Older sources pass the configured version unchanged.
        if (Utilities.cmpVersions(upgradeConfig.getSourceVersion(), Version.V18.to0DotVal()) >= 0) {
            sourceVersion = Utilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        } else {
            sourceVersion = upgradeConfig.getSourceVersion();
        }
        // strDB is "-d" or "-db" depending on the source version, as chosen in RACWork.
        List<String> commands = new ArrayList<>(Arrays.asList(command, "downgrade", "database", strDB, upgradeConfig
                .getDbName(), "-oraclehome", upgradeConfig.getSourceHome(), "-targetversion", sourceVersion));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC_CRS"));
            // A failure is recorded under ERROR3110 and swallowed, so the rollback continues.
            this.process(commands, "", Constants.ERROR3110 + "#RAC DB", null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3110.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3110.CAUSE"));
        }
    }

    //this is used by source
    private void enableRACInSource(String command) throws AutoUpgException {
        // Output saying the database was already enabled is accepted through the ignore pattern.
        // Only this command suppresses warnings on error.
        Pattern pattern = Pattern.compile(".*was\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(command, "enable", "database", strDB, upgradeConfig
                .getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC_SOURCE"));
            this.process(commands, "", Constants.ERROR3111 + "#RAC DB", pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3111.CAUSE"));
        }
    }

    //this is used by source
    private void stopRACInSource(String command) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(command, "stop", "database", strDB, upgradeConfig
                .getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("STOP_RAC_SOURCE"));
            this.process(commands, "", Constants.ERROR3112 + "#RAC DB", null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3112.CAUSE"));
        }
    }

    //this is used by source
    private void startRACInSource(String command) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(command, "start", "database", strDB, upgradeConfig
                .getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_SOURCE"));
            // Start and stop share the ERROR3112 code and cause text.
            this.process(commands, "", Constants.ERROR3112 + "#RAC DB", null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3112.CAUSE"));
        }
    }
}
