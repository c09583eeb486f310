/*
 * Builds the byte frames this service sends over MDB and holds process-wide timing, session and
 * firmware state in static fields. Most build methods fill a body array with a command byte plus
 * values read from the DeviceConfig and TransactionState singletons, append calculateChecksum of
 * that body as the final byte, and log the hex form before returning it. getFeatureLevel
 * and getMonetaryFormat pick between shorter and longer layouts, and getExpectedLength uses it
 * the same way for incoming frames. sendCommand wraps a parameter block in a header and writes it
 * to the driver. The remaining helpers convert between bytes, ints, hex text, C-style strings and
 * JSON.
 */
package com.dorvovan.mdbservice.protocol;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.TransactionState;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes MDB frames and keeps shared timing and session state.
 *
 */
public class MessageBuilder {

    /**
     * The three timing values are only stored and handed back through their setters and getters;
     * nothing else in this class reads them.
     */
    private static long lastPollTime;
    private static long lastSyncTime;
    private static long startTime;
    /**
     * Starts true and changes only through setSessionEnabled.
     */
    private static boolean sessionEnabled = true;
    /**
     * Caches the value from getFirmwareVersion; while it is still empty, each call queries the
     * device again.
     */
    private static String firmwareVersion = "";

    /**
     * Copied into each buildDravsFrame result except for its last byte, which becomes a checksum;
     * only bytes 3 and 4 vary by age result.
     */
    private static byte[] dravsTemplate = new byte[]{(byte) 0xFF, 0x06, 0x07, 0x1E, 0x10, 0x44, 0x52, 0x41, 0x56, 0x53, (byte) 0xBA};
    private static byte[] fallbackTemplate = new byte[]{(byte) 0xFF, 0x06, 0x07, 0x1E, 0x10, 0x44, 0x52, 0x41, 0x56, 0x53, (byte) 0xBA};
    private static byte[] lastFrame;

    /**
     * Retrieve expected frame length based on command and sub-command.
     */
    public static int getExpectedLength(byte command, byte subCommand) {
        // The result is the total byte count to read for the command; when monetaryFormat is 1,
        // several commands use a longer layout. For example, command 19 with sub-command 5 gives
        // 22 when it is 1 and 14 otherwise. Any command not listed falls through to 4.
        switch (command) {
            case 17:
            case (byte) 0x69:
            case (byte) 0x61:
                if (DeviceConfig.getInstance().getMonetaryFormat() != 1) {
                    return 14;
                }
                return 22;
            case 23:
            case (byte) 0x67:
            case (byte) 0x6F:
                if (subCommand == 4) {
                    return 14;
                }
                if (subCommand == 0) {
                    return 64;
                }
                if (subCommand == (byte) 0xFF) {
                    return 22;
                }
                if (subCommand == 3) {
                    return 26;
                }
                return 4;
            case (byte) 0x32:
                return 8;
            case (byte) 0x65:
            case 21:
                if (subCommand == 1) {
                    return 6;
                }
                if (subCommand == 0) {
                    return 10;
                }
                return 4;
            case 20:
            case (byte) 0x64:
                return 6;
            case 19:
            case 99:
                if (subCommand != 0 && subCommand != 5 && subCommand != 6) {
                    if (subCommand == 2) {
                        return 10;
                    }
                    if (subCommand == 1 || subCommand == 3 || subCommand == 4) {
                        return 6;
                    }
                    return 4;
                }
                // Sub-commands 0, 5 and 6 reach this point; with monetaryFormat 1, only
                // sub-command 5 gets 22 bytes and the other two get 18.
                if (DeviceConfig.getInstance().getMonetaryFormat() != 1) {
                    return 14;
                }
                int length = 18;
                if (subCommand == 5) {
                    length = 22;
                }
                return length;
            case (byte) 0x37:
                if (subCommand == 0 || subCommand == 2 || subCommand == 3 || subCommand == 5 || subCommand == 9) {
                    return 6;
                }
                if (subCommand == 1) {
                    return 14;
                }
                if (subCommand == 6) {
                    return 12;
                }
                if (subCommand == 7) {
                    return 10;
                }
                return 4;
            case (byte) 0x34:
                return 12;
            case (byte) 0x35:
                return 6;
            case (byte) 0x0C:
                return 12;

        }
        return 4;
    }

