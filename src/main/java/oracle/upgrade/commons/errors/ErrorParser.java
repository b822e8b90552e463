/*
 * Resolves an error code into an Error pojo by scanning a bundled English properties file for an
 * entry whose value equals the code and keeping that key's part before the first dot. That prefix
 * then gives ".ERROR" and ".ACTION" from the same properties and ".CAUSE" from Language text. The
 * constructor used decides whether progress is logged or the cause is formatted with values, and
 * getErrorPojo computes the result once and caches it.
 */
package oracle.upgrade.commons.errors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class ErrorParser {

    private final Language lang = Language.getInstance();
    private final Properties errorProps = new Properties();
    private final String errorPropertyFile = "common/error_mgtm/errors_en.properties";
    private final UpgLogger logger;
    private final String error;
    private final String ioExceptionErr = Constants.ERROR1601;
    private final Object[] values;
    private oracle.upgrade.commons.pojos.Error errorPojo = null;
    private String key = "";


    public ErrorParser(String error, UpgLogger logger) {
        this.error = error;
        this.logger = logger;
        this.values = null;
    }

    /**
     * Sets logger to null, so getErrorPojo takes the path that logs nothing.
     */
    public ErrorParser(String error, Object... values) {
        this.error = error;
        this.values = values;
        this.logger = null;
    }

    private String getErrorWithLogger(UpgLogger logger) {
        ResourceFinder resourceFinder = new ResourceFinder(errorPropertyFile);

        try (InputStream inputStream = resourceFinder.getResourceAsStream()) {
            logger.info(lang.entxt("Starting error management routine"), lang.txt("Starting error management routine"));
            key = getKey(inputStream);
        } catch (Exception e) {
            // Any failure, such as a missing resource or unreadable file, swaps in the ERROR1601
            // key.
            key = ioExceptionErr;
            logger.info(lang.entxt("Something went wrong with the error managment routine, please review the logs"), lang.txt("Something went wrong with the error managment routine, please review the logs"));
        }
        logger.info(lang.entxt("Ended error management routine"), lang.txt("Ended error management routine"));
        return key;
    }

    private String getErrorWithOutLogger() {
        ResourceFinder resourceFinder = new ResourceFinder(errorPropertyFile);

        try (InputStream inputStream = resourceFinder.getResourceAsStream()) {
            key = getKey(inputStream);
        } catch (Exception e) {
            key = ioExceptionErr;
        }
        return key;
    }

    private String getKey(InputStream inputStream) throws IOException {
        // Fills the shared errorProps field, which getErrorPojo reads afterwards; on failure it
        // may stay empty and the ERROR and ACTION lookups return null.
        errorProps.load(inputStream);
        for (Map.Entry<Object, Object> entry : errorProps.entrySet()) {
            // Every match overwrites key, so with duplicate values the last in the hash-based
            // iteration wins; entry "X.ERROR=UPG-1316" yields key "X".
            if (entry.getValue().equals(error)) {
                key = (((String) entry.getKey()).split("\\."))[0];
            }
        }
        return key;
    }

    public oracle.upgrade.commons.pojos.Error getErrorPojo() {
        if (errorPojo != null) {
            return errorPojo;
        }

        String key = (logger == null) ? getErrorWithOutLogger() : getErrorWithLogger(logger);
        String errorErr = errorProps.getProperty(key + ".ERROR");
        // Unlike ERROR and ACTION, the cause text comes from the localized Language resources.
        String errorCse = (values == null) ? lang.txt(key + ".CAUSE") : lang.txt(key + ".CAUSE", values);
        String errorActn = errorProps.getProperty(key + ".ACTION");
        errorPojo = new oracle.upgrade.commons.pojos.Error(errorErr, errorCse, errorActn);
        return errorPojo;
    }
}
