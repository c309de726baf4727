/* Stand-in for the platform's text formatting (see README): MessageFormat over plain patterns or bundle entries. */
package com.ralnoro.text;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Formats messages with {@link MessageFormat}. */
public final class Message {

    private Message() {
    }

    /** Formats the pattern stored under the key in the bundle. */
    public static String format(ResourceBundle bundle, String key, Object... args) {
        return format(bundle.getString(key), args);
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
