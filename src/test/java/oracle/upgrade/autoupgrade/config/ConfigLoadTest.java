/*
 * Loads user config samples through Settings.load against a StandIn home in a JUnit temp
 * directory, then checks the entries the load yields. Where a test needs a particular database
 * state, it calls sqlplus first, so the facts read during the load (CDB flag, PDB list, versions)
 * come from that state. One test passes a settings file whose value overrides a system-parameter
 * default. Another shows that a bad option and a shut-down instance both surface as
 * ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Loading a user config against the stand-in database home.
 */
class ConfigLoadTest {

    @TempDir
    Path dir;

    /**
     * Builds a fresh StandIn on the temp directory for each call and returns the path string of
     * the named sample config, with any extra lines added to it; Settings.load takes that path.
     */
    private String sample(String type, String... extraLines) throws IOException {
        return new StandIn(dir).sample(type, extraLines);
    }

    /**
     * Runs SQL against the named SID through a new StandIn; any change made here must come before
     * Settings.load reads the database.
     */
    private void sqlplus(String sid, String sql) throws IOException, InterruptedException {
        new StandIn(dir).sqlplus(sid, sql);
    }

    @Test
    void unplugSampleLoadsWithTheFactsOfItsCdb() throws Exception {
        // Marks cdb12 as a CDB and adds three PDBs. OTHER is added so the later assertion shows
        // that only MYPDB1 and MYPDB2 are kept for prechecks.
        sqlplus("cdb12", "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'MYPDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'MYPDB2', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (5, 'OTHER', 'READ WRITE');");
        Settings settings = Settings.load(DeployMode.DEPLOY, sample("unplug"), null, false, null);
        UpgradeConfig uc = settings.findUpgradeConfigFromSID("CDB12");
        // The unplug sample yields exactly one entry; its name, versions, work option and RAC
        // nodes all come from the load.
        assertEquals(1, settings.getUpgradeConfigEntries().size());
        assertEquals("CDB12", uc.getDbName());
        assertTrue(uc.isCdb());
        assertEquals("12.2.0.1.0", uc.getSourceVersion());
        assertEquals("19.3.0.0.0", uc.getTargetVersion());
        assertEquals(WorkOption.unplugPlug, uc.getWorkOption());
        assertEquals(Arrays.asList("MYPDB1", "MYPDB2"), uc.getPdbNamesList(Stage.PRECHECKS));
        // The DBUPGRADE stage gets the altpdb names rather than the prechecks names, so the PDB
        // list depends on the stage passed in.
        assertEquals(Arrays.asList("altpdb1", "altpdb2"), uc.getPdbNamesList(Stage.DBUPGRADE));
        assertEquals(1, uc.getRACInfo().getNodes().size());
    }

    @Test
    void aSettingsFileOverridesASystemParameter() throws Exception {
        Path settingsFile = dir.resolve("s.cfg");
        // The file holds a single key=value line, so only the sleep parameter becomes 7; the
        // retries parameter keeps its default, which is 60 as asserted below.
        Files.writeString(settingsFile, SysParameter.HEARTBEAT_HEARTBEAT_SLEEP.val() + "=7\n");
        Settings settings = Settings.load(DeployMode.ANALYZE, sample("noncdbtopdb"), settingsFile.toString(), false, null);
        assertEquals(7, settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP));
        assertEquals(60, settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
        assertEquals(WorkOption.noncdb2pdb, settings.getUpgradeConfigEntries().get(0).getWorkOption());
    }

    @Test
    void anInvalidValueOrAnUnreachableDatabaseStopsTheLoad() throws Exception {
        // The extra line upg1.catctl_options=-x carries an option the catctl validator refuses,
        // and that is enough to stop the load.
        assertThrows(ConfigurationError.class,
                () -> Settings.load(DeployMode.ANALYZE, sample("full", "upg1.catctl_options=-x"), null, false, null));
        // Once the emp instance is shut down, the unchanged full sample also fails, and the error
        // text carries the database's ORA-01034 message.
        sqlplus("emp", "shutdown immediate");
        ConfigurationError e = assertThrows(ConfigurationError.class,
                () -> Settings.load(DeployMode.ANALYZE, sample("full"), null, false, null));
        assertTrue(e.getMessage().contains("ORA-01034"), e.getMessage());
    }
}
