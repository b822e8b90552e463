package oracle.upgrade.commons.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * The message catalogue. {@link #entxt} gives the English text (for the logs), {@link #txt} the
 * text in the user's language (English when no catalogue of that language ships). Arguments fill
 * the {0}, {1}, ... placeholders; missing ones leave the placeholder, surplus ones are ignored.
 * A key without a text comes back as itself, unformatted, so finished sentences pass through.
 */
public final class Language {

    private static final String CATALOGUE = "oracle/upgrade/commons/lang/messages";
    private static final Language INSTANCE = new Language();

    private final Properties english = load(CATALOGUE + ".properties", new Properties());
    private final Properties local = load(CATALOGUE + "_" + Locale.getDefault().getLanguage() + ".properties",
            english);

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String entxt(String key, Object... args) {
        return format(english.getProperty(key), key, args);
    }

    public String txt(String key, Object... args) {
        return format(local.getProperty(key), key, args);
    }

    private static String format(String text, String key, Object[] args) {
        if (text == null) {
            return key;
        }
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** Loads a catalogue; a missing one gives the fallback's texts. */
    private static Properties load(String resource, Properties fallback) {
        Properties texts = new Properties(fallback);
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The fallback texts stay in force.
        }
        return texts;
    }
}
