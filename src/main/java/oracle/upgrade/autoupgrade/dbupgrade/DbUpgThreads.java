package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The runner of the database upgrade of each container, shared by the root and the PDB tasks
 * that may run at the same time: it runs the target home's upgrade driver on the container,
 * follows the driver's phases into the DBUPGRADE progress (operation UPGRADE_RUNNING), scans the
 * driver's logs, recompiles when run_utlrp asks for it and leaves the container's .success or
 * .failure marker. Errors go to the status and the queue. stop() ends every driver and SQL
 * session it started.
 */
public class DbUpgThreads {

    public static final String UPGRADE_RUNNING = "UPGRADE_RUNNING";
    static final String UPGRADE_FINISHED = "UPGRADE_FINISHED";
    static final String UPGRADE_FAILED = "UPGRADE_FAILED";
    /** The upgrade driver in the bin folder of the target home. */
    private static final String DRIVER = "dbupgrade";
    private static final Pattern LOG_FILE = Pattern.compile("^Log file: (.+)$");
    private static final Pattern PHASES = Pattern.compile("Phases \\[0-(\\d+)\\]");
    private static final Pattern PHASE = Pattern.compile("Phase #:\\s*(\\d+)");

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final int jobId;
    private final BlockingQueue<String> queue;
    private final Database database;
    private final DbUpgOpen dbUpgOpen;
    private final DbUpgUtils dbUpgUtils;
    private final ExecuteSql sql;
    private final CheckForErrors checkForErrors;
    private final Set<Process> drivers = ConcurrentHashMap.newKeySet();
    private volatile boolean aborted = false;

