package oracle.upgrade.autoupgrade.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Makes settings of a mode and some entries the run's settings, without a config file. Settings
 * has no way to be built from entries yet, so this goes through its private constructor.
 */
public final class SettingsFixture {

    private SettingsFixture() {
    }

    public static Settings install(DeployMode mode, String logDir, UpgradeConfig... entries) {
        UpgLogger logger = new UpgLoggerBuilder(logDir).newAppender("autoupgrade.log").create();
        try {
            Constructor<Settings> c = Settings.class.getDeclaredConstructor(DeployMode.class, boolean.class,
                    List.class, Properties.class, String.class, UpgLogger.class, List.class);
            c.setAccessible(true);
            Settings settings = c.newInstance(mode, false, null, ConfigUtils.readSettings(null), logDir, logger, List.of(entries));
            Field instance = Settings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, settings);
            return settings;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
