/*
 * Searches for a contactless card on either an attached external reader or the built-in RF slot
 * through the Ddi native calls, using one bounded polling window per run() call. The constructor
 * resets the chosen reader. run() opens and powers on the slot when needed, then polls its status
 * until a card is found or the window ends. close() powers the slot back down. When a card is
 * detected, run() fills the shared CardInfoEntity and hands it to the SlotMonitorListener with
 * code 0. SearchCard's thread calls run() repeatedly, and run() reads its rfPowerOnTime and
 * rfPowerOffTime settings.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.xinguodu.ddiinterface.Ddi;

/**
 * 非接触卡槽监视器
 */
class RfSlotMonitor implements Monitor {

    /**
     * 结果监听
     */
    private final SlotMonitorListener mObserver;
    /**
     * Checked for null only before the multiple-card callback; it is passed into every SlotResult
     * as it is.
     */
    private OnCardInfoListener mListener;
    /**
     * One entity is reused, and its fields are overwritten on each detection instead of a new
     * entity being built.
     */
    private final CardInfoEntity mCardInfo;

    /**
     * 标志位，非接卡槽是否已打开
     */
    private boolean mIsRfOpen = false;

    /**
     * Non-null only in OUTER mode; run() and close() branch on mReaderTypeEnum and use this reader
     * only in that branch.
     */
    private ExternalReader mExternalReader = null;
    private ReaderTypeEnum mReaderTypeEnum = ReaderTypeEnum.INNER;

    /**
     * 支持felica卡查找
     */
    private boolean mSupportFelica;
    /**
     * Applied to the slot before each power-on only when mSupportFelica is true; only the first
     * byte of mFelicaRequestCode is sent.
     */
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;

    // 非接读卡卡类型
    private RfCardTypeEnum readOnlyOneCardType;

