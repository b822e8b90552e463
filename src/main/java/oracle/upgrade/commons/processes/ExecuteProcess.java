package oracle.upgrade.commons.processes;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the tools of a database home (dgmgrl, srvctl, oerr, ...) in an {@link ExecutionEnv}.
 */
public class ExecuteProcess {

    private static final Pattern ORA_LINE = Pattern.compile("(?m)^\\s*ORA-\\d+");
    private final Language lang = Language.getInstance();
    private final ExecutionEnv env;
    private final UpgLogger logger;

    public ExecuteProcess(ExecutionEnv env, UpgLogger logger) {
        this.env = env;
        this.logger = logger;
    }

    /** The outcome of one command: its exit code and its whole output. */
    public final class ProcessResult {

        private final String command;
        private final int exitCode;
        private final String output;

        private ProcessResult(String command, int exitCode, String output) {
            this.command = command;
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean wasSuccessful() {
            return exitCode == 0;
        }

        /** The output holds an ORA- error, which some tools print while exiting with 0. */
        public boolean hasOraError() {
            return ORA_LINE.matcher(output).find();
        }

        public String getRawOutput() {
            return output;
        }

        public String getLoggedOutput() {
            return lang.entxt("PROCESS_RESULT", command, exitCode, output);
        }

        public String getLoggedLocalOutput() {
            return lang.txt("PROCESS_RESULT", command, exitCode, output);
        }
    }

    public ProcessResult doCmds(List<String> argv, List<String> input, String logFile) {
        return doCmds(argv, input, logFile, false);
    }

    /**
     * Runs a command, feeds it the input lines, waits for it and gives its result. A command that
     * cannot start gives exit code -1 and the reason as output.
     *
     * @param logFile where the output is also written, or null
     * @param suppressWarningOnError true when a failure is expected and not worth a warning
     */
    public ProcessResult doCmds(List<String> argv, List<String> input, String logFile,
            boolean suppressWarningOnError) {
        String command = String.join(" ", argv);
        int exitCode;
        String output;
        try {
            Process p = env.start(argv);
            try (PrintWriter in = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
                if (input != null) {
                    input.forEach(in::println);
                }
            }
            output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            exitCode = p.waitFor();
            if (logFile != null) {
                Files.write(Paths.get(logFile), output.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            exitCode = -1;
            output = e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = -1;
            output = e.toString();
        }
        ProcessResult result = new ProcessResult(command, exitCode, output);
        if (exitCode != 0 && !suppressWarningOnError) {
            logger.warn(result.getLoggedOutput(), result.getLoggedLocalOutput());
        } else {
            logger.info(result.getLoggedOutput());
        }
        return result;
    }

    /**
     * Starts SQL*Plus of this environment's home, logged in as SYSDBA and not silent, in a
     * container of a CDB (null for none). The caller reads its output and sends it the script.
     */
    public Process startNonSilentSqlProcessWithLogin(UpgradeConfig uc, String conName) throws IOException {
        Process p = env.start(Arrays.asList(env.tool("sqlplus"), "-L", "/", "as", "sysdba"));
        if (conName != null) {
            PrintWriter in = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8), true);
            in.println("ALTER SESSION SET CONTAINER=\"" + conName + "\";");
        }
        return p;
    }
}
