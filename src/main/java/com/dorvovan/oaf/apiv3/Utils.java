/*
 * System property access for the SDK, through android.os.SystemProperties (a hidden API, reached
 * by reflection). A property that is not set reads as "" (or the default given).
 */
package com.dorvovan.oaf.apiv3;

import java.lang.reflect.Method;

public class Utils {

    public static String getProperty(String key) {
        return getProperty(key, "");
    }

    public static String getProperty(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getPropertyInt(String key) {
        try {
            return Integer.parseInt(getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getPropertyBoolean(String key) {
        return Boolean.parseBoolean(getProperty(key, "false").trim());
    }

    public static boolean setProperty(String key, String value) {
        try {
            Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
