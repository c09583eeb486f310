/*
 * Handles commands whose low four bits are 5, and the value from getChecksum selects a revalue
 * request (0) or a limit request (1). Any other value returns null. getRevalueApproved chooses
 * approval or denial. When getRespondAckFirst is true, the answer is deferred: a flag is set, and
 * VendHandler sends the matching reply on a later poll. Otherwise the reply is built now, though
 * getRespondInSp reduces it to a single zero byte.
 */
package com.dorvovan.mdbservice.command;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;

public class RevalueHandler implements CommandHandler {
    private Frame request;
    private DeviceStatus status;

    @Override
    public void setup(Frame request, PaymentCallback callback, CompletionCallback notify, DeviceStatus status) {
        this.request = request;
        this.status = status;
    }

    @Override
    public boolean accepts(byte command) {
        return (command & 0x0F) == 5;
    }

    @Override
    public byte[] handle() {
        // Level 1, set by ReaderHandler from the FEATURE_LEVEL preference, skips revalue entirely
        // and leaves even the session-requested flag untouched.
        if (DeviceConfig.getInstance().getFeatureLevel() == 1) {
            return new byte[]{0};
        }

        // Clearing this lets VendHandler raise a new begin-session request later.
        FlagStore.getInstance().setSessionRequested(false);

        byte[] respond = null;
        // Same amount width as VendHandler: 4 bytes when getMonetaryFormat is 1, otherwise 2.
        int amountSize = DeviceConfig.getInstance().getMonetaryFormat() == 1 ? 4 : 2;
        if (request.getChecksum() == 0) {
            LogHelper.logInfo("[*REVALUE REQUEST isRevalueApproved:{} deviceStatus:{} isInsSession:{}]", DeviceConfig.getInstance().getRevalueApproved(), status, TransactionState.getInstance().getInSession());
            byte[] revalueData = new byte[amountSize];
            // getData must hold at least amountSize bytes, or arraycopy throws.
            System.arraycopy(request.getData(), 0, revalueData, 0, amountSize);
            int revalueAmount = MessageBuilder.readBytesAsInt(revalueData, 0, amountSize);
            LogHelper.logInfo("revalueAmount:{}", revalueAmount);
            if (DeviceConfig.getInstance().getRevalueApproved()) {

                // Approved amounts accumulate: the stored and requested amounts are summed as
                // ints, and the last amountSize bytes of int2ByteArray(sum) replace the stored
                // bytes.
                byte[] alreadyRevalued = TransactionState.getInstance().getDataBytes();
                if (alreadyRevalued != null) {
                    int alreadyAmount = MessageBuilder.readBytesAsInt(alreadyRevalued, 0, amountSize);
                    int revalueAmount2 = MessageBuilder.readBytesAsInt(revalueData, 0, amountSize);
                    byte[] totalData = new byte[amountSize];
                    System.arraycopy(ByteUtils.int2ByteArray(alreadyAmount + revalueAmount2), 4 - amountSize, totalData, 0, amountSize);
                    TransactionState.getInstance().setDataBytes(totalData);
                } else {
                    TransactionState.getInstance().setDataBytes(revalueData);
                }
                // setRevalueApprovedPending makes VendHandler send that reply on its next
                // poll.
                if (DeviceConfig.getInstance().getRespondAckFirst()) {
                    StatusFlags.getInstance().setRevalueApprovedPending(true);
                    respond = new byte[]{0};
                } else {
                    // While the SP responds itself only a zero byte is sent, but it is still saved
                    // with setExtraBytes.
                    if (DeviceConfig.getInstance().getRespondInSp()) {
                        respond = new byte[]{0};
                    } else {
                        respond = MessageBuilder.buildRevalueApproved();
                    }
                    TransactionState.getInstance().setExtraBytes(respond);
                }
            } else {
                // A denial is deferred through setRevalueDeniedPending; VendHandler then sends the
                // revalue-denied reply.
                if (DeviceConfig.getInstance().getRespondAckFirst()) {
                    StatusFlags.getInstance().setRevalueDeniedPending(true);
                    respond = new byte[]{0};
                } else {
                    if (DeviceConfig.getInstance().getRespondInSp()) {
                        respond = new byte[]{0};
                    } else {
                        respond = MessageBuilder.buildRevalueDenied();
                    }
                    TransactionState.getInstance().setExtraBytes(respond);

                }
            }
        } else if (request.getChecksum() == 1) {
            LogHelper.logInfo("[*REVALUE LIMIT AMOUNT deviceStatus:{} isRevalueApproved:{}]", status, DeviceConfig.getInstance().getRevalueApproved());
            // When approved, deferring sets setRevalueLimitPending so VendHandler sends the limit
            // request later. When not approved, it is denied the same way as a revalue request.
            if (DeviceConfig.getInstance().getRevalueApproved()) {
                if (DeviceConfig.getInstance().getRespondAckFirst()) {
                    StatusFlags.getInstance().setRevalueLimitPending(true);
                    respond = new byte[]{0};
                } else {
                    if (DeviceConfig.getInstance().getRespondInSp()) {
                        respond = new byte[]{0};
                    } else {
                        respond = MessageBuilder.buildLimitRequest();
                    }
                    TransactionState.getInstance().setExtraBytes(respond);

                }
            } else {
                if (DeviceConfig.getInstance().getRespondAckFirst()) {
                    StatusFlags.getInstance().setRevalueDeniedPending(true);
                    respond = new byte[]{0};
                } else {
                    if (DeviceConfig.getInstance().getRespondInSp()) {
                        respond = new byte[]{0};
                    } else {
                        respond = MessageBuilder.buildRevalueDenied();
                    }
                    TransactionState.getInstance().setExtraBytes(respond);

                }
            }
        }
        return respond;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
