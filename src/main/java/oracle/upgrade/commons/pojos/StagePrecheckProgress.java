/*
 * Tracks the progress of a check stage for each container and for the stage as a whole, and
 * renders it as JSON for the job status. A stage is built either from the config, with one entry
 * per container, or rebuilt from the JSON that getJson writes. init then sets each container's
 * check count and the stage total. updatePDB, addCheckFailed and addCheckWithError record events
 * for a named container, refresh the stage timestamp and ask the shared JobProgress to update and
 * write its status. updatePDB ignores a name that is not in pdbsProgress, while the two add
 * methods still refresh the timestamp and write the status.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StagePrecheckProgress extends StageProgress {
    public static final int CHECK_RUNNING = 0;
    public static final int CHECK_COMPLETED = 1;
    public final static int NONECHECKS = -1;
    public final static int PRECHECKS = 0;
    public final static int PRECHECKS_AFTER_PREFIXUP = 1;
    public final static int POSTCHECKS = 2;
    public final static int POSTCHECKS_AFTER_POSTFIXUP = 3;
    // keys are by container names if isCDB is false, will use the SID
    protected LinkedHashMap<String, StagePrecheckPDBProgress> pdbsProgress = new LinkedHashMap<>();

    /**
     * Sum of the per-container counts passed to init. It is zero until init runs, and updatePDB
     * computes no percentage while it is zero.
     */
    private int totalChecks = 0;
    /**
     * Counts every CHECK_COMPLETED update across all containers and is the numerator of
     * percentCompleted.
     */
    private int totalCompletedChecks = 0;
    
    /**
     * These two fields shadow the StageProgress fields of the same name. Because the getters are
     * overridden here, StageProgress.getJson writes these copies. With the config constructor they
     * stay empty until an update sets them.
     */
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";

    /**
     * Holds one container's state: check names by phase, counts, and the latest note and
     * timestamp. getSucceededChecks and getFailedChecks derive their counts from the lists rather
     * than from the stored fields.
     */
    class StagePrecheckPDBProgress {
        String container = "";
        int totalChecks = 0;
        int completedChecks = 0;
        int succeededChecks = 0;
        int failedChecks = 0;
        Vector<String> runningChecks = new Vector<String>();
        Vector<String> finishedChecks = new Vector<String>();
        Vector<String> checksWithExecutionError = new Vector<String>();
        Vector<String> checksFailed = new Vector<String>();
        String additionalInfo = "";
        String lastUpdateTime = "";
        /**
         * Completed checks left before updatePDB forces a status write. It is reset to 20 after
         * each write.
         */
        int countDown = 20;

        /**
         * CHECK_RUNNING appends the name to runningChecks. Any other status removes the name's
         * first occurrence from runningChecks, if present, and appends it to finishedChecks, so
         * completedChecks follows that list's size. A null note keeps the previous one, while the
         * timestamp is always replaced. The method is synchronized on this container object.
         */
        public synchronized void update(String checkName, int status, String additionalInfo, String lastUpdateTime) {
            if (status == CHECK_RUNNING) {
                runningChecks.add(checkName);
            } else {
                if (runningChecks.indexOf(checkName) > -1)
                    runningChecks.remove(runningChecks.indexOf(checkName));
                finishedChecks.add(checkName);
                completedChecks = finishedChecks.size();
            }
            if (additionalInfo != null)
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getContainer() {
            return container;
        }

        public int getTotalChecks() {
            return totalChecks;
        }

        public int getCompletedChecks() {
            return completedChecks;
        }

        /**
         * Failed checks are counted as part of the completed ones: with 10 finished and 2 failed,
         * this returns 8.
         */
        public int getSucceededChecks() {
            return completedChecks - getFailedChecks();
        }

        public int getFailedChecks() {
            return this.checksFailed.size();
        }

        public Vector<String> getRunningChecks() {
            return runningChecks;
        }

        public Vector<String> getFinishedChecks() {
            return finishedChecks;
        }

        public Vector<String> getChecksWithExecutionError() {
            return checksWithExecutionError;
        }

        public Vector<String> getChecksFailed() {
            return checksFailed;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * Unlike update, this leaves the running and finished lists and completedChecks untouched.
         * A null note keeps the old one.
         */
        public void addCheckWithError(String checkName, String additionalInfo, String lastUpdateTime) {
            checksWithExecutionError.add(checkName);
            if (additionalInfo != null)
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        /**
         * The failed count reported in JSON is this list's size, and each entry also lowers
         * getSucceededChecks by one.
         */
        public void addCheckFailed(String checkName, String additionalInfo, String lastUpdateTime) {
            checksFailed.add(checkName);
            if (additionalInfo != null)
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        /**
         * The keys match what the outer class's JSON constructor reads back. The count values come
         * from the getters, so succeededChecks and failedChecks reflect the lists.
         */
        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("totalChecks", totalChecks);
            builder.add("completedChecks", getCompletedChecks());
            builder.add("succeededChecks", getSucceededChecks());
            builder.add("failedChecks", getFailedChecks());
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for (String runningCheck : runningChecks) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("runningChecks", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            for (String runningCheck : this.finishedChecks) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("finishedChecks", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            for (String runningCheck : this.checksWithExecutionError) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("checksWithExecutionError", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            for (String runningCheck : this.checksFailed) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("checksFailed", arrayBuilder.build());
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            return builder.build();
        }
    }

    /**
     * Insertion order of pdbsProgress fixes the order of containers in the JSON. The root entry is
     * built but kept only when the config includes it. A non-CDB has a single entry keyed by the SID,
     * the name the checks use for it.
     */
    public StagePrecheckProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        super(config, jobProgress, stage);
        // collect info from config and initialize a PDBProgress for each container

        if (isCDB) {
            StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress();
            pdbProgress.container = UpgradeConfig.ROOT;
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            if (config.isIncludeCDBRoot()) {
                pdbsProgress.put(UpgradeConfig.ROOT, pdbProgress);
            }
            // If the upper-cased stage name matches no Stage constant, valueOf throws
            // IllegalArgumentException. A PDB name repeated in the list replaces the earlier entry
            // but keeps its first position in the map.
            for (String pdb : config.getPdbNamesList(Stage.valueOf(stage.toUpperCase()))) {
                pdbProgress = new StagePrecheckPDBProgress();
                pdbProgress.container = pdb;
                pdbProgress.lastUpdateTime = Utilities.getUtcDate();
                pdbsProgress.put(pdb, pdbProgress);
            }
        } else {
            StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress();
            pdbProgress.container = config.getSID();
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put(pdbProgress.container, pdbProgress);
        }
    }

    /**
     * Rebuilds a stage from the object getJson writes. The superclass reads stage,
     * percentCompleted, additionalInfo and lastUpdateTime, and this constructor then sets the
     * shadowing copies. Every key read here must be present, because the javax.json getters throw
     * on a missing one.
     */
    public StagePrecheckProgress(JsonObject jsonObject, JobProgress jobProgress) throws Exception {
        super(jobProgress.getUpgConfig(), jsonObject, jobProgress, jsonObject.getString("stage"));
        this.totalChecks = jsonObject.getInt("totalChecks");
        this.totalCompletedChecks = jsonObject.getInt("totalCompletedChecks");
        this.additionalInfo = jsonObject.getString("additionalInfo");
        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
        JsonArray containers = jsonObject.getJsonArray("containers");
        // Containers are put back in array order, so the map keeps the order in which they were
        // written. countDown starts over at 20.
        for (int i = 0; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress();
            String cName = container.getString("container");
            pdbProgress.container = cName;
            pdbProgress.totalChecks = container.getInt("totalChecks");
            pdbProgress.completedChecks = container.getInt("completedChecks");
            pdbProgress.succeededChecks = container.getInt("succeededChecks");
            pdbProgress.failedChecks = container.getInt("failedChecks");
            pdbProgress.runningChecks = new Vector<String>();
            JsonArray array = container.getJsonArray("runningChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.runningChecks.add(array.getString(j));
            }
            pdbProgress.finishedChecks = new Vector<String>();
            array = container.getJsonArray("finishedChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.finishedChecks.add(array.getString(j));
            }
            pdbProgress.checksWithExecutionError = new Vector<String>();
            array = container.getJsonArray("checksWithExecutionError");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksWithExecutionError.add(array.getString(j));
            }
            pdbProgress.checksFailed = new Vector<String>();
            array = container.getJsonArray("checksFailed");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksFailed.add(array.getString(j));
            }
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            pdbsProgress.put(cName, pdbProgress);
        }
    }

    public int getTotalChecks() {
        return totalChecks;
    }

    public int getTotalCompletedChecks() {
        return totalCompletedChecks;
    }

    /**
     * Names missing from pdbsProgress are skipped and add nothing to the stage total. For a
     * non-CDB every entry maps to the SID, so the container keeps the last count while
     * the stage total sums them all. A second call adds to the stage total again.
     */
    public void init(Map<String, Integer> checkNoList) {
        for (String conName : checkNoList.keySet()) {
            int checkNo = checkNoList.get(conName);
            if (!this.isCDB) {
                conName = this.config.getSID();
            }

            StagePrecheckPDBProgress stagePrecheckPDBProgress = pdbsProgress.get(conName);
            if (stagePrecheckPDBProgress != null) {
                stagePrecheckPDBProgress.totalChecks = checkNo;
                // Example: counts {PDB1=30, PDB2=50} on a CDB that has both give container totals
                // of 30 and 50 and a stage total of 80.
                this.totalChecks = totalChecks + checkNo;
                stagePrecheckPDBProgress.lastUpdateTime = Utilities.getUtcDate();
            }

        }
    }


    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Copies the values into a new list in insertion order. The list is new, but its entries are
     * the live objects, so changes made through them appear in later JSON.
     */
    public ArrayList<StagePrecheckPDBProgress> getContainers() {
        ArrayList<StagePrecheckPDBProgress> ret = new ArrayList<StagePrecheckPDBProgress>();
        for (StagePrecheckPDBProgress progress : pdbsProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    /**
     * A name with no entry records nothing, yet the timestamp is still refreshed and the status
     * still written. Any exception from writing the status is dropped, so the caller never sees
     * it.
     */
    public void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo) {
        StagePrecheckPDBProgress pdbProgress = this.pdbsProgress.get(conName);
        if (pdbProgress != null)
            pdbProgress.addCheckWithError(checkWithExecutionError, additionalInfo, this.lastUpdateTime);
        this.lastUpdateTime = Utilities.getUtcDate();
        jobProgress.update(this.lastUpdateTime);
        try {
            jobProgress.writeJsonStatus();
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same flow as addCheckWithError but fills checksFailed. The completed counts
     * change only through updatePDB.
     */
    public void addCheckFailed(String conName, String checkFailed, String additionalInfo) {
        StagePrecheckPDBProgress pdbProgress = this.pdbsProgress.get(conName);
        if (pdbProgress != null)
            pdbProgress.addCheckFailed(checkFailed, additionalInfo, this.lastUpdateTime);
        this.lastUpdateTime = Utilities.getUtcDate();
        jobProgress.update(this.lastUpdateTime);
        try {
            jobProgress.writeJsonStatus();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the superclass fields first, then the stage totals, then one object per container in
     * map order. These are the keys the JSON constructor reads.
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        super.getJson(builder);
        builder.add("totalChecks", this.totalChecks);
        builder.add("totalCompletedChecks", this.totalCompletedChecks);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (StagePrecheckPDBProgress progress : pdbsProgress.values()) {
            arrayBuilder.add(progress.getJson());
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    public void updatePDB(String conName, String checkName, int status, String additionalInfo) {
        String lastUpdateTime = Utilities.getUtcDate();
        StagePrecheckPDBProgress pdbProgress = this.pdbsProgress.get(conName);
        // An unknown name returns before any count or timestamp changes.
        if (pdbProgress == null) {
            return;
        }

        pdbProgress.update(checkName, status, additionalInfo, lastUpdateTime);

        // Only CHECK_COMPLETED advances the stage count and this container's write countdown.
        if (status == CHECK_COMPLETED) {
            this.totalCompletedChecks += 1;
            pdbProgress.countDown--;
        }

        if (this.totalChecks != 0) {
            // The percentage is truncated: 37 of 120 completed gives 0.3083 times 100, which casts
            // to 30. JobProgress is then asked to recompute its total.
            this.percentCompleted = (int) ((this.totalCompletedChecks * 1.0 / this.totalChecks) * 100);
            jobProgress.computeTotalPercentCompleted();
        }
        this.lastUpdateTime = lastUpdateTime;
        // write the status every 20 completed checks, or when the container is done
        if ((pdbProgress.countDown < 1) || (pdbProgress.completedChecks == pdbProgress.totalChecks)) {
            jobProgress.update(lastUpdateTime);
            // After this reset, the next write comes after 20 more completions in this container
            // or when the container reaches its total. Exceptions from the write are ignored.
            pdbProgress.countDown = 20;
            try {
                jobProgress.writeJsonStatus();
            } catch (Exception e) {
            }
        }
    }
}
