/*
 * Lazily created, process-wide VendorConfig. A builder must first be registered with
 * setVendorConfigBuilder; the first getInstance call then builds the instance from it, and later
 * calls return that same object. Both static methods synchronize on the class, so concurrent first
 * calls build only once.
 */
package ru.bralelix.rtuclient.vendor;

import android.content.Context;

public abstract class VendorConfig {
    /**
     * Pattern Singleton
     */
    private static VendorConfig INSTANCE;

    /**
     * Builder
     */
    private static VendorConfigBuilder BUILDER;

    public interface VendorConfigBuilder {

        VendorConfig build(Context context);
    }

    private final ApplicationConfig applicationConfig;

    public VendorConfig(final ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    final public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    /**
     * Устанавливет конкретный экземпляр строителя - для соблюдения правильного инстанцирования.
     *
     * @param builder реализация строителя.
     */
    public synchronized static void setVendorConfigBuilder(VendorConfigBuilder builder) {
        BUILDER = builder;
    }

    public synchronized static VendorConfig getInstance(final Context context) {
        if (INSTANCE == null) {
            // If no builder has been registered yet, this throws NullPointerException. The context
            // is used only on this first call, and setting a new builder afterwards does not
            // replace the instance.
            INSTANCE = BUILDER.build(context);
        }
        return INSTANCE;
    }

}
