/*
 * Turns the failed checks or the fixup results of one stage into report text and writes it to a
 * file. The constructor reads the database name, SID and versions once from SteadyData. Callers
 * set the base folder, and optionally the name, then set a format and call generateReport; they
 * can switch formats and call it again to write several files from the same data. generateReport
 * picks a builder by format, writes its text and only then records the file path. HTML and XML
 * builders pass every data value through esc.
 */
package oracle.upgrade.commons.reports;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Writes the report files of one stage, one format per generateReport call, as
 * {@code <base>/<name>.<ext>}. A factory holds either the failed checks per container (checklist,
 * HTML, XML and text reports) or the fixup results per container (XML only). The name defaults to
 * the database name in lower case.
 */
public class ReportFactory {

    /**
     * The lower-cased constant name is the file extension, so CFG writes a .cfg file and LOG a
     * .log file; renaming a constant renames the files it produces.
     */
    public enum Format {
        CFG, HTML, XML, LOG
    }

    /**
     * Sixty '=' characters mark the header and each container; the sixty '-' characters of
     * SUB_LINE close each check block.
     */
    private static final String LINE = "=".repeat(60);
    private static final String SUB_LINE = "-".repeat(60);

    private final Language lang = Language.getInstance();
    /**
     * The public constructors set exactly one of these two maps and leave the other null;
     * generateReport and the XML branch tell the two kinds of factory apart by testing fixups for
     * null.
     */
    private final Map<String, List<CheckResult>> checks;
    private final Map<String, List<FixupResult>> fixups;
    private final UpgLogger logger;
    private final Stage stage;
    private final String dbName;
    private final String sid;
    private final String sourceVersion;
    private final String targetVersion;
    /**
     * None of these three has a default except the name; format must be set before generateReport,
     * since a null format makes it throw NullPointerException before anything is written.
     */
    private String reportBase;
    private String reportName;
    private Format format;
    /**
     * Stays "" until a write succeeds; a failed write leaves the path of the previous file in
     * place.
     */
    private String reportLocation = "";

    /**
     * Reports of failed checks; containers come out in name order.
     */
    public ReportFactory(Map<String, List<CheckResult>> checks, SteadyData steadyData, UpgLogger logger, Stage stage) {
        // The TreeMap sorts container names as strings, so "CDB$ROOT" comes before "PDB1" in every
        // format.
        this(new TreeMap<>(checks), null, steadyData, logger, stage);
    }

    /**
     * Reports of fixup results; only {@link Format#XML} can be written.
     */
    public ReportFactory(Multimap<String, FixupResult> fixups, SteadyData steadyData, UpgLogger logger, Stage stage) {
        // No sorting is applied here; containers appear in the order of the multimap's view.
        this(null, fixups.asMap(), steadyData, logger, stage);
    }

    private ReportFactory(Map<String, List<CheckResult>> checks, Map<String, List<FixupResult>> fixups, SteadyData steadyData, UpgLogger logger, Stage stage) {
        this.checks = checks;
        this.fixups = fixups;
        this.logger = logger;
        this.stage = stage;
        Map<String, Object> constants = steadyData.getConstants();
        this.dbName = (String) constants.get("DB_NAME");
        this.sid = (String) constants.get("SID");
        this.sourceVersion = (String) constants.get("DB_VERSION_4_DOTS");
        this.targetVersion = (String) constants.get("C_ORACLE_HIGH_VERSIONFULL");
        // For example, a DB_NAME of SALES gives the default name sales, so an HTML report becomes
        // sales.html.
        this.reportName = dbName.toLowerCase();
    }

