package com.ralnoro.metaexchange.batch.util;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is used to get access to resource strings
 * for this package.
 */
public final class RB extends RBBase {

    /**
     * One shared instance is created at class load, and every static accessor delegates to it.
     */
    private static RB rb = new RB();

    /**
     * Creates the accessor for the "Resources" bundle; the static
     * getResources() and getStringResource() methods use a shared instance.
     */
    public RB() {
        super("Resources");
    }

    /**
     * Gets a string resource
     *
     * @param classKey Class name.
     * @param subKey Sub-portion of key.
     * @return String associated with key.
     */
    public static String getStringResource(final String classKey, final String subKey) {
        // The two parts are joined with no separator, so "ProfilerSDK." and "modelgen.fmt.txt"
        // give "ProfilerSDK.modelgen.fmt.txt".
        return rb._getStringResource(classKey + subKey);
    }

    /**
     * Gets a string resource
     *
     * @param classKey Class name.
     * @param subKey Sub-portion of key.
     * @param locale Locale to use.
     * @return String associated with key.
     */
    public static String getStringResource(final String classKey, final String subKey, final Locale locale) {
        return rb._getStringResource(classKey + subKey, locale);
    }

    /**
     * Gets a string resource
     *
     * @param key The key.
     * @return String associated with key.
     */
    public static String getStringResource(final String key) {
        return rb._getStringResource(key);
    }

    /**
     * Gets a string resource
     *
     * @param key The key.
     * @param locale Locale to use.
     * @return String associated with key.
     */
    public static String getStringResource(final String key, final Locale locale) {
        return rb._getStringResource(key, locale);
    }

    /**
     * Gets the resource bundle.
     *
     * @return The resource bundle.
     */
    public static ResourceBundle getResources() {
        // Takes its default from the shared instance, whereas the locale overload below selects a
        // specific one.
        return rb._getResources();
    }

    /**
     * Gets the resource bundle using the specified locale.
     *
     * @param locale Locale to use.
     * @return The resource bundle.
     */
    public static ResourceBundle getResources(final Locale locale) {
        return rb._getResources(locale);
    }
}
