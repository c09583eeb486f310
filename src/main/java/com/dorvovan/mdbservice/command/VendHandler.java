/*
 * Builds the reply to every command whose low four bits are 2. It checks a fixed list of pending
 * conditions in priority order, and the first one found decides the single reply; most flags are
 * cleared as they are answered. The conditions are raised elsewhere in the shared singletons
 * StatusFlags, TransactionState, FlagStore and DeviceConfig, and most replies are also saved with
 * setExtraBytes. setup must run before handle, which may move the status to SESSION_IDLE, ENABLE
 * or INACTIVE. The new value is read back through getStatus.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.ReportType;
import com.dorvovan.mdbservice.constant.TransResult;
import com.dorvovan.mdbservice.constant.VendResult;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;

public class VendHandler implements CommandHandler {
    private PaymentCallback vendCallback;
    private CompletionCallback sessionCallback;
    private int retries = 0;
    /**
     * Copy of the status passed to setup; handle updates it and getStatus returns the latest
     * value.
     */
    private DeviceStatus status;

    @Override
    public void setup(Frame request, PaymentCallback callback, CompletionCallback notify, DeviceStatus status) {
        this.status = status;
        vendCallback = callback;
        sessionCallback = notify;
    }

    @Override
    public boolean accepts(byte command) {
        // Only the low nibble is compared, so both 0x12 and 0x32 are accepted but 0x14 is not.
        return (command & 0x0F) == 2;
    }

    @Override
    public byte[] handle() {
        byte[] result = {0};

        // A begin-session request is raised once per session. isSessionRequested stays true until
        // a trade result, a session cancel or a revalue command clears it, and until then a pending
        // flag is left set and ignored here.
        if (StatusFlags.getInstance().getBeginSessionPending() && !FlagStore.getInstance().isSessionRequested()) {
            LogHelper.logInfo("[*deviceStatus:{} isInSession:{}]", status, TransactionState.getInstance().getInSession());
            if (status == DeviceStatus.ENABLE) {
                StatusFlags.getInstance().setBeginSessionPending(false);
                status = DeviceStatus.SESSION_IDLE;
                result = MessageBuilder.buildBeginSessionRequest();
                TransactionState.getInstance().setExtraBytes(result);
                FlagStore.getInstance().setSessionRequested(true);
                // The cancel-session branch below sends a cancel request only while this is true,
                // so a cancel can follow only a granted begin-session reply.
                TransactionState.getInstance().setInSession(true);
                try {
                    sessionCallback.onComplete(ReportType.BEGIN_SESSION.ordinal(), true, "success");
                } catch (RemoteException e) {
                    LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                }
                return result;
            } else {
                StatusFlags.getInstance().setBeginSessionPending(false);
                try {
                    sessionCallback.onComplete(ReportType.BEGIN_SESSION.ordinal(), false,
                            String.format("Cashless device in the %s status", status));
                } catch (RemoteException e) {
                    LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                }
            }
        }

        // These six flags are one-shot: each is cleared before its reply is built. When several
        // are set at once, the earlier check wins and the rest wait for later calls.
        if (StatusFlags.getInstance().getRevalueApprovedPending()) {
            StatusFlags.getInstance().setRevalueApprovedPending(false);
            result = MessageBuilder.buildRevalueApproved();
            TransactionState.getInstance().setExtraBytes(result);
            return result;
        }

        if (StatusFlags.getInstance().getRevalueLimitPending()) {
            StatusFlags.getInstance().setRevalueLimitPending(false);
            result = MessageBuilder.buildLimitRequest();
            TransactionState.getInstance().setExtraBytes(result);
            return result;
        }

        if (StatusFlags.getInstance().getRevalueDeniedPending()) {
            StatusFlags.getInstance().setRevalueDeniedPending(false);
            result = MessageBuilder.buildRevalueDenied();
            TransactionState.getInstance().setExtraBytes(result);
            return result;
        }

        if (StatusFlags.getInstance().getSetupReplyPending()) {
            StatusFlags.getInstance().setSetupReplyPending(false);
            // Unlike the three replies above, this one and the next two are not saved with
            // setExtraBytes.
            result = MessageBuilder.buildSetupCommandWithLevel();
            return result;
        }

        if (StatusFlags.getInstance().getPeripheralIdPending()) {
            StatusFlags.getInstance().setPeripheralIdPending(false);
            result = MessageBuilder.buildPeripheralId();
            return result;
        }

        if (StatusFlags.getInstance().getDiagnosticsPending()) {
            StatusFlags.getInstance().setDiagnosticsPending(false);
            result = MessageBuilder.buildDiagnosticsResponse();
            return result;
        }

        // Sets the status back to ENABLE, re-enables sessions and returns the default single zero
        // byte. getFinished is not cleared in this method, so this branch is taken on every call
        // while it stays true.
        if (TransactionState.getInstance().getFinished()) {
            if (vendCallback != null) {
                try {
                    vendCallback.onCodeReceived(VendResult.VEND_END_SESSION.ordinal());
                } catch (RemoteException re) {
                    LogHelper.logFiltered("error:{}", re.getMessage());
                }
            }
            status = DeviceStatus.ENABLE;
            TransactionState.getInstance().setFinished(false);
            MessageBuilder.setSessionEnabled(true);
            return result;
        }

        // Sends one reset request while initDone is false, and setJustResetSent blocks repeats.
        // ResetHandler clears initDone, and ReaderHandler sets it again on enable.
        if (!StatusFlags.getInstance().getInitDone() && !FlagStore.getInstance().isJustResetSent()) {
            FlagStore.getInstance().setJustResetSent(true);
            result = MessageBuilder.buildJustResetRequest();
            status = DeviceStatus.INACTIVE;
            return result;
        }

        //是否有交易结果信号
        final TransResult transResult = TransactionState.getInstance().getTransResult();
        // The result is consumed by resetting it to TRADE_UNKNOWN first. If no payment is marked,
        // it is dropped and the default reply is returned.
        if (transResult != TransResult.TRADE_UNKNOWN) {
            TransactionState.getInstance().setTransResult(TransResult.TRADE_UNKNOWN);
            if (TransactionState.getInstance().getPaid()) {
                LogHelper.logInfo("[*isEnableAlwaysIdle:{}]", DeviceConfig.getInstance().getAlwaysIdle());
                FlagStore.getInstance().setSessionRequested(false);
                switch (transResult) {
                    case TRADE_FAILURE: {
                        // A failure produces a reply only in VEND status. Only this case clears
                        // the paid flag and moves to SESSION_IDLE.
                        if (status == DeviceStatus.VEND) {
                            result = new byte[]{0x06, 0x06};
                            TransactionState.getInstance().setExtraBytes(result);
                            status = DeviceStatus.SESSION_IDLE;
                            TransactionState.getInstance().setPaid(false);
                            LogHelper.logInfo("[*RETURN VEND_DENIED:{}]", ByteUtils.byteArray2HexString(result));

                            try {
                                sessionCallback.onComplete(ReportType.TRADE_RESULT.ordinal(), true, "success");
                            } catch (RemoteException e) {
                                LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                            }

                            // When getAlwaysIdle is false, error code 2 and a fresh start time arm
                            // the session-complete timer checked at the end of handle.
                            if (!DeviceConfig.getInstance().getAlwaysIdle()) {
                                TransactionState.getInstance().setErrorCode(2);
                                MessageBuilder.setStartTime(System.currentTimeMillis());
                            }
                        }
                    }
                    break;
                    case TRADE_SUCCESS: {
                        // Success leaves the status and the paid flag unchanged; it only builds
                        // the reply and reports the result.
                        if (status == DeviceStatus.VEND) {
                            LogHelper.logInfo("[*RETURN VEND_APPROVED]");
                            // The amount width comes from the value ReaderHandler stores through
                            // setMonetaryFormat: 1 gives 4 bytes, else 2. With 2, the reply is
                            // 0x05, two price bytes and a checksum over the first three, four
                            // bytes in all. With 4, it is six bytes.
                            int authorizedSize = DeviceConfig.getInstance().getMonetaryFormat() == 1 ? 4 : 2;
                            byte[] approvedData = new byte[1 + authorizedSize];
                            approvedData[0] = 0x05;
                            byte[] priceBytes = TransactionState.getInstance().getCmdBytes();
                            // A missing or empty price leaves the amount bytes zero. A non-empty
                            // array must hold at least authorizedSize bytes, or arraycopy throws.
                            if (priceBytes != null && priceBytes.length > 0) {
                                System.arraycopy(priceBytes, 0, approvedData, 1, authorizedSize);
                            }
                            result = new byte[approvedData.length + 1];
                            System.arraycopy(approvedData, 0, result, 0, approvedData.length);
                            result[result.length - 1] = MessageBuilder.calculateChecksum(approvedData);

                            LogHelper.logInfo("[*VEND_APPROVED respond:{}]", ByteUtils.byteArray2HexString(result));
                            TransactionState.getInstance().setExtraBytes(result);

                            try {
                                sessionCallback.onComplete(ReportType.TRADE_RESULT.ordinal(), true, "success");
                            } catch (RemoteException e) {
                                LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                            }
                        }
                    }
                    break;
                    // Cancel replies in any status and, unlike the other two cases, does not call
                    // sessionCallback.
                    case TRADE_CANCEL: {
                        LogHelper.logInfo("[*RETURN SESSION_CANCEL_REQUEST]");
                        byte[] sessionCancelRequest = new byte[]{0x04, 0x04};
                        result = sessionCancelRequest;
                        if (!DeviceConfig.getInstance().getAlwaysIdle()) {
                            TransactionState.getInstance().setErrorCode(3);
                            MessageBuilder.setStartTime(System.currentTimeMillis());
                        }
                        TransactionState.getInstance().setExtraBytes(sessionCancelRequest);

                    }
                    break;
                }
            }
            return result;
        }
        // A cancel-session flag becomes a cancel request only after a begin-session reply has set
        // getInSession. Otherwise the flag is cleared, a failure is reported and handling
        // continues.
        if (StatusFlags.getInstance().getCancelSessionPending()) {
            LogHelper.logInfo("[*deviceStatus:{} isInSession:{}]", status, TransactionState.getInstance().getInSession());
            if (TransactionState.getInstance().getInSession()) {
                result = MessageBuilder.buildSessionCancelRequest();
                StatusFlags.getInstance().setCancelSessionPending(false);
                FlagStore.getInstance().setSessionRequested(false);
                if (!DeviceConfig.getInstance().getAlwaysIdle()) {
                    TransactionState.getInstance().setErrorCode(3);
                    MessageBuilder.setStartTime(System.currentTimeMillis());
                }

                TransactionState.getInstance().setExtraBytes(result);

                try {
                    sessionCallback.onComplete(ReportType.CANCEL_SESSION_REQUEST.ordinal(), true, "success");
                } catch (RemoteException e) {
                    LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                }

                return result;
            } else {
                StatusFlags.getInstance().setCancelSessionPending(false);
                try {
                    sessionCallback.onComplete(ReportType.CANCEL_SESSION_REQUEST.ordinal(), false,
                            String.format("Cashless device in the %s status isInSession:%s", status, TransactionState.getInstance().getInSession()));
                } catch (RemoteException e) {
                    LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
                }
            }
        }

        //按键选择
        if ((status.ordinal() == DeviceStatus.ENABLE.ordinal() || status.ordinal() == DeviceStatus.SESSION_IDLE.ordinal()) &&
                TransactionState.getInstance().getProduct() != null && TransactionState.getInstance().getProduct().getSold()) {
            // A selection is served only in ENABLE or SESSION_IDLE, and clearing
            // the sold flag first makes it a single request.
            TransactionState.getInstance().getProduct().setSold(false);
            LogHelper.logInfo("[*SELECTION REQUEST]");
            return MessageBuilder.buildSelectionRequest();
        }

        // With getAlwaysIdle true, ENABLE moves straight to SESSION_IDLE without sending anything,
        // and this call still returns the default reply.
        if (status == DeviceStatus.ENABLE && DeviceConfig.getInstance().getAlwaysIdle()) {
            LogHelper.logInfo("CHANGE TO SESSION_IDLE STATUS");
            status = DeviceStatus.SESSION_IDLE;
        }

        //交易异常
        if (TransactionState.getInstance().getPaid()) {
            // While paid, a waitEndSessionTime from 5 to 100 is a limit in seconds. With 10, once
            // more than 10000 ms have passed since the start time, TRADE_FAILURE is queued for the
            // trade-result branch on a later call. The long cast keeps the product from
            // overflowing int.
            if (DeviceConfig.getInstance().getWaitEndSessionTime() >= 5 && DeviceConfig.getInstance().getWaitEndSessionTime() <= 100) {
                MessageBuilder.setLastSyncTime(System.currentTimeMillis());
                if (MessageBuilder.getLastSyncTime() - MessageBuilder.getStartTime() > (long) DeviceConfig.getInstance().getWaitEndSessionTime() * 1000) {
                    TransactionState.getInstance().setTransResult(TransResult.TRADE_FAILURE);
                    MessageBuilder.setLastSyncTime(MessageBuilder.getStartTime());
                }
            }
        }

        // Once an error code is set, getSessionCompleteDelay is a limit in seconds before a virtual
        // session complete is queued. For example, 30 allows 30000 ms after the start time, and 0
        // skips the check.
        if (TransactionState.getInstance().getErrorCode() != 0 && DeviceConfig.getInstance().getSessionCompleteDelay() > 0) {
            MessageBuilder.setLastSyncTime(System.currentTimeMillis());
            long delayMillis = (long) DeviceConfig.getInstance().getSessionCompleteDelay() * 1000;
            if (MessageBuilder.getLastSyncTime() - MessageBuilder.getStartTime() > delayMillis) {
                StatusFlags.getInstance().setVirtualSessionCompletePending(true);

            }
        }

        return result;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
