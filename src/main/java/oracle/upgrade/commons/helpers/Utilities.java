package oracle.upgrade.commons.helpers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Version arithmetic, file and text helpers shared by all parts.
 */
public final class Utilities {

    private Utilities() {
    }

    /** Compares dotted versions part by part as numbers; missing parts count as 0. */
    public static int cmpVersions(CharSequence a, CharSequence b) {
        return cmpVersions(a, b, Integer.MAX_VALUE - 1);
    }

    /** Compares only the first dots+1 parts of two dotted versions. */
    public static int cmpVersions(CharSequence a, CharSequence b, int dots) {
        String[] left = a.toString().trim().split("\\.");
        String[] right = b.toString().trim().split("\\.");
        int parts = Math.min(dots + 1, Math.max(left.length, right.length));
        for (int i = 0; i < parts; i++) {
            int cmp = Long.compare(part(left, i), part(right, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i].trim()) : 0;
    }

    public static int occurs(CharSequence s, char c) {
        return (int) s.chars().filter(ch -> ch == c).count();
    }

    /** Pads with ".0" or cuts so that the version has exactly n dots: ("21.1", 2) gives "21.1.0". */
    public static String convert_version_to_n_dots(String version, int n) {
        List<String> parts = new ArrayList<>(List.of(version.trim().split("\\.")));
        while (parts.size() < n + 1) {
            parts.add("0");
        }
        return String.join(".", parts.subList(0, n + 1));
    }

    public static int getMajorVersion(String version) {
        return Integer.parseInt(version.trim().split("\\.")[0]);
    }

    /**
     * The COMPATIBLE value that a release sets by default: "19.0.0" for 19 and later majors,
     * "12.2.0" or "12.1.0" for 12c, "N/A" for anything else.
     */
    public static String getDefaultCompatible(String targetVersion) {
        try {
            int major = getMajorVersion(targetVersion);
            if (major >= 18) {
                return major + ".0.0";
            }
            if (major == 12) {
                return convert_version_to_n_dots(targetVersion, 1) + ".0";
            }
        } catch (RuntimeException e) {
            // Not a version: no default is known.
        }
        return "N/A";
    }

    public static String getClassName(Class<?> c) {
        return c.getSimpleName();
    }

    public static String formatTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static int getCurrentYear() {
        return Year.now().getValue();
    }

    /** The current UTC time, as written in the status files. */
    public static String getUtcDate() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'"));
    }

    public static List<String> readFileToAry(String path) {
        try {
            return new ArrayList<>(Files.readAllLines(Paths.get(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeAryToFile(List<String> lines, String path) throws UpgException {
        try {
            Files.write(Paths.get(path), lines);
        } catch (IOException e) {
            throw new UpgException(path + ": " + e);
        }
    }

    /** Names the threads of an executor prefix-1, prefix-2, ... */
    public static ThreadFactory threadPoolFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> new Thread(r, prefix + "-" + count.incrementAndGet());
    }

    /**
     * One logger per container that a stage works in, keyed by its name: CDB$ROOT and the stage's
     * PDBs of a CDB, the container of a non-CDB at the stage. Each writes
     * {@code <logsBase>/<stage>_<container>.log} and shares the job logger's local and incident
     * loggers.
     */
    public static Map<String, UpgLogger> createTmpLoggers(String stageName, UpgradeConfig uc, String logsBase,
            UpgLogger logger, Stage stage) {
        Map<String, UpgLogger> loggers = new HashMap<>();
        for (String con : uc.isCdb() ? uc.getContainerNames(stage) : List.of(uc.getNonCdbContainer(stage))) {
            loggers.put(con, new UpgLoggerBuilder(logsBase).newAppender(stageName.toLowerCase() + "_" + con + ".log")
                    .shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create());
        }
        return loggers;
    }

    /** Closes the per-container loggers and forgets them. */
    public static void cleanUpTempLoggers(Map<String, UpgLogger> tmpLoggers) {
        tmpLoggers.values().forEach(UpgLogger::stopStageLogger);
        tmpLoggers.clear();
    }
}
