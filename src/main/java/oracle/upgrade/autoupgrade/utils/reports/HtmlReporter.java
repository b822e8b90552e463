package oracle.upgrade.autoupgrade.utils.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.reports.ReportFactory;

public class HtmlReporter {

    private final Language lang = Language.getInstance();

    /**
     * Target file, fixed at construction; each updateReport call writes to its absolute path and
     * replaces the earlier content.
     */
    private final File report;

    private final UpgLogger logger;

    public HtmlReporter(final String targetFile, UpgLogger logger) {
        report = new File(targetFile);
        this.logger = logger;
    }

    /**
     * Rebuilds the whole page on each call from the live jobs table, so calling it again after job
     * changes refreshes the report rather than appending to it.
     */
    public void updateReport() {
        final String layout
                = new ResourceFinder("autoupgrade/templates/dashboard.html").getResourceAsText();
        final HashMap<String, String> map = new HashMap<>();
        map.put("title", "Autoupgrade Tool");
        map.put("date", new Date().toString());
        map.put("h1Title", "Current Upgrade Status");
        map.put("OS", System.getProperty("os.name"));
        map.put("menu", "Menu");
        map.put("content", this.genTable());
        map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));

        // Every key placed in the map above must match a {{key}} placeholder in the template, or
        // that value is silently dropped.
        final String result = this.mergeTags(layout, map);
        this.sendToFile(report.getAbsolutePath(), result);
    }

    /**
     * Replaces every occurrence of each {{tag}}, for example "{{OS}}" becomes the os.name value;
     * placeholders with no map entry stay in the output as literal text.
     */
    private String mergeTags(String source, HashMap<String, String> map) {
        for (String tag : map.keySet()) {
            source = source.replace("{{" + tag + "}}", map.get(tag));
        }
        return source;
    }

    /**
     * FileWriter truncates any existing file at target; closing the BufferedWriter flushes the
     * buffered content before the underlying writer is closed.
     */
    private void sendToFile(final String target, final String content) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(target);
            bw = new BufferedWriter(fw);
            bw.write(content);
        } catch (IOException ex) {
            // Unable to write report.
            logger.warn(lang.entxt("HTML_REP_WRITE", target), ex);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex2) {
                logger.warn(lang.entxt("IOEXCEP_CLOSE_RESORC", target), ex2,
                        lang.txt("IOEXCEP_CLOSE_RESORC", target));
            }
        }
    }

    /**
     * Returns one table row per entry in the jobs table, under a fixed header of six columns; with
     * no jobs it returns a table with only the header and an empty body.
     */
    private String genTable() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"GeneratedTable\">")
                .append("<thead>")
                .append("<tr>")
                .append("<th>").append("jobId").append("</th>")
                .append("<th>").append("DbName").append("</th>")
                .append("<th>").append("Stage").append("</th>")
                .append("<th>").append("Operation").append("</th>")
                .append("<th>").append("Status").append("</th>")
                .append("<th>").append("Details").append("</th>")
                .append("</tr>")
                .append("</thead>")
                .append("<tbody>");
        // Row order follows the key-set iteration order of jobsTable, so it is only as ordered as
        // that map is.
        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            final Job job = AutoUpgMain.jobsTable.get(jobId);
            String details = job.getErrorDetails();
            // Error details take precedence. The plain job details are shown only when the error
            // details are null or empty. Either may hold markup from messages, so both are escaped.
            if (details == null || details.equals("")) {
                details = job.getDetails();
            }
            sb.append("<tr>")
                    .append("<td>").append(jobId).append("</td>")
                    .append("<td>").append(ReportFactory.esc(job.getDbname())).append("</td>")
                    .append("<td>").append(job.getStageName()).append("</td>")
                    .append("<td>").append(job.getOperationName()).append("</td>")
                    .append("<td>").append(job.getStatusName()).append("</td>")
                    .append("<td>").append("<pre>").append(ReportFactory.esc(details)).append("</pre>").append("</td>")
                    .append("</tr>");
        }
        sb.append("</tbody>")
                .append("</table>");
        return sb.toString();
    }

}
