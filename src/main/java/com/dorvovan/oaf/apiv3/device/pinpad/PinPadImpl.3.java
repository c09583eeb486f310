package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.Utils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    interface OnInputPinListener {
        void onInputResult(int result);

        void onSendKey(byte key);
    }

    private Timer mTimer;
    private PinControl mPinControl = null;
    private AutoIncreaseBuffer mBuffer;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardClearModeEnum mClearMode;
    private boolean mIsHaveSetPinpadLayout;
    private OnHoverListener onHoverListener = null;
    private OnInputPinListener mOnInputPinListener;

    private int inputPin(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLen);
            final int maxPinLen = pinLen[Math.max(0, pinLen.length - 1)];
            if (maxPinLen > 12 || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();

            TimerTask timerTask;
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc <= 0)
                            return;

                        if (evt_id[0] == 4 || evt_id[0] == 5) {
                            beep();
                            if (evt_id[0] == 4) {
                                // 42 = '*'
                                mBuffer.write((byte) 42);
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 42);
                            } else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                mBuffer.backspace();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 8);
                            } else {
                                mBuffer.reset();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) -2);
                            }
                            return;
                        }
                        if (evt_id[0] == 1) {
                            beep();
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            return;
                        }
                        if (evt_id[0] == 2 || evt_id[0] == 3) {
                            beep();
                            if (pinLen != null) {
                                for (int len : pinLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        LogUtils.debug("上报确认按键");
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }
                                }
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }
                            return;
                        }
                        if (evt_id[0] == 6) {
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            return;
                        }
                        mPinControl.exit_check();
                        mPinControl.hide_surface();
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7999);
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        switch (ret) {
                            case 0: // 按键成功
                                beep();
                                if (keyCode[0] == '\r') { // 回车键
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (keyCode[0] == '\30') // 取消键
                                {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    return;
                                } else if (keyCode[0] == -2) // 清除键
                                {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 8);
                                        return;
                                    }
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                    return;
                                }

                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                                break;

                            case -3:
                                break;

                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                return;
                            case -100: // 触摸键盘悬停事件
                                LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                                if (onHoverListener != null)
                                    onHoverListener.onHoverKey(keyCode[0]);
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                return;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                return;
                        }
                    }
                };
            }

            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }

        return -1;
    }

    private int inputKeyComponentSecure(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLen);

            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();

            TimerTask timerTask;
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc <= 0)
                            return;

                        if (evt_id[0] == 4 || evt_id[0] == 5) {
                            beep();
                            if (evt_id[0] == 4) {
                                // 42 = '*'
                                mBuffer.write((byte) 42);
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 42);
                            } else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                mBuffer.backspace();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 8);
                            } else {
                                mBuffer.reset();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) -2);
                            }
                            return;
                        }
                        if (evt_id[0] == 1) {
                            beep();
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            return;
                        }
                        if (evt_id[0] == 2 || evt_id[0] == 3) {
                            beep();
                            if (pinLen != null) {
                                for (int len : pinLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        LogUtils.debug("上报确认按键");
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }
                                }
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }
                            return;
                        }
                        if (evt_id[0] == 6) {
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            return;
                        }
                        mPinControl.exit_check();
                        mPinControl.hide_surface();
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7999);
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        switch (ret) {
                            case 0: // 按键成功
                                beep();
                                if (keyCode[0] == '\r') { // 回车键
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (keyCode[0] == '\30') // 取消键
                                {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    return;
                                } else if (keyCode[0] == -2) // 清除键
                                {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 8);
                                        return;
                                    }
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                    return;
                                }
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                                break;

                            case -3:
                                break;

                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                return;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                return;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                return;
                        }
                    }
                };
            }

            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }

        return -1;
    }

    private boolean isN5SModel() {
        String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", model);
        if ("N5s".equalsIgnoreCase(model)) {
            LogUtils.debug("======N5S======");
            return true;
        }
        return false;
    }


    /**
     * mac计算：数据补零至8字节整数倍，逐块异或后用MAC密钥加密
     *
     * @param keyIndex 指定的MAC密钥索引
     * @param data     所要计算MAC的数据
     * @return 计算出的64位MAC，或null
     */
    private byte[] mac9606(int keyIndex, byte[] data, DesKeyModeEnum desKeyMode) {
        if (data == null)
            return null;
        byte[] dataBlocks = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, dataBlocks, 0, data.length);

        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(dataBlocks));

        byte[] tempEcb = new byte[8];
        byte[] currentData = null;
        for (int i = 0; i < dataBlocks.length / 8; ++i) {
            currentData = Arrays.copyOfRange(dataBlocks, i * 8, i * 8 + 8);
            tempEcb = ByteUtils.xor8(tempEcb, currentData);
            if (tempEcb == null)
                return null;
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tempEcb));

        byte[] ecb = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, tempEcb, 8, desKeyMode, CalcModeEnum.ENCRYPT);
        if (ecb != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(ecb));
            return ecb;
        }

        return null;
    }

    private byte[] mac9606Sm4(int keyIndex, byte[] data) {
        if (data == null)
            return null;
        byte[] dataBlocks = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, dataBlocks, 0, data.length);

        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(dataBlocks));

        byte[] tempEcb = new byte[16];
        byte[] currentData = null;
        for (int i = 0; i < dataBlocks.length / 16; ++i) {
            currentData = Arrays.copyOfRange(dataBlocks, i * 16, i * 16 + 16);
            tempEcb = ByteUtils.xor16(tempEcb, currentData);

            if (tempEcb == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tempEcb));

        byte[] ecb = calcByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, tempEcb, 16, CalcModeEnum.ENCRYPT);
        if (ecb != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(ecb));
            byte[] result = Arrays.copyOfRange(ecb, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(result));
            return result;
        }
        return null;
    }

}
