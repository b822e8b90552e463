/*
 * Holds the per-database state for turning one non-CDB into a PDB: inputs, resolved database
 * handles, SQL executors, file paths and job-context keys. NonCDBBuilder collects the inputs and
 * picks the working directory, and build() hands the builder to the private constructor, which
 * derives everything else once. Only the abort flag and the process list change after
 * construction. In NonCDBToPDB, one instance is made per container and passed to each queued task.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

@SuppressWarnings("unused")
public class NonCDBToPDBProperties {
  private final int convertJob;
  private final UpgradeConfig uc;
  private final Container container;
  private final UpgLogger logger;
  private final Stage stage;

  private final String targetPdbName;
  private final String tempPath;
  private final String xmlDescFullPath;
  private final Database originalDB;
  private final Database targetCDBDB;
  private final ExecuteSql originalDBSql;
  private final ExecuteSql targetCDBSql;

  /*
   * Processes started for this database
   */
  private final List<Process> processList = new ArrayList<>(2);

  private final String taskName;
  private final String taskStatus;

  /**
   * Starts false and can only become true, through setAbortInitiated.
   */
  private boolean abortInitiated = false;

  private NonCDBToPDBProperties(NonCDBBuilder nonCDBBuilder) {
    this.convertJob = nonCDBBuilder.job;
    this.uc = nonCDBBuilder.uc;
    this.logger = nonCDBBuilder.logger;
    this.stage = nonCDBBuilder.stage;

    this.container = nonCDBBuilder.container;
    // This name keys everything below: the XML descriptor file name and both job-context keys.
    this.targetPdbName = uc.getPdbOptions(container).getTargetName();
    /*
     *  Use the target once the upgrade stage has been reached; without an upgrade, always use the source
     */
    boolean hasUpgrade = uc.getWorkOption() != WorkOption.sameverpdb;
    // Pick the upgraded database only when an upgrade happens and the stage is at or past
    // DBUPGRADE; with sameverpdb the source is used at every stage.
    boolean useTarget = hasUpgrade && stage.getVal() >= Stage.DBUPGRADE.getVal();
    this.originalDB = useTarget ? Database.useTarget(logger, uc, stage.name()) : Database.useSource(logger, uc, stage.name());
    this.targetCDBDB = Database.useTargetCDB(logger, uc, stage.name());
    this.originalDBSql = useTarget ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
    this.targetCDBSql = ExecuteSql.execFromTargetCDB(logger, uc);
    // use the xml dir.
    this.originalDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
    this.targetCDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
    this.tempPath = uc.path(Directories.TEMP_DIR.name());
    // Gives the XML directory, a separator, the PDB name and the XML file type;
    // NonCDBToPDB.supportResume checks whether this file exists when choosing where to resume.
    this.xmlDescFullPath =
        nonCDBBuilder.getXmlDir() + Constants.FILE_SEP + targetPdbName
            + oracle.upgrade.autoupgrade.utils.schema.Constants.FileType.XML;
    // Prefixing with the PDB name gives each database in one job its own task and status entries
    // in the job context.
    this.taskName = "NCDB_TASK-" + targetPdbName;
    this.taskStatus = "NCDB_TASK_STATUS-" + targetPdbName;
  }

  /**
   * Builds the NonCDBToPDBProperties
   */
  @SuppressWarnings("UnusedReturnValue")
  public static class NonCDBBuilder {
    private int job;
    private UpgradeConfig uc;
    private Container container;
    private UpgLogger logger;
    private Stage stage;
    /**
     * Default directory, used only when stage() is never called.
     */
    private Directories xmlDir = Directories.NONCDB_TO_PDB_DIR;

    /**
     * The Job Id for this noncdb
     * @param job the job id of the overall upgrade
     */
    public NonCDBBuilder job(int job) {
      this.job = job;
      return this;
    }

    /**
     * @param uc upgrade configuration
     */
    public NonCDBBuilder uc(UpgradeConfig uc) {
      this.uc = uc;
      return this;
    }

    /**
     * @param container container pojo
     */
    public NonCDBBuilder container(Container container) {
      this.container = container;
      return this;
    }

    /**
     * @param conName name of the container
     */
    public NonCDBBuilder container(String conName) {
      // Look-up needs the config and the stage, so uc() and stage() must be called before this
      // overload; an unknown name throws IllegalArgumentException carrying that name.
      if (uc == null || stage == null) {
        throw new IllegalStateException();
      }
      Optional<Container> container = uc.getContainer(conName, stage);
      if (!container.isPresent()) {
        throw new IllegalArgumentException(conName);
      }
      return container(container.get());
    }

    /**
     * @param logger logger
     */
    public NonCDBBuilder logger(UpgLogger logger) {
      this.logger = logger;
      return this;
    }

    /**
     * @param stage current stage
     */
    public NonCDBBuilder stage(Stage stage) {
      this.stage = stage;
      // Moves the working directory to the stage's own directory, so the XML path follows the
      // stage.
      this.xmlDir = stage.getDirectory();
      return this;
    }

    /**
     * uc, stage and container must be set before this, since the constructor uses all three and
     * getXmlDir uses uc.
     */
    public NonCDBToPDBProperties build() {
      return new NonCDBToPDBProperties(this);
    }
    private String getXmlDir() {
      return this.uc.path(xmlDir.name());
    }
  }

  public UpgradeConfig getUc() {
    return uc;
  }

  public Container getContainer() {
    return container;
  }

  public UpgLogger getLogger() {
    return logger;
  }

  public int getConvertJob() {
    return convertJob;
  }

  public Stage getStage() {
    return stage;
  }

  public String getXmlDescFullPath() {
    return xmlDescFullPath;
  }

  public String getTempPath() {
    return tempPath;
  }

  public Database getOriginalDB() {
    return originalDB;
  }

  public Database getTargetCDBDB() {
    return targetCDBDB;
  }

  public ExecuteSql getOriginalDBSql() {
    return originalDBSql;
  }

  public ExecuteSql getTargetCDBSql() {
    return targetCDBSql;
  }

  public List<Process> getProcessList() {
    return processList;
  }

  /**
   *   Tracks a process started for this database.
   */
  public void addProcess(Process process) {
    processList.add(process);
  }

  public boolean isAbortInitiated() {
    return abortInitiated;
  }

  /**
   * Package-private; NonCDBToPDB.stopNow sets it, and executeNonCDBToPDB checks it before each
   * task and then throws ERROR3007.
   */
  void setAbortInitiated() {
    this.abortInitiated = true;
  }
  
  public Directories getBaseDir() {
    return stage.getDirectory();
  }

  public String getTargetPdbName() {
    return targetPdbName;
  }

  public String getTaskName() {
    return taskName;
  }

  public String getTaskStatus() {
    return taskStatus;
  }
}
