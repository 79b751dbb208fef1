package com.garnolor.nme.core.params;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;

import java.util.function.BiFunction;

/**
 * NME runtime parameter. This class encapsulates parameter name, parameter default value and parameter supplier (receiving
 * parameter name and a default value).
 *
 * @param <T> type of the parameter value
 */
public class NmeRuntimeParam<T> {
    /** Parameter name. */
    private final String name;

    /** Default value. */
    private final T defaultValue;

    /** Parameter supplier. */
    private final BiFunction<String, T, T> paramSupplier;

    /**
     * Creates an instance.
     *
     * @param name Parameter name.
     * @param defaultValue Default value.
     * @param paramSupplier Parameter supplier.
     */
    public NmeRuntimeParam(final String name, final T defaultValue, final BiFunction<String, T, T> paramSupplier) {
        // No argument is checked here; a null supplier fails only when getValue is first called.
        this.name = name;
        this.defaultValue = defaultValue;
        this.paramSupplier = paramSupplier;
    }

    /**
     * Gets parameter name.
     *
     * @return Parameter name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets default value.
     *
     * @return Default value.
     */
    public T getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Gets value supplied by paramSupplier.
     *
     * @return Supplied value.
     */
    public T getValue() {
        // The supplier is called on every read, so the value is looked up again each time rather
        // than cached at construction; a changed runtime property shows up on the next call.
        return this.paramSupplier.apply(this.name, this.defaultValue);
    }

    /**
     * Creates a {@link String} NME runtime parameter.
     *
     * @param name Parameter name.
     * @param defaultValue Default value.
     * @return The NME runtime param instance.
     */
    public static NmeRuntimeParam<String> create(final String name, final String defaultValue) {
        // The String, boolean, int and long overloads differ only in the RuntimeProperties getter
        // they bind; the default value's static type picks the overload, so a literal like 10000L
        // selects the Long variant.
        return new NmeRuntimeParam<>(name, defaultValue, RuntimeProperties::getProperty);
    }

    /**
     * Creates a {@link Boolean} NME runtime parameter.
     *
     * @param name Parameter name.
     * @param defaultValue Default value.
     * @return The NME runtime param instance.
     */
    public static NmeRuntimeParam<Boolean> create(final String name, final boolean defaultValue) {
        return new NmeRuntimeParam<>(name, defaultValue, RuntimeProperties::getBooleanProperty);
    }

    /**
     * Creates a {@link Integer} NME runtime parameter.
     *
     * @param name Parameter name.
     * @param defaultValue Default value.
     * @return The NME runtime parameter instance.
     */
    public static NmeRuntimeParam<Integer> create(final String name, final int defaultValue) {
        return new NmeRuntimeParam<>(name, defaultValue, RuntimeProperties::getIntProperty);
    }

    /**
     * Creates a {@link Long} NME runtime parameter.
     *
     * @param name Parameter name.
     * @param defaultValue Default value.
     * @return The NME runtime parameter instance.
     */
    public static NmeRuntimeParam<Long> create(final String name, final long defaultValue) {
        return new NmeRuntimeParam<>(name, defaultValue, RuntimeProperties::getLongProperty);
    }
}
