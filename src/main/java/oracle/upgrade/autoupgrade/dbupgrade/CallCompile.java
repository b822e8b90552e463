/*
 * Recompiles invalid database objects in one container for a given stage and checks the result.
 * doCompilations writes a SQL*Plus script into the temp directory. The script runs utlprp.sql and
 * utldtchk.sql from the stage's Oracle home only when invalid objects exist, and in POSTFIXUPS it
 * also compares against a previously recorded invalid-object table. The script runs through
 * ExecuteSql while a single-thread scheduler polls compile progress every minute; CheckForErrors
 * scans the log and, on errors, the script runs once more into a rerun log. The executor is shut
 * down after the run, so a second doCompilations call on the same instance would be rejected when
 * scheduling the progress check.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class CallCompile {
    private final Language lang = Language.getInstance();
    private final String containerName;
    private final UpgradeConfig upgCfg;
    private final Stage stage;
    private final UpgLogger logger;
    private final CheckForErrors checkForErrors;
    private final ExecuteSql sql;
    private final String dbName;
    private final CheckProgressCompile checkProgressCompile;
    private final ScheduledExecutorService executor;
    private final String oracleHome;
    private final short maxCompileThreads;
 
    public CallCompile(int jobId, String containerName, UpgradeConfig upgCfg, UpgLogger logger, Stage stage, ExecuteSql sql){
        // no container name when running in a non-cdb
        this.containerName = upgCfg.isCdb() ? containerName : null; 
        this.upgCfg= upgCfg;
        this.stage= stage;
        this.logger=logger;
        // Note: Fixups occur on the SourceHome, where utlrp will be
        // executed in PostFixups we must use the Target Home.
        this.oracleHome = stage == Stage.PREFIXUPS ? upgCfg.getSourceHome() : upgCfg.getTargetHome();
        // Errors are checked against the same Oracle home the scripts are run from.
        this.checkForErrors = new CheckForErrors(this.oracleHome, upgCfg.getSID(),  logger, upgCfg.getDbName(), ManageStatus.getInstance(), stage.toString());
        this.sql = sql;
        this.dbName= upgCfg.getDbName();
        // The progress checker gets the same ExecuteSql and container as the compile and is
        // scheduled by doCompilations while the script runs.
        this.checkProgressCompile= new CheckProgressCompile(jobId, sql, this.containerName, logger); 
    	this.executor = Executors.newSingleThreadScheduledExecutor();

        // check if we are running in a cdb, and the compile will be run against the root container. If so, allow 8 parallel threads (when available).
        int maxThreadCount=Constants.CPU_CORES < 8 ? Constants.CPU_CORES: 8;

        // the others are the plugableDatabases, where we can only run utlrp with 2 parallel threads.
        this.maxCompileThreads =(short)(upgCfg.isCdb() && !containerName.equals(UpgradeConfig.ROOT) ? 2: maxThreadCount);
    }
   
    /**
     * Call Compile scripts for the current stage
     * @return 0 means success, non-zero means failure
     * @throws UpgException UpgException render UPG errors
     */
    public int doCompilations() throws UpgException {
        String file=null, dbNameDsp;
        String compileMsg ;
        String compileMsgLoc ;
        // Messages show a container as dbname-container, e.g. orcl-PDB1, and a non-CDB as just the
        // database name.
        dbNameDsp = this.containerName != null ? 
                this.dbName +"-"+this.containerName : this.dbName;
        
        compileMsg= lang.entxt("COMPILE_OPERATION",dbNameDsp);
        compileMsgLoc= lang.txt("COMPILE_OPERATION",dbNameDsp);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN")+compileMsg, lang.txt("BEGIN")+compileMsgLoc);
        
        // Computed once so the script and both logs share the same timestamped base name.
        String baseFileName=this.getBaseLogFileName();

        // create the command file
        Path compileSql = Paths.get(upgCfg.path(Directories.TEMP_DIR.name()),baseFileName +".sql");
        try {
            // A leftover script with the same name is removed first; if deletion fails, the method
            // aborts with an UpgException before anything runs.
            if (Files.deleteIfExists(compileSql)){
                logger.info(lang.entxt("DBUPG_M1",compileSql));
            }
        } catch (IOException e) {
            logger.error(lang.entxt("DBUPG_M2",compileSql));
            throw new UpgException(lang.txt("DBUPG_M2",compileSql));
        }

        // Perform the UTLRP Compile.
        List<String> utlprpContent = generateUtlrpContent();
        if (this.stage == Stage.POSTFIXUPS) {
           // Splitting the uppercased name gives owner SYS and table REGISTRY$INVOBJ_AUTOUPGRADE,
           // matching how dba_tables stores unquoted names.
           String[] objUserTable = "sys.registry$invobj_autoupgrade".toUpperCase().split("\\.");
           String invalidObjTableQuery = String.format(
           "select count(*) from sys.dba_tables where owner= '%s' and table_name = '%s';",
           objUserTable[0], objUserTable[1]);
           String invalidObjTableResult = sql.simpleQueryNoError(containerName, invalidObjTableQuery);
           // The comparison is appended only when the query returns a count above zero; a null
           // result from simpleQueryNoError is treated as the table being absent.
           boolean invalidObjTableExists = invalidObjTableResult != null
           && Integer.parseInt(invalidObjTableResult) > 0;
           if (invalidObjTableExists) {
             utlprpContent.addAll(generateObjCompareContent());
           }
        }
        Utilities.writeAryToFile(utlprpContent, compileSql.toString());

        // The first progress check runs one minute after scheduling and then every minute until
        // the finally block shuts the executor down.
        executor.scheduleAtFixedRate(this.checkProgressCompile, 1, 1, TimeUnit.MINUTES);
        int retStat;
        try {
            Path compileLog1=Paths.get(upgCfg.path(stage.getDirectory().name()),baseFileName +".log");
            file=compileLog1.toString();
            boolean saveOutput=false;
            // @@ makes SQL*Plus run the generated script, which is the only command in the list.
            List<String> commandFile= Collections.singletonList("@@" + compileSql);
            sql.doSqlCmds(commandFile, containerName, file,saveOutput);
            int retStatFirstRun = checkForErrors.checkFile(containerName,file);
            // A nonzero error check triggers exactly one rerun of the same script into a
            // _rerun.log, and the rerun's check result replaces the first one, so a clean rerun
            // returns 0.
            if (retStatFirstRun != 0) {
                Path compileLog2=Paths.get(upgCfg.path(stage.getDirectory().name()),baseFileName +"_rerun.log");
                file=compileLog2.toString();
                saveOutput=false;
                List<String> secondCommandFile= Collections.singletonList("@@" + compileSql);
                sql.doSqlCmds(secondCommandFile, containerName, file,saveOutput);
                retStat = checkForErrors.checkFile(containerName,file);
            } else {
                retStat = retStatFirstRun;
            }
        } finally {
            // Runs even when doSqlCmds or checkFile throws, so the periodic progress checks stop
            // together with the compile.
            executor.shutdown();
        }
        logger.info(lang.entxt("END") + compileMsg, lang.txt("END") + compileMsgLoc);
        if (retStat == 0) {
            logger.infoBoth("COMPILE_SUCCESS", dbNameDsp);
        } else {
            logger.errorBoth("COMPILE_FAILED", dbNameDsp);
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Generate the Contents of the UTLPRP.sql to be executed
     * @return  a List of String of all the SQL statements that are executed.
     */
    private List<String> generateUtlrpContent(){

        // Prepare the variables that are referenced in this script.
        String oracleAdmin = String.join(Constants.FILE_SEP,oracleHome,"rdbms","admin");
        
        // The thread count sits after the script path inside the quoted value, e.g.
        // '<home>/rdbms/admin/utlprp.sql 8', so it becomes the script's argument when run through
        // @@&utlprp_file.
        String utlprp=oracleAdmin + Constants.FILE_SEP + "utlprp.sql "+maxCompileThreads;
        // These bind assignments run in the PL/SQL block only when invalid objects exist;
        // otherwise both binds keep dbms_registry.nothing_script.
        String utlprp_cmd="        :utlprp_name := '"+utlprp+"';";
        String utldtchk=oracleAdmin + Constants.FILE_SEP +"utldtchk.sql";
        String utldtchk_cmd="        :utldtchk_name := '"+utldtchk+"';";
        
        
        // Generate the code that goes into the PLSQL to dynamically assign the UTLPRP and the UTLDTCHK scripts.
        String compileCode = String.join(Constants.NEW_LINE,
                "DECLARE",
                "    cnt         NUMBER:=0;",
                "BEGIN",
                "    :utlprp_name   := dbms_registry.nothing_script;",
                "    :utldtchk_name := dbms_registry.nothing_script;",
                "    select count(*) into cnt from sys.dba_objects ",
                "       where status = 'INVALID';",
                "    IF cnt > 0 THEN",
                utlprp_cmd,
                utldtchk_cmd,
                "    END IF;",
                "END;",
                "/",
                "",
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER 'UTLRP';",
                "SELECT :utlprp_name   FROM sys.dual;",
                "SELECT :utldtchk_name FROM sys.dual;",
                "@@&utlprp_file",
                "@@&utldtchk_file");
        
        // the utlprpCommandFile itself is the Array List with all the commands to execute
        List<String> utlprpCommandFile = new ArrayList<>();
        utlprpCommandFile.add("set echo on time on timing on;");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP IF THERE ARE INVALID OBJECTS");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("VARIABLE utlprp_name VARCHAR2(2048)");
        // NEW_VALUE copies each selected bind value into the substitution variables utlprp_file
        // and utldtchk_file that the later @@& lines run, so these COLUMN settings must come
        // before those SELECTs.
        utlprpCommandFile.add("COLUMN  :utlprp_name NEW_VALUE utlprp_file NOPRINT");
        utlprpCommandFile.add("VARIABLE utldtchk_name VARCHAR2(2048)" );
        utlprpCommandFile.add("COLUMN  :utldtchk_name NEW_VALUE utldtchk_file NOPRINT" );
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP");
        utlprpCommandFile.add("REM");
        // The block also turns on error logging into sys.registry$error under identifier UTLRP
        // before the two scripts run.
        utlprpCommandFile.add(compileCode);
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM END OF UTLPRP");
        return utlprpCommandFile;
    }

    /**
     * Generate the Contents of the script to compare invalid objects
     * @return  a List of String of all the SQL statements that are executed.
     */
    private List<String> generateObjCompareContent(){
        // The script lists up to 250 objects that are invalid now but absent from
        // sys.registry$invobj_autoupgrade and prints AUTOUPGRADE_INVALID_OBJECT_FOUND if any
        // exist; otherwise it reports none and drops that table, so later POSTFIXUPS runs skip the
        // comparison.
        List<String> objCompCommandFile = new ArrayList<>();
        objCompCommandFile.add("REM");
        objCompCommandFile.add("REM CALL INVALID OBJECTS COMPARE");
        objCompCommandFile.add("REM");
        objCompCommandFile.add("set linesize 300 serveroutput on;");
        objCompCommandFile.add("");
        objCompCommandFile.add("declare");
        objCompCommandFile.add("  cnt number := 0;");
        objCompCommandFile.add("begin");
        objCompCommandFile.add("  for invobj_cur in(select *");
        objCompCommandFile.add("      from (select owner || '.' || object_name object_name, object_type");
        objCompCommandFile.add("      from sys.dba_objects");
        objCompCommandFile.add("      where status = 'INVALID' ");
        objCompCommandFile.add("  MINUS");
        objCompCommandFile.add("    select object_name, object_type");
        objCompCommandFile.add("    from sys.registry$invobj_autoupgrade) ");
        objCompCommandFile.add("    where rownum <= 250 ");
        objCompCommandFile.add("    order by 2, 1) loop");
        objCompCommandFile.add("    if (cnt=0) then");
        objCompCommandFile.add("      dbms_output.put_line('The Following Invalid Objects have been found. (MAX 250 Listed)');");
        objCompCommandFile.add("    end if;");
        objCompCommandFile.add("    dbms_output.put_line(trim(invobj_cur.object_name) || ' ' ||");
        objCompCommandFile.add("                   '(' || trim(invobj_cur.object_type) || ')');");
        objCompCommandFile.add("    cnt := 1;");
        objCompCommandFile.add("  end loop ;");
        objCompCommandFile.add("  if (cnt=0) then");
        objCompCommandFile.add("    dbms_output.put_line('No invalid objects have been found.');");
        objCompCommandFile.add("    execute immediate 'drop table sys.registry$invobj_autoupgrade';");
        objCompCommandFile.add("  else");
        objCompCommandFile.add("    dbms_output.put_line('AUTOUPGRADE_INVALID_OBJECT_FOUND');");
        objCompCommandFile.add("  end if;");
        objCompCommandFile.add("end;");
        objCompCommandFile.add("/");
        objCompCommandFile.add("REM");
        objCompCommandFile.add("REM END OF INVALID OBJECTS COMPARE");
        objCompCommandFile.add("REM");
        return objCompCommandFile;
    }

/**
 * The base name is the lowercased database name, then _autocompile, then a 14-digit yyyyMMddHHmmss
 * timestamp, then the suffix DbUpgUtils.getLogName builds for this container.
 */
private String getBaseLogFileName(){
        Date todaysDate= new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        DbUpgUtils dbUpgUtils= new DbUpgUtils(upgCfg, logger);
        return dbName.toLowerCase()+"_autocompile"
                +formatter.format(todaysDate)+dbUpgUtils.getLogName(containerName,dbName);

    }
    
}
