/*
 * Handles MDB command-group frames whose low nibble is 3 by dispatching on a subcommand byte taken
 * from the frame: vend request, cancel, success, failure, cash sale and session complete. Each
 * branch updates the shared TransactionState singleton, notifies the PaymentCallback through
 * onPayment, onCodeReceived or onMessage, and returns the response bytes. setup must run before
 * handle, because handle reads the frame, callback and status stored there; getStatus exposes the
 * status that handle changes. A second switch after the first one runs the session-complete
 * teardown for subcommands 0x04 and 0xFB, so vend handling and teardown share a single handle
 * call.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.TransResult;
import com.dorvovan.mdbservice.constant.VendResult;
import com.dorvovan.mdbservice.constant.VendType;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vend request
 * vend cancel
 * vend success
 * vend failure
 */
public class MdbCommandHandler implements CommandHandler {
    /**
     * Frame that handle decodes; it is replaced on every setup call, so handle always works on the
     * most recent frame.
     */
    private Frame frame;
    private PaymentCallback callback;
    /**
     * Status given to setup; handle reassigns it and getStatus returns the new value, so the
     * caller has to read it back after handle to keep the change.
     */
    private DeviceStatus deviceStatus;
    @Override
    public void setup(Frame frame, PaymentCallback callback, CompletionCallback completionCallback, DeviceStatus deviceStatus) {
        this.frame = frame;
        this.callback = callback;
        this.deviceStatus = deviceStatus;
    }

    @Override
    public boolean accepts(byte cmdGroup) {
        // Only the low nibble is compared, so 0x03 and 0x13 are both accepted and the upper nibble
        // is ignored.
        return ((cmdGroup & 0x0f) == 0x03);
    }

