/*
 * Runs one shared card search across several slot monitors on a single background thread. start()
 * creates the thread if none is running and registers a monitor for each requested slot. The
 * thread runs each monitor's bounded poll in RF, contact, magnetic order until a monitor reports
 * through MonitorObserver, stop() is called, or the timeout passes. On a result, every other slot
 * is closed, all registrations are cleared and that slot's listener receives the card info. On
 * timeout, every registered listener receives -3. All state changes lock on SearchCard.class.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 寻卡类
 */
class SearchCard {
    private final static String TAG = "SearchCard";

    private static SearchCard sInstance;

    private boolean mMagReaderRawData;
    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode, mFelicaRequestCode;
    // 非接读卡卡类型
    private RfCardTypeEnum readOnlyOneCardType;
    /**
     * Read directly by RfSlotMonitor: rfPowerOnTime is its poll window in ms, with 0 meaning 100
     * ms, and rfPowerOffTime, when above 0, is a sleep after each cardless window.
     */
    protected int rfPowerOnTime = 0;
    protected int rfPowerOffTime = 0;

    /**
     * Passed to each monitor that start() creates; stop() resets it to null, so it must be set
     * again before the next search.
     */
    private ExternalReader mExternalReader = null;

    private MonitorObserver mObserver;
    private MonitorThread mThread;
    /**
     * Because it is copy-on-write, the search thread can copy it and closeSlotExcept can iterate
     * it while start() adds to it from another thread, without a ConcurrentModificationException.
     */
    private List<Monitor> mAllSlotMonitor;
    /**
     * Holds every listener passed to start() and is used to deliver the timeout to all of them;
     * being a set, it notifies a listener registered for several slots once.
     */
    private HashSet<OnCardInfoListener> mAllSlotListener;

    private ComparatorRfPriority mComparatorRfPriority;

    private SearchCard() {
        mObserver = new MonitorObserver();
        mAllSlotMonitor = new CopyOnWriteArrayList<>();
        mAllSlotListener = new HashSet<>();
        mComparatorRfPriority = new ComparatorRfPriority();
    }

    /**
     * 关闭除exceptMonitor卡槽之外所有卡槽
     *
     * @param exceptMonitor 排除卡槽
     */
    private void closeSlotExcept(Monitor exceptMonitor) {
        for (Monitor monitor : mAllSlotMonitor) {
            // Matching uses equals; a null exceptMonitor closes every slot.
            if (exceptMonitor != null && monitor.equals(exceptMonitor)) {
                continue;
            }
            monitor.close();
        }
    }

    public static SearchCard getInstance() {
        synchronized (SearchCard.class) {
            if (sInstance == null) {
                sInstance = new SearchCard();
            }
        }
        return sInstance;
    }

    /**
     * 通知寻卡线程停止，并关闭卡槽
     *
     * @param exceptMonitor 排除结束的卡槽，传null表示关闭所有卡槽
     */
    private void stopExcept(Monitor exceptMonitor) {
        synchronized (SearchCard.class) {
            if (mThread != null) {
                // The flag ends the thread only at its next check, so the monitor that is
                // currently running finishes its window; the lists are cleared so a later start()
                // begins empty.
                mThread.doStop();
                mThread = null;
            }
            closeSlotExcept(exceptMonitor);
            mAllSlotListener.clear();
            mAllSlotMonitor.clear();
        }
    }

    void setExternalReader(ExternalReader externalReader) {
        this.mExternalReader = externalReader;
    }

    void setFelicaRequestCode(byte[] felicaRequestCode) {
        this.mFelicaRequestCode = felicaRequestCode;
    }

    void setFelicaSystemCode(byte[] felicaSystemCode) {
        this.mFelicaSystemCode = felicaSystemCode;
    }

    void setMagReaderRawData(boolean magReaderRawData) {
        this.mMagReaderRawData = magReaderRawData;
    }

    void setReadOnlyOneCardType(RfCardTypeEnum readOnlyOneCardType) {
        this.readOnlyOneCardType = readOnlyOneCardType;
    }

    void setSupportFelica(boolean supportFelica) {
        this.mSupportFelica = supportFelica;
    }

