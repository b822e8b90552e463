package oracle.upgrade.autoupgrade.jobManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.RACInfo;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The saved state of an unfinished run, which a later run of the same config resumes or
 * restores: the jobs table and the folders and cluster facts of each entry, in the config-files
 * base.
 */
public final class JobManagerUtils {

    private JobManagerUtils() {
    }

    private static File stateFile() {
        return new File(Settings.getInstance().getConfigFilesBase(), Parameters.SAVED_STATE.val());
    }

    public static synchronized void saveSettings() throws IOException {
        Map<String, Map<String, String>> paths = new HashMap<>();
        Map<String, RACInfo> racs = new HashMap<>();
        for (UpgradeConfig uc : Settings.getInstance().getUpgradeConfigEntries()) {
            paths.put(uc.getSID().toLowerCase(), new HashMap<>(uc.getPathMaps()));
            racs.put(uc.getSID().toLowerCase(), uc.getRACInfo());
        }
        ObjectSerializer.serialize(new Object[] {new HashMap<>(AutoUpgMain.jobsTable), paths, racs},
                stateFile().getPath(), Settings.getInstance().getLogger());
    }

    /**
     * Puts the saved jobs back into the jobs table and the saved folders and cluster facts (those
     * of the database before its job changed it) into the entries.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void loadSettings() throws IOException {
        if (!stateFile().isFile()) {
            return;
        }
        Object[] state = (Object[]) ObjectSerializer.deserialize(stateFile().getPath(),
                Settings.getInstance().getLogger());
        AutoUpgMain.jobsTable.putAll((Map<Integer, Job>) state[0]);
        Map<String, Map<String, String>> paths = (Map<String, Map<String, String>>) state[1];
        Map<String, RACInfo> racs = (Map<String, RACInfo>) state[2];
        for (UpgradeConfig uc : Settings.getInstance().getUpgradeConfigEntries()) {
            uc.getPathMaps().putAll(paths.getOrDefault(uc.getSID().toLowerCase(), Map.of()));
            uc.setRACInfo(racs.getOrDefault(uc.getSID().toLowerCase(), uc.getRACInfo()));
        }
    }

    /** Removes the saved state: the next run of the config is a first execution. */
    public static synchronized void removeSettings() {
        stateFile().delete();
    }
}
