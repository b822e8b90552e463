package oracle.upgrade.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Edits a text parameter file in place. An entry is a line {@code [prefix.]name=value}, the prefix
 * being "*" (every instance) or an instance name. With an instance name, the entries of that
 * instance, the "*" entries and the entries without prefix are edited; without one, the entries of
 * every instance are. Parameter names are compared without case; other lines are kept as they are.
 */
public final class PFileManager {

    private static final Pattern ENTRY = Pattern.compile("^\\s*(?:([^.=\\s]+)\\.)?\"?([\\w$#]+)\"?\\s*=");

    private final Language lang = Language.getInstance();
    private final File pfile;
    private final UpgLogger logger;
    private final String instanceName;

    private PFileManager(File pfile, UpgLogger logger, String instanceName) {
        this.pfile = pfile;
        this.logger = logger;
        this.instanceName = instanceName;
    }

    public static PFileManager newInstance(File pfile, UpgLogger logger, String instanceName) {
        return new PFileManager(pfile, logger, instanceName);
    }

    public static PFileManager newInstanceWithoutInstanceName(File pfile, UpgLogger logger) {
        return new PFileManager(pfile, logger, null);
    }

    /**
     * Sets every edited entry of the parameter to the value (written as given, quotes included),
     * keeping its prefix.
     *
     * @return true when the parameter had such an entry, false when the file was left unchanged
     */
    public boolean updateParameterValue(String name, String value) throws IOException {
        List<String> lines = read();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = ENTRY.matcher(lines.get(i));
            if (m.find() && edited(m) && m.group(2).equalsIgnoreCase(name)) {
                lines.set(i, (m.group(1) == null ? "" : m.group(1) + ".") + m.group(2) + "=" + value);
                found = true;
            }
        }
        if (found) {
            write(lines);
            logger.info(lang.entxt("PFILE_PARAM_SET", pfile, name, value));
        }
        return found;
    }

    /** Appends {@code *.name=value}. */
    public void addParameterToPFile(String name, String value) throws IOException {
        List<String> lines = read();
        lines.add("*." + name + "=" + value);
        write(lines);
        logger.info(lang.entxt("PFILE_PARAM_SET", pfile, name, value));
    }

    /** Removes the edited entries of the parameter. */
    public void removeParameter(String name) throws IOException {
        removeEntries(name::equalsIgnoreCase);
    }

    /** Removes the edited entries of hidden parameters, whose names start with "_". */
    public void removeHiddenParameters() throws IOException {
        removeEntries(name -> name.startsWith("_"));
    }

    private void removeEntries(Predicate<String> names) throws IOException {
        List<String> lines = read();
        if (lines.removeIf(line -> {
            Matcher m = ENTRY.matcher(line);
            boolean gone = m.find() && edited(m) && names.test(m.group(2));
            if (gone) {
                logger.info(lang.entxt("PFILE_PARAM_REMOVED", pfile, m.group(2)));
            }
            return gone;
        })) {
            write(lines);
        }
    }

    private boolean edited(Matcher entry) {
        String prefix = entry.group(1);
        return instanceName == null || prefix == null || prefix.equals("*") || prefix.equalsIgnoreCase(instanceName);
    }

    // ISO-8859-1 keeps every byte of the file as it is.
    private List<String> read() throws IOException {
        return Files.readAllLines(pfile.toPath(), StandardCharsets.ISO_8859_1);
    }

    private void write(List<String> lines) throws IOException {
        Files.write(pfile.toPath(), lines, StandardCharsets.ISO_8859_1);
    }
}
