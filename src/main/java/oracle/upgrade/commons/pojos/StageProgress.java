/*
 * Base record for one stage of a job: its name, a percentage, a note and a UTC timestamp, plus
 * references to the owning JobProgress and the config. Subclasses add their own keys to the shared
 * builder passed to getJson(builder), and they restore these fields through the JSON constructor.
 */
package oracle.upgrade.commons.pojos;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.commons.helpers.Utilities;

public class StageProgress {
    protected String stage = "";
    protected int percentCompleted = 0;
    protected boolean isCDB = false;
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";
    protected JobProgress jobProgress;
    protected UpgradeConfig config;

    /**
     * Leaves config and jobProgress null and isCDB false.
     */
    public StageProgress() {

    }

    public StageProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        this.stage = stage;
        this.isCDB = config.isCdb();
        this.jobProgress = jobProgress;
        this.config = config;
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    public StageProgress(UpgradeConfig config, JsonObject stage, JobProgress jobProgress, String stageName) {
        this.stage = stageName;
        this.jobProgress = jobProgress;
        this.isCDB = config.isCdb();
        this.config = config;
        // percentCompleted is written to JSON as a string by getPercentCompleted, so it is parsed
        // back here. A non-numeric value throws NumberFormatException.
        this.percentCompleted = Integer.parseInt(stage.getString("percentCompleted"));
        this.additionalInfo = stage.getString("additionalInfo");
        this.lastUpdateTime = stage.getString("lastUpdateTime");
    }


    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getPercentCompleted() {
        return new Integer(percentCompleted).toString();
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
     * Getters are used instead of fields, so a subclass that overrides them decides which values
     * are written.
     */
    public void getJson(JsonObjectBuilder builder) {
        builder.add("stage", getStage());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());

    }

    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        getJson(builder);
        return builder.build();
    }
}
