package oracle.upgrade.commons.sql;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs SQL and SQL*Plus commands through SQL*Plus of a database home, logged in as SYSDBA to one
 * instance. Output comes back one trimmed row per element; ORA-, SP2- and PLS- lines make a
 * {@link SQLException} whose message holds those lines and whose error code is the ORA number.
 * A container is switched to only in a CDB and only when one is named.
 */
public class ExecuteSql {

    private static final String SETTINGS = "SET HEADING OFF FEEDBACK OFF PAGESIZE 0 LINESIZE 32767 TRIMOUT ON"
            + " TRIMSPOOL ON VERIFY OFF TAB OFF ECHO OFF SERVEROUTPUT ON";
    private static final Pattern ERROR_LINE = Pattern.compile("^\\.?(ORA|SP2|PLS)-(\\d+)");

    private final UpgLogger logger;
    private final ExecutionEnv env;
    private final boolean cdb;
    /** The container that a container name given to this object switches to. */
    private UnaryOperator<String> container = UnaryOperator.identity();
    private final Set<Process> running = ConcurrentHashMap.newKeySet();

    private ExecuteSql(UpgLogger logger, ExecutionEnv env, boolean cdb) {
        this.logger = logger;
        this.env = env;
        this.cdb = cdb;
    }

    /** The entry's database in its source home. */
    public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(logger, ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.SOURCE), uc.isCdb());
    }

    /** The entry's database in its target home. */
    public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(logger, ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), uc.isCdb());
    }

    /** The CDB that the entry's database is plugged into, in the target home. */
    public static ExecuteSql execFromTargetCDB(UpgLogger logger, UpgradeConfig uc) {
        ExecuteSql sql = new ExecuteSql(logger, ExecutionEnv.getEnv(uc, uc.getTargetHome(), uc.getTargetCdb()), true);
        // A non-CDB entry's container is named by its SID (checks, facts); here that is its PDB.
        sql.container = c -> !uc.isCdb() && uc.getSID().equals(c) ? uc.getPdbOptions(c, Stage.PRECHECKS).getTargetName() : c;
        return sql;
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public List<String> quickSQL(String sql) throws SQLException {
        return quickSQL(null, sql, -1);
    }

    public List<String> quickSQL(String conName, String sql) throws SQLException {
        return quickSQL(conName, sql, -1);
    }

    /** Runs the SQL and also logs its output when logOutput is set. */
    public List<String> quickSQL(String conName, String sql, boolean logOutput) throws SQLException {
        List<String> rows = quickSQL(conName, sql, -1);
        if (logOutput) {
            logger.info(String.join(Constants.NEW_LINE, rows));
        }
        return rows;
    }

    /**
     * Runs the SQL in a container and gives the output rows.
     *
     * @param timeoutMs how long it may run, -1 for no limit; past it the session is killed
     */
    public List<String> quickSQL(String conName, String sql, long timeoutMs) throws SQLException {
        List<String> rows = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        int code = 0;
        for (String line : run(script(conName, sql), timeoutMs)) {
            String row = line.trim();
            Matcher m = ERROR_LINE.matcher(row);
            if (m.find()) {
                errors.add(row);
                code = code == 0 && m.group(1).equals("ORA") ? Integer.parseInt(m.group(2)) : code;
            } else if (!row.isEmpty() && !row.startsWith("ERROR at line")) {
                rows.add(row);
            }
        }
        if (!errors.isEmpty()) {
            logger.debug(sql + Constants.NEW_LINE + String.join(Constants.NEW_LINE, errors));
            throw new SQLException(String.join(Constants.NEW_LINE, errors), null, code);
        }
        return rows;
    }

    /** The first row, or "" when there is none. */
    public String simpleQuery(String sql) throws SQLException {
        List<String> rows = quickSQL(sql);
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /** The first row, or null on any error or when there is no row. */
    public String simpleQueryNoError(String conName, String sql) {
        try {
            List<String> rows = quickSQL(conName, sql);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            logger.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Runs SQL*Plus commands in a container and writes the whole session to a log file, which the
     * caller scans for errors.
     *
     * @param saveOutput also copy the session to this object's logger
     */
    public void doSqlCmds(List<String> cmds, String conName, String logFile, boolean saveOutput)
            throws UpgException {
        try {
            List<String> out = run(script(conName, String.join(Constants.NEW_LINE, cmds)), -1);
            Files.write(Paths.get(logFile), out);
            if (saveOutput) {
                logger.info(String.join(Constants.NEW_LINE, out));
            }
        } catch (SQLException | IOException e) {
            throw new UpgException(logFile + ": " + e.getMessage());
        }
    }

    /**
     * Sends a script to a SQL*Plus session started by ExecuteProcess, ends the session and waits
     * for it.
     *
     * @param echo show the script's statements in the session output
     */
    public void executeSqlScript(Process p, String conName, String scriptPath, boolean echo)
            throws IOException, InterruptedException {
        running.add(p);
        try (PrintWriter in = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
            in.println(script(conName, (echo ? "SET ECHO ON" + Constants.NEW_LINE : "") + "@" + scriptPath));
        }
        p.waitFor();
        running.remove(p);
    }

    /** Kills every SQL*Plus session that this object started and that still runs. */
    public void stopAllSql() {
        running.forEach(Process::destroyForcibly);
    }

    private String script(String conName, String sql) {
        String container = cdb && conName != null ? "ALTER SESSION SET CONTAINER=\"" + this.container.apply(conName) + "\";" + Constants.NEW_LINE : "";
        return SETTINGS + Constants.NEW_LINE + container + sql + Constants.NEW_LINE + "EXIT" + Constants.NEW_LINE;
    }

    /** Runs one silent SQL*Plus session on the script and gives its output lines. */
    private List<String> run(String script, long timeoutMs) throws SQLException {
        Process p = null;
        try {
            p = env.start(Arrays.asList(env.tool("sqlplus"), "-s", "-L", "/", "as", "sysdba"));
            running.add(p);
            final Process session = p;
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(session.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return "";
                }
            });
            try (PrintWriter in = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
                in.print(script);
            }
            String text = timeoutMs < 0 ? out.get() : out.get(timeoutMs, TimeUnit.MILLISECONDS);
            p.waitFor();
            return new ArrayList<>(Arrays.asList(text.split("\\R")));
        } catch (TimeoutException e) {
            throw new SQLException("SQL*Plus did not end within " + timeoutMs + " ms");
        } catch (IOException | ExecutionException e) {
            throw new SQLException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e.toString(), e);
        } finally {
            if (p != null) {
                p.destroyForcibly();
                running.remove(p);
            }
        }
    }
}
