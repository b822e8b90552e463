package oracle.upgrade.commons.pojos;

import java.util.HashMap;
import java.util.List;

import oracle.upgrade.commons.dbinspector.tools.Check;

/**
 * What one check found in one container: the check, its actions, and the rule, broken rule and
 * action texts with the data that filled them.
 */
public class CheckResult {

    private final Check check;
    private final String checkName;
    private final Check.Severity severity;
    private final Result action;
    private final Result rule;
    private final Result brokenRule;

    public CheckResult(Check check, Action checkAction, Action fixUpAction, HashMap<String, String> data, Result action, Result rule, Result brokenRule, List<String> messageData) {
        this.check = check;
        this.checkName = check.getCheckName();
        this.severity = check.getSeverity();
        this.action = action;
        this.rule = rule;
        this.brokenRule = brokenRule;
    }

    /**
     * Stands for a check that did not run to its end: only its name is known.
     */
    CheckResult(String checkName) {
        this.check = null;
        this.checkName = checkName;
        this.severity = null;
        this.action = new Result();
        this.rule = new Result();
        this.brokenRule = new Result();
    }

    public Check getCheck() {
        return check;
    }

    public String getCheckName() {
        return checkName;
    }

    public Check.Severity getSeverity() {
        return severity;
    }

    public Result getAction() {
        return action;
    }

    public Result getRule() {
        return rule;
    }

    public Result getBrokenRule() {
        return brokenRule;
    }
}
