package oracle.upgrade.commons.pojos;

import java.util.concurrent.Callable;

/**
 * The code of a check or of its fixup: SQL text run in the container, or Java run each time its
 * code is asked for. Building an action runs nothing.
 */
public class Action {

    public enum Type {
        SQL, JAVA
    }

    private final Type type;
    private final String sql;
    private final Callable<String> code;

    private Action(Type type, String sql, Callable<String> code) {
        this.type = type;
        this.sql = sql;
        this.code = code;
    }

    public static Action sql(String sql) {
        return new Action(Type.SQL, sql, null);
    }

    public static Action java(Callable<String> code) {
        return new Action(Type.JAVA, null, code);
    }

    public Type getType() {
        return type;
    }

    /**
     * The SQL text, or the result of running the Java code.
     */
    public String getCode() throws Exception {
        return type == Type.JAVA ? code.call() : sql;
    }
}
