/*
 * Manages the instance parameter file in the dispatcher's working directories, and writes a job's
 * stage summary to the log. copyPfile puts init<SID>.ora into a target directory by copying a
 * source pfile when none is there yet. removePfileAfterDbUpgrade later deletes that same file
 * name, so both methods rely on getPfileName to agree on the name. writeStageSummary only formats
 * text for the logger.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherOSHelper {
    /**
     * Returns true whenever it returns normally: either the target already exists or the copy
     * succeeded, and a failed copy throws instead. The existence check must come first because
     * Files.copy without options will not overwrite an existing target.
     */
    public static boolean copyPfile(String sourcePath, String targetPath, String duringUpgradePfile,
                                    UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {
        Language lang = Language.getInstance();
        String pFileName = targetPath + Constants.FILE_SEP + getPfileName(uc);
        File fileTarget = new File(pFileName);
        boolean pfileExists = false;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", pFileName));
        if (!fileTarget.exists()) {
            logger.info(lang.entxt("DISPATCHER_OS_NOT_FOUND_PFILE"));
            Path source = Paths.get(sourcePath + Constants.FILE_SEP + duringUpgradePfile);
            Path target = Paths.get(fileTarget.toURI());
            try {
                // Copy source file to target location
                logger.info(lang.entxt("BEGIN") + lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                Files.copy(source, target);
                logger.info(lang.entxt("END") + lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                pfileExists = true;
            } catch (IOException e) {
                logger.info(lang.entxt("DISPATCHER_OS_PFILE_ERROR", e.getMessage()));
                // The caller gets only the ERROR1600 code and the IO message joined by '#', and
                // the original exception is not chained.
                throw new AutoUpgException(Constants.ERROR1600 + "#" + e.getMessage());
            }
        } else {
            logger.info(lang.entxt("DISPATCHER_OS_FOUND_PFILE"));
            pfileExists = true;
        }
        logger.info(lang.entxt("STOP"));
        return pfileExists;
    }

    /**
     * Builds the name from the SID, so SID orcl gives initorcl.ora.
     */
    private static String getPfileName(UpgradeConfig uc) {
        return "init" + uc.getSID() + ".ora";
    }

    /**
     * Deletion failures are logged and swallowed, so callers never see an exception here, and a
     * missing file is skipped without a message.
     */
    public static void removePfileAfterDbUpgrade(String path, UpgradeConfig uc, UpgLogger logger) {
        Language lang = Language.getInstance();
        String fileName = path + Constants.FILE_SEP + getPfileName(uc);
        File file = new File(fileName);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", fileName));
        try {
            if (file.exists()) {
                logger.info(lang.entxt("BEGIN") + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
                file.delete();
                logger.info(lang.entxt("END") + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
            }
        } catch (Exception e) {
            logger.info(lang.entxt("DISPATCHER_OS_DELETE_PFILE", fileName), e);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Pads each line of the localized summary on the right to the length of its first line, so a
     * 25-character line under a 40-character first line gains 15 spaces, while longer lines stay
     * as they are. A read error is logged as a warning and not rethrown.
     */
    public static void writeStageSummary(int jobID, UpgLogger logger) {
        Language lang = Language.getInstance();
        String summary = Utilities.generateStageSummary(jobID);
        BufferedReader reader = new BufferedReader(new StringReader(lang.entxt("JOB_STAGE_SUMMARY", summary)));
        String line;
        try {
            line = reader.readLine();
            int width = line.length();
            while (line != null) {
                line = String.format("%-" + width + "s", line);
                logger.info(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            logger.warn(lang.entxt("IGNORABLE_EXCEPTION"), lang.txt("IGNORABLE_EXCEPTION"));
        }
    }
}
