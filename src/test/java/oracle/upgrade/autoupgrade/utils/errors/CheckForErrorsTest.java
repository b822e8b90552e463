/*
 * Writes a small log and scans it with CheckForErrors, using the oerr of the tgt home under stubs.
 * An ORA line must make checkFile return ERROR and leave an oerr DETAILS line in check.log, while
 * listed ignorable messages give SUCCESS.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * Log scans with the oerr of the stand-in target home.
 */
class CheckForErrorsTest {

    @TempDir
    Path dir;

    private CheckForErrors checker;

    @BeforeEach
    void setUp() {
        // The home path is made absolute so the check does not depend on the working directory.
        // The logger writes check.log in the temp dir, where the oerr details are read back.
        checker = new CheckForErrors(Paths.get("stubs/home/tgt").toAbsolutePath().toString(), "emp",
                new UpgLoggerBuilder(dir.toString()).newAppender("check.log").create(), "EMP", null, "DBUPGRADE");
    }

    private int check(String... lines) throws IOException {
        // Files.write creates or truncates upg.log on each call, so only the given lines are
        // scanned, and it returns the path that checkFile reads.
        return checker.checkFile(Files.write(dir.resolve("upg.log"), List.of(lines)).toString());
    }

    @Test
    void oraLineIsAnErrorDetailedByOerr() throws IOException {
        assertEquals(checker.ERROR, check("Table created.", "ORA-00942: table or view does not exist"));
        // The DETAILS line carries oerr's "number, sub-number, text" format for ORA-00942.
        assertTrue(Files.readString(dir.resolve("check.log")).contains("DETAILS: 00942, 00000, \"table or view"));
    }

    @Test
    void ignoredErrorsPass() throws IOException {
        // Both lines are on the ignore rules, so a file holding only them counts as SUCCESS.
        assertEquals(checker.SUCCESS, check("ORA-32004: obsolete or deprecated parameter(s) specified",
                "Warning: PDB altered with errors."));
    }
}