    /**
     * An external reader selects OUTER mode: the reader is powered off and the external pin pad is
     * switched into its peripheral mode, and the beep and LED are set only if that switch returns
     * 0. Otherwise the internal RF slot is closed, so the first run() starts from a closed slot
     * with mIsRfOpen false.
     */
    RfSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, ExternalReader externalReader, boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode, RfCardTypeEnum rfCardType) {
        mListener = listener;
        mSupportFelica = supportFelica;
        mFelicaSystemCode = felicaSystemCode;
        mFelicaRequestCode = felicaRequestCode;
        readOnlyOneCardType = rfCardType;
        mCardInfo = new CardInfoEntity();
        mObserver = observer;

        if (externalReader != null) {
            mExternalReader = externalReader;
            mReaderTypeEnum = ReaderTypeEnum.OUTER;
            mExternalReader.powerOff();
            LogUtils.debug("开启外置读卡器非接卡槽寻卡");

            ExtPinPad extPinpad = APIProxy.getDeviceEngine(null).getExtPinPad();
            int ret_changemode = extPinpad.extPinPadChangeMode(true);
            LogUtils.debug("设置外设模式结果：{}", ret_changemode);
            if (ret_changemode == 0) {
                LogUtils.debug("isBeep:{}", CardReaderImpl.isBeep);
                if (CardReaderImpl.isBeep) {
                    extPinpad.beep(true);
                }
                extPinpad.setLedLight(true, false, false, false);
            }
        } else { // 只有在使用内置刷卡器时才关闭非接
            LogUtils.debug("======关闭非接卡槽前======");
            Ddi.ddi_rf_close();
            LogUtils.debug("======关闭非接卡槽后======");
        }

        LogUtils.debug("开启非接卡槽寻卡");
    }

    /**
     * 根据非接读卡卡类型取上电类型：1 寻A卡，2 寻B卡，3 寻A卡和B卡，4 同时寻felica卡
     *
     * @return 上电类型
     */
    private int rfPowerOnCardType() {

        // A fixed card type overrides everything: TYPE_A_CPU gives 1, TYPE_B_CPU gives 2 and
        // FELICA gives 4. Any other value falls through to the default of 3, or 4 when FeliCa
        // support is on; for example, a null type with mSupportFelica true yields 4.
        if (readOnlyOneCardType != null) {
            switch (readOnlyOneCardType) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
                default:
                    break;
            }
        }
        int cardType = 3;
        if (mSupportFelica) {
            cardType = 4;
        }

        LogUtils.debug("rfPowerOnCardType {}", cardType);
        return cardType;
    }

    @Override
    public void close() {
        // The shared power-on flag is cleared first, then whichever reader this monitor owns is
        // shut down.
        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        LogUtils.debug("非接卡槽关闭");
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            mExternalReader.powerOff();
        } else {
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        }
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        int rfStatus = 0;

        // 不设置超时时间值，默认100ms进入上电
        int rfPowerOnTime = SearchCard.getInstance().rfPowerOnTime;
        // Each call polls for at most timeout ms, which is rfPowerOnTime when set and 100 ms
        // otherwise; the caller repeats the call to cover the overall search time.
        int timeout = rfPowerOnTime == 0 ? 100 : rfPowerOnTime;

        while (System.currentTimeMillis() - time <= timeout) {
            // 外置读卡器寻卡
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                byte[] atr = new byte[16];
                // The external reader is polled with a 500 argument and a 16-byte buffer; any
                // nonzero return just retries until the window closes.
                int ret = mExternalReader.powerOn(500, atr);
                if (ret == 0) {
                    LogUtils.debug("OUTER PINPAD Start poweron RF card ");
                    mExternalReader.active();
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                    // The card type byte is taken from the buffer position given by the buffer's
                    // first byte.
                    mCardInfo.rfCardType = CardUtils.getRfCardType(atr[atr[0]]);
                    mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                    mCardInfo.isICC = true;
                    mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
                    return;
                }
                continue;
            }

            // 非接卡槽未打开时才打开并上电
            if (!mIsRfOpen) {
                long opentime = System.currentTimeMillis();
                LogUtils.debug("=====非接卡槽打开前=====");
                int openRet = Ddi.ddi_rf_open();
                LogUtils.debug("=====非接卡槽打开后=====");
                // A return of -3 is handled like success and goes on to power-on; other negative
                // values skip power-on for this pass, but mIsRfOpen is still set below.
                if (openRet < 0 && openRet != -3) {
                    LogUtils.debug("ddi_rf_open ret:{}", openRet);
                } else {
                    // 开启底层自动激活
                    byte[] passivateFlag = {1};
                    byte[] cidBuff = new byte[1];
                    int[] cardType = new int[1];
                    // A 0 result from this ioctl marks the RF slot as powered in
                    // PowerOnStatusKeeper before the explicit power-on.
                    if (0 == Ddi.ddi_rf_ioctl_for_java(0x0010, 1, passivateFlag, cardType, cidBuff)) {
                        LogUtils.debug("底层自动激活成功，自动上电");
                        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                    }

                    // The FeliCa codes are set before ddi_rf_poweron is called.
                    if (mSupportFelica) {
                        if (mFelicaSystemCode != null) {
                            Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                        }

                        if (mFelicaRequestCode != null) {
                            Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                        }
                    }
                    int powerOnRet = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                    LogUtils.debug("ddi_rf_poweron ret:{}", powerOnRet);
                }

                if (!Build.MODEL.equals("G870")) {
                    mIsRfOpen = true;
                }

                // The open and power-on time is added to the window only when rfPowerOnTime is
                // configured; for example, a 200 ms window with 50 ms spent opening gives 250 ms
                // of polling.
                if (rfPowerOnTime > 0) {
                    long opencosttime = System.currentTimeMillis() - opentime;
                    timeout += opencosttime;
                    LogUtils.debug("上电耗时：{}  SearchTimeout:{}", opencosttime, timeout);
                }
            }

            // Statuses 0 and 1 keep polling; status 2 reports multiple cards to the listener and
            // keeps polling without a result.
            rfStatus = Ddi.ddi_rf_get_status();

            // 大于1 表示检测到了非接卡。 = 2 多卡。
            if (rfStatus > 1) {
                LogUtils.debug("ddi_rf_get_status result:{}", rfStatus);
                if (rfStatus == 2) {
                    if (mListener != null) mListener.onMultipleCards();
                } else {
                    RfCardTypeEnum rfCardTypeEnum = null;
                    // Statuses 3, 4 and 7 map directly to a card type. Any other status reads the
                    // SAK byte and derives the type from it, leaving rfCardType null if that read
                    // fails.
                    switch (rfStatus) {
                        case 3:
                            rfCardTypeEnum = RfCardTypeEnum.TYPE_A_CPU;
                            break;
                        case 4:
                            rfCardTypeEnum = RfCardTypeEnum.TYPE_B_CPU;
                            break;
                        case 7:
                            rfCardTypeEnum = RfCardTypeEnum.FELICA;
                            break;
                        default:
                            byte[] sak = new byte[1];
                            int sakRet = Ddi.ddi_rf_ioctl_Sak(sak);
                            LogUtils.error("ddi_rf_ioctl_Sak ret:{}", sakRet);
                            if (sakRet == 0) {
                                rfCardTypeEnum = CardUtils.getRfCardType(sak[0]);
                            }
                            break;
                    }
                    mCardInfo.rfCardType = rfCardTypeEnum;
                    mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                    mCardInfo.isICC = true;
                    mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
                    return;
                }
            }
        }

        // After a window with no card, this one model always powers off and closes the slot, so
        // the next run() reopens it.
        if (Build.MODEL.equals("G870")) {
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("非接卡槽关闭");
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
        }

        // 公交卡逻辑：关闭非接卡槽后休眠rfPowerOffTime毫秒
        if (SearchCard.getInstance().rfPowerOffTime > 0) {
            LogUtils.debug("公交卡逻辑，非接卡槽关闭，睡眠{}ms", SearchCard.getInstance().rfPowerOffTime);
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
            try {
                Thread.sleep(SearchCard.getInstance().rfPowerOffTime);
            } catch (InterruptedException e) {
                LogUtils.error("Thread sleep error", e);
            }
        }
    }
}
