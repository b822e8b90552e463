package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AppRootToPdb;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DropSPfile;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OratabEntryRemoval;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PostUpgradeWrap;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.WindowServices;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBProgressHelper;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Runs the conversion tasks of every database from one FIFO queue. All tasks of the first database
 * come before any task of the next. The job context holds the last task name and its status, so a
 * rerun can resume.
 */
public class NonCDBToPDB extends BackBone implements Stoppable {
  private final Language lang = Language.getInstance();
  private final List<NonCDBToPDBProperties> nonCDBToPDBPropertiesList = new ArrayList<>();
  private final UpgradeConfig uc;
  private final Stage stage;
  private final UpgLogger logger;
  private final UpgLogger stageLogger;
  private final Queue<AbstractNonCDBToPDB> taskQueue = new LinkedList<>();
  private volatile AbstractNonCDBToPDB currentTask = null;
  private final NonCDBProgressHelper stageNonCDBToPDBProgress;

  /**
   * Creates the non CDB to PDB
   *
   * @param uc the upgrade configuration
   * @param stage the current stage
   * @param logger the logger for the noncdb to pdb
   * @param jobId the job id for this noncdb to pdb
   */
  public NonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
    setJobId(jobId);
    this.logger = logger;
    this.uc = uc;
    this.stage = stage;
    this.stageLogger = getStageLogger();
    // Builds one properties object for each container in the PDB list. If that list is empty, the
    // next line throws IllegalStateException because findAny is empty.
    uc.getPdbList().forEach(c -> nonCDBToPDBPropertiesList.add(getNonCDBProperties(c, stageLogger)));
    stageNonCDBToPDBProgress = new NonCDBProgressHelper(nonCDBToPDBPropertiesList.stream()
        .findAny().orElseThrow(IllegalStateException::new));
    // The tasks are queued in list order. getTaskList never returns an empty list, so totalTasks
    // is never zero when progress is computed.
    nonCDBToPDBPropertiesList.forEach(properties -> taskQueue.addAll(getTaskList(properties)));
  }

  /**
   * Builds the list of tasks for the given database.
   */
  private List<AbstractNonCDBToPDB> getTaskList(NonCDBToPDBProperties nonCDBToPDBProperties) {

    WorkOption workOption = uc.getWorkOption();
    List<AbstractNonCDBToPDB> taskList = new ArrayList<>();

    /*
     * Unplug/plug only runs two tasks: APPROOT to PDB, followed by the import of the TDE keys.
     */
    if (workOption == WorkOption.unplugPlug) {
      taskList.add(new AppRootToPdb(nonCDBToPDBProperties));
      taskList.add(new ImportTDEKeys(nonCDBToPDBProperties));
      return taskList;
    }

    /*
     * Plug the database in here when it was not plugged in before the upgrade.
     */
    if (!workOption.pluginBeforeUpgrade()) {
      taskList.addAll(Arrays.asList(
        new QuickPluginCompatibility(nonCDBToPDBProperties),
        new PerformDescribe(nonCDBToPDBProperties, true),
        new CheckPluginCompatibility(nonCDBToPDBProperties),
        new CreatePluggableDatabase(nonCDBToPDBProperties),
        new OratabEntryRemoval(nonCDBToPDBProperties)
      ));
    }

    taskList.add(new NonCDBToPDBSQL(nonCDBToPDBProperties));
    taskList.add(new ImportTDEKeys(nonCDBToPDBProperties));

    // PostUpgradeWrap is only added when the database is plugged in here, after the upgrade.
    if (!workOption.pluginBeforeUpgrade()) {
      // do final restart and final start
      taskList.add(new PostUpgradeWrap(nonCDBToPDBProperties, new FinalRestart(uc, logger, getJob().getJobId())));
    }

    taskList.add(new ValidateNewPDB(nonCDBToPDBProperties));
    taskList.add(new WindowServices(nonCDBToPDBProperties));
    taskList.add(new DropSPfile(nonCDBToPDBProperties));

    // remove the RAC resource of the source database
    if (uc.getRACInfo().isClusterwareResource()) {
      taskList.add(new RemoveRACFromSource(nonCDBToPDBProperties));
    }

    logger.info(lang.entxt("ORIGINAL_NCDB_TASKS", getClassList(taskList)));

    // Trims the tasks that come before the resume point. This must happen before the empty check
    // below.
    supportResume(taskList, nonCDBToPDBProperties);

    // The list ends up empty in two cases. One is when the last recorded task finished with status
    // 0 and was the final task. The other is when the recorded name matches no task in this list.
    if (taskList.size() == 0) {
      throw new IllegalStateException(lang.entxt("NO_NCDB_TASKS"));
    }

    logger.info(lang.entxt("ACTUAL_NCDB_TASKS", getClassList(taskList)));
    return taskList;

  }

  /**
   *   Support the resume and start over. If you start over, then we just skip the part and dont do any logic.
   */
  private void supportResume(List<AbstractNonCDBToPDB> taskList, NonCDBToPDBProperties nonCDBToPDBProperties) {

    Optional<String> lastTask = getJobContext(nonCDBToPDBProperties.getTaskName());
    Optional<String> lastStatus = getJobContext(nonCDBToPDBProperties.getTaskStatus());

    // These are the tasks after the PDB has been created. If one of them fails, it is rerun itself
    // rather than deciding from the XML description file.
    boolean hasReachedNonCdbExecution =
      lastTask.isPresent()
        && (lastTask.get().equals(Utilities.getClassName(NonCDBToPDBSQL.class))
        || lastTask.get().equals(Utilities.getClassName(ImportTDEKeys.class))
        || lastTask.get().equals(Utilities.getClassName(PostUpgradeWrap.class))
        || lastTask.get().equals(Utilities.getClassName(ValidateNewPDB.class))
        || lastTask.get().equals(Utilities.getClassName(WindowServices.class))
      );

    boolean startOver;
    String firstTask;
    /*
     * A task status of '0' means the last task finished, so resume after it.
     */
    boolean inclusive;
    // Status "1" is written before a task starts and "0" only after it returns. If the status is
    // "0" but no task is recorded, firstTask is null and the run starts over.
    if (lastStatus.isPresent() && lastStatus.get().equals(String.valueOf(0))) {
      firstTask = lastTask.orElse(null);
      inclusive = false;
    } else if (lastTask.isPresent() && hasReachedNonCdbExecution) {
      firstTask = lastTask.get();
      inclusive = true;
    } else {
      // Without the XML description file, the plug-in steps cannot resume, so the run starts from
      // the first task.
      File xmlFile = new File(nonCDBToPDBProperties.getXmlDescFullPath());
      if (xmlFile.exists()) {
        /*
         *  Start over when the last task was CheckPluginCompatibility
         */
        if (lastTask.isPresent()
          && lastTask.get().equals(Utilities.getClassName(CheckPluginCompatibility.class))) {
          firstTask = null;
        } else {
          // run it from the task we got to.
          firstTask = lastTask.orElse(null);
        }
      } else {
        firstTask = null;
      }
      inclusive = true;
    }

    // starting over
    startOver = firstTask == null;
    if (startOver) {
      return;
    }
    // Removes every task before firstTask, and also firstTask itself when inclusive is false. If
    // nothing matches, every task is removed.
    Iterator<AbstractNonCDBToPDB> i = taskList.iterator();
    while (i.hasNext()) {
      AbstractNonCDBToPDB task = i.next();
      if (!Utilities.getClassName(task.getClass()).equals(firstTask)) {
        i.remove();
      } else {
        if (!inclusive) {
          i.remove();
        }
        break; // remove items once we are done seeking match
      }
    }
  }

  /**
   *  Runs the queued tasks in order.
   */
  public void executeNonCDBToPDB() throws AutoUpgException {
    stageNonCDBToPDBProgress.update(0, "");
    try {
      // Progress example: with 8 tasks and 6 still queued, (8 - 6) * 100 / 8 = 25 percent.
      long totalTasks = taskQueue.size();
      // currentTask is a field so that stopNow can see the running task and wait for it.
      while ((currentTask = taskQueue.poll()) != null) {
        NonCDBToPDBProperties nonCDBToPDBProperties = currentTask.getNonCDBToPDBProperties();
        // Abort is checked only between tasks. A running task is stopped through its own stopNow.
        if (nonCDBToPDBProperties.isAbortInitiated()) {
          throw new AutoUpgException(Constants.ERROR3007);
        }

        // Record the current task and its status in the job context
        String taskName = Utilities.getClassName(currentTask.getClass());
        addJobContext(nonCDBToPDBProperties.getTaskName(), taskName);
        // If a failure happens inside action(), status "1" is left behind, so a resume can rerun
        // this task.
        addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(1));

        logger.info(lang.entxt("STARTING_TASK", taskName));

        currentTask.action();
        logger.info(lang.entxt("ENDING_TASK", taskName));

        stageNonCDBToPDBProgress.update((int) (((totalTasks - taskQueue.size()) * 100L) / totalTasks), "");

        addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(0));
      }
    } catch (AutoUpgException aex) {
      // Only AutoUpgException writes an error status. Other exceptions still pass through the
      // finally block.
      stageNonCDBToPDBProgress.writeStatusError(aex);
      throw aex;
    } finally {
      /*
       * close the stage level logger.
       */
      stageLogger.stopStageLogger();
      // Clearing this field ends the wait loop in stopNow.
      currentTask = null;
    }
    // The resume keys are removed only after every task has succeeded. A failed run keeps them for
    // the next attempt.
    nonCDBToPDBPropertiesList.forEach(nonCDBToPDBProperties -> {
      removeJobContext(nonCDBToPDBProperties.getTaskName());
      removeJobContext(nonCDBToPDBProperties.getTaskStatus());
    });
    stageNonCDBToPDBProgress.writeStatusSuccess();
  }

  /*
   *  Prepare for multiple non CDB to PDBs, we propogate a list, that has properties for each database
   */
  private NonCDBToPDBProperties getNonCDBProperties(Container container, UpgLogger stageLogger) {
    return new NonCDBToPDBProperties.NonCDBBuilder()
      .job(getJob().getJobId())
      .logger(stageLogger)
      .uc(uc)
      .container(container)
      .stage(stage)
      .build();
  }

  /**
   * Creates the stage level logger
   */
  private UpgLogger getStageLogger() {
    String lName = "noncdb_to_pdb_" + uc.getDbName() + ".log";
    return new UpgLoggerBuilder(uc.path(Directories.NONCDB_TO_PDB_DIR.name()))
      .newAppender(lName.toLowerCase())
      .shareLocalLoggers(logger)
      .shareIncidentLoggers(logger)
      .debug(logger.isDebug())
      .create();
  }

  private String getClassList(List<AbstractNonCDBToPDB> taskList) {
    StringBuilder sb = new StringBuilder();
    for (AbstractNonCDBToPDB task : taskList) {
      sb.append(Utilities.getClassName(task.getClass())).append(",");
    }
    // Drops the trailing comma, so an empty list gives "".
    return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
  }

  @Override
  public void stopNow() {
    // Sets the abort flag on every database, so the loop throws before starting another task.
    nonCDBToPDBPropertiesList.forEach(NonCDBToPDBProperties::setAbortInitiated);
    AbstractNonCDBToPDB task = currentTask;
    if (task != null) {
      task.stopNow();
      // we wait for the currentTask to set itself to null
      try {
        // Polls every 2 seconds until the finally block of executeNonCDBToPDB clears currentTask.
        // An interrupt ends the wait silently.
        while (currentTask != null) {
          Thread.sleep(2000);
        }
      } catch (InterruptedException ignored) {
      }
    }
  }

}
