/*
 * Polls the magnetic stripe reader for a swipe and turns the raw track buffers and packed status
 * word into a CardInfoEntity for the observer. The constructor resets the reader. Each run call
 * reads once and takes one of several paths: a P2PE read is handled by P2PEUtils; a failed swipe
 * only notifies the listener; a real swipe fills track text, card number, expiry and per-track
 * error fields. Every reported result closes the slot first and carries 0 or -5999.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

class MscSlotMonitor implements Monitor {

    private final SlotMonitorListener mObserver;
    /**
     * Created once and reused on every run call, so fields set by an earlier call stay until
     * overwritten.
     */
    private final CardInfoEntity mCardInfo;
    private final OnCardInfoListener mListener;
    /**
     * Static, so the last constructed monitor's setting applies to every instance.
     */
    private static Boolean mMagReaderRawData;


    MscSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, boolean magReaderRawData) {
        mListener = listener;
        mCardInfo = new CardInfoEntity();

        // Close, open and clear in that order restart the reader and drop any swipe read before
        // this monitor existed.
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();
        mMagReaderRawData = magReaderRawData;
        mObserver = observer;

        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void close() {
        LogUtils.debug("磁条卡槽关闭");
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }

    @Override
    public void run() {
        //检查是否刷卡
        byte[] tk1 = new byte[512];
        byte[] tk2 = new byte[512];
        byte[] tk3 = new byte[512];
        int result, i;

        result = Ddi.ddi_mag_read(tk1, tk2, tk3);
        // The result packs the swipe flag in bits 24-31 and three status bytes below it. For
        // example, 0x00010000 gives swipe 0x00 and tk1Status 0x01, which later sets tk1ErrInfo to
        // READ_ERROR. Any negative result has 0xFF in the top byte, so it never counts as a swipe
        // by itself.
        LogUtils.debug("ddi_mag_read return result:{}", result);

        //各磁道状态及刷卡标志
        byte tk1Status = (byte) ((result >> 16) & 0x000000FF);
        byte tk2Status = (byte) ((result >> 8) & 0x000000FF);
        byte tk3Status = (byte) (result & 0x000000FF);
        byte swipe = (byte) ((result >> 24) & 0x000000FF);

        //判断是否使用了磁条卡P2PE
        if (result == -40) {
            // -40 means card data must come from P2PEUtils rather than the track buffers. Either
            // way the slot is closed before reporting: 0 with the P2PE entity on success, or -5999
            // with mCardInfo when P2PE mode is off or returns null.
            LogUtils.debug("ddi_mag_read return P2PE");
            //处理磁条卡P2PE
            if (P2PEUtils.isP2PEMode()) {
                LogUtils.debug("Start Mag-stripe P2PE Process");
                CardInfoEntity cardinfo = P2PEUtils.processP2PEGetCardData(P2PECardEntryModeEnum.MODE_MSR, null);
                if (null != cardinfo) {
                    //关闭磁条卡槽
                    close();
                    mObserver.onResult(this, new SlotResult(0, cardinfo, mListener));
                    return;
                }
                LogUtils.debug("================P2PE process failed=================");
            } else {
                LogUtils.debug("================Do not support P2PE=================");
            }
            //关闭磁条卡槽
            close();
            mObserver.onResult(this, new SlotResult(-5999, mCardInfo, mListener));
            return;
        } else if (result == -8) {
            //刷卡检测失败
            if (null != mListener) {
                // Only the listener hears of this; no result goes to the observer, and the slot
                // stays open for the next run.
                mListener.onSwipeIncorrect();
            }
            return;

        } else if (swipe != (byte) 0xFF || (result == -41 || result == -16) && P2PEUtils.isP2PEMode()) {//检测到刷卡

            // && binds tighter than ||, so any real swipe counts, while -41 and -16 count only in
            // P2PE mode. Any other negative result returns with no callback.
            mCardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;
            if (P2PEUtils.isP2PEMode()) {
                //保存是否是cardbin信息
                if (result == -41 || result == -16) {
                    LogUtils.debug("================Cardbin or APP whitelist=================");
                    //保存是否是cardbin信息
                    if (result == -41) {
                        LogUtils.debug("================PAN in Cardbin file=================");
                        mCardInfo.setInCardBin(true);
                    }
                    // -41 has 0xFF, 0xFF and 0xD7 in its three status bytes (-16: 0xFF, 0xFF,
                    // 0xF0); clearing them keeps these from being mapped to track errors below.
                    tk1Status = 0x00;
                    tk2Status = 0x00;
                    tk3Status = 0x00;
                }

                if (P2PEUtils.isAppInWhitelist()) {
                    LogUtils.debug("================App in Whitelist=================");
                    mCardInfo.setAppInSredWhiteList(true);
                }
            }
            //获取磁道数据
            for (i = 0; i < tk1.length; i++) {
                if (tk1[i] == 0x00) {
                    break;
                }
            }
            if (i > 0) {
                byte[] leftcopy = Arrays.copyOfRange(tk1, 0, i);
                mCardInfo.tk1 = ByteUtils.asciiByteArray2String(leftcopy);
            }

            for (i = 0; i < tk2.length; i++) {
                if (tk2[i] == 0x00) {
                    break;
                }
            }
            if (i > 0) {
                byte[] leftcopy = Arrays.copyOfRange(tk2, 0, i);
                mCardInfo.tk2 = ByteUtils.asciiByteArray2String(leftcopy);
            }

            for (i = 0; i < tk3.length; i++) {
                if (tk3[i] == 0x00) {
                    break;
                }
            }
            if (i > 0) {
                byte[] leftcopy = Arrays.copyOfRange(tk3, 0, i);
                mCardInfo.tk3 = ByteUtils.asciiByteArray2String(leftcopy);
            }

            //解析主账号和卡有效期
            if (!mMagReaderRawData) {
                // When raw data is requested, this whole parse and error mapping is skipped and
                // only the track strings are filled. Otherwise the card number is the Track 2 text
                // before '=', or before 'D'/'d' when no '=' appears past the first character. For
                // example, "1234567890123456=2512..." gives "1234567890123456". Track 2 of 13
                // characters or fewer is not parsed.
                if (mCardInfo.getTk2() != null && mCardInfo.getTk2().length() > 13) {
                    int index;
                    index = mCardInfo.getTk2().indexOf("=");
                    if (index <= 0) {
                        index = mCardInfo.getTk2().toUpperCase().indexOf("D");
                        if (index > 0) {
                            mCardInfo.cardNo = mCardInfo.getTk2().substring(0, index);
                        }
                    } else {
                        mCardInfo.cardNo = mCardInfo.getTk2().substring(0, index);
                    }
                }

                // Expiry and service code come only from Track 2; Track 3 is consulted only to set
                // isICC when Track 2 is empty.
                if (!TextUtils.isEmpty(mCardInfo.getTk2())) {
                    mCardInfo.expiredDate = TrackUtils.getExpiredDate(mCardInfo.getTk2());
                    mCardInfo.serviceCode = TrackUtils.getServiceCode(mCardInfo.getTk2());
                    mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk2());
                } else if (!TextUtils.isEmpty(mCardInfo.getTk3())) {
                    mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk3());
                }

                // Status byte 0x01, 0x03, 0x04 or 0x05 maps to a specific enum value, and any
                // other nonzero byte becomes OTHER_ERROR, in the error field of the same track.
                if (tk1Status != 0) {
                    switch (tk1Status) {
                        case 0x01:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 0x03:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 0x04:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 0x05:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }

                if (tk2Status != 0) {
                    switch (tk2Status) {
                        case 0x01:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 0x03:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 0x04:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 0x05:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }

                if (tk3Status != 0) {
                    switch (tk3Status) {
                        case 0x01:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;
                            break;
                        case 0x03:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.PARITY_ERROR;
                            break;
                        case 0x04:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.LRC_ERROR;
                            break;
                        case 0x05:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.NO_STRIPE;
                            break;
                        default:
                            mCardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR;
                            break;
                    }
                }
            }

            // Any track error field that is set, including one kept from an earlier run, turns the
            // result into -5999; the track data is still delivered.
            int errCode = 0;
            if (mCardInfo.getTk1ErrInfo() != null || mCardInfo.getTk2ErrInfo() != null || mCardInfo.getTk3ErrInfo() != null) {
                errCode = -5999;
            }

            //关闭磁条卡槽
            close();
            // The slot is closed before the observer hears of the swipe; only the constructor
            // opens it again.
            mObserver.onResult(this, new SlotResult(errCode, mCardInfo, mListener));//回调
        }
    }
}
