/*
 * Holds facts about the platform, read once when the class loads, and the program's error codes as
 * fixed strings. The operating-system flags come from the lowercased os.name property, so later
 * tests need no case handling. Each error constant holds UPG- followed by the digits of its own
 * name.
 */
package oracle.upgrade.commons.context;

import java.io.File;

/**
 * Platform facts and the error codes of the program. Each code is the text that the error
 * catalogue (common/error_mgtm/errors_en.properties) maps to its message and action.
 */
public final class Constants {

    /**
     * The name separator of the running platform, a backslash on Windows and a slash elsewhere,
     * which paths built by string concatenation depend on.
     */
    public static final String FILE_SEP = File.separator;
    /**
     * The line ending of the running platform, for example \r\n on Windows and \n elsewhere, so
     * text written with it matches the host's convention.
     */
    public static final String NEW_LINE = System.lineSeparator();
    /**
     * Lowercased once, so the two flags below can match with plain startsWith and contains.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Any os.name that starts with Windows, in any letter case, sets this; IS_SOLARIS matches
     * sunos or solaris anywhere in the name.
     */
    public static final boolean IS_WINDOWS = OS.startsWith("windows");
    public static final boolean IS_SOLARIS = OS.contains("sunos") || OS.contains("solaris");
    /**
     * Taken when the class loads; later changes in the processors available to the JVM are not
     * seen here.
     */
    public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    /** No version bound; tested by identity. */
    public static final Version NONE = Version.NONE;
    /** Folder of the instance parameter files, relative to a home. */
    public static final String pfileForTZUpgPath = FILE_SEP + (IS_WINDOWS ? "database" : "dbs");

    /**
     * For example ERROR1301 holds the text UPG-1301; the codes are plain strings, so they are
     * compared with equals, and the series skips numbers, so a neighbouring number has no
     * constant.
     */
    public static final String ERROR1301 = "UPG-1301";
    public static final String ERROR1303 = "UPG-1303";
    public static final String ERROR1306 = "UPG-1306";
    public static final String ERROR1309 = "UPG-1309";
    public static final String ERROR1310 = "UPG-1310";
    public static final String ERROR1311 = "UPG-1311";
    public static final String ERROR1312 = "UPG-1312";
    public static final String ERROR1316 = "UPG-1316";
    public static final String ERROR1318 = "UPG-1318";
    public static final String ERROR1319 = "UPG-1319";
    public static final String ERROR1401 = "UPG-1401";
    public static final String ERROR1402 = "UPG-1402";
    public static final String ERROR1403 = "UPG-1403";
    public static final String ERROR1412 = "UPG-1412";
    public static final String ERROR1419 = "UPG-1419";
    public static final String ERROR1500 = "UPG-1500";
    public static final String ERROR1501 = "UPG-1501";
    public static final String ERROR1502 = "UPG-1502";
    public static final String ERROR1503 = "UPG-1503";
    public static final String ERROR1504 = "UPG-1504";
    public static final String ERROR1511 = "UPG-1511";
    public static final String ERROR1512 = "UPG-1512";
    public static final String ERROR1516 = "UPG-1516";
    public static final String ERROR1518 = "UPG-1518";
    public static final String ERROR1523 = "UPG-1523";
    public static final String ERROR1600 = "UPG-1600";
    public static final String ERROR1601 = "UPG-1601";
    public static final String ERROR1602 = "UPG-1602";
    public static final String ERROR1603 = "UPG-1603";
    public static final String ERROR1605 = "UPG-1605";
    public static final String ERROR1699 = "UPG-1699";
    public static final String ERROR1711 = "UPG-1711";
    public static final String ERROR1800 = "UPG-1800";
    public static final String ERROR1900 = "UPG-1900";
    public static final String ERROR1901 = "UPG-1901";
    public static final String ERROR2000 = "UPG-2000";
    public static final String ERROR2001 = "UPG-2001";
    public static final String ERROR2002 = "UPG-2002";
    public static final String ERROR2003 = "UPG-2003";
    public static final String ERROR2004 = "UPG-2004";
    public static final String ERROR2005 = "UPG-2005";
    public static final String ERROR3000 = "UPG-3000";
    public static final String ERROR3001 = "UPG-3001";
    public static final String ERROR3003 = "UPG-3003";
    public static final String ERROR3006 = "UPG-3006";
    public static final String ERROR3007 = "UPG-3007";
    public static final String ERROR3008 = "UPG-3008";
    public static final String ERROR3009 = "UPG-3009";
    public static final String ERROR3010 = "UPG-3010";
    public static final String ERROR3100 = "UPG-3100";
    public static final String ERROR3102 = "UPG-3102";
    public static final String ERROR3103 = "UPG-3103";
    public static final String ERROR3104 = "UPG-3104";
    public static final String ERROR3105 = "UPG-3105";
    public static final String ERROR3106 = "UPG-3106";
    public static final String ERROR3107 = "UPG-3107";
    public static final String ERROR3108 = "UPG-3108";
    public static final String ERROR3109 = "UPG-3109";
    public static final String ERROR3110 = "UPG-3110";
    public static final String ERROR3111 = "UPG-3111";
    public static final String ERROR3112 = "UPG-3112";
    public static final String ERROR3113 = "UPG-3113";
    public static final String ERROR3114 = "UPG-3114";
    public static final String ERROR3115 = "UPG-3115";

    /**
     * Private, so the class, which only holds constants, is never instantiated.
     */
    private Constants() {
    }
}
