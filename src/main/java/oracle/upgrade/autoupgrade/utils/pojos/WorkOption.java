/*
 * Enumerates work options and derives from each one its transition stage and whether it needs the
 * upgrade service. getTransitionStage maps noncdb2pdb and sameverpdb to NONCDBTOPDB, noncdb20 and
 * unplugPlug to DRAIN, and normal to none. pluginBeforeUpgrade is true only when that stage's
 * value is below that of DBUPGRADE.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

public enum WorkOption {
    noncdb20(),
    noncdb2pdb(),
    sameverpdb(),
    unplugPlug(),
    normal(),
   ;

    public boolean pluginBeforeUpgrade(){
        return getTransitionStage().isPresent() && getTransitionStage().get().getVal() < Stage.DBUPGRADE.getVal();
    }

    public boolean requiresUpgradeService() {
        switch (this){
            case sameverpdb:
            case noncdb20:
                return false;
            case noncdb2pdb:
            case normal:
                return true;
        }
        // unplugPlug has no case above, so it reaches this line and returns false.
        return false;
    }

    public boolean isUnplug(){
        return this == unplugPlug;
    }

    public Optional<Stage> getTransitionStage(){
        Stage stage;
        switch(this){
            case noncdb2pdb:
            case sameverpdb:
                stage = Stage.NONCDBTOPDB;break;
            case noncdb20:
            case unplugPlug:
                stage = Stage.DRAIN;break;
            default:
                stage = null;
        }
        return Optional.ofNullable(stage);
    }

}
