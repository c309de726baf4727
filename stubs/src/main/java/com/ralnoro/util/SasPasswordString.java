/* Stand-in for the platform's encoded password strings (see README): the only encoding is "{enc}" + Base64 of the UTF-8 password. */
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Recognizes and decodes encoded passwords of the form {@code {enc}BASE64}. */
public final class SasPasswordString {

    private static final String PREFIX = "{enc}";

    private SasPasswordString() {
    }

    public static boolean isEncodedAndSupported(String s) {
        return s != null && s.startsWith(PREFIX);
    }

    /** Decodes an encoded password; throws IllegalArgumentException when it is not one or the Base64 is invalid. */
    public static String decode(String s) {
        if (!isEncodedAndSupported(s)) {
            throw new IllegalArgumentException("Not an encoded password.");
        }
        return new String(Base64.getDecoder().decode(s.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