    public void setReportBase(String reportBase) {
        this.reportBase = reportBase;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Full path of the last file written, "" before the first one.
     */
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Writes the report in the current format, replacing any file of the same name. A write
     * failure is logged with its cause and rethrown.
     */
    public void generateReport() throws IOException {
        // Checked before any content is built, so a fixup factory asked for HTML throws
        // IllegalStateException with message "HTML" and touches no file.
        if (fixups != null && format != Format.XML) {
            throw new IllegalStateException(format.name());
        }
        String content;
        switch (format) {
            case CFG:
                content = checkList();
                break;
            case HTML:
                content = html();
                break;
            case LOG:
                content = text();
                break;
            // Only XML reaches here; the builder follows the kind of data the factory holds.
            default:
                content = fixups != null ? fixupsXml() : checksXml();
        }
        // With base "logs", name "sales" and format LOG the file is logs/sales.log; a null base
        // resolves the name against the working directory.
        File file = new File(reportBase, reportName + "." + format.name().toLowerCase());
        try {
            // With no open options, writeString creates the file or truncates an existing one.
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Logs the English and the localized message with the cause, then rethrows the same
            // exception so the caller still sees the failure.
            logger.error(lang.entxt("CREATE_FILE_ERROR", file.getAbsolutePath()), e, lang.txt("CREATE_FILE_ERROR", file.getAbsolutePath()));
            throw e;
        }
        // Set only after the write returns, so it always names a file that was written.
        reportLocation = file.getAbsolutePath();
    }

    /**
     * The checklist that FixupParser reads back: header lines without keys, then per container its
     * line and a separator, then per failed check its keyed lines closed by a line without a key.
     */
    private String checkList() {
        StringBuilder sb = new StringBuilder();
        sb.append("Checklist of database ").append(dbName).append(", SID ").append(sid)
                .append(", stage ").append(stage.name()).append('\n')
                .append("Source version ").append(sourceVersion).append(", target version ").append(targetVersion).append('\n')
                .append("Created ").append(Utilities.getUtcDate()).append("\n\n");
        for (Map.Entry<String, List<CheckResult>> e : checks.entrySet()) {
            // A container line reads "[container]" padded to 21 characters, then the name in
            // brackets, e.g. "[CDB$ROOT]", followed by the long separator.
            sb.append(key("container", "[" + e.getKey() + "]")).append(LINE).append('\n');
            for (CheckResult cr : e.getValue()) {
                // runfix is YES for a fixable check and N/A otherwise; the check name is
                // upper-cased in this format only.
                boolean fixable = cr.getCheck().isFixable();
                sb.append(key("checkname", cr.getCheckName().toUpperCase()))
                        .append(key("stage", cr.getCheck().getStage().name()))
                        .append(key("fixup_available", fixable ? "YES" : "NO"))
                        .append(key("runfix", fixable ? "YES" : "N/A"))
                        .append(key("severity", cr.getSeverity().name()))
                        .append(SUB_LINE).append('\n');
            }
        }
        return sb.toString();
    }

    private static String key(String key, String value) {
        // Pads the bracketed key to 21 characters: "[severity]" has 10, so 11 spaces follow it; a
        // bracketed key longer than 21 characters gets no padding.
        return String.format("%-21s%s\n", "[" + key + "]", value);
    }

    private String html() {
        StringBuilder sb = new StringBuilder();
        String title = "Checks report of database " + dbName + ", stage " + stage.name();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(esc(title)).append("</title></head><body>\n")
                .append("<h1>").append(esc(title)).append("</h1>\n")
                .append("<p>SID ").append(esc(sid)).append(", source version ").append(esc(sourceVersion))
                .append(", target version ").append(esc(targetVersion)).append(", created ").append(esc(Utilities.getUtcDate())).append("</p>\n");
        // An empty map prints this one message and no container sections.
        if (checks.isEmpty()) {
            sb.append("<p>No check failed: the database is valid.</p>\n");
        }
        for (Map.Entry<String, List<CheckResult>> e : checks.entrySet()) {
            sb.append("<h2>Container ").append(esc(e.getKey())).append("</h2>\n");
            // An empty container gets its own message and no table, and the loop skips to the next
            // container.
            if (e.getValue().isEmpty()) {
                sb.append("<p>No check failed: the container is valid.</p>\n");
                continue;
            }
            sb.append("<table border=\"1\">\n<tr><th>Check</th><th>Severity</th><th>Stage</th><th>Rule</th>"
                    + "<th>Broken rule</th><th>Action</th><th>Fixup available</th></tr>\n");
            for (CheckResult cr : e.getValue()) {
                sb.append("<tr><td>").append(esc(cr.getCheckName())).append("</td><td>").append(cr.getSeverity().name())
                        .append("</td><td>").append(cr.getCheck().getStage().name()).append("</td><td>").append(htmlResult(cr.getRule()))
                        .append("</td><td>").append(htmlResult(cr.getBrokenRule())).append("</td><td>").append(htmlResult(cr.getAction()))
                        .append("</td><td>").append(cr.getCheck().isFixable() ? "YES" : "NO").append("</td></tr>\n");
            }
            sb.append("</table>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    private String htmlResult(Result r) {
        // Escaping before turning newlines into <br> keeps the inserted tags live; in the other
        // order they would come out as &lt;br&gt;.
        StringBuilder sb = new StringBuilder(esc(r.getText()).replace("\n", "<br>"));
        // The nested table is emitted only when the result has rows, so a text-only result is
        // plain escaped text in its cell.
        if (!r.getTable().isEmpty()) {
            sb.append("<table border=\"1\">");
            for (List<String> row : r.getTable()) {
                sb.append("<tr>");
                row.forEach(cell -> sb.append("<td>").append(esc(cell)).append("</td>"));
                sb.append("</tr>");
            }
            sb.append("</table>");
        }
        return sb.toString();
    }

    private String text() {
        StringBuilder sb = new StringBuilder();
        sb.append(LINE).append('\n')
                .append("Checks report of database ").append(dbName).append(", SID ").append(sid).append(", stage ").append(stage.name()).append('\n')
                .append("Source version ").append(sourceVersion).append(", target version ").append(targetVersion).append('\n')
                .append("Created ").append(Utilities.getUtcDate()).append('\n')
                .append(LINE).append('\n');
        if (checks.isEmpty()) {
            sb.append("No check failed: the database is valid.\n");
        }
        for (Map.Entry<String, List<CheckResult>> e : checks.entrySet()) {
            sb.append("\nContainer ").append(e.getKey()).append('\n').append(LINE).append('\n');
            // No continue is needed here: the loop below runs zero times on an empty list.
            if (e.getValue().isEmpty()) {
                sb.append("No check failed: the container is valid.\n");
            }
            for (CheckResult cr : e.getValue()) {
                sb.append(field("Check", cr.getCheckName()))
                        .append(field("Severity", cr.getSeverity().name()))
                        .append(field("Stage", cr.getCheck().getStage().name()))
                        .append(field("Rule", textResult(cr.getRule())))
                        .append(field("Broken rule", textResult(cr.getBrokenRule())))
                        .append(field("Action", textResult(cr.getAction())))
                        .append(field("Fixup available", cr.getCheck().isFixable() ? "YES" : "NO"))
                        .append(SUB_LINE).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * A label and its value, continuation lines indented under the value.
     */
    private static String field(String label, String value) {
        // For label "Rule" and value "a\nb" this gives "Rule:" plus 12 spaces, then "a", then a
        // line of 17 spaces and "b", keeping continuation lines under the value.
        return String.format("%-17s%s\n", label + ":", value.replace("\n", "\n" + " ".repeat(17)));
    }

    /**
     * The text of a result, then one line per table row with its cells separated by " | ".
     */
    private static String textResult(Result r) {
        // A row ["USER1", "LOCKED"] becomes the line "USER1 | LOCKED"; field then indents these
        // lines under the label.
        StringBuilder sb = new StringBuilder(r.getText());
        for (List<String> row : r.getTable()) {
            sb.append('\n').append(String.join(" | ", row));
        }
        return sb.toString();
    }

    private String checksXml() {
        StringBuilder sb = new StringBuilder(xmlHeader("upgrade"));
        for (Map.Entry<String, List<CheckResult>> e : checks.entrySet()) {
            sb.append("  <container name=\"").append(esc(e.getKey())).append("\">\n");
            for (CheckResult cr : e.getValue()) {
                sb.append("    <check name=\"").append(esc(cr.getCheckName())).append("\" severity=\"").append(cr.getSeverity().name())
                        .append("\" stage=\"").append(cr.getCheck().getStage().name())
                        .append("\" fixup_available=\"").append(cr.getCheck().isFixable() ? "YES" : "NO").append("\">\n")
                        .append(xmlResult("rule", cr.getRule()))
                        .append(xmlResult("broken_rule", cr.getBrokenRule()))
                        .append(xmlResult("action", cr.getAction()))
                        .append("    </check>\n");
            }
            sb.append("  </container>\n");
        }
        return sb.append("</upgrade>\n").toString();
    }

    private String xmlResult(String tag, Result r) {
        // The text element is always written, even for empty text, and each table row follows it
        // as a row element with one cell element per value.
        StringBuilder sb = new StringBuilder("      <").append(tag).append("><text>").append(esc(r.getText())).append("</text>");
        for (List<String> row : r.getTable()) {
            sb.append("<row>");
            row.forEach(cell -> sb.append("<cell>").append(esc(cell)).append("</cell>"));
            sb.append("</row>");
        }
        return sb.append("</").append(tag).append(">\n").toString();
    }

    private String fixupsXml() {
        StringBuilder sb = new StringBuilder(xmlHeader("fixups"));
        for (Map.Entry<String, List<FixupResult>> e : fixups.entrySet()) {
            sb.append("  <container name=\"").append(esc(e.getKey())).append("\">\n");
            for (FixupResult fr : e.getValue()) {
                // The error attribute prints the boolean as "true" or "false"; a null message
                // becomes empty content through esc.
                sb.append("    <fixup name=\"").append(esc(fr.getCheckName())).append("\" error=\"").append(fr.isRuntimeError())
                        .append("\">").append(esc(fr.getErrorMessage())).append("</fixup>\n");
            }
            sb.append("  </container>\n");
        }
        return sb.append("</fixups>\n").toString();
    }

    private String xmlHeader(String root) {
        // Every data value is escaped; the caller appends the closing tag, which must match the
        // root name passed here.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " database=\"" + esc(dbName) + "\" sid=\"" + esc(sid)
                + "\" stage=\"" + stage.name() + "\" source_version=\"" + esc(sourceVersion) + "\" target_version=\""
                + esc(targetVersion) + "\" created=\"" + esc(Utilities.getUtcDate()) + "\">\n";
    }

    /**
     * Escapes text for HTML and XML content and attributes; null becomes "".
     */
    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so entities made by the later replacements are not
        // escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
