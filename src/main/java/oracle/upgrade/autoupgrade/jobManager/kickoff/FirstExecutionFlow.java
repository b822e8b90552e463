/*
 * Schedules one dispatcher for each configured upgrade entry on the shared scheduler. For each
 * entry it assigns a job id, records the entry's paths and status and creates its directories. It
 * then works out a start delay and adds the dispatcher to the shared jobs map. Entries started
 * "NOW" are staggered one fixed step apart. Other entries use either a relative start-time
 * expression or an absolute dd/MM/yyyy HH:mm:ss timestamp. Settings are saved only after every
 * entry has been scheduled, and any failure outside the per-entry start-time parsing is logged and
 * rethrown as IllegalStateException.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Run by JobsStarter when the settings report a first execution.
 */
class FirstExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();

    private final Settings settings = Settings.getInstance();

    /**
     * Map owned by JobsStarter and filled here, keyed by the lowercased SID, so callers can reach
     * each dispatcher.
     */
    private final Map<String, AbstractJob> jobs;

    private final ScheduledExecutorService scheduler;

    private final ManageStatus manageStatus;

    private final UpgLogger logger;

    FirstExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler,
                              Map<String, AbstractJob> jobs)
    {
        super(logger);
        this.logger    = logger;
        this.scheduler = scheduler;
        this.jobs      = jobs;
        manageStatus   = ManageStatus.getInstance();
    }

    @Override
    void executeWorkFlow() {

        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        Pattern addTimePattern = ConfigUtils.startTimePattern();

        // Delay in seconds between the start of consecutive jobs.
        long minDelay = 4;

        // The step is 4 seconds normally and 80 seconds in DEPLOY mode.
        if (settings.getDepMode() == DeployMode.DEPLOY)
        {
            minDelay = minDelay * 20;
        }

        try {

            // Starts one step below zero because each NOW entry adds a step before using it. With
            // seconds fixed at 1, the first three NOW jobs get delays of 1, 5 and 9 seconds (1, 81
            // and 161 in DEPLOY mode). Timed entries never advance this counter.
            long globalDelay = -1 * minDelay;

            for( UpgradeConfig uc : settings.getUpgradeConfigEntries() ) {

                logger.info(lang.entxt("JS_20", uc.getSID()));

                int jobId = calculateJobId();

                manageStatus.setJobNo(uc.getSID(), jobId);
                // addPaths receives the job id, so the id must be computed first.
                JmUtils.addPaths(uc, jobId, settings);
                // Reads the JOB_DIRECTORY path that addPaths just stored, so it must come after
                // that call.
                manageStatus.getStatus().setLogDirectory(uc.getSID(), uc.path(Directories.JOB_DIRECTORY.name()));

                saveJobData(jobId, uc);

                createDirTree(uc);

                LocalDateTime nowTime      = LocalDateTime.now();
                LocalDateTime jobStartTime = nowTime;
                // Stays 1 if the start time cannot be parsed, so a failed entry still starts about
                // one second later.
                long seconds               = 1;

                try {

                    if ( uc.getStartTime().equalsIgnoreCase("NOW") ) {

                        // Each job started now is shifted by one more delay step
                        globalDelay += minDelay;

                    } else {
                        LocalDateTime jobTime;
                        Matcher addTimeExp = addTimePattern.matcher(uc.getStartTime());
                        // A match of the relative-time pattern takes precedence over the absolute
                        // timestamp format.
                        if (addTimeExp.find())
                            jobTime = calculateStartTimeFromExpression(addTimeExp);
                        else
                            jobTime = LocalDateTime.parse(uc.getStartTime(), formatter);

                        // For example, a target 10 minutes ahead gives 600.
                        seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);

                        // A past or current time leaves jobStartTime at now with a zero or
                        // negative delay, which the scheduler treats as run immediately.
                        if (seconds > 0L) {
                            jobStartTime = jobTime;
                            logger.info(lang.entxt("JS_2", settings.getDepMode().name(),
                                                   uc.getSID(), uc.getStartTime(), nowTime, seconds),
                                        lang.txt("JS_2" , settings.getDepMode().name(),
                                                 uc.getSID(), uc.getStartTime(), nowTime, seconds)
                                       );
                            Job cJob = AutoUpgMain.jobsTable.get(jobId);
                            // Whole minutes until the start, for example 600 seconds shows as 10.
                            cJob.setMessage(lang.entxt("JS_39", nowTime.until(jobStartTime, ChronoUnit.MINUTES)));
                        }
                    }
                } catch ( Exception e ) {
                    // Parse failures are only warned about. The finally block still schedules the
                    // job using the default seconds value of 1.
                    logger.warn (lang.entxt("JS_3", jobId, uc.getSID(), uc.getStartTime(), nowTime),
                                 lang.txt ("JS_3", jobId, uc.getSID(), uc.getStartTime(), nowTime));
                } finally {
                    // Runs for every entry, even after a parse failure, so each entry always gets
                    // a dispatcher. A NOW job's delay adds the current NOW offset to seconds; a
                    // timed job waits its own seconds.
                    long delay = uc.getStartTime().equalsIgnoreCase("NOW") ? globalDelay + seconds : seconds;

                    Job cJob = AutoUpgMain.jobsTable.get(jobId);

                    // +plus calculated job time to current date
                    if( uc.getStartTime().equalsIgnoreCase("NOW") )
                        jobStartTime = jobStartTime.plus( delay, ChronoUnit.SECONDS );

                    cJob.setStartTime( jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime() );
                    cJob.setDetails( lang.txt("JS_4", jobStartTime) );

                    // Create the job logger and the dispatcher that will run the job later.
                    UpgLogger jobLogger = Utilities.createLogger(cJob , uc);

                    AutoUpgDispatcher dispatcher =
                            new AutoUpgDispatcher(uc, jobId, jobLogger, settings);

                    // The dispatcher keeps the future returned by the scheduler.
                    dispatcher.setFuture(scheduler.schedule(dispatcher,
                                                            delay, TimeUnit.SECONDS));

                    logger.info(lang.entxt("JS_24",
                                           uc.getSID(), jobId));
                    // A later entry whose SID lowercases to the same key replaces the earlier
                    // dispatcher in the map.
                    jobs.put(uc.getSID().toLowerCase(), dispatcher);
                }

                logger.info( lang.entxt( "JOBMANAGER_JOB_LAUNCHED" , uc.getSID() , jobId ) );

                // For job re-execution
                saveJobId(jobId);
            }

            logger.info(lang.entxt("JS_5"));

            // Skipped if any earlier step throws, because control goes to the catch below.
            JobManagerUtils.saveSettings();

        } catch ( Exception e ) {
            logger.error(lang.entxt("JS_6"), e);
            // The cause is only logged; the thrown exception carries just the localized text.
            throw new IllegalStateException(lang.txt("JS_32"));
        }

    }

    /**
     * Adds the minutes from groups 1–2 and, if both matched, groups 3–4 of the pattern match, then
     * returns now plus that total. For example, groups "2","h" and "15","m" give 120 + 15 = 135
     * minutes. Any exception makes it fall back to now.
     */
    private LocalDateTime calculateStartTimeFromExpression(Matcher m) {

        logger.info(lang.entxt("START"));

        try {
            logger.info(
                    "m.group(0) " + m.group(0)
                            + " m.groupCount() " + m.groupCount());
            // Strips every non-digit from the number group, so "+2h" becomes "2".
            String regex = "[^\\d]";
            long minutes = 0;
            String part0 = m.group(1).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            String part1 = m.group(2).toLowerCase(Locale.ENGLISH);

            logger.info("part0, part1) "
                    + part0 + "," + part1);

            long delta1 = convert(part0, part1);

            logger.info("convert(part0, part1) "
                    + delta1);

            minutes += delta1;

            // The second amount counts only when both its number and its unit groups matched.
            if (m.group(3) != null && m.group(4) != null) {
                String part2 = m.group(3).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
                String part3 = m.group(4).toLowerCase(Locale.ENGLISH);
                logger.info("part3, part4 "
                        + part2 + "," + part3);

                long delta2  = convert(part2, part3);

                logger.info("convert(part3, part4) "
                        + delta2);

                minutes += delta2;
            }
            logger.info(lang.entxt("END"));
            return LocalDateTime.now().plus(minutes, ChronoUnit.MINUTES);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return LocalDateTime.now();
        }
    }

    /**
     * Turns a number and unit into minutes. A unit of exactly "h" multiplies by 60, and any other
     * unit takes the number as minutes. An unparseable number, such as one left empty after digit
     * stripping, yields 0 with a warning.
     */
    private long convert(String number, String unit) {
        try {
            long n = Long.parseLong(number);
            long count;
            if (unit.compareTo("h") == 0) {
                count = n * 60;
            } else {
                count = n;
            }
            return count;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return 0;
        }
    }

}
