/*
 * Each test calls AutoUpgMain.run with -create_sample_file and a user's arguments, then reads the
 * written file from the temporary folder. The create helper also checks exit code 0 and that no
 * template tag is left. As a result, every sample test doubles as a check that the sample's
 * placeholders were all filled.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;

/**
 * The sample files, written through the command line as a user asks for them.
 */
class SampleFileTest {

    /**
     * Matches a brace-wrapped name of letters, underscores or #, or an upper-case word after CFM_.
     */
    private static final Pattern LEFT_TAG = Pattern.compile("\\{[A-Za-z_#]+}|CFM_[A-Z_]+");

    @TempDir
    Path dir;

    private String create(String file, String... args) throws IOException {
        // The arguments move up one place so the option comes first.
        String[] line = new String[args.length + 1];
        line[0] = "-create_sample_file";
        System.arraycopy(args, 0, line, 1, args.length);
        assertEquals(0, AutoUpgMain.run(line));
        String text = Files.readString(dir.resolve(file));
        assertFalse(LEFT_TAG.matcher(text).find(), text);
        return text;
    }

    @Test
    void fullSampleIsTheActiveJob() throws IOException {
        String text = create("f.cfg", "config", dir.resolve("f.cfg").toString(), "FULL");
        assertTrue(text.contains("upg1.sid=emp"), text);
        assertTrue(text.contains("upg1.start_time=NOW"), text);
        // A typed sample holds the upg1 entry alone.
        assertFalse(text.contains("upg2."), text);
    }

    @Test
    void unplugSample() throws IOException {
        String text = create("u.cfg", "config", dir.resolve("u.cfg").toString(), "unplug");
        assertTrue(text.contains("upg1.target_cdb=cdb19"), text);
        assertTrue(text.contains("upg1.pdbs=mypdb1,mypdb2"), text);
        assertTrue(text.contains("upg1.target_pdb_name.mypdb1=altpdb1"), text);
    }

    @Test
    void noncdbToPdbSample() throws IOException {
        String text = create("n.cfg", "config", dir.resolve("n.cfg").toString(), "noncdbtopdb");
        assertTrue(text.contains("upg1.start_time=+10m"), text);
        assertTrue(text.contains("upg1.target_pdb_name=pdb12"), text);
    }

    @Test
    void withoutTypeAllJobsComeAndOnlyTheFirstIsActive() throws IOException {
        // With no path given, the file goes to the folder in user.dir; pointing that at the
        // TempDir keeps the file there, and finally puts the old value back.
        String cwd = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            String text = create("sample_config.cfg", "config").replace(dir.toString(), "");
            assertTrue(text.contains("upg1.sid=emp"), text);
            // With no type, the later entries come commented out with #.
            assertTrue(text.contains("#upg2.sid=cdb12"), text);
            assertTrue(text.contains("#upg3.target_pdb_name=pdb12"), text);
        } finally {
            System.setProperty("user.dir", cwd);
        }
    }

    @Test
    void settingsSampleHoldsEverySystemParameter() throws IOException {
        String text = create("s.cfg", "settings", dir.resolve("s.cfg").toString());
        // Every SysParameter must appear as its val followed by "=".
        for (SysParameter p : SysParameter.values()) {
            assertTrue(text.contains(p.val() + "="), p.val());
        }
    }

    @Test
    void wrongFileTypeOrPlacePrintsAndFails() throws IOException {
        // "cfg" is not a sample kind, so the run gives 1.
        assertEquals(1, AutoUpgMain.run(new String[] {"-create_sample_file", "cfg"}));
        Path plain = Files.createFile(dir.resolve("plain"));
        // The parent of this path is a plain file, so the sample cannot be written and the run
        // gives 1.
        assertEquals(1, AutoUpgMain.run(new String[] {"-create_sample_file", "settings",
                plain.resolve("s.cfg").toString()}));
    }
}
