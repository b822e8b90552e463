package oracle.upgrade.autoupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The stand-in database homes of stubs/ with this test's own data and log folders: SQL sent
 * through a home's sqlplus, sample configs pointed at the homes, and jobs made from them.
 */
public final class StandIn {

    public static final Path HOMES = Paths.get("stubs", "home").toAbsolutePath();

    /** The files that runs leave in the shared homes. */
    private static final String[] LEFT_IN_HOMES = {"tgt/dbs/orapwcdb19", "tgt/dbs/orapwemp", "src/dbs/orapwemp",
        "src/dbs/orapwcdb12", "tgt/dbs/spfileemp.ora", "src/dbs/spfileemp.ora", "tgt/network/admin/tnsnames.ora",
        "tgt/network/admin/sqlnet.ora", "tgt/ctx/admin/stopwords.txt"};

    private final Path dir;

    public StandIn(Path dir) {
        this.dir = dir;
    }

    /** Runs SQL through the sqlplus of a home ("src" or "tgt") for a SID and gives its output. */
    public String sqlplus(String home, String sid, String sql) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(HOMES.resolve(home + "/bin/sqlplus").toString(), "-s", "/", "as", "sysdba");
        pb.environment().put("ORACLE_SID", sid);
        pb.environment().put("STUB_ORADATA", dir.resolve("oradata").toString());
        Process p = pb.redirectErrorStream(true).start();
        p.getOutputStream().write((sql + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out.trim();
    }

    public String sqlplus(String sid, String sql) throws IOException, InterruptedException {
        return sqlplus("src", sid, sql);
    }

    /** A query's rows alone, without headings and feedback. */
    public String query(String home, String sid, String sql) throws IOException, InterruptedException {
        return sqlplus(home, sid, "set heading off feedback off\n" + sql);
    }

    /** A copy of the target home at release 21 in this test's folder, its tools running stubs/stubdb.py. */
    public Path home21() throws IOException {
        Path tgt = HOMES.resolve("tgt");
        Path home = dir.resolve("home21");
        try (Stream<Path> files = Files.walk(tgt)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = home.resolve(tgt.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else if (f.getParent().endsWith("bin")) {
                    Files.writeString(to, "#!/usr/bin/env python3\nimport sys\nsys.dont_write_bytecode = True\nsys.path.insert(0, '"
                            + HOMES.getParent() + "')\nimport stubdb\nstubdb.main()\n");
                    to.toFile().setExecutable(true);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        Files.writeString(home.resolve("version"), "21.3.0.0.0\n");
        return home;
    }

    /** Deletes the files that runs leave in the shared homes. */
    public static void cleanHomes() throws IOException {
        for (String file : LEFT_IN_HOMES) {
            Files.deleteIfExists(HOMES.resolve(file));
        }
    }

    /** A config of emp in the source home alone, without a config file. */
    public UpgradeConfig source() {
        return new UpgradeConfig(new HashMap<>(Map.of("sid", "emp", "env", "STUB_ORADATA=" + dir.resolve("oradata"),
                "source_home", HOMES.resolve("src").toString())));
    }

    /** A sample config of a type, pointed at the stand-in homes and this test's data. */
    public String sample(String type, String... extraLines) throws IOException {
        Path cfg = dir.resolve(type + ".cfg");
        ConfigFileMaker.createConfigFile(new String[] {"config", cfg.toString(), type}, Map.of("build.version", "1",
                "build.date", "today", "build.max_target_version", "19", "build.supported_target_versions", "19"));
        String text = Files.readAllLines(cfg).stream()
                .map(l -> l.replaceFirst("^(upg1\\.source_home=).*", "$1" + HOMES.resolve("src"))
                        .replaceFirst("^(upg1\\.target_home=).*", "$1" + HOMES.resolve("tgt"))
                        .replaceFirst("^(global\\.autoupg_log_dir=).*", "$1" + dir.resolve("logs"))
                        .replaceFirst("^(upg1\\.log_dir=).*", "$1" + dir.resolve("logs/upg1")))
                .collect(Collectors.joining("\n"));
        Files.writeString(cfg, text + "\nupg1.env=STUB_ORADATA=" + dir.resolve("oradata") + "\n"
                + String.join("\n", extraLines) + "\n");
        return cfg.toString();
    }

    /** Loads a config as the run's settings and makes its first entry job 100, with fresh progress. */
    public UpgradeConfig job(DeployMode mode, String configFile) throws Exception {
        Settings settings = Settings.load(mode, configFile, null, false, null);
        UpgradeConfig uc = settings.getUpgradeConfigEntries().get(0);
        JmUtils.addPaths(uc, 100, settings);
        for (Directories folder : new Directories[] {Directories.JOB_DIRECTORY, Directories.STATUS_DIR, Directories.TEMP_DIR}) {
            new File(uc.path(folder.name())).mkdirs();
        }
        AutoUpgMain.jobsTable.put(100, new Job(100, uc.getDbName()));
        ManageProgress.reset();
        return uc;
    }

    public UpgLogger logger() {
        return new UpgLoggerBuilder(dir.toString()).newAppender("job.log").create();
    }
}
