package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * One database instance of a job in one home: its state, its start and stop, and the open modes
 * of its PDBs, all through SQL*Plus of that home. A container's own values are read in a session
 * switched to that container; containers are named as the dictionary stores them.
 */
public class Database {

    private static final String SEED = "PDB$SEED";

    /** Work on the database that may fail. */
    private interface DbWork {
        void run() throws AutoUpgException;
    }

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final ExecuteSql sql;
    private final String sid;
    private final boolean targetCdb;
    private final String stageName;

    private Database(UpgLogger logger, UpgradeConfig uc, ExecuteSql sql, String sid, boolean targetCdb,
            String stageName) {
        this.logger = logger;
        this.uc = uc;
        this.sql = sql;
        this.sid = sid;
        this.targetCdb = targetCdb;
        this.stageName = stageName;
    }

    /** The entry's database in its source home; stageName names the Stage whose PDB names apply. */
    public static Database useSource(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecuteSql.execFromSource(logger, uc), uc.getSID(), false, stageName);
    }

    public static Database useTarget(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecuteSql.execFromTarget(logger, uc), uc.getSID(), false, stageName);
    }

    /** The CDB that the entry is plugged into, in the target home. */
    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecuteSql.execFromTargetCDB(logger, uc), uc.getTargetCdb(), true,
                stageName);
    }

    /**
     * The database that holds the entry at a stage: the target CDB from the work option's plug-in
     * stage on (its steps that use this run once the entry is plugged in), else the source home
     * before the upgrade and the target home from the upgrade on.
     */
    public static Database useSmartDB(UpgLogger logger, UpgradeConfig uc, Stage stage) {
        Optional<Stage> plugIn = uc.getWorkOption() == null ? Optional.empty()
                : uc.getWorkOption().getTransitionStage();
        if (plugIn.isPresent() && stage.getVal() >= plugIn.get().getVal()) {
            return useTargetCDB(logger, uc, stage.name());
        }
        return stage.getVal() < Stage.DBUPGRADE.getVal() ? useSource(logger, uc, stage.name())
                : useTarget(logger, uc, stage.name());
    }

    /** The instance status; DOWN when no instance answers. */
    public DBStatus getDbStatus() {
        try {
            return DBStatus.valueOf(first(null, "SELECT STATUS FROM V$INSTANCE;").replace(' ', '_'));
        } catch (SQLException | IllegalArgumentException e) {
            logger.info(lang.entxt("DB_COMMAND_FAILED", sid, e.getMessage()));
            return DBStatus.DOWN;
        }
    }

    /** The state of a PDB: MOUNTED, OPEN, or OPEN_MIGRATE when open for upgrade. */
    public DBStatus getDbStatus(String con) throws AutoUpgException {
        DBOpenMode mode = getDbOpenMode(con);
        return mode == DBOpenMode.MOUNTED ? DBStatus.MOUNTED
                : mode == DBOpenMode.MIGRATE ? DBStatus.OPEN_MIGRATE : DBStatus.OPEN;
    }

    /** The open mode of the root or non-CDB; CLOSED when the instance is down. */
    public DBOpenMode getDbOpenMode() throws AutoUpgException {
        try {
            return openMode(first(null, "SELECT OPEN_MODE FROM V$DATABASE;"));
        } catch (SQLException e) {
            if (e.getErrorCode() == 1034) {
                return DBOpenMode.CLOSED;
            }
            throw failure(e);
        }
    }

    public DBOpenMode getDbOpenMode(String con) throws AutoUpgException {
        try {
            return openMode(pdbColumn(con, "OPEN_MODE"));
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public DBLoginStatus getLoginMode(String con) throws AutoUpgException {
        try {
            return "YES".equals(pdbColumn(con, "RESTRICTED")) ? DBLoginStatus.RESTRICTED : DBLoginStatus.ALLOWED;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public void setPdbSeedReadWrite() throws AutoUpgException {
        reopen(SEED, "OPEN READ WRITE");
    }

    public void setPdbSeedReadOnly() throws AutoUpgException {
        reopen(SEED, "OPEN READ ONLY");
    }

    /** The instance is open: in upgrade mode when upgradeMode is set, else normally. */
    public boolean isDBOpened(boolean upgradeMode) {
        return getDbStatus() == (upgradeMode ? DBStatus.OPEN_MIGRATE : DBStatus.OPEN);
    }

    /**
     * A container is open: in upgrade mode when upgradeMode is set, else normally, read only when
     * readOnly is set and read write otherwise.
     */
    public boolean isDBOpened(String con, boolean upgradeMode, boolean readOnly) throws AutoUpgException {
        return getDbOpenMode(con) == (upgradeMode ? DBOpenMode.MIGRATE
                : readOnly ? DBOpenMode.READ_ONLY : DBOpenMode.READ_WRITE);
    }

    /** Restarts the root or non-CDB in upgrade mode with a pfile; 0 when done, 1 when not. */
    public int dbOpenForUpgradeRootOnly(String pfile) {
        return startup("UPGRADE", pfile, null);
    }

    public int dbOpenRestrictedRootOnly(String pfile) {
        return startup("RESTRICT", pfile, null);
    }

    /** Restarts the database with a pfile and opens the entry's PDBs; 0 when done, 1 when not. */
    public int dbOpenNormal(String pfile) {
        return startup("", pfile, "OPEN");
    }

    public int dbOpenRestricted(String pfile) {
        return startup("RESTRICT", pfile, "OPEN RESTRICTED");
    }

    public int dbOpenForUpgrade(String pfile) {
        return startup("UPGRADE", pfile, "OPEN UPGRADE");
    }

    /** Opens a PDB for upgrade, closing it first when it is open; 0 when done, 1 when not. */
    public int dbOpenPdbForUpgrade(String con) {
        return attempt(() -> reopen(con, "OPEN UPGRADE"));
    }

    public int dbOpenPdbNormalRestricted(String con) {
        return attempt(() -> reopen(con, "OPEN RESTRICTED"));
    }

    /** SHUTDOWN IMMEDIATE; done once the instance is down, whatever SQL*Plus printed on the way. */
    public void shutDownDatabase() throws AutoUpgException {
        try {
            sql.quickSQL(null, "SHUTDOWN IMMEDIATE", true);
        } catch (SQLException e) {
            if (getDbStatus() != DBStatus.DOWN) {
                throw failure(e);
            }
        }
    }

    /**
     * Restarts the instance with its own parameter file; for the target CDB only the entry's PDBs,
     * by the names they took there, are closed and opened again.
     */
    public void restartDB(Stage stage) throws AutoUpgException {
        if (!targetCdb) {
            start("", null);
        } else if (openPdbs(uc.getPdbList().stream().map(c -> uc.getPdbOptions(c).getTargetName())
                .collect(Collectors.toList()), "OPEN") != 0) {
            throw new AutoUpgException(lang.entxt("PDBS_NOT_OPENED", sid));
        }
    }

    /** Opens the entry's PDBs (OPEN or OPEN_MIGRATE, ALLOWED or RESTRICTED); 0 when all opened. */
    public int openAllPDBsInUC(DBStatus status, DBLoginStatus login) {
        String open = (status == DBStatus.OPEN_MIGRATE ? "OPEN UPGRADE" : "OPEN")
                + (login == DBLoginStatus.RESTRICTED ? " RESTRICTED" : "");
        return openUcPdbs(open);
    }

    public boolean isApplicationRootPDB(String con) throws SQLException {
        return "YES".equals(pdbColumn(con, "APPLICATION_ROOT"));
    }

    /** The name of the application root of an application PDB, or null. */
    public String getAppRootFromAppPdb(String con) throws SQLException {
        String rootId = pdbColumn(con, "APPLICATION_ROOT_CON_ID");
        String root = rootId.isEmpty() ? ""
                : first(null, "SELECT NAME FROM V$PDBS WHERE CON_ID = " + Integer.parseInt(rootId) + ";");
        return root.isEmpty() ? null : root;
    }

    /** Upgrade level 1: a PDB that is neither an application PDB nor an application root clone. */
    public boolean isLevel1(String pdb) throws SQLException {
        return pdbColumn(pdb, "APPLICATION_PDB || APPLICATION_ROOT_CLONE").equals("NONO");
    }

    /** Upgrade levels 2 and 3: the application root clones of an application root, comma separated, or null. */
    public String isLevel2or3(String pdb) throws SQLException {
        String[] root = pdbColumn(pdb, "APPLICATION_ROOT || ',' || CON_ID").split(",");
        if (!root[0].equals("YES")) {
            return null;
        }
        List<String> clones = sql.quickSQL("SELECT NAME FROM V$PDBS WHERE APPLICATION_ROOT_CLONE = 'YES'"
                + " AND APPLICATION_ROOT_CON_ID = " + Integer.parseInt(root[1]) + ";");
        return clones.isEmpty() ? null : String.join(",", clones);
    }

    /** Upgrade level 4: an application PDB that is not an application root clone. */
    public boolean isLevel4(String pdb) throws SQLException {
        return pdbColumn(pdb, "APPLICATION_PDB || APPLICATION_ROOT_CLONE").equals("YESNO");
    }

    /**
     * Records the objects of a container that are INVALID now in SYS.REGISTRY$INVOBJ_AUTOUPGRADE
     * (OWNER.NAME, TYPE), so that the compile after the upgrade can tell new invalid objects from
     * old ones. A table left by an earlier run is replaced.
     */
    public void createInvalidObjectTable(String con, Stage stage) throws AutoUpgException {
        logger.info(lang.entxt("INVALID_OBJECTS_RECORDED", con, stage));
        try {
            try {
                sql.quickSQL(con, "DROP TABLE SYS.REGISTRY$INVOBJ_AUTOUPGRADE;");
            } catch (SQLException e) {
                if (e.getErrorCode() != 942) {
                    throw e;
                }
            }
            sql.quickSQL(con, "CREATE TABLE SYS.REGISTRY$INVOBJ_AUTOUPGRADE AS SELECT OWNER || '.' || OBJECT_NAME"
                    + " OBJECT_NAME, OBJECT_TYPE FROM SYS.DBA_OBJECTS WHERE STATUS = 'INVALID';");
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Shuts the instance down when it runs, then STARTUP with the options and the pfile (null: its own). */
    private void start(String options, String pfile) throws AutoUpgException {
        shutDownDatabase();
        try {
            sql.quickSQL(null, "STARTUP " + options + (pfile == null ? "" : " PFILE='" + pfile + "'"), true);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** start, then the entry's PDBs of a CDB with an OPEN clause (null: none); 0 when all done. */
    private int startup(String options, String pfile, String pdbOpen) {
        int status = attempt(() -> start(options, pfile));
        return status != 0 || pdbOpen == null ? status : openUcPdbs(pdbOpen);
    }

    /** The entry's PDBs at this object's stage, in a CDB; 0 when all opened. */
    private int openUcPdbs(String open) {
        return targetCdb || uc.isCdb() ? openPdbs(uc.getPdbNamesList(Stage.valueOf(stageName)), open) : 0;
    }

    private int openPdbs(List<String> names, String open) {
        int status = 0;
        for (String con : names) {
            status |= attempt(() -> reopen(con, open));
        }
        return status;
    }

    /** Opens a PDB with an OPEN clause, closing it first when it is open. */
    private void reopen(String con, String open) throws AutoUpgException {
        String pdb = "ALTER PLUGGABLE DATABASE \"" + con + "\" ";
        String script = (SEED.equals(con) ? "ALTER SESSION SET \"_ORACLE_SCRIPT\"=TRUE;" + Constants.NEW_LINE : "")
                + (getDbOpenMode(con) == DBOpenMode.MOUNTED ? "" : pdb + "CLOSE IMMEDIATE;" + Constants.NEW_LINE)
                + pdb + open + ";";
        try {
            sql.quickSQL(script);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** 0 when the work is done, 1 (logged) when it fails. */
    private int attempt(DbWork work) {
        try {
            work.run();
            return 0;
        } catch (AutoUpgException e) {
            logger.error(e.getMessage());
            return 1;
        }
    }

    /** The first row of a query in a container (null: no switch), "" when there is none. */
    private String first(String con, String query) throws SQLException {
        List<String> rows = sql.quickSQL(con, query);
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /** A column of V$PDBS read in the PDB itself, where that view shows its row alone. */
    private String pdbColumn(String con, String column) throws SQLException {
        return first(con, "SELECT " + column + " FROM V$PDBS;");
    }

    private DBOpenMode openMode(String value) throws AutoUpgException {
        try {
            return DBOpenMode.valueOf(value.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            throw new AutoUpgException(lang.entxt("DB_UNEXPECTED_VALUE", sid, value));
        }
    }

    private AutoUpgException failure(SQLException e) {
        return new AutoUpgException(lang.entxt("DB_COMMAND_FAILED", sid, e.getMessage()), e);
    }
}
