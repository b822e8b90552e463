/*
 * Tracks the upgrade progress of one database job as an ordered map of per-stage progress objects
 * keyed by stage name. The stages are picked from the deploy mode at construction, or rebuilt from
 * a saved JSON snapshot, and the overall percentage is the integer average of the stage
 * percentages. Check and fixup results from callers are sent to the precheck/postcheck or
 * prefixup/postfixup stage chosen by dbCheckStage, fixupStage and the current stage name. Changing
 * stage or finishing the job recomputes the total and asks ManageProgress to write the JSON status
 * into the config's status directory. getJson serialises the fields, the stages and a timing
 * summary taken from the shared jobs table.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageFixupProgress;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AutoJobProgress implements JobProgress
{	
	private final Language lang = Language.getInstance();

	/**
	 * Key used to find this job's UpgradeConfig again when progress is restored from JSON.
	 */
	protected String sid = "";
	/**
	 * Stays -1 until setJobNo is called; getSummary uses it to look the job up in
	 * AutoUpgMain.jobsTable.
	 */
	protected int jobNo = -1;
	protected boolean isCdb = false;
	protected int totalPercentCompleted =0;
	protected int totalContainers = 0;
	protected int totalStages = 0;	
	protected String currentStage = "";
	protected String additionalInfo = "";
    protected String lastUpdateTime = "";
    /**
     * Parent tracker that is told about every update and every finished job.
     */
    protected Progress progress;
    /**
     * Insertion order is kept, and it is the stage order seen by getAdditionalInfo, getStages,
     * getSummary and getJson, so the order of the put calls matters.
     */
    private Map<String, StageProgress> stageProgress = new LinkedHashMap<String, StageProgress>();	
    private UpgradeConfig config;
    /**
     * Compared with StagePrecheckProgress.PRECHECKS and POSTCHECKS to pick the check stage that
     * receives results; neither constructor sets it.
     */
    private int dbCheckStage;
    /**
     * Any value other than PREFIXUPS sends fixup calls to the POSTFIXUPS stage.
     */
    private Stage fixupStage = Stage.PREFIXUPS;
    
	public AutoJobProgress(UpgradeConfig config, Progress progress)
	{	
		this.config = config;
		this.sid = config.getSID();
		this.totalPercentCompleted  = 0;
		this.progress = progress;
		this.isCdb = config.isCdb();
		// A CDB counts each PDB plus one, so a CDB with 3 PDBs gives 4 containers.
		if (isCdb)
			this.totalContainers = config.getPdbList().size()+1;
		else
			this.totalContainers = 1;
		// Each recognised mode adds a fixed set of stages; for example FIXUPS adds PRECHECKS then
		// PREFIXUPS, giving totalStages 2. A mode that matches no branch leaves the map empty.
		DeployMode deployMode = Settings.getInstance().getDepMode();
		if (deployMode.equals(DeployMode.ANALYZE))
		{		
			this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
		}
		else if (deployMode.equals(DeployMode.FIXUPS))
		{
			this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
			this.stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(config, this, Stage.PREFIXUPS.name()));
		}
		else if (deployMode.equals(DeployMode.UPGRADE))
		{			
			this.stageProgress.put(Stage.DBUPGRADE.name(), new StageDBUpgradeProgress(config, this));
			this.stageProgress.put(Stage.POSTCHECKS.name(), new StagePrecheckProgress(config, this, Stage.POSTCHECKS.name()));
			this.stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, this, Stage.POSTFIXUPS.name()));
			this.stageProgress.put(Stage.SYSUPDATES.name(), new StageSysUpdatesProgress(config, this));
		}
		else if (deployMode.equals(DeployMode.POSTFIXUPS))
		{
			this.stageProgress.put(Stage.POSTCHECKS.name(), new StagePrecheckProgress(config, this, Stage.POSTCHECKS.name()));
			this.stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, this, Stage.POSTFIXUPS.name()));
		}
		else if (deployMode.equals(DeployMode.DEPLOY))
		{
			// For sameverpdb GRP is never added, so removing it below has no effect there.
			createDeployStageProgress(config.getWorkOption());
			if (!config.isRestoration())
				this.stageProgress.remove(Stage.GRP.name());
		}

		// Taken after the GRP removal, so a DEPLOY run without restoration counts one stage fewer.
		this.totalStages = this.stageProgress.size();		
	}
 
	/**
	 * Rebuilds progress from saved JSON. config is found again by SID through getUpgConfig;
	 * isCdb, dbCheckStage and fixupStage are not restored and keep their defaults.
	 */
	public AutoJobProgress (JsonObject jobProgress, Progress progress) throws Exception
	{
		this.progress = progress;
		this.sid = jobProgress.getString("sid");
		// sid must be read first because the lookup matches on it; if no entry matches, the whole
		// restore fails with an exception.
		this.config = getUpgConfig();
		this.jobNo = jobProgress.getInt("jobNo");
		this.totalPercentCompleted = jobProgress.getInt("totalPercentCompleted");
		this.totalContainers = jobProgress.getInt("totalContainers");
		this.totalStages = jobProgress.getInt("totalStages");
		this.currentStage = jobProgress.getString("currentStage");
		this.additionalInfo = jobProgress.getString("additionalInfo");		
		this.lastUpdateTime = jobProgress.getString("lastUpdateTime");
		JsonArray stages = jobProgress.getJsonArray("stages");
		for (int i = 0; i < stages.size(); i++)
		{
			JsonObject json = stages.getJsonObject(i);
			String stageName = json.getString("stage");
			// The name is upper-cased before Enum.valueOf, which throws IllegalArgumentException
			// for a name with no Stage constant. Stages go back into the map in array order, which
			// getJson wrote in map order.
			Stage stage = Stage.valueOf(stageName.toUpperCase());
			switch(stage)
			{
				case PREUPGRADE:
					this.stageProgress.put(stage.name(), new StagePreUpgradeProgress(json, this));
					break;
				case PRECHECKS:
					this.stageProgress.put(stage.name(), new StagePrecheckProgress(json, this));
					break;
				case GRP:
					this.stageProgress.put(stage.name(), new StageGRPProgress(json, this));
					break;
				case PREFIXUPS:
					this.stageProgress.put(stage.name(), new StageFixupProgress(json, this));
					break;
				case DRAIN:
					this.stageProgress.put(stage.name(), new StageDrainProgress(json, this));
					break;
				case DBUPGRADE:
					this.stageProgress.put(stage.name(), new StageDBUpgradeProgress(json, this));
					break;
				case POSTCHECKS:
					this.stageProgress.put(stage.name(), new StagePrecheckProgress(json, this));
					break;
				case POSTFIXUPS:
					this.stageProgress.put(stage.name(), new StageFixupProgress(json, this));
					break;
				case POSTUPGRADE:
					this.stageProgress.put(stage.name(), new StagePostUpgradeProgress(json, this));
					break;
				// Both non-CDB-to-PDB variants share one class and get the stage so they can be
				// told apart.
				case NONCDBTOPDB:
				case NONCDBTOPDBXY:
					this.stageProgress.put(stage.name(), new StageNonCDBToPDBProgress(json, this, stage));
					break;
				case SYSUPDATES:
					this.stageProgress.put(stage.name(), new StageSysUpdatesProgress(json, this));
					break;
				// Any other stage is skipped and missing from the restored map, while totalStages
				// keeps the value that was saved.
				default:
					break;
			}
		}
	}
		
    public String getSID()
    {
    	return this.sid;
    }
    
    /**
     * Searches the Settings entries in order for an exact SID match; the first match wins, and if
     * none matches it throws with a localised message.
     */
    public UpgradeConfig getUpgConfig() throws Exception
    {
    	UpgradeConfig config = null;
    	for (UpgradeConfig cfg : Settings.getInstance().getUpgradeConfigEntries())
    	{
    		if (cfg.getSID().equals(this.sid))
    		{
    			config = cfg;
    			break;
    		}
    	}
    	if (config == null)
    		throw new Exception(lang.entxt("CAN_NOT_FIND_CONFIG", this.sid));
    	return config;
    }
 
	public int getJobNo() {
		return jobNo;
	}
	
	public void setJobNo(int jobNo) 
	{
		this.jobNo = jobNo;
	}
	
	public void setDBCheckStage(int stage)
	{
		this.dbCheckStage = stage;
	}

	public void setFixupStage(Stage stage)
	{
		this.fixupStage = stage;
	}
	
	public int getTotalPercentCompleted()
	{
		return totalPercentCompleted;
	}

	public int getTotalContainers() 
	{
		return totalContainers;
	}	
	
	public int getTotalStages()
	{
		return this.totalStages;
	}	
	
	public String getCurrentStage()
	{
		return currentStage;
	}
		
	/**
	 * The percentage is recomputed before the write so the saved status shows the new stage. Write
	 * failures are swallowed so a stage change is never blocked by I/O.
	 */
	public void setCurrentStage(String currentStage)
	{
		this.currentStage = currentStage;
		computeTotalPercentCompleted();
		try {
			writeJsonStatus();
		} catch (Exception e) {}
	}
	
	/**
	 * Integer average, truncated: stages at 100, 50 and 0 give 150 / 3 = 50. parseInt throws
	 * NumberFormatException if a stage reports a percentage that is not a number.
	 */
	public void computeTotalPercentCompleted()
	{
		int total = 0;
		for (StageProgress p : stageProgress.values())
		{
			total += Integer.parseInt(p.getPercentCompleted());
		}
		this.totalPercentCompleted = total / stageProgress.size();
	}	
	
	/**
	 * The stored additionalInfo field is not used; the text is rebuilt on each call. Each stage
	 * name gets a leading space: with PRECHECKS current, the result is "Current Stage is PRECHECKS
	 * out of < PRECHECKS PREFIXUPS>", and with an empty current stage it is "< PRECHECKS
	 * PREFIXUPS>".
	 */
	public String getAdditionalInfo()
	{
		String stageList = "";
		for (StageProgress progress : stageProgress.values())
		{
			stageList += " " + progress.getStage();
		}
		String ret = "Current Stage is " + this.currentStage 
				+ " out of <" +  stageList + ">";
		if (currentStage.length() == 0)
		{
			return "<" + stageList + ">";
		}
		return ret;
	}		

	/**
	 * Clearing currentStage makes getAdditionalInfo return only the stage list. The parent's
	 * finished-job count goes up on every call, so calling this twice counts the job twice.
	 */
	public void setJobDone()
	{
		this.computeTotalPercentCompleted();
		currentStage = "";
		update(Utilities.getUtcDate());	
		this.progress.addFinishedJobs();	
		try {
			writeJsonStatus();
		} catch (Exception e) {}
	}
	
	public String getLastUpdateTime() 
	{
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) 
	{
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public StageProgress getStageProgress(String stage)
	{
		return this.stageProgress.get(stage);
	}
	
	/**
	 * The list is new, so adding or removing items does not change the map, but the stage objects
	 * themselves are shared.
	 */
	public ArrayList<StageProgress> getStages()
	{
		ArrayList<StageProgress> ret = new ArrayList<StageProgress>();
		for (StageProgress progress : this.stageProgress.values())
		{
			ret.add(progress);
		}
		return ret;
	}
	
	/**
	 * A stage is listed only once it has a start mark. complete stays the localised NO until an
	 * end mark exists, and a running stage is timed up to now. Duration.toString gives e.g.
	 * "PT1M30S", and substring(2) drops "PT" to leave "1M30S". The job lookup does not depend on
	 * the stage, so an unknown jobNo returns an empty list on the first pass.
	 */
	public ArrayList<Summary> getSummary()
	{
		ArrayList<Summary> ret = new ArrayList<Summary>();
		
		for (StageProgress progress : this.stageProgress.values())
		{
			Summary summary = new Summary();
			String stage = progress.getStage();
			summary.setStage(stage);
			Job job = AutoUpgMain.jobsTable.get(this.jobNo);
			if (job == null)
				return ret;
			
			// Stage.valueOf needs getStage to return the exact constant name.
			Optional<LocalDateTime> startTime = job.getStartMark(Stage.valueOf(stage));
			Optional<LocalDateTime> endTime = job.getEndMark(Stage.valueOf(stage));
			if (startTime.isPresent())
			{
				if (endTime.isPresent())
					summary.setComplete(lang.entxt("YES"));
				summary.setDuration(Duration.between(
						startTime.get(), 
						endTime.orElse(LocalDateTime.now())
						).toString().substring(2));
				ret.add(summary);
			}
		}		
		return ret;
	}	
	
	/**
	 * Forwards the same timestamp to the parent so both levels show the same last-update time.
	 */
	public void update(String lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;	
		this.progress.update(lastUpdateTime);

	}
	
	/**
	 * Returns the stage only when dbCheckStage and the current stage name (ignoring case) point at
	 * the same check stage; otherwise it returns null.
	 */
	private StagePrecheckProgress getStagePrecheckProgress()
	{
		StagePrecheckProgress progress = null;
		switch(this.dbCheckStage)
		{
			case StagePrecheckProgress.PRECHECKS:
				if (this.getCurrentStage().equalsIgnoreCase(Stage.PRECHECKS.name()))
				{
					progress = (StagePrecheckProgress) 
							this.stageProgress.get(Stage.PRECHECKS.name());
				}
				break;
			case StagePrecheckProgress.POSTCHECKS:
				if (this.getCurrentStage().equalsIgnoreCase(Stage.POSTCHECKS.name()))
				{
					progress = (StagePrecheckProgress) 
							this.stageProgress.get(Stage.POSTCHECKS.name());
				}
				break;				
			default:

		}
		return progress;
	}
		
	/**
	 * With a null stage, results are dropped without notice; addCheckFailed, updatePDBChecksRun
	 * and initChecks behave the same way.
	 */
	public void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo)
	{	
		StagePrecheckProgress progress = getStagePrecheckProgress();
		if (progress != null)
			progress.addCheckWithError(conName, checkWithExecutionError, additionalInfo);
	}
	
	/**
	 * Unlike the check methods, fixup routing ignores the current stage name and looks only at
	 * fixupStage. A mode that never created the target stage makes this a no-op. The cast holds
	 * because those keys only ever store StageFixupProgress.
	 */
	public void addFixupWithError(String conName, String fixupWithExecutionError, String additionalInfo)
	{
		if (this.fixupStage == Stage.PREFIXUPS)
		{
			StageFixupProgress progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.PREFIXUPS.name());
			if (progress != null)
				progress.addFixupWithError(conName, fixupWithExecutionError, additionalInfo);
		}
		else
		{
			StageFixupProgress progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.POSTFIXUPS.name());
			if (progress != null)			
				progress.addFixupWithError(conName, fixupWithExecutionError, additionalInfo);
		}
	}
	
	public void addCheckFailed(String conName, String checkFailed, String additionalInfo)
	{
		StagePrecheckProgress progress = getStagePrecheckProgress();
		if (progress != null)
			progress.addCheckFailed(conName, checkFailed, additionalInfo);	
	}
	
	public void updatePDBChecksRun(String conName, String checkName, int status, String additionalInfo)
	{
		StagePrecheckProgress progress = getStagePrecheckProgress();
		if (progress != null)
			progress.updatePDB(conName, checkName, status, additionalInfo);
	}
	
	/**
	 * Same routing as addFixupWithError, so pre and post fixups are separated only by fixupStage.
	 */
	public void updatePDBFixupsRun(String conName, String fixupName, int status, String additionalInfo)
	{
		if (this.fixupStage == Stage.PREFIXUPS)
		{
			StageFixupProgress 	progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.PREFIXUPS.name());
			if (progress != null)
				progress.updatePDB(conName, fixupName, status, additionalInfo);
		}
		else
		{
			StageFixupProgress 	progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.POSTFIXUPS.name());	
			if (progress != null)		
			progress.updatePDB(conName, fixupName, status, additionalInfo);
		}
	}
	
	public void initChecks(Map<String, Integer> listOfChecks)
	{
		StagePrecheckProgress progress = getStagePrecheckProgress();
		if (progress != null)
			progress.init(listOfChecks);
	}
	
	/**
	 * The fixup list reaches whichever fixup stage fixupStage selects at call time, so
	 * setFixupStage must be called before this.
	 */
	public void initFixups(Map<String, Integer> fixupNoList)
	{
		if (this.fixupStage == Stage.PREFIXUPS)
		{
			StageFixupProgress progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.PREFIXUPS.name());
			if (progress != null)	
				progress.init(fixupNoList);
		} 
		else
		{
			StageFixupProgress progress = (StageFixupProgress) 
					this.stageProgress.get(Stage.POSTFIXUPS.name());	
			if (progress != null)		
				progress.init(fixupNoList);
		}
	}
	
	/**
	 * sameverpdb builds only NONCDBTOPDB and SYSUPDATES. Any other option builds the full
	 * sequence, with noncdb20 adding NONCDBTOPDBXY right after DBUPGRADE and noncdb2pdb adding
	 * NONCDBTOPDB after POSTUPGRADE. SYSUPDATES is always last. Example: noncdb2pdb without
	 * restoration puts 11 stages, and the caller removes GRP, leaving 10.
	 */
	private void createDeployStageProgress(WorkOption workOption)
	{	
		if (workOption == WorkOption.sameverpdb)
		{
			//plugin only flow
			this.stageProgress.put(Stage.NONCDBTOPDB.name(), new StageNonCDBToPDBProgress(this.config, this, Stage.NONCDBTOPDB));	
			this.stageProgress.put(Stage.SYSUPDATES.name(), new StageSysUpdatesProgress(this.config,this));				
			return;
		}
		
		this.stageProgress.put(Stage.GRP.name(), new StageGRPProgress(this.config, this));
		this.stageProgress.put(Stage.PREUPGRADE.name(), new StagePreUpgradeProgress(this.config, this));
		this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(this.config, this, Stage.PRECHECKS.name()));				
		this.stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(this.config, this, Stage.PREFIXUPS.name()));
		this.stageProgress.put(Stage.DRAIN.name(), new StageDrainProgress(this.config, this));	
		this.stageProgress.put(Stage.DBUPGRADE.name(), new StageDBUpgradeProgress(this.config, this));				
		
		if (workOption == WorkOption.noncdb20)
		{
			//noncdb 2 pdb upgrade
			this.stageProgress.put(
					Stage.NONCDBTOPDBXY.name(), 
					new StageNonCDBToPDBProgress(this.config, this, Stage.NONCDBTOPDBXY));				
		}
		
		this.stageProgress.put(Stage.POSTCHECKS.name(), new StagePrecheckProgress(this.config, this, Stage.POSTCHECKS.name()));				
		this.stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(this.config, this, Stage.POSTFIXUPS.name()));	
		this.stageProgress.put(Stage.POSTUPGRADE.name(), new StagePostUpgradeProgress(this.config, this));		
		
		if (workOption == WorkOption.noncdb2pdb)
		{
			//noncdb 2 pdb upgrade
			this.stageProgress.put(Stage.NONCDBTOPDB.name(), new StageNonCDBToPDBProgress(this.config, this, Stage.NONCDBTOPDB));	
		}		
		this.stageProgress.put(Stage.SYSUPDATES.name(), new StageSysUpdatesProgress(this.config, this));			
	}

	/**
	 * Synchronised on this object; ManageProgress is given only the config's status directory
	 * path.
	 */
	public synchronized void writeJsonStatus() throws UpgException 
	{	
		ManageProgress.getInstance().writeJsonStatus(this.config.path(Directories.STATUS_DIR.name()));
	}
	
    /**
     * The keys read by the JSON constructor are written here, so a snapshot can be restored;
     * "summary" is written but not read back.
     */
    public JsonObject getJson()
    {
    	JsonObjectBuilder builder = Json.createObjectBuilder();
    	builder.add("sid", this.sid);
    	builder.add("jobNo", this.jobNo);      	
    	builder.add("totalPercentCompleted", this.totalPercentCompleted);
    	builder.add("totalContainers", this.totalContainers);   
    	builder.add("totalStages", this.totalStages);
    	builder.add("currentStage", this.currentStage);
    	// Uses the computed text rather than the stored field.
    	builder.add("additionalInfo", this.getAdditionalInfo());
    	builder.add("lastUpdateTime", this.lastUpdateTime);
    	JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    	for (StageProgress progress : this.stageProgress.values())
    	{
    		arrayBuilder.add(progress.getJson());
    	}
    	builder.add("stages", arrayBuilder.build());
    	arrayBuilder = Json.createArrayBuilder();
    	for (Summary summary : this.getSummary())
    	{
    		arrayBuilder.add(summary.getJson());
    	}
    	builder.add("summary", arrayBuilder.build());
    	return builder.build();
    }	
	
	/**
	 * An inner class so it can reach lang; complete defaults to the localised NO.
	 */
	class Summary
	{
		public String stage = null;
		public String duration = null;
		public String complete = lang.entxt("NO");
		
		public void setStage(String name)
		{
			this.stage = name;
		}
		
		public String getStage()
		{
			return this.stage;
		}
		
		public void setComplete(String complete)
		{
			this.complete = complete;
		}
		
		public String getComplete()
		{
			return this.complete;
		}
		
		public void setDuration(String duration)
		{
			this.duration = duration;
		}
		
		public String getDuration()
		{
			return this.duration;
		}
		
	    /**
	     * Summaries from getSummary always have stage and duration set, which matters because
	     * JsonObjectBuilder.add rejects null values.
	     */
	    public JsonObject getJson()
	    {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("stage", this.stage);
			builder.add("complete", this.complete);
			builder.add("duration", this.duration);
			return builder.build();
	    }
	}

}
