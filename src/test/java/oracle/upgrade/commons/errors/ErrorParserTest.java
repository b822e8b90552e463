/*
 * Resolves error codes through ErrorParser and ErrorManagement.ErrorBuilder, and compares them
 * with Language texts and the English errors catalogue. A code gives its UPG error, its cause and
 * its action. Every ERROR field of Constants has both a cause and an action. A code inside
 * exception text keeps the text after '#', and text without a code falls back to ERROR1699.
 */
package oracle.upgrade.commons.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Error;

/**
 * Error codes resolved to their error, cause and action.
 */
class ErrorParserTest {

    private final Language lang = Language.getInstance();

    /**
     * The catalogue is loaded from the classpath on each call, and try-with-resources closes the
     * stream after load.
     */
    private static Properties catalogue() throws IOException {
        Properties props = new Properties();
        try (InputStream in = ErrorParserTest.class.getClassLoader()
                .getResourceAsStream("common/error_mgtm/errors_en.properties")) {
            props.load(in);
        }
        return props;
    }

    @Test
    void codeResolvesToItsErrorCauseAndAction() throws IOException {
        Error error = new ErrorParser(Constants.ERROR2005).getErrorPojo();

        String cause = lang.txt("ERROR2005.CAUSE");
        assertEquals("UPG-2005", error.getError());
        assertEquals(cause, error.getCause());
        // toString joins error, cause and action with single spaces: "UPG-2005 <cause> <action>".
        assertEquals("UPG-2005 " + cause + " " + catalogue().getProperty("ERROR2005.ACTION"), error.toString());
    }

    @Test
    void everyCodeOfConstantsHasACauseAndAnAction() throws Exception {
        Properties catalogue = catalogue();
        // Reflection walks the public fields, and field.get(null) reads each static ERROR constant
        // as its code string.
        for (Field field : Constants.class.getFields()) {
            if (!field.getName().startsWith("ERROR")) {
                continue;
            }
            String code = (String) field.get(null);
            String action = catalogue.getProperty(field.getName() + ".ACTION");
            Error error = new ErrorParser(code).getErrorPojo();
            assertEquals(code, error.getError());
            // Language returns an unknown key unchanged, so a cause equal to "<name>.CAUSE" means
            // the cause text is missing.
            assertNotEquals(field.getName() + ".CAUSE", error.getCause(), code);
            // The null check comes first so a missing action fails with the code as the message
            // rather than a wrong match.
            assertTrue(action != null && error.toString().endsWith(" " + action), code);
        }
    }

    @Test
    void codeInsideAnExceptionTextKeepsItsMessage() {
        // From "[UPG-1500#disk full]" the code UPG-1500 is taken, and the text after '#' must stay
        // in the message next to its cause.
        ErrorManagement management = new ErrorManagement.ErrorBuilder("AutoUpgException [UPG-1500#disk full]").build();

        assertEquals("UPG-1500", management.getErrorDetails().getError());
        assertTrue(management.getMessage().contains("disk full"), management.getMessage());
        assertTrue(management.getMessage().contains(lang.txt("ERROR1500.CAUSE")), management.getMessage());
    }

    @Test
    void textWithoutACodeFallsBackToTheUnknownError() {
        // The text holds no UPG code, so ERROR1699 and its cause are used.
        Error error = new ErrorManagement.ErrorBuilder("java.lang.NullPointerException").build().getErrorDetails();

        assertEquals(Constants.ERROR1699, error.getError());
        assertEquals(lang.txt("ERROR1699.CAUSE"), error.getCause());
    }
}
