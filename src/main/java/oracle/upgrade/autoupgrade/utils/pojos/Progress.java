package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The progress of all jobs of a run, as progress.json holds it.
 */
public class Progress {

    /** By lower-case SID, in config order. */
    private final Map<String, AutoJobProgress> jobs = new LinkedHashMap<>();
    private int finishedJobs;
    private String lastUpdateTime = "";

    /** Fresh progress for every entry of the config. */
    public Progress(Settings settings) {
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            jobs.put(uc.getSID().toLowerCase(), new AutoJobProgress(uc, this));
        }
    }

    /** The progress written by {@link #getJson()}. */
    public Progress(JsonObject json) throws Exception {
        finishedJobs = json.getInt("finishedJobs");
        lastUpdateTime = json.getString("lastUpdateTime");
        for (JsonObject job : json.getJsonArray("jobs").getValuesAs(JsonObject.class)) {
            AutoJobProgress progress = new AutoJobProgress(job, this);
            jobs.put(progress.getSID().toLowerCase(), progress);
        }
    }

    /** The progress of a SID in any letter case, or null. */
    public JobProgress getJob(String sid) {
        return jobs.get(sid.toLowerCase());
    }

    public synchronized void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public synchronized void addFinishedJobs() {
        finishedJobs++;
    }

    public synchronized JsonObject getJson() {
        JsonArrayBuilder array = Json.createArrayBuilder();
        jobs.values().forEach(job -> array.add(job.getJson()));
        return Json.createObjectBuilder()
                .add("totalJobs", jobs.size())
                .add("finishedJobs", finishedJobs)
                .add("lastUpdateTime", lastUpdateTime)
                .add("jobs", array)
                .build();
    }
}
