package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * The outcome of each job's stages, as status.json holds it: per SID the job number, the job's
 * log folder and one result per stage (the latest one written).
 */
public class Status {

    /** By lower-case SID. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private static final class Entry {
        private final String sid;
        private int jobNo = -1;
        private String logDirectory = "";
        private final Map<String, JsonObject> stages = new LinkedHashMap<>();

        private Entry(String sid) {
            this.sid = sid;
        }
    }

    public Status() {
    }

    /** The status written by {@link #getJson()}. */
    public Status(JsonObject json) {
        for (JsonObject job : json.getJsonArray("jobs").getValuesAs(JsonObject.class)) {
            Entry entry = entry(job.getString("sid"));
            entry.jobNo = job.getInt("jobNo");
            entry.logDirectory = job.getString("logDirectory");
            for (JsonObject stage : job.getJsonArray("stages").getValuesAs(JsonObject.class)) {
                entry.stages.put(stage.getString("stage"), stage);
            }
        }
    }

    private Entry entry(String sid) {
        return entries.computeIfAbsent(sid.toLowerCase(), k -> new Entry(sid));
    }

    public synchronized void setJobNo(String sid, int jobNo) {
        entry(sid).jobNo = jobNo;
    }

    public synchronized void setLogDirectory(String sid, String dir) {
        entry(sid).logDirectory = dir;
    }

    /**
     * Records the result of a stage of a SID, replacing an earlier one of that stage.
     *
     * @param status 0 success, 1 error, 11 post-upgrade failure
     */
    public synchronized void setStageResult(String sid, String stage, int status, String cause, String reason,
            String action, String info, boolean isExecutionError, String errorMessage) {
        entry(sid).stages.put(stage, Json.createObjectBuilder()
                .add("stage", stage)
                .add("status", status)
                .add("cause", Objects.toString(cause, ""))
                .add("reason", Objects.toString(reason, ""))
                .add("action", Objects.toString(action, ""))
                .add("info", Objects.toString(info, ""))
                .add("isExecutionError", isExecutionError)
                .add("errorMessage", Objects.toString(errorMessage, ""))
                .build());
    }

    public synchronized JsonObject getJson() {
        JsonArrayBuilder jobs = Json.createArrayBuilder();
        for (Entry entry : entries.values()) {
            JsonArrayBuilder stages = Json.createArrayBuilder();
            entry.stages.values().forEach(stages::add);
            jobs.add(Json.createObjectBuilder()
                    .add("sid", entry.sid)
                    .add("jobNo", entry.jobNo)
                    .add("logDirectory", entry.logDirectory)
                    .add("stages", stages));
        }
        return Json.createObjectBuilder().add("jobs", jobs).build();
    }
}
