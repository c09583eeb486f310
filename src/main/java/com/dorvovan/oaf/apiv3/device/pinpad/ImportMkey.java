/*
 * Loads a master key that a key loader sends on a serial port (Ddi com port, 115200 8N1) in the
 * STX frames of app.comm.Transceiver. The terminal asks with command 0x4B and one byte for the key
 * it takes (0 DES/TDES, 1 SM4); the loader answers 0x4B with the master key index, the key length
 * and the key, which goes into the key store and the key table as writeMKey puts it there. The
 * wait lasts timeout seconds (no limit for 0) or until cancel. Results: 0 loaded, -1 a link error,
 * a bad key or a store failure, -2 no answer in time, -3 cancelled. The code names no key loader
 * protocol: the line settings, the command and the answer's layout are an assumption.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import app.comm.Transceiver;
import app.pinpad.comm.CommDevice;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.util.Arrays;

class ImportMkey {

    private static final byte CMD_LOAD_MKEY = 0x4B;

    private final boolean isSm4;
    private Transceiver mTransceiver;

    ImportMkey(boolean isSm4) {
        this.isSm4 = isSm4;
    }

    int byCom(int timeout, final int comPort) {
        final StrComAttr attr = new StrComAttr();
        attr.setBaud(115200);
        attr.setParity(0);
        attr.setDatabits(8);
        attr.setStopbits(1);
        CommDevice port = new CommDevice() {
            @Override
            public int commOpen() {
                return Ddi.ddi_com_open(comPort, attr);
            }

            @Override
            public int commRead(byte[] outBuf, int len) {
                int ret = Ddi.ddi_com_read(comPort, outBuf, len);
                return ret == -1 ? 0 : ret < 0 ? -1 : ret;
            }

            @Override
            public int commWrite(byte[] inBuf, int len) {
                return Ddi.ddi_com_write(comPort, inBuf, len);
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(comPort);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(comPort);
            }
        };
        mTransceiver = new Transceiver(port);
        byte[] answer = new byte[2 + 24];
        int ret = mTransceiver.sendSync(CMD_LOAD_MKEY, new byte[]{(byte) (isSm4 ? 1 : 0)}, CMD_LOAD_MKEY, answer, timeout);
        port.commClose();
        LogUtils.debug("load mkey com {} ret {}", comPort, ret);
        if (ret != 0) {
            return ret == -3 ? -2 : ret == -6 ? -3 : -1;
        }
        int mKeyIdx = answer[0] & 0xFF;
        int len = answer[1];
        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || (isSm4 ? len != 16 : len != 8 && len != 16 && len != 24)) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_update_mk(isSm4 ? 3 : len / 8 - 1, mKeyIdx, Arrays.copyOfRange(answer, 2, 2 + len), len);
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return -1;
        }
        DBUtils dbUtils = new DBUtils();
        dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
        dbUtils.close();
        return 0;
    }

    void cancel() {
        if (mTransceiver != null) {
            mTransceiver.cancel();
        }
    }
}
