/*
 * Writes either a sample user configuration file built from resource templates or a copy of the
 * internal settings resource, chosen by command-line task options. createConfigFile parses the
 * options in the constructor (file kind, optional job type, optional destination path), then
 * create makes sure the directory exists and picks the writer. For a sample config, the header
 * template and one or three job templates are each filled by replacing {tag} markers. The finished
 * job text is then put into the header's {upgrade_jobs} marker and written as UTF-8. Every file
 * error prints OP_FILE_ERROR and throws BootStopRequest.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.pojos.CfgPath;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

public final class ConfigFileMaker {

    private final Language lang = Language.getInstance();
    private final FileType type;
    private final ConfigType configType;
    private final String targetDirectory;
    private final String fileName;

    private final Map<String, String> buildInfo;

    /**
     * Parsed from taskOptions[0] with valueOf, so only the exact lower-case words config and
     * settings are accepted; anything else throws IllegalArgumentException.
     */
    private enum FileType {
        config, settings;
    }

    public enum ConfigType {
        full, unplug, noncdbtopdb;

        /**
         * Maps each job type to the template resource holding its sample job block.
         */
        private CfgPath getCfgPath() {
            switch (this) {
                case full:
                    return CfgPath.SAMPLE_USER_CONFIG_FULL;
                case unplug:
                    return CfgPath.SAMPLE_USER_CONFIG_UNPLUG;
                case noncdbtopdb:
                    return CfgPath.SAMPLE_USER_CONFIG_NONCDB;
                default:
                    throw new IllegalArgumentException(this.name());
            }
        }

        /**
         * The match ignores case because the text is lower-cased before the lookup, so "UNPLUG"
         * counts as a constant.
         */
        public static boolean isConstant(String val) {
            try {
                valueOf(val.toLowerCase());
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    private ConfigFileMaker(String[] taskOptions, Map<String, String> buildInfo) {
        type = FileType.valueOf(taskOptions[0]);

        // The last option is read as a job type only for config. Examples: ["config"] gives the
        // default file in user.dir with all three jobs; ["config","unplug"] gives the default file
        // with one job; ["config","/tmp/a.cfg"] gives that file with all jobs;
        // ["config","/tmp/a.cfg","full"] gives both a path and a type.
        final String lastArg = taskOptions[taskOptions.length - 1];
        final boolean hasConfigType = type == FileType.config && taskOptions.length >= 2 && ConfigType.isConstant(lastArg);
        configType = hasConfigType ? ConfigType.valueOf(lastArg.toLowerCase()) : null;

        // With three options the second is always the path. With two, it is the path only when it
        // was not taken as a job type, so ["config","full"] names a type, not a file.
        final boolean hasFileArg = taskOptions.length == 3 || taskOptions.length == 2 && !hasConfigType;
        if ( hasFileArg ) {
            try {
                // Canonicalising resolves relative paths against the working directory and removes
                // "." and "..", so the parent directory and the bare file name can be split apart.
                final File baseFile = new File(taskOptions[1]).getCanonicalFile();
                targetDirectory = baseFile.getParentFile().getAbsolutePath();
                fileName = baseFile.getName();
            } catch(IOException e) {
                StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", taskOptions[0], taskOptions[1]));
                throw new BootStopRequest();
            }
        } else {
            fileName = (type == FileType.config) ? "sample_config.cfg" : "sample_autoupg.cfg";
            targetDirectory = System.getProperty("user.dir");
        }
        this.buildInfo = buildInfo;
    }

    public static String createConfigFile(String[] taskOptions, Map<String, String> buildInfo) {
        final ConfigFileMaker configFileMaker = new ConfigFileMaker(taskOptions,buildInfo);
        return configFileMaker.create();
    }

    private String create() {
        File file = new File(targetDirectory);
        // An existing directory is used as it is; otherwise mkdirs creates it, and it fails when
        // the path exists as a plain file.
        if (file.exists() && file.isDirectory() || file.mkdirs()) {
            if ( type == FileType.config ) {
                return assembleConfigFile();
            } else {
                return createInternalSettingsFile();
            }
        } else {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    private String createInternalSettingsFile() {
        try {
            final String destPath = String.join(Constants.FILE_SEP, targetDirectory, fileName);
            ResourceFinder resourceFinder = new ResourceFinder(CfgPath.INTERNAL_SETTING.val());
            final File configFile = new File(destPath);
            // getBytes() with no argument encodes in the platform default charset, unlike the
            // sample config, which is written as UTF-8. Files.write with no options creates or
            // overwrites the file.
            Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
            return destPath;
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    private String assembleConfigFile() {
        try {
            final String destPath = String.join(Constants.FILE_SEP, targetDirectory, fileName);
            // CREATE with TRUNCATE_EXISTING replaces an existing file of the same name rather than
            // appending to it.
            Files.write(Paths.get(destPath), getConfigContent(),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return destPath;
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    private byte[] getConfigContent() {
        // The header is filled with job number 0, so its {hashtag} is empty and {db#} is "0".
        final String headerContent = getConfigContent(CfgPath.SAMPLE_USER_CONFIG_HEADER,0) + Constants.NEW_LINE;

        final String jobContent;
        // With no job type chosen, the three samples are numbered 1, 2 and 3. Jobs 2 and 3 get "#"
        // as {hashtag}, which makes their prefix, for example, "#upg2".
        if ( configType == null ) {
            final String fullContent = getConfigContent(CfgPath.SAMPLE_USER_CONFIG_FULL,1);
            final String unplugContent = getConfigContent(CfgPath.SAMPLE_USER_CONFIG_UNPLUG,2);
            final String noncdbContent = getConfigContent(CfgPath.SAMPLE_USER_CONFIG_NONCDB,3);
            jobContent = String.join(Constants.NEW_LINE, fullContent, unplugContent, noncdbContent);
        } else {
            // A single chosen job is always number 1, so its prefix is "upg1", with no leading
            // "#".
            jobContent = getConfigContent(configType.getCfgPath(),1);
        }
        // This second pass replaces only {upgrade_jobs}; the header's own tags were already filled
        // by the first pass.
        final String configContent = processContent(headerContent, Collections.singletonMap("upgrade_jobs", jobContent));
        return configContent.getBytes(StandardCharsets.UTF_8);
    }

    private String getConfigContent(CfgPath cfgPath, int upgradeNum) {
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.val());
        String content = resourceFinder.getResourceAsText();
        return processContent(content, getTags(cfgPath, upgradeNum));
    }

    /**
     * A fresh map is built for each template: default comments first, then shared tags, then
     * per-template tags, then the home paths. Because of this order, a template case can override
     * a default, as the non-CDB case does with start_time_comment.
     */
    private Map<String,String> getTags(CfgPath cfgPath, int upgradeNum) {
        final Map<String,String> replaceTags = new HashMap<>();
        loadDefaultParameterComments(replaceTags);
        String oracleBase;
        final String oracleBaseEnv = System.getenv("ORACLE_BASE");
        if (oracleBaseEnv != null) {
            oracleBase = oracleBaseEnv;
        } else {
            // Without ORACLE_BASE in the environment, a fixed base is used, chosen by platform.
            oracleBase = Constants.IS_WINDOWS ? "C:\\oracle" : "/u01/app/oracle";
        }
        replaceTags.put("autoupg_log_dir", String.join(Constants.FILE_SEP, oracleBase, "cfgtoollogs", "autoupgrade"));
        replaceTags.put("prefix","upg");
        replaceTags.put("hashtag",upgradeNum > 1 ? "#" : "");
        replaceTags.put("db#",String.valueOf(upgradeNum));
        replaceTags.put("db#text", lang.txt("CFM_DB#TEXT"));

        // Obtain version from buildInfo
        final String maxTargetVersion = buildInfo.get("build.max_target_version");
        // Commas in the supported-versions list become "|", so "19,21" is written as "19|21".
        replaceTags.put("supported_versions", buildInfo.get("build.supported_target_versions").replace(",", "|"));

        // Built from the tags already set: job 2 gives "#" + "upg" + "2" = "#upg2", and job 1
        // gives "upg1".
        final String prefix = replaceTags.get("hashtag") + replaceTags.get("prefix") + replaceTags.get("db#");
        final String sourceVersion;
        final String targetVersion;
        switch (cfgPath) {
            case SAMPLE_USER_CONFIG_HEADER: {
                // The header template gets no version numbers; it only collects the localised
                // header and explanation texts.
                sourceVersion = null;
                targetVersion = null;
                replaceTags.put("CFM_SAMPLE_CONFIG", lang.txt("CFM_SAMPLE_CONFIG"));
                replaceTags.put("CFM_BUILD_VERSION", lang.txt("CFM_BUILD_VERSION", buildInfo.get("build.version")));
                replaceTags.put("CFM_BUILD_DATE", lang.txt("CFM_BUILD_DATE", buildInfo.get("build.date")));
                replaceTags.put("CFM_GLOBAL_CONFIG", lang.txt("CFM_GLOBAL_CONFIG"));
                replaceTags.put("CFM_GLOBAL_CONFIG_DESC", lang.txt("CFM_GLOBAL_CONFIG_DESC"));
                replaceTags.put("general_explanation_comment", lang.txt("CFM_GENERAL_DESC"));
                replaceTags.put("unplug_params", lang.txt("CFM_UNPLUG_PARAMS"));
                replaceTags.put("noncdb_params", lang.txt("CFM_NONCDB_PARAMS"));
                break;
            }
            case SAMPLE_USER_CONFIG_FULL: {
                sourceVersion = "12.2.0";
                // ".1" is appended to the highest target version, and the result is passed to
                // Utilities.convert_version_to_n_dots with 2.
                targetVersion = Utilities.convert_version_to_n_dots(maxTargetVersion + ".1", 2);
                replaceTags.put("job_option", lang.txt("CFM_FULL"));
                replaceTags.put("sid", "emp");
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "employee"));
                replaceTags.put("upg_start_time", "NOW");
                // Only the full sample uses the real host name; getLocalhostName falls back to
                // "localhost" when the lookup fails.
                replaceTags.put("upg_upgrade_node", getLocalhostName());
                break;
            }
            case SAMPLE_USER_CONFIG_UNPLUG: {
                sourceVersion = "12.2.0";
                targetVersion = maxTargetVersion;
                replaceTags.put("job_option", lang.txt("CFM_UNPLUG"));
                replaceTags.put("sid", "cdb12");
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "cdb12"));
                replaceTags.put("upg_upgrade_node", "localhost");
                // The unplug sample starts one hour after the file is generated, in day/month/year
                // and 24-hour time format.
                replaceTags.put("upg_start_time", LocalDateTime.now().plusHours(1)
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
                replaceTags.put("target_cdb", "cdb19");
                replaceTags.put("pdbs", "mypdb1,mypdb2");
                // Each PDB line starts with the job prefix, so with "#upg2" every line, for
                // example "#upg2.target_pdb_name.mypdb1=altpdb1", begins with "#" along with the
                // job.
                String pdbDetails = prefix + ".target_pdb_name.mypdb1=altpdb1        "
                        + "#" + " " + lang.txt("CFM_TARGET_PDB_NAME_COMMENT") + Constants.NEW_LINE
                        + prefix
                        + ".target_pdb_copy_option.mypdb1=file_name_convert=('mypdb1', 'altpdb1')  "
                        + "#" + " " + lang.txt("CFM_TARGET_PDB_COPY_OPTIONS_COMMENT") + Constants.NEW_LINE
                        + prefix + ".target_pdb_name.mypdb2=altpdb2";
                replaceTags.put("pdb_details", pdbDetails);
                break;
            }
            case SAMPLE_USER_CONFIG_NONCDB: {
                sourceVersion = "11.2.0";
                targetVersion = "19.8.0";
                replaceTags.put("job_option", lang.txt("CFM_NONCDB"));
                replaceTags.put("sid", "emp");
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "employee"));
                replaceTags.put("upg_upgrade_node", "localhost");
                // A relative "+10m" start, with its own comment replacing the default start-time
                // comment loaded earlier.
                replaceTags.put("upg_start_time", "+10m");
                replaceTags.put("start_time_comment", lang.txt("CFM_10M"));
                replaceTags.put("target_cdb", "cdb" + maxTargetVersion);
                String pdbDetails = prefix + ".target_pdb_name=pdb12" + Constants.NEW_LINE
                        + prefix + ".target_pdb_copy_option=file_name_convert=('emp', 'emppdb')";
                replaceTags.put("pdb_details", pdbDetails);
                break;
            }
            default:
                throw new IllegalArgumentException(cfgPath.name());
        }

        // The home paths are built after the switch because they need the source and target
        // versions chosen there.
        if (Constants.IS_WINDOWS) {
            replaceTags.put("upg_source_home", String.join(Constants.FILE_SEP, "C:", "app", "Administrator",
                    "product", sourceVersion, "dbhome_1"));
            replaceTags.put("upg_target_home", String.join(Constants.FILE_SEP, "C:", "app", "Administrator",
                    "product", targetVersion, "dbhome_1"));
        } else {
            replaceTags.put("upg_source_home", String.join(Constants.FILE_SEP, "", "u01", "app", "oracle",
                    "product", sourceVersion, "dbhome_1"));
            replaceTags.put("upg_target_home", String.join(Constants.FILE_SEP, "", "u01", "app", "oracle",
                    "product", targetVersion, "dbhome_1"));
        }
        return replaceTags;
    }

    private void loadDefaultParameterComments(Map<String, String> replaceTags) {
        replaceTags.put("log_dir_comment", lang.txt("CFM_LOGDIR_COMMENT"));
        replaceTags.put("sid_comment", lang.txt("CFM_ORACLE_SID_COMMENT"));
        replaceTags.put("source_home_comment", lang.txt("CFM_SOURCE_HOME_COMMENT"));
        replaceTags.put("target_home_comment", lang.txt("CFM_TARGET_HOME_COMMENT"));
        replaceTags.put("target_version_comment", lang.txt("CFM_TARGET_VERSION_COMMENT"));
        replaceTags.put("start_time_comment", lang.txt("CFM_STARTTIME_COMMENT"));
        replaceTags.put("upgrade_node_comment", lang.txt("CFM_NODE_COMMENT"));
        replaceTags.put("utlrp_comment", lang.txt("CFM_UTLRP_COMMENT"));
        replaceTags.put("tz_comment", lang.txt("CFM_TZ_COMMENT"));
        replaceTags.put("target_cdb_comment", lang.txt("CFM_TARGET_CDB_COMMENT"));
        replaceTags.put("pdbs_comment", lang.txt("CFM_PDBS_COMMENT"));
        replaceTags.put("target_pdb_name_comment", lang.txt("CFM_TARGET_PDB_NAME_COMMENT"));
        replaceTags.put("target_pdb_copy_option_comment", lang.txt("CFM_TARGET_PDB_COPY_OPTIONS_COMMENT"));
    }

    private String getLocalhostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Each tag becomes the regex "\{name}". The closing brace keeps "{db#}" from matching inside
     * "{db#text}". Values go through replaceAll, which reads backslashes in the replacement as
     * escapes. On Windows, backslashes are doubled first so that a path like C:\oracle keeps its
     * separators.
     */
    private String processContent(String rawContent, Map<String,String> replaceTags) {
        for (Map.Entry<String, String> e : replaceTags.entrySet()) {
            final String key = "\\{" + e.getKey() + "}";
            final String val = Constants.IS_WINDOWS ? e.getValue().replace("\\", "\\\\") : e.getValue();
            rawContent = rawContent.replaceAll(key, val);
        }
        return rawContent;
    }

}
