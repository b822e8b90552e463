package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The environment in which the tools of a database home run: ORACLE_HOME, ORACLE_SID, the home's
 * bin folder first on the PATH, the user's own variables, and a working folder.
 */
public class ExecutionEnv {

    /** Which home of an entry: the one it comes from or the one it goes to. */
    public enum SelectDB {
        SOURCE, TARGET
    }

    /** The user's variables: NAME=value pairs separated by commas. */
    private static final Pattern PARAMETERS = Pattern.compile("^\\w+=[^,]+(,\\w+=[^,]+)*$");

    private final String oracleHome;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private String workDir;

    private ExecutionEnv(String oracleHome, String sid, String custom) {
        this.oracleHome = oracleHome;
        variables.put("ORACLE_HOME", oracleHome);
        if (sid != null) {
            variables.put("ORACLE_SID", sid);
        }
        String bin = oracleHome + File.separator + "bin";
        variables.put("PATH", bin + File.pathSeparator + System.getenv().getOrDefault("PATH", ""));
        variables.put("LD_LIBRARY_PATH", oracleHome + File.separator + "lib");
        if (custom != null && PARAMETERS.matcher(custom).find()) {
            for (String pair : custom.split(",")) {
                String[] kv = pair.split("=", 2);
                variables.put(kv[0].trim(), kv[1].trim());
            }
        }
    }

    /** The home and SID of an entry, with the user's env setting. */
    public static ExecutionEnv getEnv(UpgradeConfig uc, SelectDB db) {
        return getEnv(uc, db == SelectDB.SOURCE ? uc.getSourceHome() : uc.getTargetHome(), uc.getSID());
    }

    /** Another home and SID for an entry (its target CDB), with the user's env setting. */
    public static ExecutionEnv getEnv(UpgradeConfig uc, String oracleHome, String sid) {
        return new ExecutionEnv(oracleHome, sid, uc.get(ConfigParameters.env));
    }

    /** A home alone, for tools that need no instance. */
    public static ExecutionEnv getOracleHomeOnlyEnv(String oracleHome) {
        return new ExecutionEnv(oracleHome, null, null);
    }

    public static Pattern getParameterPattern() {
        return PARAMETERS;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    /** The path of a tool of this home. */
    public String tool(String name) {
        return oracleHome + File.separator + "bin" + File.separator + name;
    }

    /** Starts a command in this environment, its error output merged into its output. */
    public Process start(List<String> argv) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv).redirectErrorStream(true);
        pb.environment().putAll(variables);
        if (workDir != null) {
            pb.directory(new File(workDir));
        }
        return pb.start();
    }
}
