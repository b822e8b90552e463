/*
 * Calls each UpgradeConfigValidator rule directly, using a logger that writes to v.log in the temp
 * directory. Some rules return false and log the reason, which the tests read back through log();
 * others throw ConfigurationError, and the test inspects its message instead. Every validator here
 * is built for DeployMode.DEPLOY.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.DeployMode;

/**
 * Each rule of the validator rejects a bad value with its message.
 */
class UpgradeConfigValidatorTest {

    @TempDir
    Path dir;

    /**
     * Reads the whole log file on each call, so an assertion sees every line written to it so far
     * in this test.
     */
    private String log() throws IOException {
        return Files.readString(dir.resolve("v.log"));
    }

    /**
     * Each call builds a new logger, but all of them point at the same v.log file that log()
     * reads.
     */
    private UpgLogger logger() {
        return new UpgLoggerBuilder(dir.toString()).newAppender("v.log").create();
    }

    private UpgradeConfigValidator validator() {
        return new UpgradeConfigValidator(logger(), DeployMode.DEPLOY);
    }

    @Test
    void startTime() throws IOException {
        UpgradeConfigValidator v = validator();
        // Accepted forms are now, a relative offset such as +1h30m, and an absolute date and time.
        // A repeated unit (+1h2h), day 32 or a plain word is refused.
        assertTrue(v.validateStartTime("now") && v.validateStartTime("+1h30m") && v.validateStartTime("01/02/2030 10:00:00"));
        assertFalse(v.validateStartTime("+1h2h"));
        assertFalse(v.validateStartTime("32/01/2030 10:00:00"));
        assertFalse(v.validateStartTime("tomorrow"));
        // For a plain word that is neither an offset nor a date, the date parser's error message
        // is what lands in the log.
        assertTrue(log().contains("Unparseable date: \"tomorrow\""), log());
    }

    @Test
    void catctlOptions() throws IOException {
        UpgradeConfigValidator v = validator();
        HashMap<CatctlValidArgs, String> map = new HashMap<>();
        // A valid option string fills the map with the parsed values, so -n 4 stores 4 under
        // CatctlValidArgs.n.
        assertTrue(v.validateCatctlOptions("-n 4 -M", map, logger(), "19.3.0.0.0"));
        assertEquals("4", map.get(CatctlValidArgs.n));
        assertFalse(v.validateCatctlOptions("-x", map, logger(), "19.3.0.0.0"));
        // The -n option needs a number, so four is refused.
        assertFalse(v.validateCatctlOptions("-n four", map, logger(), "19.3.0.0.0"));
        assertTrue(log().contains("-x"), log());
    }

    @Test
    void tuneSetting() {
        // QUERY_HINT_PARALLEL=4 yields a map whose first value is 4.
        assertEquals("4", validator().validateTuneSetting("QUERY_HINT_PARALLEL=4").values().iterator().next());
        // Each bad form is checked in turn: a value of 1, another key, and the key with no value.
        // Each one throws, with tune_setting in the message.
        for (String bad : new String[] {"QUERY_HINT_PARALLEL=1", "OTHER=4", "QUERY_HINT_PARALLEL"}) {
            ConfigurationError e = assertThrows(ConfigurationError.class, () -> validator().validateTuneSetting(bad));
            assertTrue(e.getMessage().contains("tune_setting"), e.getMessage());
        }
    }

    @Test
    void actions() {
        UpgradeConfigValidator v = validator();
        // A .sh path followed by Y counts as critical, N/A is undefined, a blank string is not
        // valid, and a .txt path throws with the extension in the message.
        assertTrue(v.validateAction("/tmp/a.sh Y").isCritical());
        assertTrue(v.validateAction("N/A").isUndefined());
        assertFalse(v.validateAction(" ").isValid());
        ConfigurationError e = assertThrows(ConfigurationError.class, () -> v.validateAction("/tmp/a.txt"));
        assertTrue(e.getMessage().contains(".txt"), e.getMessage());
    }

    @Test
    void targetPdbName() throws IOException {
        UpgradeConfigValidator v = validator();
        assertTrue(v.validateTargetPdbName("pdb_1"));
        // A name beginning with a digit is refused and logged under target_pdb_name, while pdb_1
        // passes.
        assertFalse(v.validateTargetPdbName("1pdb"));
        assertTrue(log().contains("target_pdb_name"), log());
    }

    @Test
    void yesNoValues() {
        // The value comes back lower-cased, so YES returns yes. maybe throws, with both the key
        // and the value in the message.
        assertEquals("yes", validator().validateYesNoValue("run_utlrp", "YES"));
        ConfigurationError e = assertThrows(ConfigurationError.class,
                () -> validator().validateYesNoValue("run_utlrp", "maybe"));
        assertTrue(e.getMessage().contains("run_utlrp") && e.getMessage().contains("maybe"), e.getMessage());
    }
}
