package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Reads what a database home tells of itself through its own tools.
 */
public final class OracleHomeValidator {

    private static final Pattern VERSION = Pattern.compile("(?:Version|Release)\\s+(\\d+(\\.\\d+)*)");

    private OracleHomeValidator() {
    }

    /** The release and base of a home; "N/A" for what cannot be read. */
    public static final class OHDetails {

        private final String oraVersion;
        private final String oraBase;

        private OHDetails(String oraVersion, String oraBase) {
            this.oraVersion = oraVersion;
            this.oraBase = oraBase;
        }

        public String getOraVersion() {
            return oraVersion;
        }

        public String getOraBase() {
            return oraBase;
        }
    }

    /** Asks the home's SQL*Plus for its release (the last version it prints) and orabase for its base. */
    public static OHDetails getDetails(String oracleHome, UpgLogger logger) {
        ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
        ExecuteProcess proc = new ExecuteProcess(env, logger);
        String version = "N/A";
        ExecuteProcess.ProcessResult sqlplus = proc.doCmds(Arrays.asList(env.tool("sqlplus"), "-V"), null, null, true);
        Matcher m = VERSION.matcher(sqlplus.getRawOutput());
        while (sqlplus.wasSuccessful() && m.find()) {
            version = m.group(1);
        }
        ExecuteProcess.ProcessResult orabase = proc.doCmds(Collections.singletonList(env.tool("orabase")), null, null, true);
        String base = orabase.wasSuccessful() && !orabase.getRawOutput().isBlank() ? orabase.getRawOutput().trim() : "N/A";
        return new OHDetails(version, base);
    }
}
