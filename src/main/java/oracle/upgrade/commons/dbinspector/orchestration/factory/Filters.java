package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The skip rules of checks and fixups. Both change the list they are given.
 */
final class Filters {

    private static final Language lang = Language.getInstance();

    private Filters() {
    }

    /**
     * Without a checklist every check is kept. With one, only the checks that it names for the
     * container, and does not mark SKIP, are kept: the re-run of the checks behind the fixups.
     */
    static void checkSkipRules(Map<String, List<FxEntry>> checklist, String conName, UpgLogger logger, UpgradeConfig uc, List<Check> checks) {
        if (checklist == null) {
            return;
        }
        List<FxEntry> entries = checklist.getOrDefault(conName, List.of());
        checks.removeIf(check -> entries.stream().noneMatch(e -> e.getRunFix() != FxRun.SKIP && e.getCheckName().equalsIgnoreCase(check.getCheckName())));
        logger.info(lang.entxt("FILTER_CHECKS", conName, checks.size()));
    }

    /**
     * Keeps the fixups whose checklist entry says YES.
     */
    static void fixUpsSkipRules(List<FxEntry> fxEntries, UpgLogger logger, UpgradeConfig uc) {
        fxEntries.removeIf(e -> {
            boolean skip = e.getRunFix() != FxRun.YES;
            if (skip) logger.info(lang.entxt("FILTER_FIXUP_SKIPPED", e.getCheckName(), e.getRunFix()));
            return skip;
        });
    }
}
