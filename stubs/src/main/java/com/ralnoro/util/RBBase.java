/* Stand-in for the platform's resource accessor base (see README): loads a bundle from the subclass's package. */
package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/** Base of resource accessors; the bundle lives in the subclass's package under the given simple name. */
public abstract class RBBase {

    private final String bundleName;

    protected RBBase(String bundleName) {
        this.bundleName = getClass().getPackageName() + "." + bundleName;
    }

    protected String _getStringResource(String key) {
        return _getResources().getString(key);
    }

    protected String _getStringResource(String key, Locale locale) {
        return _getResources(locale).getString(key);
    }

    protected ResourceBundle _getResources() {
        return _getResources(Locale.getDefault());
    }

    protected ResourceBundle _getResources(Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader());
    }
}
