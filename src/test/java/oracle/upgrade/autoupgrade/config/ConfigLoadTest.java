package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Loading a user config against the stand-in database home.
 */
class ConfigLoadTest {

    private static final Path HOMES = Paths.get("stubs", "home").toAbsolutePath();

    @TempDir
    Path dir;

    /** Runs SQL through the stand-in source home's sqlplus for a SID. */
    private void sqlplus(String sid, String sql) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(HOMES.resolve("src/bin/sqlplus").toString(), "-s", "/", "as", "sysdba");
        pb.environment().put("ORACLE_SID", sid);
        pb.environment().put("STUB_ORADATA", dir.resolve("oradata").toString());
        Process p = pb.redirectErrorStream(true).start();
        p.getOutputStream().write((sql + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        p.getInputStream().readAllBytes();
        p.waitFor();
    }

    /** A sample config of a type, pointed at the stand-in homes and this test's data. */
    private String sample(String type, String... extraLines) throws IOException {
        Path cfg = dir.resolve(type + ".cfg");
        ConfigFileMaker.createConfigFile(new String[] {"config", cfg.toString(), type}, Map.of("build.version", "1",
                "build.date", "today", "build.max_target_version", "19", "build.supported_target_versions", "19"));
        String text = Files.readAllLines(cfg).stream()
                .map(l -> l.replaceFirst("^(upg1\\.source_home=).*", "$1" + HOMES.resolve("src"))
                        .replaceFirst("^(upg1\\.target_home=).*", "$1" + HOMES.resolve("tgt"))
                        .replaceFirst("^(global\\.autoupg_log_dir=).*", "$1" + dir.resolve("logs")))
                .collect(Collectors.joining("\n"));
        Files.writeString(cfg, text + "\nupg1.env=STUB_ORADATA=" + dir.resolve("oradata") + "\n"
                + String.join("\n", extraLines) + "\n");
        return cfg.toString();
    }

    @Test
    void unplugSampleLoadsWithTheFactsOfItsCdb() throws Exception {
        sqlplus("cdb12", "update v$database set cdb='YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'MYPDB1', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (4, 'MYPDB2', 'READ WRITE');\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (5, 'OTHER', 'READ WRITE');");
        Settings settings = Settings.load(DeployMode.DEPLOY, sample("unplug"), null, false, null);
        UpgradeConfig uc = settings.findUpgradeConfigFromSID("CDB12");
        assertEquals(1, settings.getUpgradeConfigEntries().size());
        assertEquals("CDB12", uc.getDbName());
        assertTrue(uc.isCdb());
        assertEquals("12.2.0.1.0", uc.getSourceVersion());
        assertEquals("19.3.0.0.0", uc.getTargetVersion());
        assertEquals(WorkOption.unplugPlug, uc.getWorkOption());
        assertEquals(Arrays.asList("MYPDB1", "MYPDB2"), uc.getPdbNamesList(Stage.PRECHECKS));
        assertEquals(Arrays.asList("altpdb1", "altpdb2"), uc.getPdbNamesList(Stage.DBUPGRADE));
        assertEquals(1, uc.getRACInfo().getNodes().size());
    }

    @Test
    void aSettingsFileOverridesASystemParameter() throws Exception {
        Path settingsFile = dir.resolve("s.cfg");
        Files.writeString(settingsFile, SysParameter.HEARTBEAT_HEARTBEAT_SLEEP.val() + "=7\n");
        Settings settings = Settings.load(DeployMode.ANALYZE, sample("noncdbtopdb"), settingsFile.toString(), false, null);
        assertEquals(7, settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP));
        assertEquals(60, settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
        assertEquals(WorkOption.noncdb2pdb, settings.getUpgradeConfigEntries().get(0).getWorkOption());
    }

    @Test
    void anInvalidValueOrAnUnreachableDatabaseStopsTheLoad() throws Exception {
        assertThrows(ConfigurationError.class,
                () -> Settings.load(DeployMode.ANALYZE, sample("full", "upg1.catctl_options=-x"), null, false, null));
        sqlplus("emp", "shutdown immediate");
        ConfigurationError e = assertThrows(ConfigurationError.class,
                () -> Settings.load(DeployMode.ANALYZE, sample("full"), null, false, null));
        assertTrue(e.getMessage().contains("ORA-01034"), e.getMessage());
    }
}
