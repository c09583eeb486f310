/*
 * Watches the first IC card slot for an inserted card. The constructor reopens the slot, and each
 * run call polls its status once. When a card is present, run hands the observer a result carrying
 * this monitor, the card info and the caller's listener. close releases the slot.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

class IccSlotMonitor implements Monitor {

    private final SlotMonitorListener mObserver;
    private final CardInfoEntity mCardInfo;
    private final int mFactSlotNo;
    private OnCardInfoListener mListener;


    IccSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener) {
        mListener = listener;
        mFactSlotNo = CardUtils.getFactSlotNo(CardSlotTypeEnum.ICC1);
        mCardInfo = new CardInfoEntity();

        // Closing before opening resets the slot even if an earlier user left it open.
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", Ddi.ddi_iccpsam_close(mFactSlotNo));
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_open ret, {}", Ddi.ddi_iccpsam_open(mFactSlotNo));

        mObserver = observer;
        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void close() {
        LogUtils.debug("IC卡糟关闭");
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", Ddi.ddi_iccpsam_close(mFactSlotNo));
    }

    @Override
    public void run() {
        //检查IC卡是否插入
        if (Ddi.ddi_iccpsam_get_status(mFactSlotNo) > 1) {//检测到卡
            mCardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            mCardInfo.isICC = true;
            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));//回调
        }
    }
}
