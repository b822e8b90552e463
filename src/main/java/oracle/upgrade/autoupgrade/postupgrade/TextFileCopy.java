/*
 * Copies the text-search files named in a per-database list file from the source home to the
 * target home after upgrade, first on the local host and then, for a clusterware-managed database,
 * on the other RAC nodes. executeStep sets the order: copyTextFiles reads the list and copies each
 * file locally through copyFile, and only when that loop finishes does it set makeTextCopy, which
 * gates executeTextFilesCopy for each remote node. Each target about to be created is recorded in
 * the job context through logRemoveAction so a restore can remove it. Per-instance outcomes build
 * up in two maps that getDetails and getENDetails turn into report text.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 *  Copies the text files (ctx*) listed in the text file list
 *  from the source home to the target home.
 * 
 */
public class TextFileCopy extends BackBone implements PostUpgradeStep {
    
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    
    /**
     * Built once from the log directory and SID; for SID db1 it is
     * <logDir>/temp/ctx_move_text_file_list_db1. The local copy and each remote copy read it
     * again.
     */
    private final Path textListFile;
    
    /**
     * Set only after the local loop ends without an IOException; while it is false every remote
     * node is skipped and keeps its PENDING status.
     */
    private boolean makeTextCopy = false;
    
    /**
     * Keyed by instance name; the constructor seeds PENDING for each RAC node so the report
     * methods find an entry for each of those nodes.
     */
    private final Map<String, PostActions.PostStatus> textFilesStatusMap = new HashMap<>();
    /**
     * Holds the IOException only for instances marked FAILURE, and the report methods read it only
     * in that case.
     */
    private final Map<String, IOException> textFilesExceptionMap = new HashMap<>();

