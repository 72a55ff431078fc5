/*
 * Static pass-throughs to the hidden android.os.SystemProperties get and set; get returns
 * defaultValue when the key is unset.
 */
package com.volcengine.cloudgame.utils;

import android.os.SystemProperties;

public class SystemUtils {
    public static String getProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        SystemProperties.set(key, value);
    }
}
