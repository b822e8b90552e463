package oracle.upgrade.commons.pojos;

import java.util.List;

/**
 * A text of a check's result (rule, broken rule or action) and the table rows that follow it.
 */
public class Result {

    private final String text;
    private final List<List<String>> table;

    public Result() {
        this("");
    }

    public Result(String text) {
        this(text, List.of());
    }

    public Result(String text, List<List<String>> table) {
        this.text = text;
        this.table = table;
    }

    public String getText() {
        return text;
    }

    public List<List<String>> getTable() {
        return table;
    }
}
