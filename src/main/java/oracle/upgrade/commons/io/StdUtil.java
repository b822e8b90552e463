package oracle.upgrade.commons.io;

/**
 * Lines for the user on the console.
 */
public final class StdUtil {

    private StdUtil() {
    }

    public static synchronized void println(String line) {
        System.out.println(line);
    }

    public static synchronized void errPrintln(String line) {
        System.err.println(line);
    }
}