    @Override
    public byte[] handle() {
        byte[] respond = null;
        // Cleared at the start of every handle call, whatever the subcommand turns out to be.
        FlagStore.getInstance().setFlag3(false);
        LogHelper.logDebugFormatted("cmd={} subcmd={}", Integer.toHexString(frame.getFrameType()), Integer.toHexString(frame.getChecksum()));
        byte subCmd = frame.getChecksum();
        switch (subCmd){
            case (byte)0x00://vend request
                // Relies on enum declaration order: any status declared before ENABLE gets a bare
                // 0x00 acknowledgement and no state change.
                if(deviceStatus.ordinal() < DeviceStatus.ENABLE.ordinal()) {
                    LogHelper.logInfo("[*deviceStatus:{}]", deviceStatus);
                    return new byte[]{0x00};
                }
                deviceStatus = DeviceStatus.VEND;
                respond = new byte[1];
                respond[0] = 0x00;
                LogHelper.logInfo("[*VEND REQUEST:{}]", ByteUtils.byteArray2HexString(frame.getData()));
                // Captured before setPaid(true) below, so onPayment fires only while the paid flag
                // was still false; a repeated request in the same session updates state but does
                // not notify again.
                boolean isPaying = TransactionState.getInstance().getPaid();
                // Amount width is 4 bytes when the monetary format equals 1, otherwise 2; the data
                // must hold the amount plus a 2-byte item number, so 4 or 6 bytes at minimum, and
                // anything shorter gets 0xAA.
                int posUnit = DeviceConfig.getInstance().getMonetaryFormat() == 1 ? 4 : 2;
                if(frame.getData() == null || frame.getData().length < posUnit + 2){
                    return new byte[]{(byte)(0xAA)};
                }
                byte[] cmdBytes = new byte[posUnit];
                byte[] itemNumber = new byte[2];
                System.arraycopy(frame.getData(),0,cmdBytes,0,posUnit);
                String amount = String.valueOf(MessageBuilder.readBytesAsInt(cmdBytes, 0, posUnit));
                System.arraycopy(frame.getData(), posUnit, itemNumber,0,2);
                // The item number is the two bytes that follow the amount field.
                String itemNo = String.valueOf(ByteUtils.byte2int(itemNumber,0,2));
                LogHelper.logDebugFormatted("[*amount:{} itemNumber:{}]", amount,itemNo);
                byte[] revalueBytes = TransactionState.getInstance().getDataBytes();
                // When data bytes are stored, their value is deducted from the requested
                // amount, e.g. request 300 with stored 100 gives vendAmount 200, and cmdBytes is
                // re-encoded to 200.
                if (null != revalueBytes) {
                    LogHelper.logFiltered("revalueAmount:{}",ByteUtils.bytesToInt2(revalueBytes,0));
                    int revalueAmount = ByteUtils.byte2int(revalueBytes, 0, revalueBytes.length);
                    // the revalue amount is deducted, so the result may be negative
                    int vendAmount = MessageBuilder.readBytesAsInt(cmdBytes, 0, posUnit) - revalueAmount;
                    if (vendAmount >= 0) {
                        cmdBytes = new byte[posUnit];
                        System.arraycopy(ByteUtils.int2ByteArray(vendAmount), 4 - posUnit, cmdBytes, 0, posUnit);
                        LogHelper.logFiltered("vendAmount:{}", ByteUtils.byteArray2HexString(cmdBytes));
                        amount = String.valueOf(vendAmount);
                    } else {
                        // Negative case, e.g. request 100 with stored 300: amount becomes "-200"
                        // and cmdBytes is zeroed, so later amount readings of cmdBytes see 0.
                        amount = "-" + (revalueAmount - MessageBuilder.readBytesAsInt(cmdBytes, 0, posUnit));
                        cmdBytes = new byte[posUnit];
                    }
                    LogHelper.logFiltered("real amount:{}", amount);
                }
                // This possibly reduced amount is what cancel, success and session complete later
                // read back as the second addend.
                TransactionState.getInstance().setCmdBytes(cmdBytes);
                TransactionState.getInstance().setOrderNo(itemNo);
                TransactionState.getInstance().setInSession(true);
                TransactionState.getInstance().setTransResult(TransResult.TRADE_UNKNOWN);
                TransactionState.getInstance().setStepIndex(3);
                TransactionState.getInstance().setPaid(true);
                LogHelper.logInfo("[*isPaying:{}]", isPaying);
                if(null != callback && !isPaying){
                    try{
                        callback.onPayment(VendType.SALE.ordinal(),amount,itemNo);
                    }catch (RemoteException e){
                        LogHelper.logFiltered("error:{}",e.getMessage());
                    }
                }
                respond = new byte[]{0x00};
                MessageBuilder.setStartTime(System.currentTimeMillis());
                // Error code 0 here; cancel sets 3, success 1 and failure 2, and session complete
                // reports the original amount only for 2.
                TransactionState.getInstance().setErrorCode(0);
                break;
            case (byte)0x01://vend cancel
                if(deviceStatus.ordinal() < DeviceStatus.ENABLE.ordinal()) {
                    LogHelper.logInfo("[*deviceStatus:{}]", deviceStatus);
                    return new byte[]{0x00};
                }
                LogHelper.logInfo("[*VEND CANCEL]");
                if(null != callback) {
                    try {
                        callback.onCodeReceived(VendResult.VEND_CANCEL.ordinal());
                    } catch (RemoteException e) {
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }
                }
                TransactionState.getInstance().setInSession(false);
                TransactionState.getInstance().setExtraBytes(null);
                TransactionState.getInstance().setErrorCode(3);
                deviceStatus = DeviceStatus.SESSION_IDLE;
                // Both branches answer 0x06 0x06; the respond-in-SP setting only decides whether
                // the result is marked TRADE_FAILURE.
                if(DeviceConfig.getInstance().getRespondInSp()){
                    respond = new byte[]{0x06,0x06};
                    TransactionState.getInstance().setTransResult(TransResult.TRADE_FAILURE);
                }else {
                    respond = new byte[]{0x06,0x06};
                }
                if(null != callback){
                    try {
                        // Reported amount is the stored data value plus the amount in cmdBytes,
                        // e.g. stored 100 and vend 200 give 300, the amount originally requested;
                        // a missing array counts as 0.
                        byte[] revalue = TransactionState.getInstance().getDataBytes();
                        int amount1 = revalue != null ? ByteUtils.byte2int(revalue, 0, revalue.length) : 0;
                        revalue = TransactionState.getInstance().getCmdBytes();
                        int amount2= revalue != null ? MessageBuilder.readBytesAsInt(revalue, 0, revalue.length) : 0;
                        List<JSONObject> datas = new ArrayList<>();
                        JSONObject data = new JSONObject();
                        data.put("itemAmount",String.valueOf(amount1+amount2)).put("paymentMethod",3);
                        datas.add(data);
                        // The false flag marks the pay result as not completed, unlike the success
                        // branch, which passes true.
                        callback.onMessage(MessageBuilder.buildPayResult(TransactionState.getInstance().getOrderNo(),datas,false,(byte)0));
                    } catch (RemoteException e) {
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }catch (JSONException e){
                        LogHelper.logFiltered("json error:{}", e.getMessage());
                    }
                }
                break;
            case (byte)0x02://vend success response
                if(deviceStatus.ordinal() < DeviceStatus.ENABLE.ordinal()) {
                    LogHelper.logInfo("[*deviceStatus:{}]", deviceStatus);
                    return new byte[]{0x00};
                }
                LogHelper.logInfo("[*VEND SUCCESS:{}]", ByteUtils.byteArray2HexString(frame.getData()));
                if(null != callback){
                    try {
                        callback.onCodeReceived(VendResult.VEND_SUCCESS.ordinal());
                    } catch (RemoteException e) {
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }
                }
                TransactionState.getInstance().setInSession(false);
                if(null != callback){
                    try {
                        // Same sum as in cancel: stored data value plus the amount in cmdBytes.
                        byte[] revalue = TransactionState.getInstance().getDataBytes();
                        int amount1 = revalue != null ? ByteUtils.byte2int(revalue, 0, revalue.length) : 0;
                        revalue = TransactionState.getInstance().getCmdBytes();
                        int amount2= revalue != null ? MessageBuilder.readBytesAsInt(revalue, 0, revalue.length) : 0;
                        List<JSONObject> datas = new ArrayList<>();
                        JSONObject data = new JSONObject();
                        data.put("itemAmount",String.valueOf(amount1+amount2)).put("paymentMethod",3);
                        datas.add(data);
                        callback.onMessage(MessageBuilder.buildPayResult(TransactionState.getInstance().getOrderNo(),datas,true,(byte)0));
                    } catch (RemoteException e) {
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }catch (JSONException e){
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }
                }
                respond = new byte[]{0x00};
                // Returning to SESSION_IDLE lets a new vend request pass the guard without the
                // session being ended first.
                deviceStatus = DeviceStatus.SESSION_IDLE;
                TransactionState.getInstance().setErrorCode(1);
                MessageBuilder.setStartTime(System.currentTimeMillis());
                break;
            case (byte)0x03://vend failure
                if(deviceStatus.ordinal() < DeviceStatus.ENABLE.ordinal()) {
                    LogHelper.logInfo("[*deviceStatus:{}]", deviceStatus);
                    return new byte[]{0x00};
                }
                LogHelper.logInfo("[*VEND FAILURE]");
                if(null != callback) {
                    try {
                        callback.onCodeReceived(VendResult.VEND_FAILURE.ordinal());
                    } catch (RemoteException e) {
                        LogHelper.logFiltered("error:{}", e.getMessage());
                    }
                }
                // Failure returns at once and leaves reporting of the unpaid amount to session
                // complete, which checks error code 2.
                deviceStatus = DeviceStatus.VEND_CANCEL;
                TransactionState.getInstance().setInSession(false);
                TransactionState.getInstance().setErrorCode(2);
                MessageBuilder.setStartTime(System.currentTimeMillis());
                return new byte[]{0x00};
            case (byte)0x04://session complete
                // Nothing happens here; session completion is handled by the second switch below.
                break;
            case (byte)0x05:
                // Unlike the vend branches, cash sale has no device-status guard.
                LogHelper.logInfo("[*CASH SALE:{} deviceStatus:{} isInSession:{}]", ByteUtils.byteArray2HexString(frame.getData()), deviceStatus,TransactionState.getInstance().getInSession());
                if(frame.getData() == null || frame.getData().length < 2){
                    return new byte[]{(byte)(0xAA)};
                }
                // posUnit is declared under the first case label, and a switch body shares one
                // scope; here the width comes from the data length: more than 5 bytes gives a
                // 4-byte amount, e.g. 6 bytes as 4 plus 2, and 4 or 5 bytes give 2.
                posUnit = frame.getData().length > 5 ? 4 : 2;
                // Without cash sale support the sale is acknowledged but not reported.
                if(!DeviceConfig.getInstance().getSupportCashSale()) {
                    return new byte[]{0x00};
                }
                if(frame.getData().length < posUnit + 2){
                    return new byte[]{(byte)(0xAA)};
                }
                cmdBytes = new byte[posUnit];
                System.arraycopy(frame.getData(),0,cmdBytes,0,posUnit);
                amount = String.valueOf(MessageBuilder.readBytesAsInt(cmdBytes, 0, posUnit));
                itemNumber = new byte[2];
                System.arraycopy(frame.getData(), posUnit, itemNumber,0,2);
                // The item number goes through its hex string, so bytes 01 02 rendered as "0102"
                // give 258, read as an unsigned value.
                itemNo = String.valueOf(Integer.parseInt(ByteUtils.byteArray2HexString(itemNumber),16));
                TransactionState.getInstance().setTransResult(TransResult.TRADE_UNKNOWN);
                TransactionState.getInstance().setOrderNo(itemNo);
                LogHelper.logDebugFormatted("[*CASH SALE AMOUNT:{} ITEMNUMBER:{}]", amount,itemNo);
                if(null != callback){
                    try{
                        // A cash sale is reported as a payment and at once as a completed pay
                        // result with paymentMethod 2, where card vends use 3.
                        callback.onPayment(VendType.CASH_SALE.ordinal(),amount,itemNo);
                        List<JSONObject> datas = new ArrayList<>();
                        JSONObject data = new JSONObject();
                        data.put("itemAmount",amount).put("paymentMethod",2);
                        datas.add(data);
                        callback.onMessage(MessageBuilder.buildPayResult(itemNo,datas,true,(byte)0));
                    }catch (RemoteException | JSONException e){
                        LogHelper.logFiltered("error:{}",e.getMessage());
                    }
                }
                respond = new byte[]{0x00};
                break;
            case (byte)0x06:
                // Subcommands 0x06 to 0x08 are only logged, and respond stays null.
                LogHelper.logInfo("[*NEGATIVE VEND REQUEST]");
                break;
            case (byte)0X07:
                LogHelper.logInfo("[*SELECTION DENIED]");
                break;
            case (byte)0X08:
                LogHelper.logInfo("[*COUPON REPLY]");
                break;
            // Unknown subcommands leave respond null unless the second switch sets it.
            default:

        }
        // Re-reads the subcommand; 0xFB has no case in the first switch and is handled only here.
        switch (frame.getChecksum()){
            case (byte)0x04:
            case (byte)0xFB:
                LogHelper.logInfo("[*SESSION COMPLETE]");
                // Runs after any first-switch status change; for 0x04 and 0xFB the first switch
                // changed nothing, so the incoming status decides.
                if(deviceStatus.ordinal() < DeviceStatus.ENABLE.ordinal()) {
                    LogHelper.logInfo("[*deviceStatus:{}]", deviceStatus);
                    return new byte[]{0x00};
                }
                    byte[] bytes = TransactionState.getInstance().getCmdBytes();
                    // Reports the remaining balance in cmdBytes as a revalue only when positive; a
                    // null array yields "0000", which parses to 0, so nothing is sent.
                    if (DeviceConfig.getInstance().getSupportMultiVend()) {//report single revalue amount back
                        String balance = bytes != null ? String.valueOf(MessageBuilder.readBytesAsInt(bytes, 0, bytes.length)) : "0000";
                        if (null != callback && DeviceConfig.getInstance().getSupportMultiVend() && Integer.parseInt(balance) > 0) {
                            try {
                                callback.onPayment(VendType.REVALUE.ordinal(), balance, "0000");
                            } catch (RemoteException e) {
                                LogHelper.logFiltered("json error:{}", e.getMessage());
                            }
                        }
                    }
                    // Error code 2 is set only by vend failure; the original amount is sent as an
                    // unpaid result, and a negative sum is skipped.
                    if(null != callback && TransactionState.getInstance().getErrorCode() == 2){//if unpaid order, callback original money
                        try {
                            byte[] revalue = TransactionState.getInstance().getDataBytes();
                            int amount1 = revalue != null ? ByteUtils.byte2int(revalue, 0, revalue.length) : 0;
                            revalue = TransactionState.getInstance().getCmdBytes();
                            int amount2= revalue != null ? MessageBuilder.readBytesAsInt(revalue, 0, revalue.length) : 0;
                            List<JSONObject> datas = new ArrayList<>();
                            JSONObject data = new JSONObject();
                            if(amount1+amount2 >= 0){
                                data.put("itemAmount",String.valueOf(amount1+amount2)).put("paymentMethod",3);
                                datas.add(data);
                                callback.onMessage(MessageBuilder.buildPayResult(TransactionState.getInstance().getOrderNo(),datas,false,(byte)0));
                            }
                        } catch (RemoteException | JSONException e) {
                            LogHelper.logFiltered("error:{}", e.getMessage());
                        }
                    }
                // Clears all per-transaction state so the next vend request starts from empty
                // amounts and an unpaid flag.
                TransactionState.getInstance().setErrorCode(0);
                    TransactionState.getInstance().setTransResult(TransResult.TRADE_UNKNOWN);
                    TransactionState.getInstance().setInSession(false);
                    TransactionState.getInstance().setDataBytes(null);
                    TransactionState.getInstance().setCmdBytes(null);
                    TransactionState.getInstance().setPaid(false);
                    StatusFlags.getInstance().setCancelSessionPending(false);
                    // 0xFB always answers 0x07 0x07; 0x04 answers only when respondInSp is
                    // off, otherwise respond stays null here.
                    if (frame.getChecksum() == (byte)0xFB) {
                        respond = new byte[]{0x07, 0x07};
                        LogHelper.logInfo("[*END SESSION respond:{}]", ByteUtils.byteArray2HexString(respond));
                    } else {
                        if(!DeviceConfig.getInstance().getRespondInSp()) {
                            respond = new byte[]{0x07, 0x07};
                            LogHelper.logInfo("[*END SESSION respond:{}]", ByteUtils.byteArray2HexString(respond));
                        }else {
                            LogHelper.logInfo("[*RESPOND END SESSION IN SP]");
                        }
                    }
                    // Set for both 0x04 and 0xFB, including the deferred case where no response
                    // bytes are returned.
                    TransactionState.getInstance().setFinished(true);
                break;
            default:
        }
        // Null for subcommands 0x06 to 0x08, unknown subcommands and a deferred 0x04; every other
        // path returns a non-null array.
        return respond;
    }

    @Override
    public DeviceStatus getStatus() {
        // Reflects changes made by handle, e.g. VEND after a request or SESSION_IDLE after success
        // or cancel.
        return deviceStatus;
    }
}
