/*
 * Helpers of the PIN pad: whether the secure processor has the newer key interface, the key index
 * bounds and slots, key codes of the key pad, and the tag / 2-byte length / value replies of the
 * PIN pad device commands.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.view.KeyEvent;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;

import java.util.HashMap;
import java.util.Map;

public class PinPadUtils {

    /**
     * Master keys take indexes below this; each owns four work-key slots (index * 4 + 0..3), which
     * must fit in the one-byte slot fields of the device commands.
     */
    public static int MKEY_EXTERNAL_MAX_INDEX = 64;

    /**
     * The newer interface (key check, cipher calls with a mode and IV, decrypt-and-store) is there
     * when its key check call links; older firmware lacks it.
     */
    public static boolean isSupportNewInterface() {
        try {
            Ddi.ddi_innerkey_open();
            Ddi.ddi_innerkey_ioctl_key_check(0, 0);
            Ddi.ddi_innerkey_close();
            return true;
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.debug("no new key interface: {}", e.toString());
            return false;
        }
    }

    /**
     * The slot a key of the given area and length flag takes for a logical index. The key store
     * keeps one slot per index whatever the key's length, so this is the index itself.
     */
    public static int getRealIndex(int area, int flag, int idx) {
        return idx;
    }

    /** The work-key slot of a master index: index * 4 + 0 MAC, 1 PIN, 2 TD, 3 other. */
    static int workKeySlot(int mKeyIndex, WorkKeyTypeEnum workKeyType) {
        return mKeyIndex * 4 + (workKeyType == WorkKeyTypeEnum.MACKEY ? 0 : workKeyType == WorkKeyTypeEnum.PINKEY ? 1
                : workKeyType == WorkKeyTypeEnum.TDKEY ? 2 : 3);
    }

    /** Records the work key's slot in its master index's row, adding the row when there is none. */
    static void recordWorkKeySlot(int mKeyIndex, WorkKeyTypeEnum workKeyType) {
        int slot = workKeySlot(mKeyIndex, workKeyType);
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIndex);
        if (keyBean == null) {
            keyBean = new KeyBean(mKeyIndex, mKeyIndex, 0);
        }
        if (workKeyType == WorkKeyTypeEnum.MACKEY) {
            keyBean.setTakRealIndex(slot);
        } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
            keyBean.setTpkRealIndex(slot);
        } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
            keyBean.setTdkRealIndex(slot);
        } else {
            keyBean.setTekRealIndex(slot);
        }
        dbUtils.addKey(keyBean);
        dbUtils.close();
    }

    /**
     * Key pad key to PIN pad key code: the digits to '0'..'9', enter to 0x0D, cancel to 0x18,
     * clear to -2; any other key keeps its code.
     */
    public static byte keyCodeConvert(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return (byte) ('0' + keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return 0x0D;
            case KeyEvent.KEYCODE_ESCAPE:
                return 0x18;
            case KeyEvent.KEYCODE_DEL:
                return -2;
            default:
                return (byte) keyCode;
        }
    }

    /** Tag (1 byte), length (2 bytes, high first) and value records; each value as hex. */
    public static Map<Byte, String> parseDealCmdTlvData(byte[] data) {
        Map<Byte, String> map = new HashMap<>();
        int i = 0;
        while (i + 3 <= data.length) {
            int len = ByteUtils.byte2int(data[i + 1], data[i + 2]);
            if (i + 3 + len > data.length) {
                break;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i + 3, value, 0, len);
            map.put(data[i], ByteUtils.byteArray2HexString(value));
            i += 3 + len;
        }
        return map;
    }

    /**
     * A PIN pad device command with the values as records 1, 2, ...; reply[0] gets the reply
     * records when reply is given. Returns the device result, -7010 when the device does not open.
     */
    static int dealCmd(int cmd, int sub, Map<Byte, String>[] reply, byte[]... values) {
        int len = 0;
        for (byte[] v : values) {
            len += 3 + v.length;
        }
        byte[] in = new byte[len];
        int off = 0;
        for (int i = 0; i < values.length; i++) {
            in[off] = (byte) (i + 1);
            in[off + 1] = (byte) (values[i].length >> 8);
            in[off + 2] = (byte) values[i].length;
            System.arraycopy(values[i], 0, in, off + 3, values[i].length);
            off += 3 + values[i].length;
        }
        int[] handle = new int[1];
        if (Ddi.ddi_pinpad_opendevice(0, handle) != 0) {
            return -7010;
        }
        byte[] out = new byte[256];
        int[] outLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(handle[0], cmd, sub, len, in, outLen, out);
        Ddi.ddi_pinpad_closedevice(0, handle);
        LogUtils.debug("deal cmd {}/{} ret:{}", cmd, sub, ret);
        if (reply != null && ret == 0) {
            byte[] r = new byte[outLen[0]];
            System.arraycopy(out, 0, r, 0, r.length);
            reply[0] = PinPadUtils.parseDealCmdTlvData(r);
        }
        return ret;
    }
}
