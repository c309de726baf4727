package com.ralnoro.metaexchange.batch.relationships;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 
 * RB is a resource bundle class which contain all the text messages should be printed.
 *
 */
public final class RB extends RBBase {

    /// Constructor -----------------------------------------------------------

    public RB() {
        // Every lookup in this class goes to the bundle named "Resources" through the base class.
        super("Resources");   //$NO-NLS-1$
    }

    
    /// Public Methods --------------------------------------------------------

    /**
     * Generates a resource string based off the resource bundle.
     *
     * @param classKey String key of the resource bundle class
     * @param subKey String resource subkey
     * @return String formatted resource
     */
    public static String getStringResource(String classKey,
                                           String subKey) {
        // The two keys are joined with no separator, so the class key must carry its own trailing
        // dot. For example "MIRSetinitUtil." plus "sasSystemExpired.txt" gives
        // "MIRSetinitUtil.sasSystemExpired.txt".
        return rb._getStringResource(classKey + subKey);
    } /// getStringResource()


    /**
     * Generates a resource string based off the resource bundle.
     *
     * @param classKey String key of the resource bundle class
     * @param subKey String resource subkey
     * @param locale Indicates the region for which messages will be
     *        fetched from.
     * @return formatted String resource
     */
    public static String getStringResource(String classKey,
                                           String subKey, Locale locale) {
        // Same key joining as above, but the lookup uses the given locale instead of the default
        // one.
        return rb._getStringResource(classKey + subKey, locale);
    }

    /**
     * Generates a resource string based off the resource bundle.
     *
     * @param key key string to use to look up resource in bundle
     * @return String formatted resource
     */
    public static String getStringResource(String key) {
        return rb._getStringResource(key);
    } /// getStringResource()


    /**
     * Generates a resource string based off the resource bundle.
     *
     * @param key key string to use to look up resource in bundle
     * @param locale Indicates the region for which messages will be
     *        fetched from.
     * @return formatted String resource
     */
    public static String getStringResource(String key, Locale locale) {
        return rb._getStringResource(key, locale);
    }

    
    /**
     * Get the instance of the resource bundle.
     *
     * @return ResourceBundle the bundle containing resources
     */
    public static ResourceBundle getResources() {
        return rb._getResources();
    } /// getResources()


    /// Instance Variables ----------------------------------------------------


    private static RB rb = new RB();
}
