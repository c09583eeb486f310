/*
 * Wraps Ultralight, Ultralight C and EV1 card commands around native CardsJni functions reached
 * through CardsJni.a(). Each method passes a preallocated output array that the native call fills,
 * and treats a native return of 1 as success. On success, int methods return 0 and byte[] methods
 * return the filled array. Any other status, a thrown Exception or an UnsatisfiedLinkError becomes
 * -1 or null, while failed parameter checks return -2 or null before native code runs. Block and
 * counter addresses are cast to char for the native calls, and the class keeps no state, so calls
 * are independent of one another.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightCardHandlerImpl implements UltralightCardHandler {

    /**
     * The Context argument is not stored; the handler has no fields.
     */
    public UltralightCardHandlerImpl(Context context) {

    }

    /**
     * Passes the password unchanged to native code. Only a native return of 1 counts as success
     * and yields 0; every other outcome, including exceptions, returns -1, so this method never
     * returns -2.
     */
    @Override
    public int authorityForUltralightC(byte[] password) {
        LogUtils.debug("authorityForUltralightC--");
        int ret;
        try {
            ret = CardsJni.a().sdkRFMFUltralightCPWDAuth(password);
            LogUtils.debug("sdkRFMFUltralightCPWDAuth ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightC error", e);
        }
        return -1;
    }

    @Override
    public byte[] authorityForUltralightEV1(byte[] password) {
        LogUtils.debug("authorityForUltralightEV1--");
        int ret;
        // The native call writes its reply into this 2-byte array, which is returned as is on
        // success.
        byte[] outData = new byte[2];
        try {
            ret = CardsJni.a().sdkRFMFUltralightEV1PWDAuth(password, outData);
            LogUtils.debug("sdkRFMFUltralightEV1PWDAuth ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightEV1 error", e);
        }
        return null;
    }

    @Override
    public byte[] checkTearingEvent(byte blockAddress) {
        LogUtils.debug("checkTearingEvent--");
        int ret;
        // One-byte result buffer filled by native code and returned only when the call returns 1.
        byte[] outData = new byte[1];
        try {
            // Casting a byte to char sign-extends, so addresses 0 to 127 pass through unchanged
            // while a negative value such as -1 arrives as 65535; no range check is made first.
            ret = CardsJni.a().sdkRFMFUltralightCheckTearingEvent((char) blockAddress, outData);
            LogUtils.debug("sdkRFMFUltralightCheckTearingEvent ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("checkTearingEvent error", e);
        }
        return null;
    }

    @Override
    public byte[] commandVCSL(byte[] random, byte[] dataKey) {
        LogUtils.debug("commandVCSL--");
        int ret;
        byte[] outData = new byte[1];
        try {
            // Both arrays must be non-null and non-empty; otherwise null is returned without
            // touching native code.
            if (random == null || dataKey == null || random.length == 0 || dataKey.length == 0) {
                LogUtils.error("Parameters invalid");
                return null;
            }
            ret = CardsJni.a().sdkRFMFUltralightVCSL(random, dataKey, outData);
            LogUtils.debug("sdkRFMFUltralightVCSL ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("commandVCSL error", e);
        }
        return null;
    }

    /**
     * Passes cmd through raw with a 256-byte response buffer. The native return value is the
     * response length rather than a status, so any value above 0 yields a trimmed copy and zero or
     * a negative value yields null. This method has no try block, so a null cmd or a link error
     * propagates to the caller.
     */
    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(cmd));
        byte[] outData = new byte[256];
        int outLen = CardsJni.a().sdkRFCmdPassThrought(1, cmd, cmd.length, outData, outData.length);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", outLen);
        if (outLen > 0) {
            byte[] data = new byte[outLen];
            System.arraycopy(outData, 0, data, 0, outLen);
            LogUtils.debug("exchangeCmd receive:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte minAddress, byte maxAddress) {
        LogUtils.debug("fastRead--startAddress:{} endAddress:{}", minAddress, maxAddress);
        int ret;
        byte[] outData;
        try {
            // Rejects a negative start address and a reversed range; equal addresses pass this
            // check.
            if (minAddress < 0 || maxAddress < minAddress) {
                LogUtils.error("parameters invalid");
                return null;
            }
            // The buffer holds four bytes per page, both end pages included; min 4 and max 8, for
            // example, give 20 bytes, and min equal to max gives one page.
            outData = new byte[(maxAddress - minAddress + 1) * 4];
            ret = CardsJni.a().sdkRFMFUltralightFastRead((char) minAddress, (char) maxAddress, outData);
            LogUtils.debug("sdkRFMFUltralightFastRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("fastRead error", e);
        }
        return null;
    }

    /**
     * Native code reports the version length in outLen[0], and the result is that many bytes cut
     * from the 256-byte scratch buffer.
     */
    @Override
    public byte[] getCardVersion() {
        LogUtils.debug("getCardVersion--");
        int ret;
        byte[] outData;
        int[] outLen;
        try {
            outData = new byte[256];
            outLen = new int[2];
            ret = CardsJni.a().sdkRFMFUltralightGetVesion(outData, outLen);
            LogUtils.debug("sdkRFMFUltralightGetVesion ret:{} outLen:{}", ret, outLen[0]);
            if (ret == 1) {
                byte[] data = new byte[outLen[0]];
                System.arraycopy(outData, 0, data, 0, outLen[0]);
                return data;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("getCardVersion error", e);
        }
        return null;
    }

    /**
     * A negative counter number or a negative value returns -2 before the native call; otherwise
     * the value is handed to native code as a full int.
     */
    @Override
    public int increaseCNT(byte cntNumber, int value) {
        LogUtils.debug("increaseCNT--address:{} value:{}", cntNumber, value);
        int ret;
        try {
            if (cntNumber < 0 || value < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            ret = CardsJni.a().sdkRFMFUltralightIncrCNT((char) cntNumber, value);
            LogUtils.debug("sdkRFMFUltralightIncrCNT ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("increaseCNT error", e);
        }
        return -1;
    }

    @Override
    public byte[] read(byte blockAddress) {
        LogUtils.debug("read--address:{}", blockAddress);
        byte[] outData;
        int ret;
        try {
            // Fixed 16-byte buffer returned whole on success; this native call reports no length
            // back.
            outData = new byte[16];
            ret = CardsJni.a().sdkRFMFUltralightRead((char) blockAddress, outData);
            LogUtils.debug("sdkRFMFUltralightRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("read error", e);
        }
        return null;
    }

    @Override
    public byte[] readCNT(byte cntNumber) {
        LogUtils.debug("readCNT--address:{}", cntNumber);
        byte[] outData;
        int ret;
        try {
            // Three-byte counter buffer, returned as filled by native code.
            outData = new byte[3];
            ret = CardsJni.a().sdkRFMFUltralightReadCNT((char) cntNumber, outData);
            LogUtils.debug("sdkRFMFUltralightReadCNT ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readCNT error", e);
        }
        return null;
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG--");
        byte[] outData;
        byte[] outLen;
        int ret;
        try {
            outData = new byte[32];
            // The native call also writes a length into outLen, but it is only logged; on success
            // the full 32-byte buffer is returned.
            outLen = new byte[1];
            ret = CardsJni.a().sdkRFMFUltralightReadSig(outData, outLen);
            LogUtils.debug("sdkRFMFUltralightReadSig ret:{} outLen:{}", ret, outLen[0]);
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readSIG error", e);
        }
        return null;
    }

    @Override
    public int write(byte blockAddress, byte[] writeData) {
        LogUtils.debug("write--address:{}", blockAddress);
        int ret;
        try {
            // The block address must be non-negative and the data non-empty; the array is then
            // handed over as is, with no length limit checked here.
            if (blockAddress < 0 || writeData == null || writeData.length == 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            ret = CardsJni.a().sdkRFMFUltralightWrite((char) blockAddress, writeData);
            LogUtils.debug("sdkRFMFUltralightWrite ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("write error", e);
        }
        return -1;
    }

    /**
     * Same checks and result codes as write, but calls the native compatibility-write function
     * instead.
     */
    @Override
    public int writeWithCompatibility(byte blockAddress, byte[] writeData) {
        LogUtils.debug("writeWithCompatibility--address:{}", blockAddress);
        int ret;
        try {
            if (blockAddress < 0 || writeData == null || writeData.length == 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            ret = CardsJni.a().sdkRFMFUltralightCompatibilityWrite((char) blockAddress, writeData);
            LogUtils.debug("sdkRFMFUltralightCompatibilityWrite ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("writeWithCompatibility error", e);
        }
        return -1;
    }

}
