package oracle.upgrade.commons.helpers;

import oracle.upgrade.commons.lang.Language;

/**
 * Shared helpers of the post-upgrade steps.
 */
public final class ZipUtils {

    public static final Language lang = Language.getInstance();

    private ZipUtils() {
    }
}
