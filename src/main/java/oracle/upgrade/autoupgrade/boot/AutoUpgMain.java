package oracle.upgrade.autoupgrade.boot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * The start of the program: reads the command line and runs what it asks for.
 */
public final class AutoUpgMain {

    private static final Language lang = Language.getInstance();
    private static final List<String> OPTIONS = Arrays.asList("-config", "-mode", "-settings", "-debug", "-restore",
            "-jobs");
    private static final String BUILD_INFO = "oracle/upgrade/autoupgrade/boot/build.properties";

    /** The jobs of the run by id; the dispatchers update them while the monitors read them. */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
    /** The jobs being restored or restored in this run, by id. */
    public static final Map<Integer, TaskState> restoreQueue = new ConcurrentHashMap<>();

    private AutoUpgMain() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs one command line and gives the exit code. */
    static int run(String[] args) {
        try {
            if (args.length >= 2 && args[0].equalsIgnoreCase("-create_sample_file")
                    && (args[1].equals("config") && args.length <= 4 || args[1].equals("settings") && args.length <= 3)) {
                String path = ConfigFileMaker.createConfigFile(Arrays.copyOfRange(args, 1, args.length), buildInfo());
                StdUtil.println(lang.txt("MAIN_SAMPLE_CREATED", path));
                return 0;
            }
            return runJobs(args);
        } catch (ConfigurationError e) {
            StdUtil.errPrintln(e.getMessage());
            return 1;
        } catch (BootStopRequest e) {
            if (e.getMessage() != null) {
                StdUtil.errPrintln(e.getMessage());
            }
            return 1;
        }
    }

    /**
     * Reads -config F with -mode M or -restore -jobs N[,M], optional -settings S and -debug, and
     * loads the settings and the user config.
     */
    private static int runJobs(String[] args) {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String opt = args[i].toLowerCase();
            boolean flag = opt.equals("-debug") || opt.equals("-restore");
            if (!OPTIONS.contains(opt) || !flag && i + 1 == args.length) {
                return usage();
            }
            opts.put(opt, flag ? "" : args[++i]);
        }
        boolean restore = opts.containsKey("-restore");
        DeployMode mode = Arrays.stream(DeployMode.values())
                .filter(m -> m.name().equalsIgnoreCase(opts.getOrDefault("-mode", restore ? "DEPLOY" : "")))
                .findFirst().orElse(null);
        String jobs = opts.get("-jobs");
        if (!opts.containsKey("-config") || mode == null || restore != (jobs != null)
                || restore && !jobs.matches("\\d+(,\\d+)*")) {
            return usage();
        }
        Settings settings = Settings.load(mode, opts.get("-config"), opts.get("-settings"),
                opts.containsKey("-debug"), restore ? Arrays.asList(jobs.split(",")) : null);
        StdUtil.println(lang.txt("MAIN_CONFIG_LOADED", settings.getUpgradeConfigEntries().size(), opts.get("-config")));
        return 0;
    }

    private static int usage() {
        StdUtil.errPrintln(lang.txt("MAIN_USAGE"));
        return 1;
    }

    /** The build facts: version, date, highest and supported target versions. */
    static Map<String, String> buildInfo() {
        Properties props = new Properties();
        try (InputStream in = new ResourceFinder(BUILD_INFO).getResourceAsStream()) {
            if (in == null) {
                throw new IOException(BUILD_INFO);
            }
            props.load(in);
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("MAIN_NO_BUILD_INFO", BUILD_INFO));
            throw new BootStopRequest();
        }
        Map<String, String> info = new HashMap<>();
        props.stringPropertyNames().forEach(k -> info.put(k, props.getProperty(k)));
        return info;
    }
}
