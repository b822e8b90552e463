package oracle.upgrade.commons.dbinspector.tools;

import java.util.Comparator;

import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Orders fixups into batches: by weight, then, for checks that keep a root order, the root before
 * application roots before the other containers, then serial before parallel. Fixups that compare
 * equal run in one batch; those with other parallel factors get their own batch.
 */
public class FixupTriggerComparator implements Comparator<FixUpTrigger> {

    private final UpgradeConfig uc;
    private final Stage stage;

    public FixupTriggerComparator(UpgradeConfig uc, Stage stage) {
        this.uc = uc;
        this.stage = stage;
    }

    @Override
    public int compare(FixUpTrigger a, FixUpTrigger b) {
        int cmp = Byte.compare(a.getCheck().getWeight(), b.getCheck().getWeight());
        if (cmp == 0) cmp = Integer.compare(rootPhase(a), rootPhase(b));
        if (cmp == 0) cmp = Boolean.compare(b.isSerialFixUp(), a.isSerialFixUp());
        if (cmp == 0 && a.getParallelFactor() != b.getParallelFactor()) {
            cmp = a.getCheck().getCheckName().compareTo(b.getCheck().getCheckName());
        }
        return cmp;
    }

    private int rootPhase(FixUpTrigger fixup) {
        Check.RootOrder order = fixup.getCheck().getRootOrder();
        if (!order.useOrdering()) return 0;
        if (uc.isContainerRoot(fixup.getConName())) return 0;
        return order == Check.RootOrder.APP && AppUtils.pdbIsApplicationRoot(fixup.getConName(), uc, stage) ? 1 : 2;
    }
}
