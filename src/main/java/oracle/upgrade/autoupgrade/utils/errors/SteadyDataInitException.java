package oracle.upgrade.autoupgrade.utils.errors;

import java.io.Serializable;

import oracle.upgrade.commons.context.Constants;

/**
 * Exception to be thrown when the Steady data init required is not successful
 *
 */
public class SteadyDataInitException extends AutoUpgException implements Serializable {
    /**
     * SteadyDataInitException
     */
    public SteadyDataInitException()    {
        // The fixed message is wrapped by the parent as "AutoUpgException [...]".
        super(Constants.ERROR1319);
    }

}
