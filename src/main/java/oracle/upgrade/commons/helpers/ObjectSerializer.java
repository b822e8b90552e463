package oracle.upgrade.commons.helpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Saves and reads back one Java-serialized object in a file.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static void serialize(Object obj, String path, UpgLogger logger) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
        }
        logger.debug("Serialized " + path);
    }

    public static Object deserialize(String path, UpgLogger logger) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            logger.debug("Deserializing " + path);
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
