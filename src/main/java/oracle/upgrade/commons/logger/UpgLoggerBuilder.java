package oracle.upgrade.commons.logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a logger that writes one file in a directory and shares the local and incident loggers
 * of a parent logger, so those receive its messages too.
 */
public class UpgLoggerBuilder {

    private final String directory;
    private String fileName;
    private final List<UpgLogger> localLoggers = new ArrayList<>();
    private final List<UpgLogger> incidentLoggers = new ArrayList<>();
    private boolean debug;

    public UpgLoggerBuilder(String directory) {
        this.directory = directory;
    }

    public UpgLoggerBuilder newAppender(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** Adds a new user-facing file beside the logger's own, for its user texts. */
    public UpgLoggerBuilder newLocalAppender(String fileName) {
        localLoggers.add(new UpgLogger(new File(directory, fileName).getPath(), List.of(), List.of(), false));
        return this;
    }

    /** Adds a new file beside the logger's own, for its warnings and errors. */
    public UpgLoggerBuilder newIncidentAppender(String fileName) {
        incidentLoggers.add(new UpgLogger(new File(directory, fileName).getPath(), List.of(), List.of(), false));
        return this;
    }

    public UpgLoggerBuilder shareLocalLoggers(UpgLogger parent) {
        localLoggers.addAll(parent.getLocalLoggers());
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger parent) {
        incidentLoggers.addAll(parent.getIncidentLoggers());
        return this;
    }

    /** Shows the user's texts on the console. */
    public UpgLoggerBuilder localConsole() {
        localLoggers.add(new UpgLogger(null, new ArrayList<>(), new ArrayList<>(), false));
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        new File(directory).mkdirs();
        return new UpgLogger(new File(directory, fileName).getPath(), localLoggers, incidentLoggers, debug);
    }
}