    public void start(HashSet<CardSlotTypeEnum> slotList, int timeout, OnCardInfoListener listener) {
        synchronized (SearchCard.class) {
            // Calling start() while a search runs keeps the existing thread and its original
            // timeout, and the new monitors join at its next pass. An empty slotList still starts
            // the thread with no monitors.
            if (mThread == null) {
                mThread = new MonitorThread(timeout);
                mThread.start();
            } else {
                LogUtils.warn("寻卡线程已开启");
            }

            for (CardSlotTypeEnum slotType : slotList) {
                mAllSlotListener.add(listener);
                Monitor monitor = SlotMonitorFactory.create(mObserver, slotType, listener, mExternalReader, mSupportFelica, mFelicaSystemCode, mFelicaRequestCode, readOnlyOneCardType, mMagReaderRawData);
                mAllSlotMonitor.add(monitor);
            }
        }
    }

    public void stop() {
        mExternalReader = null;
        stopExcept(null);
    }

    /**
     * 寻卡线程，根据传入的timeout判断是否超时
     */
    private class MonitorThread extends Thread {
        private int mTimeout; // 超时时间 单位：秒
        private final long mCurrTime; // 开启寻卡时间
        private volatile boolean mStopFlag = false;
        private List<Monitor> monitorListCopy;

        MonitorThread(int timeoutSec) {
            mTimeout = timeoutSec;
            mCurrTime = System.currentTimeMillis();
            monitorListCopy = new ArrayList<>();
        }

        void doStop() {
            mStopFlag = true;
        }

        @Override
        public void run() {
            LogUtils.debug("寻卡线程开启");

            while (!mStopFlag) {

                // Only the size is compared, so monitors added by start() are picked up on the
                // next pass; re-sorting keeps RF first.
                if (monitorListCopy.size() != mAllSlotMonitor.size()) {
                    monitorListCopy.clear();
                    monitorListCopy.addAll(mAllSlotMonitor);
                    Collections.sort(monitorListCopy, mComparatorRfPriority);
                }

                for (Monitor monitor : monitorListCopy) {
                    // Each run() blocks for its own poll window. A result reported inside it calls
                    // stopExcept on this same thread, which sets mStopFlag, and the check right
                    // after catches it.
                    monitor.run();
                    if (mStopFlag) {
                        monitorListCopy.clear();
                        return;
                    }
                }

                SystemClock.sleep(10);

                // mTimeout is in seconds and is checked only after a full pass, so 0 or below
                // searches until stopped; for example, 30 ends the search after more than 30000
                // ms.
                if (mTimeout > 0 && System.currentTimeMillis() - mCurrTime > mTimeout * 1000) {
                    monitorListCopy.clear();
                    notifyAllListenerTimeout();
                    return;
                }
            }
        }

        /**
         * 通知所有的监听者寻卡超时
         */
        private void notifyAllListenerTimeout() {
            LogUtils.debug("寻卡超时");
            // Listeners are copied under the lock first because stop() clears the set; each copy
            // then receives -3 with null card info, outside the lock. A search stopped during its
            // last pass ends here, leaving any search started since alone.
            HashSet<OnCardInfoListener> listenerSet;
            synchronized (SearchCard.class) {
                if (mStopFlag) {
                    return;
                }
                listenerSet = new HashSet<>(mAllSlotListener);
                SearchCard.this.stop();
            }
            Iterator<OnCardInfoListener> it = listenerSet.iterator();
            while (it.hasNext()) {
                it.next().onCardInfo(-3, null);
            }
        }
    }

    /**
     * 卡槽信息接收
     */
    private class MonitorObserver implements SlotMonitorListener {

        @Override
        public void onResult(Monitor monitor, SlotResult slotResult) {
            LogUtils.debug("收到寻卡结果");
            synchronized (SearchCard.class) {
                LogUtils.debug("关闭其它卡槽");
                // The reporting monitor is not closed, and its listener is called while the lock
                // is still held, on the search thread.
                stopExcept(monitor);
                slotResult.getListener().onCardInfo(slotResult.getRetCode(), slotResult.getCardInfoEntity());
            }
        }
    }

    static class ComparatorRfPriority implements Comparator<Monitor> {

        @Override
        public int compare(Monitor o1, Monitor o2) {
            return Integer.compare(priority(o1), priority(o2));
        }

        // 非接优先，其次接触，再次磁条
        private static int priority(Monitor monitor) {
            if (monitor instanceof RfSlotMonitor) {
                return 1;
            }
            if (monitor instanceof IccSlotMonitor) {
                return 2;
            }
            if (monitor instanceof MscSlotMonitor) {
                return 3;
            }
            return 4;
        }
    }

}
