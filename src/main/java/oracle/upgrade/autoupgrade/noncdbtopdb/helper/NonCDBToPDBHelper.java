package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * File and output helpers of the non-CDB to PDB conversion.
 */
public final class NonCDBToPDBHelper {

    private static final Language lang = Language.getInstance();

    private NonCDBToPDBHelper() {
    }

    /** Writes a script file; false (logged) when it cannot be written. */
    public static boolean createFileWithContent(Path file, String content, UpgLogger logger) {
        try {
            Files.writeString(file, content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.error(lang.entxt("FILE_NOT_WRITABLE", file), e, lang.txt("FILE_NOT_WRITABLE", file));
            return false;
        }
    }

    /**
     * Reads the output of a SQL*Plus session in a thread of its own, so the session never blocks on
     * a full pipe: every line goes to out, and each SQL error line that ignore does not match is
     * added to errorList.
     */
    public static void stdoutReader(Process process, Path out, List<String> errorList, Pattern ignore,
            UpgLogger logger) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    BufferedWriter writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    writer.write(line);
                    writer.newLine();
                    if (ErrConstants.SQL_ERRORS.getRegex().matcher(line).find() && !ignore.matcher(line).find()) {
                        synchronized (errorList) {
                            errorList.add(line);
                        }
                    }
                }
            } catch (IOException e) {
                logger.warn(lang.entxt("IO_ERROR", e));
            }
        }, "stdout-" + out.getFileName());
        reader.setDaemon(true);
        reader.start();
    }
}
