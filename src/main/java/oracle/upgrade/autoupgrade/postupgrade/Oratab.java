/*
 * Edits the Unix oratab file around an upgrade, on the local host and, when the database is a
 * clusterware resource, on every other cluster node. A static factory fixes one operation per
 * object: move an entry's home from source to target or back, delete the source or target entry,
 * or append lines saved by an earlier delete. The constructor turns that operation into an old/new
 * home pair. executeStep edits the local file first; for each remote node it copies that node's
 * oratab to a temp file, edits the copy with the same method and copies it back. Outcomes are kept
 * per instance name in a status map and an exception map, which the report and success methods
 * read.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class Oratab extends BackBone implements PostUpgradeStep {
    
    /**
     * Chooses the edit that executeStep performs. The constructor maps each value to the old and
     * new home the edit methods use, and the two DELETE values share one code path.
     */
    private enum OratabOp { ADD_ORIGINAL, DELETE_SOURCE, DELETE_TARGET,  MODIFY_TO_SOURCE, MODIFY_TO_TARGET }


    private final Language lang = Language.getInstance();
    private final Path oratabFile;
    private final String oldOracleHome;
    private final String newOracleHome;
    private final OratabOp oratabOp;
    /**
     * Job-context key, built from the SID, under which deleteLine stores the lines it removes and
     * from which ADD_ORIGINAL reads them back. It is null in the test constructor.
     */
    private final String originalOratabKey;

    /**
     * Used as the last part of the per-node temp file name in executeChangesOnNode.
     */
    private final  String oratabName = "oratab";

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    /**
     * Status per instance name. It is seeded PENDING for every node, so isSuccessful reports false
     * for any node that no edit has reached.
     */
    private final Map<String,PostStatus> oratabStatusMap = new HashMap<>();
    /**
     * Exception per instance name. The report methods only show it when that instance's status is
     * FAILURE.
     */
    private final Map<String,Exception> oratabExceptionMap = new HashMap<>();
    
    private Oratab(Job job, UpgradeConfig upgcfg, UpgLogger logger, OratabOp oratabOp) {
       
        
        setJobId(job.getJobId());
        
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.oratabOp = oratabOp;
        // For SID "orcl" the key is "ORIGINAL-ORATAB-ENTRY-orcl", so a later ADD_ORIGINAL object
        // for the same SID finds the lines that a delete saved.
        this.originalOratabKey = "ORIGINAL-ORATAB-ENTRY-" + upgcfg.getSID();
        
        // getOratabPath returns null on Windows, and executeLocalChanges and getDetails check for
        // that null.
        oratabFile = getOratabPath();
        
        switch (oratabOp) {
            case ADD_ORIGINAL:
                oldOracleHome = null;
                // Here the new "home" is the saved oratab text: one line, or two lines joined by
                // the line separator. It is null when no delete saved anything, and addToOratab
                // then does nothing and reports success.
                newOracleHome = getJobContext(originalOratabKey).orElse(null);
                break;
            case DELETE_SOURCE:
                // Delete operations only need the home that identifies the line to remove; the new
                // home stays null and is never read on that path.
                oldOracleHome = upgcfg.getSourceHome();
                newOracleHome = null;
                break;
            case DELETE_TARGET:
                oldOracleHome = upgcfg.getTargetHome();
                newOracleHome = null;
                break;
            case MODIFY_TO_SOURCE:
                oldOracleHome = upgcfg.getTargetHome();
                newOracleHome = upgcfg.getSourceHome();
                break;
            case MODIFY_TO_TARGET:
                oldOracleHome = upgcfg.getSourceHome();
                newOracleHome = upgcfg.getTargetHome();
                break;
            default:
                // Only reached if a new enum value is added without a case. The throw also lets
                // the compiler see that both final home fields are assigned on every normal path.
                throw new IllegalArgumentException(oratabOp.name());
        }
        
        
        // Seeds one PENDING status per cluster node, keyed by instance name, before any edit runs.
        upgcfg.getRACInfo().getNodes().forEach(instance -> {
            oratabStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
        
    }

    // for testing
     private Oratab(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger, OratabOp oratabOp) {

        // This constructor sets no job id and no context key. It always uses source as old home
        // and target as new home, whatever operation is passed.
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.oratabFile = oratabFile;        
        this.oratabOp = oratabOp;
        this.originalOratabKey = null;
        this.oldOracleHome = upgcfg.getSourceHome();
        this.newOracleHome = upgcfg.getTargetHome();
        
        
        upgcfg.getRACInfo().getNodes().forEach(instance -> {
            oratabStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
    }
    

    /**
     * Each factory only picks the operation; all setup happens in the private constructor.
     */
    public static Oratab replaceSourceWithTarget(Job job, UpgradeConfig upgcfg, UpgLogger logger){
        return new Oratab(job, upgcfg, logger, OratabOp.MODIFY_TO_TARGET);
    }
    public static Oratab replaceTargetWithSource(Job job, UpgradeConfig upgcfg, UpgLogger logger){
        return new Oratab(job, upgcfg, logger, OratabOp.MODIFY_TO_SOURCE);
    }

    /**
     * Must run after a delete operation for the same SID, because it appends what that delete
     * saved in the job context.
     */
    public static Oratab addSourceEntry(Job job, UpgradeConfig upgcfg, UpgLogger logger){
        return new Oratab(job, upgcfg, logger, OratabOp.ADD_ORIGINAL);
    }
    public static Oratab removeSourceEntry(Job job, UpgradeConfig upgcfg, UpgLogger logger){
        return new Oratab(job, upgcfg, logger, OratabOp.DELETE_SOURCE);
    }
    public static Oratab removeTargetEntry(Job job, UpgradeConfig upgcfg, UpgLogger logger){
        return new Oratab(job, upgcfg, logger, OratabOp.DELETE_TARGET);
    }
    
    // For Testing
    public static Oratab oratabTesting(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger) {
        return new Oratab(oratabFile, upgcfg, logger, OratabOp.MODIFY_TO_TARGET);
    }
    
   
     /**
      * Rewrites the home in the entry keyed by the instance name, then in the entry keyed by the
      * database name. A missing file counts as success. An unreadable or unwritable file records
      * FAILURE with an IOException and throws.
      */
     private void updateOraTab(Path oratabFile, String iName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        
        logger.info(lang.entxt("BEGIN") + lang.entxt("ORATAB_UPDATE", oratabFile));

        // Check oratab file exists
        if (!checkOratabExists(oratabFile)) {
             oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
            return;
        }

        // Check oratab permissions
        if (!checkOratabReadable(oratabFile)) {
             oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
             oratabExceptionMap.put(iName, new IOException(lang.txt("ORATAB_NOT_READABLE")));
            throw new AutoUpgException(Constants.ERROR1501);
        }

        if (!checkOratabWritable(oratabFile)) {
             oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
             oratabExceptionMap.put(iName, new IOException(lang.txt("ORATAB_NOT_WRITABLE")));
            throw new AutoUpgException(Constants.ERROR1502);
        }


        // The read-modify-write steps lock on the class, so Oratab objects in this JVM that target
        // the same file cannot interleave their edits.
        synchronized (Oratab.class) {
            
            // Update sid
            try { 
                // only need to change the oracle home
                List<String>  sidLines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                Pattern  oracleSidPattern = getOratabPattern(iName, oldOracleHome);
                makeChange(oracleSidPattern, sidLines, iName, oratabFile);

                
                // Update db name
                List<String>  dbNameLines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                Pattern dbNamePattern = getOratabPattern(upgcfg.getDbName(), oldOracleHome);
                makeChange(dbNamePattern, dbNameLines, iName, oratabFile);

            } catch (IOException | UpgException e) {
                logger.info(lang.entxt("ORATAB_UPDATE_FAIL", oratabFile),lang.txt("ORATAB_UPDATE_FAIL", oratabFile));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
                logger.info(lang.entxt("STOP"));
                 
                 oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
                 oratabExceptionMap.put(iName, e);
                 
                 // A read failure is reported as ERROR1503, and a write failure from the helper
                 // (UpgException) as ERROR1504.
                 if ( e instanceof IOException ){
                    throw new AutoUpgException(Constants.ERROR1503,e);
                }else {
                    throw new AutoUpgException(Constants.ERROR1504,e);
                }
            }
        }

         oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
    }

    /**
     * Changes only the first matching line and writes the whole list back at once. replace is a
     * literal substring swap, so "orcl:/u01/app/19:N" with old "/u01/app/19" and new "/u01/app/23"
     * becomes "orcl:/u01/app/23:N". If no line matches, only a log entry is written and no error
     * is raised.
     */
    private  void makeChange(Pattern pattern, List<String> lines, String iName, Path oratabFile) throws  UpgException{
        boolean matchFound = false;
        
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                lines.set(index, line.replace(oldOracleHome, newOracleHome));
                Utilities.writeAryToFile(lines, oratabFile.toString());
                matchFound = true;
                break;
            }
        }
        if (matchFound) {
            logger.info (lang.entxt("ORATAB_UPDATE_SUCCEED", oratabFile), 
                    lang.txt("ORATAB_UPDATE_SUCCEED", oratabFile));
        } else {
            logger.info(lang.entxt("ORATAB_UPDATE_NO_ENTRY", iName, oldOracleHome, oratabFile), 
                        lang.txt("ORATAB_UPDATE_NO_ENTRY", iName, oldOracleHome, oratabFile));
        }
    }

    /**
     * Appends the saved oratab text at the end of the file and removes the context key once the
     * write succeeds. The text is already in the final field newOracleHome, so each remote node
     * still receives it after the key is gone.
     */
    private void addToOratab(Path oratabFile, String iName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        
        logger.info(lang.entxt("BEGIN") + lang.entxt("ORATAB_ADD_ENTRY", upgcfg.getSID(), oratabFile));

        if (newOracleHome == null){
            oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
            return;
        }
        
        // Check oratab file exists
        if (!checkOratabExists(oratabFile)) {
            oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
            return;
        }



        // Check oratab permissions
        if (!checkOratabReadable(oratabFile)) {
            oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
            throw new AutoUpgException(Constants.ERROR2002);
        }

        if (!checkOratabWritable(oratabFile)) {
            oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
            throw new AutoUpgException(Constants.ERROR2002);
        }

        // Held for the read-append-write sequence, so two objects in this JVM do not append to the
        // same file at once.
        synchronized (Oratab.class) {

            try {
                List<String> lines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                // newOracleHome holds the complete saved oratab lines from the job context, not a
                // home path. They are appended unchanged at the end.
                lines.add(newOracleHome);
                 Utilities.writeAryToFile(lines, oratabFile.toString());
                
                 
                // The key is removed only after a successful write, so a failed append leaves the
                // saved lines available for another attempt.
                removeJobContext(originalOratabKey);
                logger.info (lang.entxt("ORATAB_ADD_ENTRY_SUCCEED", oratabFile), lang.txt("ORATAB_ADD_ENTRY_SUCCEED", oratabFile));
                oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
            } catch (IOException | UpgException e) {
                logger.info(lang.entxt("ORATAB_ADD_ENTRY_FAIL", upgcfg.getSID(), oratabFile), lang.txt("ORATAB_ADD_ENTRY_FAIL", upgcfg.getSID(), oratabFile));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                logger.info(lang.entxt("END") + lang.entxt("ORATAB_ADD_ENTRY", upgcfg.getSID(), oratabFile));
                logger.info(lang.entxt("STOP"));
               
                oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
               
                throw new AutoUpgException(Constants.ERROR2002, e);
            }
        }
    }
    
    /**
     * Deletes the entry keyed by the instance name, then the one keyed by the database name. Each
     * removed line is saved in the job context for a later ADD_ORIGINAL.
     */
    private void deleteOraTab(Path oratabFile, String iName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        
        logger.info(lang.entxt("BEGIN") + lang.entxt("ORATAB_REMOVE_ENTRY", upgcfg.getSID(), oratabFile));

        // Check oratab file exists
        if (!checkOratabExists(oratabFile)) {
           oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);
            return;
        }

        // Check oratab permissions
        if (!checkOratabReadable(oratabFile)) {
            oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
            oratabExceptionMap.put(iName, new IOException(lang.txt("ORATAB_NOT_READABLE")));
            throw new AutoUpgException(Constants.ERROR3008);
        }

        if (!checkOratabWritable(oratabFile)) {
             oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
             oratabExceptionMap.put(iName, new IOException(lang.txt("ORATAB_NOT_WRITABLE")));
            throw new AutoUpgException(Constants.ERROR3008);
        }


        synchronized (Oratab.class) {
            // Delete sid
            try { 
                List<String>  sidLines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                Pattern  pattern = getOratabPattern(iName, oldOracleHome);
                
                // sidLine is null when there is no instance-name entry. In that case the second
                // call saves only the db-name line. If both match, the context holds
                // "sidLine<newline>dbLine".
                String sidLine = deleteLine(pattern, sidLines, iName, oratabFile, null);

                // Delete db name
                List<String>  dbNameLines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                Pattern dbNamePattern = getOratabPattern(upgcfg.getDbName(), oldOracleHome);

                // If the instance name equals the db name, the line was already removed in the
                // first pass. This call then finds nothing, and the saved context keeps the first
                // line.
                deleteLine(dbNamePattern, dbNameLines, upgcfg.getDbName(), oratabFile, sidLine);
                
                oratabStatusMap.put(iName, PostActions.PostStatus.SUCCESS);

            } catch (IOException | UpgException e) {
                logger.info(lang.entxt("ORATAB_REMOVE_ENTRY_FAIL", upgcfg.getSID(), oratabFile), lang.txt("ORATAB_REMOVE_ENTRY_FAIL", upgcfg.getSID(), oratabFile));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                logger.info(lang.entxt("END") + lang.entxt("ORATAB_REMOVE_ENTRY", upgcfg.getSID(), oratabFile));
                logger.info(lang.entxt("STOP"));

                oratabStatusMap.put(iName, PostActions.PostStatus.FAILURE);
                oratabExceptionMap.put(iName, e);
                throw new AutoUpgException(Constants.ERROR3008, e);
            }
        }
    }

    /**
     * Removes the first line that matches and gives it, or null when none matches. The removed
     * line is saved after the one that an earlier call of the same delete removed, if any.
     */
    private String deleteLine(Pattern pattern, List<String> lines, String dbName, Path oratabFile, String removedBefore) throws UpgException {
        
        String matchedLine = null;
        
        Iterator<String> iterator = lines.iterator();

        // Remove the first line that matches the pattern
        while (iterator.hasNext()) {
            String line = iterator.next();
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                iterator.remove();
                // Because matches() covers the whole input, group() returns the entire line,
                // including any trailing comment.
                matchedLine = matcher.group();
                break;
            } 
        }
        
        if (matchedLine  != null) {
 
            // The whole list, minus the one removed line, is written back before the context is
            // updated.
            Utilities.writeAryToFile(lines, oratabFile.toString());
            
            // Saves the removed line under originalOratabKey so a later ADD_ORIGINAL step can put
            // it back. deleteOraTab runs this twice, once for the SID and once for the db name, so
            // when both match, both lines are kept, one per line.
            addJobContext(originalOratabKey, removedBefore == null ? matchedLine : removedBefore + System.lineSeparator() + matchedLine);
            
            logger.info (lang.entxt("ORATAB_REMOVE_ENTRY_SUCCEED", dbName, oratabFile), lang.txt("ORATAB_REMOVE_ENTRY_SUCCEED", dbName, oratabFile));
        } else {
            logger.info(lang.entxt("ORATAB_UPDATE_NO_ENTRY", dbName, oldOracleHome, oratabFile), 
                        lang.txt("ORATAB_UPDATE_NO_ENTRY", dbName, oldOracleHome, oratabFile));
        }
        // This return value feeds the removedBefore argument of the next call in deleteOraTab.
        return matchedLine;
    }
    
      
    private Pattern getOratabPattern (String oracleSid, String oracleHome) {
        // Matches a whole line "SID:HOME:Y" or "...:N", in any letter case, with optional
        // surrounding spaces and an optional trailing "#" comment. For example "orcl:/u01/db:N  #
        // main" matches for orcl and /u01/db. SID and home are joined into the regex text without
        // quoting, so their characters keep any regex meaning.
        return Pattern.compile("^\\s*" + oracleSid + ":" + oracleHome + ":[yn]\\s*(#.*)?\\s*$",  Pattern.CASE_INSENSITIVE);
    }

   /**
    * On failure, each check logs END and STOP itself, so the callers return or throw without
    * further logging.
    */
   private boolean checkOratabExists(Path oratabFile) {
        if (!Files.exists(oratabFile)) {
            logger.warn(lang.entxt("ORATAB_NOT_FOUND", oratabFile), 
                    lang.txt("ORATAB_NOT_FOUND", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            return false;
        }
        return true;
    }

    private  boolean checkOratabReadable(Path oratabFile) {
        if (!Files.isReadable(oratabFile)) {
            logger.error(lang.entxt("FILE_NOT_READABLE", oratabFile), 
                    lang.txt("FILE_NOT_READABLE", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            return false;
        }
        return true;
    }

   private  boolean checkOratabWritable(Path oratabFile) {
        if (!Files.isWritable(oratabFile)) {
            logger.error(lang.entxt("FILE_NOT_WRITABLE", oratabFile), 
                    lang.txt("FILE_NOT_WRITABLE", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            return false;
        }
        return true;
    }
   
  /**
   * Uses the Solaris oratab location on Solaris and /etc/oratab on other non-Windows systems.
   */
  private Path getOratabPath () {
        Path  oratab = null;
        
        if (Constants.IS_WINDOWS){
            // no oratab file on Windows
           return null;
        }


        if (Constants.IS_SOLARIS) {
             oratab = Paths.get("/var", "opt", "oracle", "oratab");
        } else {
             oratab = Paths.get("/etc", "oratab");
        }    
        return oratab;
    }
    
  
    /**
     * DELETE_SOURCE and DELETE_TARGET both reach the final else. The local instance is keyed by
     * upgcfg's instance name.
     */
    private void executeLocalChanges() throws AutoUpgException{
        if (oratabFile != null){
            if (oratabOp == OratabOp.MODIFY_TO_TARGET || oratabOp == OratabOp.MODIFY_TO_SOURCE){
                updateOraTab(oratabFile, upgcfg.getInstanceName());
            }else if ( oratabOp == OratabOp.ADD_ORIGINAL ){
                addToOratab(oratabFile, upgcfg.getInstanceName());
            }else{
                deleteOraTab(oratabFile, upgcfg.getInstanceName());
            }
        }else{
            // no oratab file on this platform
            oratabStatusMap.put(upgcfg.getInstanceName(), PostActions.PostStatus.SUCCESS);
        }
    }
    
    /**
     * Visits every node in the cluster info and skips the one whose instance name equals the local
     * instance, since executeLocalChanges already edited that one.
     */
    private void executeChangesInOuterNodes(){
        logger.info(lang.entxt("START"));
        
        Iterator<Instance > iterNodesToExecuteOn = upgcfg.getRACInfo().getNodes().iterator();
        
        while (iterNodesToExecuteOn.hasNext()){
            String iName;
            Instance instance = iterNodesToExecuteOn.next();
            iName = instance.getInstanceName();
            if(iName.equals(upgcfg.getInstanceName())){
                // local instance is handled by executeLocalChanges
                logger.info(lang.entxt("ORATAB_M1",  instance.getHostName()));    
                continue;
            }else {
                // do the changes
                executeChangesOnNode(instance, oratabStatusMap, oratabExceptionMap);
            }
        }
        logger.info(lang.entxt("STOP"));
    }
    
    private void executeChangesOnNode(Instance instance, Map<String,PostStatus> statusMap, Map<String,Exception> exceptionMap){
        
        // This early return also protects the toString call below, because oratabFile is null on
        // Windows.
        if (Constants.IS_WINDOWS) {
            // no oratab file on Windows
           return;
        }
        
        String iName = instance.getInstanceName();
        String hostName = instance.getHostName();
        
        try{
        
            // The remote path is this host's oratab location, chosen by this host's platform
            // checks.
            String remoteOratabFile =  oratabFile.toString();  

            boolean remoteOratabIsPresent =  ClusterwareUtils.fileExists(remoteOratabFile, instance.getHostName(), logger);

            logger.info("["+ instance.getHostName() + "] fileIsPresentSrc " + remoteOratabIsPresent );
            
            if (!remoteOratabIsPresent) {
                // set status to success
                statusMap.put(iName, PostStatus.SUCCESS);
                return; // nothing to do
            }

            // Host "node2" and instance "orcl2" give "node2_orcl2_oratab" in the job temp
            // directory, so copies of different nodes do not overwrite each other.
            String tempFileName = String.join("_", instance.getHostName(), iName, oratabName);

            String localTempFile = String.join(Constants.FILE_SEP, upgcfg.path(Directories.TEMP_DIR.name()), tempFileName);

            logger.info(lang.entxt("NETWORK_M5", tempFileName,  hostName , instance.getHostName(), remoteOratabFile));

            ClusterwareUtils.copyFrom(remoteOratabFile, localTempFile, instance.getHostName(), logger);

            Path localTempFilePath = Paths.get(localTempFile);

            // The edit methods set this node's status themselves. If one throws, the copy-back
            // below is skipped and the remote file is left as it was.
            switch (oratabOp) {
                case ADD_ORIGINAL:
                    addToOratab(localTempFilePath, iName);
                    break;
                case MODIFY_TO_SOURCE:
                case MODIFY_TO_TARGET:
                    updateOraTab(localTempFilePath, iName);        
                    break;
                default:
                    deleteOraTab(localTempFilePath, iName);
                    break;
            }

            logger.info(lang.entxt("NETWORK_M6", hostName, tempFileName, instance.getHostName(), remoteOratabFile));

             // copy it back
            ClusterwareUtils.copyTo(localTempFile, remoteOratabFile, instance.getHostName(), logger);
        }catch(Exception e){
            statusMap.put(iName, PostActions.PostStatus.FAILURE);
            exceptionMap.put(iName, e);
        }
    }

    
    /**
     * Local changes run first, and any exception they throw ends the step before remote nodes are
     * touched. Remote nodes are only visited when the database is a clusterware resource.
     */
    @Override
    public void executeStep() throws AutoUpgException {

        executeLocalChanges();
        
        // oratab is different for every node
 
        if (upgcfg.getRACInfo().isClusterwareResource()) {
            executeChangesInOuterNodes();      
        } 
    }

    /**
     * Returns null on Windows.
     */
    public Path getOratabFile() { return oratabFile; }
    
    @Override
    public String getMessage() {
        return lang.txt("ORATAB_MSG");
    }

    /**
     * Adds one translated ORATAB_DETAILS block per cluster node. Exception text appears only for
     * FAILURE entries that have a recorded exception.
     */
    @Override
    public String getDetails() {
         StringBuilder sb = new StringBuilder();
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
         
            String iName = instance.getInstanceName();
            
                 
            String exceptionDetails = oratabStatusMap.get(iName) == PostStatus.FAILURE && oratabExceptionMap.get(iName) != null ? oratabExceptionMap.get(iName).toString() : lang.txt("NONE");

            sb.append(lang.txt("ORATAB_DETAILS", 
                               upgcfg.getDbName(), 
                               oratabFile != null ? oratabFile.toString() : "" , 
                               lang.txt(oratabStatusMap.get(iName).name()), 
                               exceptionDetails)
            );

        }
        return sb.toString();
    }

    @Override
    public String getENDetails() {
        
          // Builds the same per-node blocks as getDetails, using the English text lookups
          // throughout.
          StringBuilder sb = new StringBuilder();

        for (Instance instance : upgcfg.getRACInfo().getNodes()) {    

            String iName = instance.getInstanceName();

            // English text only
            String exceptionDetails = oratabStatusMap.get(iName) == PostStatus.FAILURE && oratabExceptionMap.get(iName) != null ? oratabExceptionMap.get(iName).toString() : lang.entxt("NONE");

            sb.append(lang.entxt("ORATAB_DETAILS", 
                               upgcfg.getDbName(), 
                               oratabFile != null ? oratabFile.toString() : "" , 
                               lang.entxt(oratabStatusMap.get(iName).name()), 
                                 exceptionDetails
                    )
            );
            
        }
        return sb.toString();

    }

    /**
     * PENDING counts as not successful. Only nodes listed in the cluster info are checked, so an
     * empty node list yields true.
     */
    public boolean isSuccessful() {
        for (Instance instance : upgcfg.getRACInfo().getNodes()) {
            if (oratabStatusMap.get(instance.getInstanceName()) != PostActions.PostStatus.SUCCESS) {
                return false;
            }
        }
        return true;
    }
    
}