    public TextFileCopy(final UpgradeConfig upgcfg, final UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.textListFile = Paths.get(upgcfg.getLogDir(), "temp",
                "ctx_move_text_file_list_" + upgcfg.getSID());
        upgcfg.getRACInfo().getNodes().forEach(instance -> {
            textFilesStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
    }
    
    /**
     * This method copies the listed ctx* files from source home to target home.
     *
     * @throws AutoUpgException
     */
    private void copyTextFiles() throws AutoUpgException {
        
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_COPY"));
        
        // A missing or unreadable list counts as nothing to copy: the local instance is marked
        // SUCCESS, but makeTextCopy stays false, so no remote node is attempted.
        if (!Files.exists(textListFile)) {
            logger.info(lang.entxt("TEXTFILES_LIST_NOT_FOUND", textListFile),
                    lang.txt("TEXTFILES_LIST_NOT_FOUND", textListFile));
            textFilesStatusMap.put(upgcfg.getInstanceName(), PostActions.PostStatus.SUCCESS);
            return;
        }
        
        if (!Files.isReadable(textListFile)) {
            logger.info(lang.entxt("TEXTFILES_LIST_NOT_READABLE", textListFile),
                    lang.txt("TEXTFILES_LIST_NOT_READABLE", textListFile));
            textFilesStatusMap.put(upgcfg.getInstanceName(), PostActions.PostStatus.SUCCESS);
            return;
        }
        
        try {
            List<String> content = Files.readAllLines(textListFile, StandardCharsets.UTF_8);
            for (String currentLine : content) {
                // Only lines beginning with "ctx" are treated as file names; for example "ctxfile"
                // resolves to <sourceHome>/ctxfile and <targetHome>/ctxfile, while a blank or
                // other line is logged and skipped.
                if (!currentLine.startsWith("ctx")) {
                    logger.info(lang.entxt("TEXTF_M6", currentLine));
                    continue;
                }
                Path source = Paths.get(upgcfg.getSourceHome());
                Path target = Paths.get(upgcfg.getTargetHome());
                // An IOException from one file ends the loop, so later lines in the list are not
                // copied.
                copyFile(source, target, currentLine);
            }
            makeTextCopy = true;
            textFilesStatusMap.put(upgcfg.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (IOException e) {
            logger.info(lang.entxt("TEXTFILE_COPY_FAIL"),
                    lang.txt("TEXTFILE_COPY_FAIL"));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(),e, lang.txt("IOEXCEPTION_ERROR"));
            logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
            logger.info(lang.entxt("STOP"));
            textFilesStatusMap.put(upgcfg.getInstanceName(), PostActions.PostStatus.FAILURE);
            textFilesExceptionMap.put(upgcfg.getInstanceName(), e);
            // The IOException is kept in the exception map for the report, while the caller
            // receives only the ERROR1518 code.
            throw new AutoUpgException(Constants.ERROR1518);
        }
        logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Copies text files to outer nodes in RAC env.
     *
     * @throws AutoUpgException
     */
    private void copyTextFilesInOuterNodes() throws AutoUpgException {
        
        logger.info(lang.entxt("START"));
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            // The local node was handled by copyTextFiles, so its entry is skipped by matching the
            // instance name.
            if (iName.equals(upgcfg.getInstanceName())) {
                logger.info(lang.entxt("ORATAB_M1", instance.getHostName()));
                continue;
            }
            // Passes this object's own maps; a failure on one node throws and ends the loop, so
            // later nodes stay PENDING.
            executeTextFilesCopy(instance, textFilesStatusMap, textFilesExceptionMap);
        }
        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Copies text files in outer node.
     *
     * @param instance Instance object
     * @param statusMap  Hashmap to hold status
     * @param exceptionMap Hashmap to hold exception
     * @throws AutoUpgException
     */
    private void executeTextFilesCopy(final Instance instance, Map<String, PostActions.PostStatus> statusMap,
            Map<String, IOException> exceptionMap) throws AutoUpgException {
        
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_COPY"));
        String iName = instance.getInstanceName();
        String hostname = instance.getHostName();
        
        // When the local copy did not complete, the method returns here with the node's status
        // still PENDING.
        if (!makeTextCopy) {
            return;
        }
        
        try {
            // Read from the local file system; only the existence checks and the copy itself run
            // against the remote host.
            List<String> content = Files.readAllLines(textListFile, StandardCharsets.UTF_8);
            for (String currentLine : content) {
                if (!currentLine.startsWith("ctx")) {
                    continue;
                }
                String source = Paths.get(upgcfg.getSourceHome()).resolve(currentLine).toString();
                // Existence is checked on the remote host through the clusterware helper, matching
                // the local rules in copyFile: a missing source is skipped and an existing target
                // is never overwritten.
                boolean sourceFileExists = ClusterwareUtils.fileExists(source, hostname, logger);
                if (!sourceFileExists) {
                    logger.info(lang.entxt("FILE_DOES_NOT_EXIST", source));
                    continue;
                }
                String target = Paths.get(upgcfg.getTargetHome()).resolve(currentLine).toString();
                boolean targetFileAlreadyExists = ClusterwareUtils.fileExists(target, hostname, logger);
                if (targetFileAlreadyExists) {
                    logger.info(lang.entxt("FILE_EXISTS", target), lang.txt("FILE_EXISTS", target));
                    continue;
                }
                logger.info(lang.entxt("TEXTF_M1", hostname, source, target));
                // The rollback entry is written before the remote copy runs, so it exists even if
                // the copy then fails.
                logRemoveAction(iName, target);
                String output = ClusterwareUtils.remoteLocalCopy(source, target, hostname, logger);
                logger.info(lang.entxt("TEXTF_M2", hostname, output));
            }
        } catch (IOException e) {
            logger.info(lang.entxt("TEXTFILE_COPY_FAIL"), 
                    lang.txt("TEXTFILE_COPY_FAIL"));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(),e, lang.txt("IOEXCEPTION_ERROR"));
            logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
            logger.info(lang.entxt("STOP"));
            statusMap.put(iName, PostActions.PostStatus.FAILURE);
            exceptionMap.put(iName, e);
            throw new AutoUpgException(Constants.ERROR1518);
        }
        // Written to the field directly; the only caller passes this same map as statusMap, so the
        // success and failure paths update one map.
        textFilesStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
        logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Copies a single file from source to target directory.
     * Skips the file if the source is missing or the target already exists;
     * throws if the source is not readable or the target directory is not writable.
     *
     * @param sourceDir
     * @param targetDir
     * @param fileName
     * @throws IOException
     */
    private void copyFile(Path sourceDir, Path targetDir, String fileName) throws IOException {

        Path sourceFile = sourceDir.resolve(fileName);
        Path targetFile = targetDir.resolve(fileName);
        try {
            // Unlike an unreadable source, a missing source is not an error; the method returns
            // and the caller moves on to the next list entry.
            if (!Files.exists(sourceFile)) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
                return;
            }
            if (!Files.isReadable(sourceFile)) {
                logger.error(lang.entxt("FILE_NOT_READABLE", sourceFile), lang.txt("FILE_NOT_READABLE", sourceFile));
                throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
            }

            Path targetParent = targetFile.getParent();
            // The target directory must already exist because none is created here; a missing or
            // read-only directory fails the whole local step.
            if (!Files.exists(targetParent) || !Files.isWritable(targetParent)) {
                logger.error(lang.entxt("DIR_NOT_WRITABLE", targetParent), lang.txt("DIR_NOT_WRITABLE", targetParent));
                throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetParent));
            }

            // Existing targets are left as they are, so running the step again does not overwrite
            // files already in the target home.
            if (Files.exists(targetFile)) {
                logger.info(lang.entxt("FILE_EXISTS", targetFile), lang.txt("FILE_EXISTS", targetFile));
                return;
            }

            logger.info(lang.entxt("TEXTFILE_COPY_DETAIL", sourceFile, targetFile),
                    lang.txt("TEXTFILE_COPY_DETAIL", sourceFile, targetFile));
            // The rollback key is built from the SID here, whereas remote copies use the node's
            // instance name.
            logRemoveAction(upgcfg.getSID(), targetFile.toString());
            // Without REPLACE_EXISTING this throws if the target appeared after the check above;
            // COPY_ATTRIBUTES carries over the source's timestamps and, where the file system
            // supports it, its permissions.
            Files.copy(sourceFile, targetFile, StandardCopyOption.COPY_ATTRIBUTES);
            logger.info(lang.entxt("TEXTFILE_COPY_SUCCEED", sourceFile.getFileName()),
                    lang.txt("TEXTFILE_COPY_SUCCEED", sourceFile.getFileName()));

        } catch (IOException e) {
            logger.error(lang.entxt("TEXTFILE_COPY_FAIL", sourceFile.getFileName()),
                    lang.txt("TEXTFILE_COPY_FAIL", sourceFile.getFileName()));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            // Rethrown after logging so copyTextFiles records FAILURE and stops its loop.
            throw e;
        }
    }

    /**
     * Flag action to remove file in case of restore.
     */
    private void logRemoveAction(String instanceName, String fileToRemove) {
        // A new UUID in each key keeps entries apart, so several files recorded for the same
        // instance do not replace one another in the job context.
        String key = RollBackList.REMOVE_FILE.createPrefix(instanceName, 
                RollBackList.CTX_FILE.name(), Utilities.genUUID());
        addJobContext(key, fileToRemove);
    }
 
    @Override
    public void executeStep() throws AutoUpgException {
        // Must run first, because it sets makeTextCopy, which the remote copy checks.
        copyTextFiles();
        
        // Remote nodes are visited only for a clusterware resource; otherwise every node except
        // the local one stays PENDING in the report.
        if (upgcfg.getRACInfo().isClusterwareResource()) {
            copyTextFilesInOuterNodes();
        }             
    }

    @Override
    public String getMessage() {
        return lang.txt("TEXTFILES_MSG");
    }

    @Override
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            // A FAILURE entry shows the stored exception's toString; any other status shows the
            // localized NONE text.
            String textFilesExceptionDetails = textFilesStatusMap.get(iName)
                    == PostActions.PostStatus.FAILURE 
                    ? textFilesExceptionMap.get(iName).toString() : lang.txt("NONE");
            // The status enum name is itself used as a message key, so each PostStatus constant
            // needs a matching text entry.
            sb.append(lang.txt("TEXTFILES_DETAILS", 
                    upgcfg.getDbName(), 
                    lang.txt(textFilesStatusMap.get(iName).name()), 
                    textFilesExceptionDetails));
        }
        return sb.toString();
    }

    @Override
    public String getENDetails() {
        // Builds the same per-node report as getDetails, but every text comes from entxt instead
        // of the localized txt.
        StringBuilder sb = new StringBuilder();
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            String textFilesExceptionDetails = textFilesStatusMap.get(iName) 
                    == PostActions.PostStatus.FAILURE 
                    ? textFilesExceptionMap.get(iName).toString() : lang.entxt("NONE");
            sb.append(lang.entxt("TEXTFILES_DETAILS",
                    upgcfg.getDbName(),
                    lang.entxt(textFilesStatusMap.get(iName).name()),
                    textFilesExceptionDetails));
        }
        return sb.toString();
    }
}
