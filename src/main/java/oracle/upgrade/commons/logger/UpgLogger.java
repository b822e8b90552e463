/*
 * Writes leveled log lines to this logger's own file, or to the console when it has no path. Calls
 * with a user text go through log, which writes the English text here, the user text to each local
 * logger, and non-INFO levels with their exception to each incident logger. The *Both calls split
 * a trailing Throwable from their arguments before fetching both texts from Language.
 * stopStageLogger closes the file; the next write reopens it for appending.
 */
package oracle.upgrade.commons.logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

/**
 * A log file. Single-text calls write English to this logger's file; two-text calls write the
 * English text here and the user's text to the shared local (user-facing) loggers. Warnings and
 * errors are also copied to the shared incident loggers. A logger without a file is the console. The *Both calls look their key up in
 * {@link Language} themselves; a trailing Throwable among their arguments is the exception.
 */
public class UpgLogger {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Language lang = Language.getInstance();
    private final String path;
    /**
     * Opened by the first write and set back to null by stopStageLogger; both happen under this
     * logger's lock.
     */
    private PrintWriter out;
    /**
     * Local loggers get only the user text, never the exception.
     */
    private final List<UpgLogger> localLoggers;
    private final List<UpgLogger> incidentLoggers;
    private final boolean debug;

    UpgLogger(String path, List<UpgLogger> localLoggers, List<UpgLogger> incidentLoggers, boolean debug) {
        this.path = path;
        this.localLoggers = localLoggers;
        this.incidentLoggers = incidentLoggers;
        this.debug = debug;
    }

    List<UpgLogger> getLocalLoggers() {
        return localLoggers;
    }

    List<UpgLogger> getIncidentLoggers() {
        return incidentLoggers;
    }

    public boolean isDebug() {
        return debug;
    }

    public void debug(String msg) {
        // DEBUG lines are dropped entirely unless debug was set when building.
        if (debug) {
            write("DEBUG", msg, null);
        }
    }

    /**
     * Goes straight to write, so neither local nor incident loggers see it.
     */
    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Throwable t) {
        write("INFO", msg, t);
    }

    public void info(String en, String loc) {
        log("INFO", en, null, loc);
    }

    public void info(String en, Throwable t, String loc) {
        log("INFO", en, t, loc);
    }

    /**
     * Unlike info(msg), this passes through log, so incident loggers also get it.
     */
    public void warn(String msg) {
        log("WARNING", msg, null, null);
    }

    public void warn(String msg, Throwable t) {
        log("WARNING", msg, t, null);
    }

    public void warn(String en, String loc) {
        log("WARNING", en, null, loc);
    }

    public void warn(String en, Throwable t, String loc) {
        log("WARNING", en, t, loc);
    }

    public void error(String msg) {
        log("ERROR", msg, null, null);
    }

    public void error(String msg, Throwable t) {
        log("ERROR", msg, t, null);
    }

    public void error(String en, String loc) {
        log("ERROR", en, null, loc);
    }

    public void error(String en, Throwable t, String loc) {
        log("ERROR", en, t, loc);
    }

    public void infoBoth(String key, Object... args) {
        both("INFO", null, key, args);
    }

    public void warnBoth(String key, Object... args) {
        both("WARNING", null, key, args);
    }

    public void warnBoth(Throwable t, String key, Object... args) {
        both("WARNING", t, key, args);
    }

    public void errorBoth(String key, Object... args) {
        both("ERROR", null, key, args);
    }

    /** Closes this logger's own file; the shared loggers stay open. */
    public synchronized void stopStageLogger() {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    private void both(String level, Throwable t, String key, Object[] args) {
        // Example: warnBoth("K", "a", ex) has args [a, ex]; ex becomes t and args shrink to [a].
        // With an explicit t, a trailing Throwable stays an argument.
        if (t == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        log(level, lang.entxt(key, args), t, lang.txt(key, args));
    }

    private void log(String level, String en, Throwable t, String loc) {
        write(level, en, t);
        // A null user text means local loggers get nothing.
        if (loc != null) {
            for (UpgLogger local : localLoggers) {
                local.write(level, loc, null);
            }
        }
        // Incident loggers get WARNING and ERROR, never INFO.
        if (!"INFO".equals(level)) {
            for (UpgLogger incident : incidentLoggers) {
                incident.write(level, en, t);
            }
        }
    }

    private synchronized void write(String level, String msg, Throwable t) {
        // The console gets the bare message, with no stamp, level or stack trace.
        if (path == null) {
            StdUtil.errPrintln(msg);
            return;
        }
        try {
            if (out == null) {
                // Appending keeps earlier lines when the file is reopened after stopStageLogger.
                out = new PrintWriter(new FileWriter(path, true));
            }
            // Line layout: stamp to the millisecond, level, thread name in brackets, then the
            // message.
            out.println(LocalDateTime.now().format(STAMP) + " " + level + " [" + Thread.currentThread().getName()
                    + "] " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
            // Flushing each line lets readers of the file see it at once.
            out.flush();
        } catch (IOException e) {
            // Only opening the file throws here, since PrintWriter hides its own write errors; the
            // message is lost, out stays null and the next write tries the open again.
            System.err.println(path + ": " + e.getMessage());
        }
    }
}
