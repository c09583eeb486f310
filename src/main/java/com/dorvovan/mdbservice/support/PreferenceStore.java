/*
 * Typed wrapper over one private SharedPreferences file, MDB_Preferences. get picks the getter
 * from the runtime type of its default value. put picks the setter from the value's type and
 * applies the change at once through one shared editor.
 */
package com.dorvovan.mdbservice.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;
    private static volatile PreferenceStore instance; // 使用 volatile 关键字确保线程安全

    // 私有构造函数，防止外部直接实例化
    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("MDB_Preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    // 单例模式，使用双重检查锁定确保线程安全
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    // Uses the application context, so the store never holds an Activity; the
                    // context passed on later calls is ignored.
                    instance = new PreferenceStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The default sets which type is read: get(k, 0) reads an int, so a long needs 0L. A null
     * default throws at getClass, and a key stored as another type fails with ClassCastException.
     */
    public <T> T get(String key, T defaultValue) {
        if (defaultValue instanceof String) {
            return (T) preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(preferences.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(preferences.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(preferences.getFloat(key, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(preferences.getLong(key, (Long) defaultValue));
        } else {
            throw new IllegalArgumentException("Unsupported default value type: " + defaultValue.getClass().getSimpleName());
        }
    }

    public PreferenceStore put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getSimpleName());
        }
        // apply updates memory at once and writes to disk in the background; returning this lets
        // puts be chained.
        editor.apply();
        return this;
    }
}