    DbUpgThreads(UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue, Database database,
            DbUpgOpen dbUpgOpen, DbUpgUtils dbUpgUtils) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.jobId = jobId;
        this.queue = queue;
        this.database = database;
        this.dbUpgOpen = dbUpgOpen;
        this.dbUpgUtils = dbUpgUtils;
        this.sql = upgCfg.getWorkOption().pluginBeforeUpgrade() ? ExecuteSql.execFromTargetCDB(logger, upgCfg) : ExecuteSql.execFromTarget(logger, upgCfg);
        this.checkForErrors = new CheckForErrors(upgCfg.getTargetHome(), upgCfg.getSID(), logger, upgCfg.getDbName(),
                ManageStatus.getInstance(), Stage.DBUPGRADE.name());
    }

    /** Opens the root (or the non-CDB, con null) in upgrade mode; 0 when done. */
    int openRoot(String con) {
        return dbUpgOpen.openDb(database, con, true);
    }

    /**
     * Opens a PDB as its level needs: for upgrade while the root is in upgrade mode, or always in a
     * target CDB that it was plugged into before the upgrade; 0 when done.
     */
    int openPdb(String pdb, UpgradeLevel upgradeLevel) {
        return dbUpgOpen.openPdb(database, pdb, upgCfg.getWorkOption().pluginBeforeUpgrade(), upgradeLevel);
    }

    /**
     * Upgrades one container (null: the non-CDB). A container whose success marker exists was
     * upgraded by an earlier run and is skipped.
     *
     * @return 0 when the driver and the recompile succeeded
     */
    int upgrade(String con) {
        String marker = dbUpgUtils.getSuccessFailureName(con, upgCfg.getDbName());
        if (new File(marker + ".success").exists()) {
            logger.info(lang.entxt("PDB_REMOVED", display(con)), lang.txt("PDB_REMOVED", display(con)));
            return 0;
        }
        if (aborted) {
            return 1;
        }
        progress(con, UPGRADE_RUNNING, 0, "");
        List<String> logs = new ArrayList<>();
        int status = runDriver(con, logs);
        for (String log : logs) {
            status = Math.max(status, checkForErrors.checkFile(con, log));
        }
        if (status != 0) {
            status = fail(con, firstError(logs));
        } else if (upgCfg.isRunUtlrp()) {
            status = compile(con);
        }
        try {
            Files.deleteIfExists(Paths.get(marker + ".failure"));
            Files.writeString(Paths.get(marker + (status == 0 ? ".success" : ".failure")), Utilities.getUtcDate() + Constants.NEW_LINE);
        } catch (IOException e) {
            logger.warnBoth(e, "ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        }
        progress(con, status == 0 ? UPGRADE_FINISHED : UPGRADE_FAILED, status == 0 ? 100 : 0, marker);
        return status;
    }

    /** Reports a failed container on the log, the status and the queue; gives 1. */
    int fail(String con, String detail) {
        String msgeng = lang.entxt("DBUPG_FAILED", display(con), detail);
        String msgloc = lang.txt("DBUPG_FAILED", display(con), detail);
        logger.error(msgeng, msgloc);
        ManageStatus.getInstance().writeJsonStatus(logger, upgCfg.getSID(), Stage.DBUPGRADE.name(), 1, msgloc, detail,
                lang.txt("MANUAL"), lang.txt("NONE"), false, "");
        try {
            queue.put(Constants.ERROR1412 + "#" + msgloc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 1;
    }

    /** Ends the drivers and SQL sessions that run; no container starts after this. */
    void stop() {
        aborted = true;
        drivers.forEach(Process::destroyForcibly);
        sql.stopAllSql();
    }

    /**
     * Runs the driver on the container with the log folder, the container to include and the
     * parallel degree (the catctl_options of the config come last and win). The driver names its
     * log files on "Log file:" lines and its progress on "Phases [0-n]" and "Phase #:k" lines.
     *
     * @return 0 when the driver ended well
     */
    private int runDriver(String con, List<String> logs) {
        ExecutionEnv env = upgCfg.getWorkOption().pluginBeforeUpgrade() ? ExecutionEnv.getEnv(upgCfg, upgCfg.getTargetHome(), upgCfg.getTargetCdb())
                : ExecutionEnv.getEnv(upgCfg, ExecutionEnv.SelectDB.TARGET);
        List<String> argv = new ArrayList<>(List.of(env.tool(DRIVER), "-l", upgCfg.path(Directories.DBUPGRADE_DIR.name())));
        if (con != null) {
            argv.addAll(List.of("-c", con));
        }
        Map<CatctlValidArgs, String> options = new EnumMap<>(CatctlValidArgs.class);
        options.put(CatctlValidArgs.n, String.valueOf(con == null || upgCfg.isContainerRoot(con) ? Math.min(Constants.CPU_CORES, 8) : 2));
        options.putAll(upgCfg.getCatctlOptions());
        options.forEach((option, value) -> argv.addAll(value == null ? List.of("-" + option) : List.of("-" + option, value)));
        logger.info(lang.entxt("DBUPG_DRIVER", display(con), String.join(" ", argv)));
        Process p = null;
        try {
            p = env.start(argv);
            drivers.add(p);
            int phases = 0;
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                logger.info(line);
                Matcher m;
                if ((m = LOG_FILE.matcher(line)).find()) {
                    logs.add(m.group(1).trim());
                } else if ((m = PHASES.matcher(line)).find()) {
                    phases = Integer.parseInt(m.group(1));
                } else if ((m = PHASE.matcher(line)).find()) {
                    progress(con, UPGRADE_RUNNING, (Integer.parseInt(m.group(1)) + 1) * 100 / (phases + 1), line.trim());
                }
            }
            return p.waitFor() == 0 && !aborted ? 0 : 1;
        } catch (IOException e) {
            logger.error(lang.entxt("DBUPG_FAILED", display(con), e.getMessage()));
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            return 1;
        } finally {
            drivers.remove(p);
        }
    }

    private int compile(String con) {
        try {
            if (new CallCompile(jobId, con, upgCfg, logger, Stage.DBUPGRADE, sql).doCompilations() == 0) {
                return 0;
            }
            return fail(con, lang.txt("COMPILE_FAILED", display(con)));
        } catch (UpgException e) {
            return fail(con, e.getMessage());
        }
    }

    /** The first error line of the driver's logs, which the status and the queue report. */
    private String firstError(List<String> logs) {
        for (String log : logs) {
            try (Stream<String> lines = Files.lines(Paths.get(log))) {
                Optional<String> error = lines.filter(l -> ErrConstants.SQL_ERRORS.getRegex().matcher(l).find()
                        && !ErrConstants.IGNORE_ERRORS.getRegex().matcher(l).find()).findFirst();
                if (error.isPresent()) {
                    return error.get();
                }
            } catch (IOException | UncheckedIOException e) {
                return e.getMessage();
            }
        }
        return lang.txt("RETURN_ERROR");
    }

    private void progress(String con, String operation, int percent, String info) {
        ManageProgress.getInstance().updateUpgradeStatus(upgCfg.path(Directories.STATUS_DIR.name()), upgCfg.getSID(), con,
                operation, percent + "%", percent, "", info, logger);
    }

    private String display(String con) {
        return con == null ? upgCfg.getDbName() : con;
    }
}
