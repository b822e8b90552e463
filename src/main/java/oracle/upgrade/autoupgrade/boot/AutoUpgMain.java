package oracle.upgrade.autoupgrade.boot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

/**
 * The start of the program: reads the command line and runs what it asks for.
 */
public final class AutoUpgMain {

    private static final Language lang = Language.getInstance();
    private static final String BUILD_INFO = "oracle/upgrade/autoupgrade/boot/build.properties";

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
            StdUtil.errPrintln(lang.txt("MAIN_USAGE"));
            return 1;
        } catch (BootStopRequest e) {
            if (e.getMessage() != null) {
                StdUtil.errPrintln(e.getMessage());
            }
            return 1;
        }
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
