package oracle.upgrade.commons.rac;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Files on another node of the cluster, reached with ssh and scp: a cluster install needs
 * password-less ssh between its nodes for the software owner, and callers name a node by its host
 * alone. A command that fails throws IOException with its output.
 */
public final class ClusterwareUtils {

    private static final Language lang = Language.getInstance();

    private ClusterwareUtils() {
    }

    public static boolean fileExists(String path, String host, UpgLogger logger) throws IOException {
        return ssh(host, logger, "test -e " + quote(path) + " && echo YES || echo NO").trim().endsWith("YES");
    }

    public static void copyFrom(String remotePath, String localPath, String host, UpgLogger logger)
            throws IOException {
        run(logger, "scp", "-p", "-o", "BatchMode=yes", host + ":" + remotePath, localPath);
    }

    public static void copyTo(String localPath, String remotePath, String host, UpgLogger logger)
            throws IOException {
        run(logger, "scp", "-p", "-o", "BatchMode=yes", localPath, host + ":" + remotePath);
    }

    /** Copies a file to another path of the same node and gives the command output. */
    public static String remoteLocalCopy(String source, String target, String host, UpgLogger logger)
            throws IOException {
        return ssh(host, logger, "cp -p " + quote(source) + " " + quote(target));
    }

    public static void remoteDelete(String path, String host, UpgLogger logger) throws IOException {
        ssh(host, logger, "rm -f " + quote(path));
    }

    private static String ssh(String host, UpgLogger logger, String command) throws IOException {
        return run(logger, "ssh", "-o", "BatchMode=yes", host, command);
    }

    /** A path as one word of the remote shell. */
    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static String run(UpgLogger logger, String... argv) throws IOException {
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        String result = lang.entxt("PROCESS_RESULT", String.join(" ", argv), code, output);
        logger.info(result);
        if (code != 0) {
            throw new IOException(result);
        }
        return output;
    }
}
