/*
 * Wraps URLEncoder for UTF-8 and turns the checked encoding exception, which UTF-8 cannot raise,
 * into an unchecked one.
 */
package com.beltavia.worldscenic.task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util {

    /**
     * URL-encodes the whole string as UTF-8, slashes included.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
