/*
 * Checks Language lookups. An unknown key comes back exactly as given, with no placeholder filling
 * or quote handling. A known key gets {0} filled, and entxt and txt give the same text for it.
 */
package oracle.upgrade.commons.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanguageTest {

    private final Language lang = Language.getInstance();

    @Test
    void unknownKeyComesBackUnformatted() {
        // The key is returned untouched with {0} and 'x' kept, even though an argument is passed.
        assertEquals("Cannot read {0} at 'x'", lang.entxt("Cannot read {0} at 'x'", "a"));
        assertEquals("NO_SUCH_KEY", lang.txt("NO_SUCH_KEY"));
    }

    @Test
    void argumentsFillThePlaceholders() {
        String text = lang.entxt("MAIN_SAMPLE_CREATED", "/tmp/x.cfg");
        assertTrue(text.contains("/tmp/x.cfg"), text);
        assertFalse(text.contains("{0}"), text);
        // txt gives the same result as entxt for this key and argument.
        assertEquals(text, lang.txt("MAIN_SAMPLE_CREATED", "/tmp/x.cfg"));
    }
}
