package oracle.upgrade.commons.io;

/**
 * Lines for the user on the console.
 */
public final class StdUtil {

    private static String lastError;

    private StdUtil() {
    }

    public static synchronized void println(String line) {
        System.out.println(line);
    }

    /** Prints on the error stream; a line equal to the one just printed there is not repeated. */
    public static synchronized void errPrintln(String line) {
        if (!line.equals(lastError)) {
            System.err.println(line);
        }
        lastError = line;
    }
}
