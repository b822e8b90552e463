package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.postupgrade.AbstractPostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The state of the database that the upgrade must give back: how the entry's PDBs were open
 * (READ WRITE or READ ONLY, maybe RESTRICTED). save records it in the job's temp folder before the
 * database goes down for the upgrade, deserialize reads it back, and as a post step it opens
 * those PDBs the same way again where they are after the upgrade. Nothing saved: it does nothing.
 */
public class DBState extends AbstractPostUpgradeStep {

    private static final String FILE = "dbstate.ser";

    /** Open clause (READ WRITE, READ ONLY RESTRICTED ...) by the PDB's name before the plug-in. */
    private final Map<String, String> openModes;

    public DBState() {
        this(null, null, new HashMap<>());
    }

    private DBState(UpgLogger logger, UpgradeConfig uc, Map<String, String> openModes) {
        super(uc, logger, 0, "DBSTATE");
        this.openModes = openModes;
    }

    private static String file(UpgradeConfig uc) {
        return Paths.get(uc.path(Directories.TEMP_DIR.name()), FILE).toString();
    }

    /** Records how the entry's PDBs are open now, in the source home. */
    public static void save(UpgLogger logger, UpgradeConfig uc) throws AutoUpgException {
        HashMap<String, String> modes = new HashMap<>();
        try {
            for (String row : ExecuteSql.execFromSource(logger, uc).quickSQL("SELECT NAME || ':' || OPEN_MODE"
                    + " || DECODE(RESTRICTED, 'YES', ' RESTRICTED', '') FROM V$PDBS"
                    + " WHERE OPEN_MODE IN ('READ WRITE', 'READ ONLY');")) {
                String[] pdb = row.split(":", 2);
                if (uc.isContainerPDB(pdb[0], Stage.DRAIN)) {
                    modes.put(pdb[0], pdb[1]);
                }
            }
            ObjectSerializer.serialize(modes, file(uc), logger);
        } catch (SQLException | IOException e) {
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e.getMessage(), e);
        }
        Language lang = Language.getInstance();
        logger.info(lang.entxt("DBSTATE_SAVED", modes), lang.txt("DBSTATE_SAVED", modes));
    }

    /** The saved state; an empty one when none was saved. */
    @SuppressWarnings("unchecked")
    public static DBState deserialize(UpgLogger logger, UpgradeConfig uc) throws AutoUpgException {
        if (!Files.exists(Paths.get(file(uc)))) {
            return new DBState(logger, uc, new HashMap<>());
        }
        try {
            return new DBState(logger, uc, (Map<String, String>) ObjectSerializer.deserialize(file(uc), logger));
        } catch (IOException | ClassCastException e) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + e.getMessage(), e);
        }
    }

    @Override
    protected void run() throws AutoUpgException {
        if (openModes.isEmpty()) {
            return;
        }
        // After the work option's plug-in stage the PDBs are in the target CDB under their new names.
        Optional<Stage> plugIn = uc.getWorkOption().getTransitionStage();
        ExecuteSql sql = plugIn.isPresent() && Stage.POSTUPGRADE.getVal() > plugIn.get().getVal()
                ? ExecuteSql.execFromTargetCDB(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
        StringBuilder script = new StringBuilder();
        openModes.forEach((pdb, mode) -> script.append("ALTER PLUGGABLE DATABASE \"")
                .append(uc.getContainer(pdb, Stage.DRAIN).map(uc.getPdbNameFunction(Stage.POSTUPGRADE)).orElse(pdb))
                .append("\" OPEN ").append(mode).append(" FORCE;").append(Constants.NEW_LINE));
        logger.info(lang.entxt("DBSTATE_REOPEN", script), lang.txt("DBSTATE_REOPEN", script));
        try {
            sql.quickSQL(null, script.toString(), true);
        } catch (SQLException e) {
            throw new AutoUpgException(Constants.ERROR1523 + "#" + e.getMessage(), e);
        }
    }
}
