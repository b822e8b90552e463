package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Constants of the database layer.
 */
public final class Constants {

    /** Kinds of files written for a database; each prints as its file name suffix. */
    public enum FileType {
        SQL(".sql"), LOG(".log"), XML(".xml");

        private final String suffix;

        FileType(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public String toString() {
            return suffix;
        }
    }

    private Constants() {
    }
}
