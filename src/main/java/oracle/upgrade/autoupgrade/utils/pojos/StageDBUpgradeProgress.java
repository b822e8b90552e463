/*
 * Tracks database-upgrade stage progress per container and rolls it up into one stage percentage
 * and the job's progress. Records live in an insertion-ordered map keyed by container name. For a
 * CDB the map holds the root first, then each PDB the configuration lists for this stage;
 * otherwise it holds one record under the database name. The JSON constructor rebuilds the map
 * from a saved "containers" array, and getJson writes it back in that shape. Each updatePDB call
 * refreshes one record, then update averages all records into percentCompleted and pushes the new
 * time to the job.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDBUpgradeProgress extends StageProgress {
	
	/**
	 * Insertion order fixes the order of getContainers and of the JSON array; putting a name again
	 * replaces its record but keeps its original position.
	 */
	protected LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress  = new LinkedHashMap<String, StageDBUpgradePDBProgress>();

	public StageDBUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
		super(config, jobProgress, Stage.DBUPGRADE.name());
		// isCDB is inherited from StageProgress; the root record is put before any PDB so it is
		// listed first.
		if (isCDB) {
			StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
			pdbProgress.container=UpgradeConfig.ROOT;
			pdbProgress.lastUpdateTime=Utilities.getUtcDate();
			pdbsProgress.put(UpgradeConfig.ROOT, pdbProgress);
			for (String pdb : config.getPdbNamesList(Stage.DBUPGRADE)) {
				pdbProgress = new StageDBUpgradePDBProgress();
				pdbProgress.container=pdb;
				pdbProgress.lastUpdateTime=Utilities.getUtcDate();
				pdbsProgress.put(pdbProgress.container,pdbProgress);
			}	
		} else {
			StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();	
			pdbProgress.container=config.getDbName();
			pdbProgress.lastUpdateTime=Utilities.getUtcDate();
			pdbsProgress.put(pdbProgress.container,pdbProgress);
		}
	}

	/**
	 * A missing "containers" array leaves containers null and size() throws, and a container
	 * lacking any read key makes getString or getInt throw; compilePercent is not read back.
	 */
	public StageDBUpgradeProgress(JsonObject stage, JobProgress jobProgress) throws Exception {
		super(jobProgress.getUpgConfig(), stage, jobProgress, Stage.DBUPGRADE.name());
		JsonArray containers = stage.getJsonArray("containers");
		for (int i=0;i<containers.size();i++) {
			JsonObject container = containers.getJsonObject(i);
			StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
			String cName = container.getString("container");
			pdbProgress.container=cName;
			pdbProgress.operation=container.getString("operation");
			pdbProgress.progress=container.getString("progress");
			pdbProgress.upgradePercent=container.getInt("upgradePercent");			
			pdbProgress.additionalInfo=container.getString("additionalInfo");
			pdbProgress.lastUpdateTime=container.getString("lastUpdateTime");
			pdbsProgress.put(cName,pdbProgress);	
		}
	}
	
	/**
	 * The list is new but holds the live records, so callers see later updates while changes to
	 * the list itself leave the map alone.
	 */
	public ArrayList<StageDBUpgradePDBProgress> getContainers() {
		ArrayList<StageDBUpgradePDBProgress> ret = new ArrayList<StageDBUpgradePDBProgress>();
		for (StageDBUpgradePDBProgress  progress : pdbsProgress.values()) {
			ret.add(progress);			
		}
		return ret;
	}
	
	/**
	 * For a non-CDB the passed name is replaced by the database name, the only key in that case;
	 * an unknown name changes no record but still recomputes the average and timestamps.
	 */
	public void updatePDB(String conName, String operation, String progress, int percentComplete, String additionalInfo) {
		if (!isCDB) {
			conName=config.getDbName();
		}
		String lastUpdateTime = Utilities.getUtcDate();
		StageDBUpgradePDBProgress pdbProgress = pdbsProgress.get(conName);
		
		if(pdbProgress != null) {
			pdbProgress.update(operation ,progress, percentComplete, additionalInfo, lastUpdateTime);
		}
		update(lastUpdateTime);
	}
	
	@Override
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	@Override
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	@Override
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	@Override
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	
	/**
	 * Inherited fields go into the builder through super.getJson before the containers array is
	 * added beside them.
	 */
	@Override
	public JsonObject getJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		super.getJson(builder);
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for (StageDBUpgradePDBProgress  progress : pdbsProgress.values()) {
			arrayBuilder.add(progress.getJson());	
		}
		builder.add("containers", arrayBuilder.build());
		return builder.build();			
	}

	
	/**
	 * Got called by updatePDB
	 * @param lastUpdateTime
	 */
	public void update(String lastUpdateTime) {
		// Example: root at 100 and PDBs at 40 and 10 give 150/3 = 50; the int cast truncates, so
		// 100, 0, 0 gives 33. An empty map gives 0/0 = NaN, which the cast turns into 0.
		float totalComplete = 0;
		for (Map.Entry<String, StageDBUpgradePDBProgress> e :  pdbsProgress.entrySet()) {
			totalComplete+=e.getValue().upgradePercent;
		}
		percentCompleted=(int) (totalComplete/pdbsProgress.size());
		// Runs only after percentCompleted holds the new average, so the job's recomputation sees
		// it.
		jobProgress.computeTotalPercentCompleted();
		this.lastUpdateTime=lastUpdateTime;
		jobProgress.update(lastUpdateTime);	
	}
	
	/**
	 * Non-static inner class, so records are made only through an enclosing instance; its
	 * package-private fields are set directly by the outer constructors.
	 */
	class StageDBUpgradePDBProgress {
		String container="";
		String operation="";
		String progress = "";
		int upgradePercent=0;
		String additionalInfo = "";
		String lastUpdateTime = "";
		
		public void update(String operation, String progress, int percentComplete, String additionalInfo, String lastUpdateTime) {
			this.operation=operation;
			this.progress = progress;
			// The percentage is kept only while the operation equals DbUpgThreads.UPGRADE_RUNNING;
			// any other operation leaves the last value in the average. operation must not be
			// null, or equals throws after operation and progress were already overwritten.
			if (operation.equals(DbUpgThreads.UPGRADE_RUNNING)) {
				this.upgradePercent = percentComplete;
			}
			this.additionalInfo = additionalInfo;	
			this.lastUpdateTime = lastUpdateTime;
		}
		
		public String getContainer() {
			return container;
		}
		
		public String getOperation() {
			return operation;
		}
		
		public String getProgress() {
			return this.progress;
		}

		public int getUpgradePercent() {
			return upgradePercent;
		}
		
		/**
		 * Fixed at -1; it is written to JSON but never read back.
		 */
		public int getCompilePercent() {
			return -1;
		}
		
		public String getAdditionalInfo() {
			return additionalInfo;
		}
		
		public String getLastUpdateTime() {
			return lastUpdateTime;
		}	
		
		/**
		 * Keys match those the JSON constructor reads, so a saved record round-trips; a null field
		 * makes builder.add throw.
		 */
		public JsonObject getJson() {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("container", getContainer());
			builder.add("operation", getOperation());
			builder.add("progress", getProgress());
			builder.add("upgradePercent", getUpgradePercent());
			builder.add("compilePercent", getCompilePercent());
			builder.add("additionalInfo", getAdditionalInfo());
			builder.add("lastUpdateTime", getLastUpdateTime());			
			return builder.build();			
		}
	}
}
