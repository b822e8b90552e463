/*
 * Writes the report files for one checks or fixups stage of a database job. A static factory fixes
 * the stage, and the constructor derives from it the directory the reports go to. It also keeps
 * either the per-check result map or the fixup result multimap, leaving the other null. Each
 * report method builds a ReportFactory over the data it holds, points it at that directory and
 * generates its formats in turn, turning an IOException from any format into an AutoUpgException
 * with its own error constant. createReports serves the checks assistants and records where the
 * CFG report was written; createFixupsReports serves the fixups assistants.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

class ReportAssistant{
    private final Language lang = Language.getInstance();
    private final SteadyData steadyData;
    private final Map<String, List<CheckResult>> checkList;
    private final Multimap<String, FixupResult> fixupsResult;
    private final Stage stage;
    private final UpgLogger logger; 
    private final UpgradeConfig uc;
    private final String reportsBase;
    /**
     * Path of the generated CFG report; it keeps its initial empty value until createReports has
     * produced that format.
     */
    private String checkListFile = "";
    
    private ReportAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgLogger logger, UpgradeConfig uc, Stage stage) {
        this.checkList = checkList;
        this.fixupsResult=null;
        this.steadyData = steadyData;
        this.stage= stage;
        this.logger= logger;
        this.uc = uc;
        // Each of the four stages maps to its own directory under the job's configuration paths;
        // any other stage is rejected, though the factories only pass one of these four.
        switch (stage) {
            case PRECHECKS:
                reportsBase= uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                reportsBase= uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                reportsBase= uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                reportsBase= uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            default:
                throw new IllegalArgumentException(stage.name());
        }

    }
    
    /**
     * Same as the checks constructor, but keeps the fixup results and leaves checkList null.
     */
    private ReportAssistant(SteadyData steadyData, Multimap<String, FixupResult> fixupsResult, UpgLogger logger, UpgradeConfig uc, Stage stage) {
        this.checkList = null;
        this.fixupsResult= fixupsResult;
        this.steadyData = steadyData;
        this.stage= stage;
        this.logger= logger;
        this.uc = uc;
        switch (stage) {
            case PRECHECKS:
                reportsBase= uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                reportsBase= uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                reportsBase= uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                reportsBase= uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            default:
                throw new IllegalArgumentException(stage.name());
        }

    }
    
    /**
     * The checks factories pass a result map and suit createReports, while the fixups factories
     * pass a multimap and suit createFixupsReports, because each report method reads only the
     * field its factory sets.
     */
    static ReportAssistant newPreChecksAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList,  UpgradeConfig uc, UpgLogger logger){
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.PRECHECKS);
    }
    
    static ReportAssistant newPreFixupsAssistant(SteadyData steadyData, Multimap<String, FixupResult> fixupsResult,  UpgradeConfig uc, UpgLogger logger){
        return new ReportAssistant(steadyData, fixupsResult, logger, uc, Stage.PREFIXUPS);
    }
    
    static ReportAssistant newPostFixupsAssistant(SteadyData steadyData, Multimap<String, FixupResult> fixupsResult,  UpgradeConfig uc, UpgLogger logger){
        return new ReportAssistant(steadyData, fixupsResult, logger, uc, Stage.POSTFIXUPS);
    }
    
    static ReportAssistant newPostChecksAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgradeConfig uc, UpgLogger logger){
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.POSTCHECKS);
    }

    /**
     * Writes one XML report named after the stage: prefixups for PREFIXUPS and postfixups for any
     * other stage, which with the fixups factories means POSTFIXUPS.
     */
    void createFixupsReports() throws AutoUpgException {
        ReportFactory reportFactory = new ReportFactory(this.fixupsResult, this.steadyData, logger, this.stage);
        reportFactory.setReportBase(this.reportsBase);

        logger.info(lang.entxt("RUNNING_REPORT", uc.getSID()));

        reportFactory.setFormat(ReportFactory.Format.XML);
        if (this.stage == Stage.PREFIXUPS) {
            reportFactory.setReportName("prefixups");
        } else {
            reportFactory.setReportName("postfixups");
        }
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1306);
        }

        logger.info(lang.entxt("FINISHED_REPORT", uc.getSID()));
    }

    
    /**
     * Generates CFG, HTML, optionally XML, then LOG from one shared factory, so a failure in one
     * format stops the later ones; for example an HTML failure throws ERROR1311 and leaves XML and
     * LOG unwritten, while the CFG location is already saved.
     */
    void createReports() throws AutoUpgException {
        ReportFactory reportFactory = new ReportFactory(this.checkList, this.steadyData, logger, this.stage);
        reportFactory.setReportBase(this.reportsBase);

        logger.info(lang.entxt("RUNNING_REPORT", uc.getSID()));
        
        reportFactory.setFormat(ReportFactory.Format.CFG);
        try {
            reportFactory.generateReport();
            // Only reached when CFG generation succeeded, so getCheckListFile then points at a
            // written report.
            checkListFile = reportFactory.getReportLocation();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1309);
        }

        reportFactory.setFormat(ReportFactory.Format.HTML);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1311);
        }

        // only create upgrade.xml when the global upgrade XML is requested
        if (uc.isGlobalUpgradeXML()) {
            reportFactory.setFormat(ReportFactory.Format.XML);
            // The name set here stays on the shared factory, which is why the LOG step below sets
            // its own name.
            reportFactory.setReportName("upgrade"); 
            try {
                reportFactory.generateReport();
            } catch (IOException e) {
                throw new AutoUpgException(Constants.ERROR1306);
            }
        }

        reportFactory.setFormat(ReportFactory.Format.LOG);
        try {
            // Uses the lowercased database name, e.g. a database named SALES gives a LOG report
            // named sales.
            reportFactory.setReportName(uc.getDbName().toLowerCase()); // reset report name with formatted dbname
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1310);
        }

        logger.info(lang.entxt("FINISHED_REPORT", uc.getSID()));
    }

    String getCheckListFile() {
        return checkListFile;
    }
}
