package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Facts of a database that do not change while a checks or fixups stage runs: its version, the
 * target version, the newest time-zone file of the target home and the parameters of each
 * container. While the parameters are read, the executor that reads them is known by the SID,
 * so a stop request can end it.
 */
public class SteadyData {

    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();
    private static final Pattern TZ_FILE = Pattern.compile("timezlrg_(\\d+)\\.dat");

    private final Language lang = Language.getInstance();
    private final Map<String, Object> constants = new HashMap<>();
    private final Map<String, Map<String, Parameter>> parameters = new ConcurrentHashMap<>();
    private final ExecuteSql sql;
    private final int jobId;

    private SteadyData(ExecuteSql sql, int jobId) {
        this.sql = sql;
        this.jobId = jobId;
    }

    /**
     * Reads the facts from the database that the stage works on.
     */
    public static SteadyData newInstance(int jobId, UpgradeConfig uc, UpgLogger logger, Stage stage) throws SteadyDataInitException {
        SteadyData data = new SteadyData(sqlFor(uc, logger, stage), jobId);
        ExecutorService executor = Executors.newCachedThreadPool(Utilities.threadPoolFactory(uc.getSID().toLowerCase() + "-sd"));
        executors.put(uc.getSID(), executor);
        try {
            String version = data.sql.simpleQuery("select version from v$instance;");
            data.constants.put("DB_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(version, 3));
            data.constants.put("C_ORACLE_HIGH_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(uc.getTargetVersion(), 3));
            data.constants.put("C_ORACLE_HIGH_VERSIONFULL", uc.getTargetVersion());
            data.constants.put("C_TZ_HIGH_VERSION", newestTimeZoneFile(uc.getTargetHome()));
            data.constants.put("DB_NAME", uc.getDbName());
            data.constants.put("SID", uc.getSID());
            List<Future<?>> reads = new ArrayList<>();
            for (String con : uc.getContainerNames(stage)) {
                reads.add(executor.submit(() -> {
                    data.parameters.put(con, data.readParameters(con));
                    return null;
                }));
            }
            for (Future<?> read : reads) {
                read.get();
            }
        } catch (Exception e) {
            logger.error(data.lang.entxt("STEADY_DATA_FAILED", uc.getSID()), e, data.lang.txt("STEADY_DATA_FAILED", uc.getSID()));
            throw new SteadyDataInitException();
        } finally {
            executors.remove(uc.getSID());
            executor.shutdownNow();
        }
        return data;
    }

    /**
     * The database of the stage: the source home before the upgrade, the target home after it,
     * or the target CDB when the entry was plugged in before the upgrade.
     */
    static ExecuteSql sqlFor(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        if (stage.isPre()) {
            return ExecuteSql.execFromSource(logger, uc);
        }
        return uc.getWorkOption() != null && uc.getWorkOption().pluginBeforeUpgrade() ? ExecuteSql.execFromTargetCDB(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
    }

    /**
     * The highest version among the time-zone files of a home, 0 when it holds none.
     */
    private static int newestTimeZoneFile(String home) {
        String[] names = new File(home, "oracore" + Constants.FILE_SEP + "zoneinfo").list();
        int newest = 0;
        for (String name : names == null ? new String[0] : names) {
            Matcher m = TZ_FILE.matcher(name);
            if (m.matches()) newest = Math.max(newest, Integer.parseInt(m.group(1)));
        }
        return newest;
    }

    private Map<String, Parameter> readParameters(String con) throws Exception {
        Map<String, Parameter> map = new HashMap<>();
        for (String row : sql.quickSQL(con, "select name || '|' || value from v$parameter;")) {
            int bar = row.indexOf('|');
            String value = row.substring(bar + 1);
            map.put(row.substring(0, bar).toLowerCase(), new Parameter(value.isEmpty() ? null : value));
        }
        return map;
    }

    public int getJobId() {
        return jobId;
    }

    public Map<String, Object> getConstants() {
        return constants;
    }

    /**
     * The parameters of a container (CDB$ROOT, a PDB, or the SID of a non-CDB), by lower-case name.
     */
    public Map<String, Parameter> getMyParameters(String con) {
        return parameters.getOrDefault(con, new HashMap<>());
    }

    /**
     * The number of processes the instance runs now.
     */
    public int getProcessNumber() throws Exception {
        return Integer.parseInt(sql.simpleQuery("select count(*) from v$process;"));
    }

    /**
     * The executor that reads the facts of a SID, or null when none is reading.
     */
    public static ExecutorService getExecutor(String sid) {
        return executors.get(sid);
    }
}
