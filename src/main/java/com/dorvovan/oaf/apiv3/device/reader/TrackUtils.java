/*
 * Splits a track 2 string at its first field separator, '=' or 'D' in either case, to read the
 * card number before it and the 4-character expiry date and 3-character service code after it.
 * Each method returns null or false for empty input, a missing separator, a separator at position
 * 0, or data that is too short.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

public class TrackUtils {

    /**
     * 获取卡号
     *
     * @param track2 track2 数据
     * @return 卡号
     */
    public static String getCardNo(String track2) {
        if (TextUtils.isEmpty(track2)) {
            return null;
        }
        // Replacing one character with another keeps positions, so the index applies to the
        // original string; for example, "1234D2512201" gives 4 and the card number "1234".
        int index = track2.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (index > 0) {
            return track2.substring(0, index);
        }
        return null;
    }

    /**
     * 获取有效日期
     *
     * @param track2 track2 数据
     * @return 有效日期
     */
    public static String getExpiredDate(String track2) {
        if (TextUtils.isEmpty(track2)) {
            return null;
        }
        int startIndex = track2.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (startIndex > 0) {
            // The expiry is the 4 characters after the separator: for "1234D2512201" that is
            // indices 5 to 9, which gives "2512".
            int endIndex = startIndex + 4 + 1;
            if (endIndex <= track2.length()) {
                return track2.substring(startIndex + 1, endIndex);
            }
        }
        return null;
    }

    /**
     * 获取服务码
     *
     * @param track2 track2 数据
     * @return 服务码
     */
    public static String getServiceCode(String track2) {
        if (TextUtils.isEmpty(track2)) {
            return null;
        }
        int startIndex = track2.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (startIndex > 0) {
            // The service code follows the expiry: indices 9 to 12 in the same example, which
            // gives "201".
            int endIndex = startIndex + 1 + 4 + 3;
            if (endIndex <= track2.length()) {
                return track2.substring(startIndex + 1 + 4, endIndex);
            }
        }
        return null;
    }

    /**
     * 是否为带ic磁条卡
     *
     * @param track2 track2 数据
     * @return true：是，false：否
     */
    public static boolean isMagWithIC(String track2) {
        if (TextUtils.isEmpty(track2)) {
            return false;
        }
        int index = track2.toUpperCase().replaceAll("D", "=").indexOf('=');
        if (index > 0) {
            // 服务码第一位
            int actualIndex = index + 1 + 4;
            boolean isWithICC = false;
            if (actualIndex < track2.length()) {
                char temp = track2.charAt(actualIndex);
                isWithICC = temp == '2' || temp == '6';
            }
            return isWithICC;
        }
        return false;
    }
}