    /**
     * Read a big-endian int of two or four bytes from the array.
     */
    public static int readBytesAsInt(byte[] bytes, int offset, int length) {
        // Masking each byte with 0xff stops sign extension; for example bytes 0x01, 0x2C give 300.
        // Any length other than 2 reads four bytes, so offset + 3 must be in range, and a first
        // byte of 0x80 or higher makes the result negative.
        int fullValue = 0x00;
        if (length == 2) {
            fullValue |= (bytes[offset] & 0xff) << 8;
            fullValue |= (bytes[offset + 1] & 0xff);
        } else {
            fullValue |= (bytes[offset] & 0xff) << 24;
            fullValue |= (bytes[offset + 1] & 0xff) << 16;
            fullValue |= (bytes[offset + 2] & 0xff) << 8;
            fullValue |= (bytes[offset + 3] & 0xff);
        }
        return fullValue;
    }

    /**
     * Add a whitespace character between every two characters in the string.
     */
    public static String formatHexPairs(String value) {
        // Null and empty input come back unchanged. A space follows every odd index except the
        // last, so "A1B2C3" becomes "A1 B2 C3" and the odd-length "ABC" becomes "AB C".
        if (value != null && !value.isEmpty()) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < value.length(); ++i) {
                strBuilder.append(value.charAt(i));
                if (i % 2 != 0 && i != value.length() - 1) {
                    strBuilder.append(' ');
                }
            }
            value = strBuilder.toString();
            return value;
        }
        return value;
    }

    /**
     * Build JSON representation of payment outcome.
     */
    public static String buildPayResult(String itemSlot, List<JSONObject> itemInfo, boolean vendStatus, byte machineStatus) {
        JSONObject jsonPayResult = new JSONObject();
        try {
            // itemSlot must be decimal integer text, because a NumberFormatException from parseInt
            // is not caught here. On a JSONException, the fields set before it stay in the
            // returned text.
            jsonPayResult.put("itemSlot", Integer.parseInt(itemSlot));
            JSONArray jsonItems = new JSONArray();
            for (JSONObject item : itemInfo) {
                jsonItems.put(item);
            }
            jsonPayResult.put("itemInfo", jsonItems);
            jsonPayResult.put("vendStatus", vendStatus);
            // The byte is stored as a JSON number, so a status of 0xFF appears as -1.
            jsonPayResult.put("machineStatus", machineStatus);
        } catch (JSONException e) {
            LogHelper.logDebug("set payResult error");
        }
        return jsonPayResult.toString();
    }

    /**
     * Map the bytes up to the first zero byte to a String.
     */
    public static String bytesToCString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        // Each byte is cast straight to char, so bytes 0x80 and above become chars in the 0xFF80
        // to 0xFFFF range rather than Latin-1. With no zero byte, the whole array is used.
        for (byte curByte : bytes) {
            if (curByte == 0) {
                break;
            }
            buffer.append((char) curByte);
        }
        return buffer.toString();
    }

    public static void setLastSyncTime(long lastSyncTime) {
        MessageBuilder.lastSyncTime = lastSyncTime;
    }

    /**
     * Wrap the parameters in a core command frame and write it to the driver.
     */
    public static void sendCommand(MdbSerialPortDriver driver, byte command, byte[] params) {
        LogHelper.logFiltered("preSetCommandToCore:{}", ByteUtils.byteArray2HexString(params));
        if (params != null && params.length > 0) {
            // Frame layout is three header bytes, the command, a one-byte parameter count, then
            // the parameters; a null or empty block writes nothing. The count wraps above 255
            // parameters.
            byte[] tempArray = new byte[params.length + 5];
            tempArray[0] = (byte) 0xAA;
            tempArray[1] = (byte) 0x55;
            tempArray[2] = (byte) 0xAA;
            tempArray[3] = command;
            tempArray[4] = (byte) params.length;
            System.arraycopy(params, 0, tempArray, 5, params.length);
            driver.mdbWrite(tempArray);
        }
    }

    /**
     * Discard duplicate entries from frame list.
     */
    public static void removeDuplicateItems(ArrayList<Frame> frameList) {
        for (int i = 0; i < frameList.size(); i++) {
            for (int j = 0; j < frameList.size(); j++) {
                // Every ordered pair is compared; when two entries share frame type and checksum,
                // the entry at j is removed and the entry at i stays.
                if (i != j && frameList.get(i).getFrameType() == frameList.get(j).getFrameType()
                        && frameList.get(i).getChecksum() == (frameList.get(j).getChecksum())) {
                    frameList.remove(frameList.get(j));
                }
            }
        }
    }

    public static void setSessionEnabled(boolean sessionEnabled) {
        MessageBuilder.sessionEnabled = sessionEnabled;
    }

    /**
     * Compose the frame for beginning session.
     */
    public static byte[] buildBeginSessionRequest() {
        // Body size is 10 at levels other than 1, and 3 at level 1, plus 8 when monetaryFormat is 1
        // (two more amount bytes and the extended layout); index tracks the next free slot as
        // the optional sections are appended.
        int index = 1;
        int longer = DeviceConfig.getInstance().getMonetaryFormat() == 1 ? 8 : 0;
        byte[] temp2 = new byte[3 + longer];
        if (DeviceConfig.getInstance().getFeatureLevel() != 1) {
            temp2 = new byte[10 + longer];
        }
        temp2[0] = 0x3;
        byte[] temp_transactionFrameId = new byte[2];
        // Copies two bytes of the transaction frame when monetaryFormat is not 1, or four when it
        // is; index ends at 3 or 5.
        if (DeviceConfig.getInstance().getMonetaryFormat() != 1) {
            System.arraycopy(TransactionState.getInstance().getFrame(), 0, temp_transactionFrameId, 0, 2);
            temp2[1] = temp_transactionFrameId[0];
            temp2[2] = temp_transactionFrameId[1];
            index = 3;
        } else {
            byte[] temp = new byte[4];
            System.arraycopy(TransactionState.getInstance().getFrame(), 0, temp, 0, 4);
            temp2[1] = temp[0];
            temp2[2] = temp[1];
            temp2[3] = temp[2];
            temp2[4] = temp[3];
            index = 5;
        }
        // Seven zero bytes pad the body for levels other than 1. For example, with level 2 and a
        // format other than 1, 1 + 2 + 7 fills all 10 slots, and the checksum makes an 11-byte
        // frame.
        if (DeviceConfig.getInstance().getFeatureLevel() != 1) {
            temp2[index++] = 0;
            temp2[index++] = 0;
            temp2[index++] = 0;
            temp2[index++] = 0;
            temp2[index++] = 0;
            temp2[index++] = 0;
            temp2[index++] = 0;
        }
        byte[] temp_langcode;
        byte[] temp_currency;
        // The extended layout appends two ASCII bytes of the default locale's language, the first
        // two bytes decoded from getCountryCode's hex text, a zero, and a 1 or 0 flag taken from
        // getRequestRefunds().
        if (DeviceConfig.getInstance().getMonetaryFormat() == 1) {
            String language_code_current = Locale.getDefault().getLanguage();
            temp_langcode = ByteUtils.string2ASCIIByteArray(language_code_current);
            temp2[index++] = temp_langcode[0];
            temp2[index++] = temp_langcode[1];
            temp_currency = new byte[2];
            System.arraycopy(ByteUtils.hexString2ByteArray(DeviceConfig.getInstance().getCountryCode()), 0, temp_currency, 0, 2);
            temp2[index++] = temp_currency[0];
            temp2[index++] = temp_currency[1];
            boolean isShowLcd = DeviceConfig.getInstance().getRequestRefunds();
            byte temp_islcd = 0;
            if (isShowLcd) {
                temp_islcd = 1;
            }
            temp2[index++] = 0;
            temp2[index++] = temp_islcd;
        }

        byte[] temp = new byte[temp2.length + 1];
        System.arraycopy(temp2, 0, temp, 0, temp2.length);
        // The checksum covers only the body, never the checksum slot itself.
        byte checksum = calculateChecksum(temp2);
        temp[temp.length - 1] = checksum;
        String HexString = ByteUtils.byteArray2HexString(temp);
        LogHelper.logInfo("[*BEGIN SESSION REQUEST:{}]", HexString);
        return temp;
    }

    /**
     * Compose the DRAVS frame for the given age result.
     */
    public static byte[] buildDravsFrame(int ageResult) {
        byte[] respond;
        respond = new byte[dravsTemplate.length];
        // The last byte is not copied and so stays 0 in the new array. The checksum computed
        // before it is filled therefore sums only the preceding bytes.
        System.arraycopy(dravsTemplate, 0, respond, 0, respond.length - 1);
        switch (ageResult) {
            case 1:
                respond[3] = 0x1E;
                byte checksum = calculateChecksum(respond);
                respond[respond.length - 1] = checksum;
                String HexString = ByteUtils.byteArray2HexString(respond);
                LogHelper.logInfo("[*DRAVS:{}]", HexString);
                break;
            case 2:
                respond[3] = 0x0E;
                respond[respond.length - 1] = calculateChecksum(respond);
                HexString = ByteUtils.byteArray2HexString(respond);
                LogHelper.logInfo("[*DRAVS:{}]", HexString);
                break;
            case 3:
                respond[3] = 0x00;
                respond[4] = 0x00;
                respond[respond.length - 1] = calculateChecksum(respond);
                HexString = ByteUtils.byteArray2HexString(respond);
                LogHelper.logInfo("[*DRAVS:{}]", HexString);
                break;
            // Any result other than 1, 2 or 3 returns a single zero byte, with no template and no
            // checksum.
            default:
                respond = new byte[1];
                respond[0] = (byte) 0x00;
                break;
        }
        return respond;
    }

    /**
     * Collect the bytes at odd indexes among the first {@code length} bytes.
     */
    public static byte[] extractOddBytes(byte[] bytes, int length) {
        if (bytes == null) {
            return null;
        }
        // The result has room for (length + 1) / 2 bytes, but only odd indices are copied. For
        // example, a length of 5 copies indices 1 and 3, and the third slot stays 0. length must
        // not exceed bytes.length.
        byte[] result = new byte[(length + 1) / 2];
        int j = 0;
        for (int i = 0; i < length; i++) {
            if (i % 2 == 1) {
                result[j] = bytes[i];
                j++;
            }
        }
        return result;
    }

    /**
     * Calculate the checksum of the supplied data block.
     */
    public static byte calculateChecksum(byte[] bytes) {
        byte checkdata = 0x00;
        // Byte addition wraps modulo 256, so 0x80 plus 0x90 gives 0x10.
        for (byte eachbyte : bytes) {
            checkdata += eachbyte;
        }
        return checkdata;
    }

    public static void setLastPollTime(long lastPollTime) {
        MessageBuilder.lastPollTime = lastPollTime;
    }

    /**
     * Compose the frame for cancelling a session.
     */
    public static byte[] buildSessionCancelRequest() {
        byte[] respond;
        respond = new byte[2];
        // The second byte is the checksum of the first, written directly because a one-byte body
        // sums to itself.
        respond[0] = 0x4;
        respond[respond.length - 1] = 0x4;
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*SESSION CANCEL REQUEST:{}]", HexString);
        return respond;
    }

    public static String getFirmwareVersion() {
        // On a return of -2 the device is read once more after a 200 ms pause; the retry's return
        // code is not checked. Only the text before the first zero byte of the 50-byte buffer is
        // kept.
        if (firmwareVersion.isEmpty()) {
            byte[] fwVer = new byte[50];
            int ret;
            ret = Ddi.ddi_sys_get_firmwarever(fwVer, 2);
            if (ret == -2) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Ddi.ddi_sys_get_firmwarever(fwVer, 2);
            }
            firmwareVersion = bytesToCString(fwVer);
            return bytesToCString(fwVer);
        } else {
            return firmwareVersion;
        }
    }

    public static boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public static void setStartTime(long startTime) {
        MessageBuilder.startTime = startTime;
    }

    public static void setLastFrame(byte[] lastFrame) {
        MessageBuilder.lastFrame = lastFrame;
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static long getLastPollTime() {
        return lastPollTime;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static byte[] buildJustResetRequest() {
        byte[] respond;
        respond = new byte[2];
        // Two zero bytes: a zero command followed by its checksum, which is also zero.
        respond[0] = 0x0;
        respond[respond.length - 1] = 0x0;

        LogHelper.logInfo("[*CALL JUST RESET]");
        return respond;
    }

    public static byte[] buildLimitRequest() {
        byte[] temp2;
        // Body is 0x0F plus two transaction-frame bytes when monetaryFormat is not 1, or four bytes
        // when it is, so the frame with checksum is 4 or 6 bytes long.
        if (DeviceConfig.getInstance().getMonetaryFormat() != 1) {
            temp2 = new byte[3];
        } else {
            temp2 = new byte[5];
        }
        temp2[0] = 0xF;
        byte[] temp_transactionFrameId = new byte[2];

        if (DeviceConfig.getInstance().getMonetaryFormat() != 1) {
            System.arraycopy(TransactionState.getInstance().getFrame(), 0, temp_transactionFrameId, 0, 2);
            temp2[1] = temp_transactionFrameId[0];
            temp2[2] = temp_transactionFrameId[1];
        } else {
            byte[] temp = new byte[4];
            System.arraycopy(TransactionState.getInstance().getFrame(), 0, temp, 0, 4);
            temp2[1] = temp[0];
            temp2[2] = temp[1];
            temp2[3] = temp[2];
            temp2[4] = temp[3];
        }
        byte[] temp = new byte[temp2.length + 1];
        System.arraycopy(temp2, 0, temp, 0, temp2.length);
        temp[temp.length - 1] = calculateChecksum(temp2);

        String HexString = ByteUtils.byteArray2HexString(temp);
        LogHelper.logInfo("[*LIMIT REQUEST:{}]", HexString);
        return temp;
    }

    public static byte[] buildSelectionRequest() {
        byte[] temp2;
        // A fixed 16-byte body; with the checksum, the frame is always 17 bytes.
        temp2 = new byte[16];
        temp2[0] = 0x14;
        temp2[1] = (byte) 0xFF;
        temp2[2] = (byte) 0xFE;
        temp2[3] = (byte) 0xFF;
        temp2[4] = (byte) 0xFF;
        temp2[5] = (byte) 0xFF;
        temp2[6] = (byte) 0xFF;
        temp2[7] = 0x00;
        temp2[8] = 0x00;
        temp2[9] = 0x00;
        temp2[10] = 0x00;
        temp2[11] = 0x01;
        temp2[12] = 0x00;
        temp2[13] = 0x00;
        temp2[14] = 0x00;
        temp2[15] = 0x00;
        byte[] temp = new byte[temp2.length + 1];
        System.arraycopy(temp2, 0, temp, 0, temp2.length);
        temp[temp.length - 1] = calculateChecksum(temp2);
        String HexString = ByteUtils.byteArray2HexString(temp);
        LogHelper.logInfo("[*SELECTION REQUEST:{}]", HexString);
        return temp;
    }

    public static byte[] buildAgePeripheralId() {
        // The vendor field is always three characters: null becomes "ACM", shorter values are
        // right-padded with spaces, and longer ones are cut, so "AB" becomes "AB ". Serial and
        // model are padded to 12; %-12s does not truncate, so the 27-character text fits only if
        // the serial number has at most 12 characters.
        String manufactoreNO = DeviceConfig.getInstance().getVendorId();
        if (manufactoreNO == null) {
            manufactoreNO = "ACM";
        }
        if (manufactoreNO.length() < 3) {
            manufactoreNO = String.format("%-3s", manufactoreNO);
        }
        manufactoreNO = manufactoreNO.substring(0, 3);
        String serialNOStr = DeviceConfig.getInstance().getSerialNumber();
        serialNOStr = String.format("%-12s", serialNOStr);
        String model_no = "UN20";
        model_no = String.format("%-12s", model_no);
        String str = manufactoreNO + serialNOStr + model_no;

        byte[] strbytes = ByteUtils.string2ASCIIByteArray(str);
        byte[] respond = new byte[31];
        // 31 bytes normally, 35 at level 3. The ASCII text fills bytes 1 to 27 and the checksum
        // takes the last byte.
        if (DeviceConfig.getInstance().getFeatureLevel() == 3) {//LEVEL 3
            respond = new byte[35];
        }
        Arrays.fill(respond, (byte) 0x00);
        respond[0] = 0x09;
        System.arraycopy(strbytes, 0, respond, 1, strbytes.length);

        respond[28] = 0;
        respond[29] = 0x3;
        byte checksum = calculateChecksum(respond);
        respond[respond.length - 1] = checksum;
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*AGE PERIPHERAL ID:{}]", HexString);
        return respond;
    }

    public static byte[] buildPeripheralId() {
        // Same identification text and sizing as buildAgePeripheralId; only bytes 28 onward
        // differ.
        String manufactoreNO = DeviceConfig.getInstance().getVendorId();
        if (manufactoreNO == null) {
            manufactoreNO = "ACM";
        }
        if (manufactoreNO.length() < 3) {
            manufactoreNO = String.format("%-3s", manufactoreNO);
        }
        manufactoreNO = manufactoreNO.substring(0, 3);
        String serialNOStr = DeviceConfig.getInstance().getSerialNumber();
        serialNOStr = String.format("%-12s", serialNOStr);
        String model_no = "UN20";
        model_no = String.format("%-12s", model_no);
        String str = manufactoreNO + serialNOStr + model_no;

        byte[] strbytes = ByteUtils.string2ASCIIByteArray(str);
        byte[] respond = new byte[31];
        if (DeviceConfig.getInstance().getFeatureLevel() == 3) {//LEVEL 3
            respond = new byte[35];
        }
        Arrays.fill(respond, (byte) 0x00);
        respond[0] = 0x09;
        System.arraycopy(strbytes, 0, respond, 1, strbytes.length);
        // getVersionCode is formatted as four decimal digits and packed as BCD into positions 28
        // and 29, so version 1 is 00 01.
        byte[] softwareLevel = ByteUtils.hexString2ByteArray(String.format("%04d", DeviceConfig.getInstance().getVersionCode()));
        System.arraycopy(softwareLevel, 0, respond, 28, 2);

        if (DeviceConfig.getInstance().getFeatureLevel() == 3) {//LEVEL 3

            respond[30] = 0x0;
            respond[31] = 0x0;
            respond[32] = 0x0;

            // Status flags combine by OR. For example, always idle plus multivend gives 0x20
            // | 0x80 = 0xA0. Offering always idle also calls setAlwaysIdle(false) as a
            // side effect.
            int result = 0;
            if (DeviceConfig.getInstance().getInitAlwaysIdle()) {
                result |= 0x20;
                DeviceConfig.getInstance().setAlwaysIdle(false);
            }

            if (DeviceConfig.getInstance().getInitMonetaryFormat() == 1) {
                result |= 0x2;
            }
            if (DeviceConfig.getInstance().getSupportRemoteVend()) {
                result |= 0x40;
            }
            if (DeviceConfig.getInstance().getSupportMultiVend()) {
                result |= 0x80;
            }

            respond[33] = (byte) result;
        }

        // The checksum slot is still 0 at this point, so the sum covers all the other bytes.
        byte checksum = calculateChecksum(respond);
        respond[respond.length - 1] = checksum;
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*PERIPHERAL ID:{}]", HexString);
        return respond;
    }

    public static byte[] buildDiagnosticsResponse() {
        byte[] respond;
        String errorMsg = TransactionState.getInstance().getErrorMessage();
        // With an error message, the frame is 0xFF, the message's ASCII bytes, and a checksum.
        // Without one, it is a single zero byte with no checksum.
        if (errorMsg != null && !errorMsg.isEmpty()) {
            byte[] bAscii = ByteUtils.string2ASCIIByteArray(errorMsg);
            respond = new byte[1 + bAscii.length + 1];
            respond[0] = -1;
            System.arraycopy(bAscii, 0, respond, 1, bAscii.length);
            byte checksum = calculateChecksum(respond);
            respond[respond.length - 1] = checksum;
        } else {
            respond = new byte[1];
            respond[0] = 0x0;
        }
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*DIAGNOSTICS RESPONSE respond:{}]", HexString);
        return respond;
    }

    public static byte[] buildRevalueApproved() {
        byte[] respond;
        respond = new byte[2];
        // The second byte equals the first, since the checksum slot is 0 when the sum is taken.
        respond[0] = 0xD;
        respond[respond.length - 1] = calculateChecksum(respond);
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*REVALUE APPROVED:{} isInSession:{}]", HexString, TransactionState.getInstance().getInSession());
        return respond;
    }

    public static byte[] buildRevalueDenied() {
        byte[] respond;
        respond = new byte[2];
        respond[0] = 0xE;
        respond[respond.length - 1] = calculateChecksum(respond);
        String HexString = ByteUtils.byteArray2HexString(respond);
        LogHelper.logInfo("[*REVALUE DENIED:{}]", HexString);
        return respond;
    }

    public static byte[] buildSetupCommand() {
        // The body is 0x01, a level of 1, two bytes decoded from getCountryCode's hex text, then
        // scale factor, decimal places, response time and miscellaneous options; with the
        // checksum, the frame is 9 bytes.
        int fixedLen = 8;
        byte[] temp2;
        temp2 = new byte[fixedLen];
        temp2[0] = 0x1;
        temp2[1] = 1;
        byte[] tempCountryCode = ByteUtils.hexString2ByteArray(DeviceConfig.getInstance().getCountryCode());
        System.arraycopy(tempCountryCode, 0, temp2, 2, 2);
        temp2[4] = DeviceConfig.getInstance().getScaleFactor();
        temp2[5] = DeviceConfig.getInstance().getDecimalPlaces();
        temp2[6] = DeviceConfig.getInstance().getResponseTime();
        temp2[7] = DeviceConfig.getInstance().getMiscOptions();

        byte[] temp = new byte[temp2.length + 1];
        System.arraycopy(temp2, 0, temp, 0, temp2.length);
        byte checksum = calculateChecksum(temp2);
        temp[temp.length - 1] = checksum;
        String HexString = ByteUtils.byteArray2HexString(temp);
        LogHelper.logInfo("[*SETUP#00:{}]", HexString);
        return temp;
    }

    public static byte[] buildSetupCommandWithLevel() {
        int fixedLen = 8;
        byte[] temp2;

        temp2 = new byte[fixedLen];
        temp2[0] = 0x1;
        // Differs from buildSetupCommand only in byte 1, which takes the feature level, except 0
        // is sent as 3.
        if (DeviceConfig.getInstance().getFeatureLevel() == 0) {
            temp2[1] = 3;
        } else {
            temp2[1] = DeviceConfig.getInstance().getFeatureLevel();
        }
        byte[] tempCountryCode = ByteUtils.hexString2ByteArray(DeviceConfig.getInstance().getCountryCode());
        System.arraycopy(tempCountryCode, 0, temp2, 2, 2);
        temp2[4] = DeviceConfig.getInstance().getScaleFactor();
        temp2[5] = DeviceConfig.getInstance().getDecimalPlaces();
        temp2[6] = DeviceConfig.getInstance().getResponseTime();
        temp2[7] = DeviceConfig.getInstance().getMiscOptions();

        byte[] temp = new byte[temp2.length + 1];
        System.arraycopy(temp2, 0, temp, 0, temp2.length);
        byte checksum = calculateChecksum(temp2);
        temp[temp.length - 1] = checksum;
        String HexString = ByteUtils.byteArray2HexString(temp);
        LogHelper.logInfo("[*SETUP#00:{}]", HexString);
        return temp;
    }
}
