/*
 * The key-index table: one KeyBean per logical master-key index, with the hardware slot of the
 * master key, its TMS flag and the slots of its four work keys. The rows live in the
 * application's shared preferences ("real,tms,tak,tpk,tdk,tek" under the index), so they last as
 * long as the keys in the secure processor. It needs no Context: it takes the process's
 * application. Writes are committed at once, so close() has nothing left to do.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBUtils {

    private static final String PREFS_NAME = "pinpad_keys";
    private final SharedPreferences prefs;

    public DBUtils() {
        prefs = application().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The row of a master-key index, or null when there is none. */
    public KeyBean queryBymKeyIndex(int mKeyIndex) {
        String row = prefs.getString(String.valueOf(mKeyIndex), null);
        return row == null ? null : toBean(mKeyIndex, row);
    }

    /** Adds the row of bean's index, or replaces the row already there. */
    public void addKey(KeyBean bean) {
        String row = bean.getmKeyRealIndex() + "," + bean.getIsTmsKey() + "," + bean.getTakRealIndex() + ","
                + bean.getTpkRealIndex() + "," + bean.getTdkRealIndex() + "," + bean.getTekRealIndex();
        prefs.edit().putString(String.valueOf(bean.getmKeyIndex()), row).commit();
    }

    /** Deletes the row of a master-key index; returns the number of rows deleted. */
    public int deleteBymKeyIndex(int mKeyIndex) {
        String key = String.valueOf(mKeyIndex);
        if (!prefs.contains(key)) {
            return 0;
        }
        prefs.edit().remove(key).commit();
        return 1;
    }

    public List<KeyBean> queryAllMkey() {
        List<KeyBean> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            list.add(toBean(Integer.parseInt(entry.getKey()), (String) entry.getValue()));
        }
        return list;
    }

    /** Deletes every row. */
    public void deleteKey() {
        prefs.edit().clear().commit();
    }

    public void close() {
    }

    private static KeyBean toBean(int mKeyIndex, String row) {
        String[] fields = row.split(",");
        KeyBean bean = new KeyBean(mKeyIndex, Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
        bean.setTakRealIndex(Integer.parseInt(fields[2]));
        bean.setTpkRealIndex(Integer.parseInt(fields[3]));
        bean.setTdkRealIndex(Integer.parseInt(fields[4]));
        bean.setTekRealIndex(Integer.parseInt(fields[5]));
        return bean;
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
