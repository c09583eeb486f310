/*
 * Builds and consumes TR-34 binding, unbinding and two-pass key token messages by sending a
 * command code and an optional input buffer to one native routine,
 * Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal. Methods that expect output allocate a fresh
 * 4096-byte buffer and a one-element length array, let the native side fill both, log the result
 * as hex and return a copy trimmed to the reported length. Failures are logged: the request
 * builders and getVersion return null, while the two response processors return the non-zero
 * native status. No state is kept between calls, so each method stands alone.
 */
package com.dorvovan.libtr34;

import android.util.Log;

import java.util.Arrays;

public class Tr34Process {

    private static final String TAG = "tr34Process";

    // Command codes passed to the native TR-34 handler
    private static final int TR34_CMD_GET_VERSION = 0;
    private static final int TR34_CMD_BIND_REQUEST = 3;
    private static final int TR34_CMD_BIND_RESPONSE = 4;
    private static final int TR34_CMD_UNBIND_REQUEST = 5;
    private static final int TR34_CMD_UNBIND_RESPONSE = 6;
    private static final int TR34_CMD_KEY_TOKEN_2PASS_REQUEST = 7;
    private static final int TR34_CMD_KEY_TOKEN_2PASS_RESPONSE = 8;

    /**
     * Hands the whole inData to the native side with a null length array, a null buffer and zero
     * capacity, since no output is expected. A null inData throws NullPointerException when its
     * length is read. Returns the native status, where 0 means success.
     */
    public static int processBindResponse(byte[] inData) {
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_BIND_RESPONSE, inData.length, inData, null, null, 0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Response Error, ret: " + ret);
            return ret;
        }
        return 0;
    }

    /**
     * Logs the first len bytes of bin as two uppercase hex digits each, high nibble first, so byte
     * 0xA5 gives "A5". len must not exceed bin.length or indexing throws.
     */
    public static void logHex(String tag, String msg, int len, byte[] bin) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < len; i++) {
            // The mask is needed because bytes are signed: 0xA5 is -91, -91 >> 4 is -6, and the
            // low four bits of -6 are 0xA.
            sb.append(Character.forDigit((bin[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit((bin[i] & 0xF), 16));
        }
        Log.i(tag, msg + "[" + len + "]" + " - " + sb.toString().toUpperCase());
    }

    /**
     * Writes each int as four bytes, most significant first, starting at offset; for example, 258
     * written at offset 4 fills bytes 4..7 with 00 00 01 02.
     */
    private static void writeIntsBigEndian(byte[] bytes, int[] values, int offset) {
        // 检查数组长度是否足够
        if (bytes.length < values.length * 4) {
            throw new IllegalArgumentException("Byte array length must be at least " + values.length * 4);
        }
        if (values.length < 1) {
            throw new IllegalArgumentException("Length array must contain at least one element");
        }
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            // 每个 int 占 4 个字节，按高位在前的顺序填充
            bytes[i * 4 + offset] = (byte) (value >> 24);
            bytes[i * 4 + 1 + offset] = (byte) (value >> 16);
            bytes[i * 4 + 2 + offset] = (byte) (value >> 8);
            bytes[i * 4 + 3 + offset] = (byte) value;
        }
    }

    public static byte[] buildBindRequest() {
        int[] outLen = new int[1];
        byte[] outData = new byte[4096];
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_BIND_REQUEST, 0, null, outLen, outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Request Error, ret: " + ret);
            return null;
        }
        logHex(TAG, "Bind Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    /**
     * Sends randomLength as a single input byte with command 7 and returns the trimmed native output.
     * Returns null on a bad length or a native failure.
     */
    public static byte[] buildKeyTokenRequest(int randomLength) {
        int[] outLen = new int[1];
        byte[] outData = new byte[4096];
        byte[] randomLen = new byte[1];
        // 127 is the largest positive byte, so the cast below never wraps; 128 would become -128.
        if (randomLength < 0 || randomLength > 127) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Random Length Error, randomLen: " + randomLength);
            return null;
        }
        randomLen[0] = (byte) randomLength;
        Log.i(TAG, "tr34 Key Token 2Pass Request Random Length, randomLen: " + randomLen[0]);

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_KEY_TOKEN_2PASS_REQUEST, randomLen.length, randomLen, outLen, outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Error, ret: " + ret);
            return null;
        }
        logHex(TAG, "tr34 Key Token 2Pass Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    /**
     * Packs the native input as a 4-byte big-endian count, then one 4-byte big-endian length per
     * entry, then appData. For example, appDataLen {3,5} with 8 data bytes gives 20 bytes starting
     * 00 00 00 02 00 00 00 03 00 00 00 05. Whether the lengths add up to appData.length is not
     * checked.
     */
    private static byte[] buildKeyTokenResponseData(int[] appDataLen, byte[] appData) {
        byte[] inData = new byte[4 + appDataLen.length * 4 + appData.length];
        writeIntsBigEndian(inData, new int[]{appDataLen.length}, 0);
        writeIntsBigEndian(inData, appDataLen, 4);
        System.arraycopy(appData, 0, inData, 4 + appDataLen.length * 4, appData.length);
        return inData;
    }

    public static byte[] processKeyTokenResponse(int[] appDataLen, byte[] appData) {
        int[] outLen = new int[1];
        byte[] outData = new byte[4096];
        byte[] inData = buildKeyTokenResponseData(appDataLen, appData);
        logHex(TAG, "tr34 Key Token 2Pass Response In Data", inData.length, inData);
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_KEY_TOKEN_2PASS_RESPONSE, inData.length, inData, outLen, outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Response Error, ret: " + ret);
            return null;
        }
        logHex(TAG, "tr34 Key Token 2Pass Response Out Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }

    public static int processUnbindResponse(byte[] inData) {
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_UNBIND_RESPONSE, inData.length, inData, null, null, 0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Response Error, ret: " + ret);
            return ret;
        }
        return 0;
    }

    /**
     * Decodes the native output with the platform default charset via new String(byte[]) and
     * returns null on failure.
     */
    public static String getVersion() {
        int[] outLen = new int[1];
        byte[] outData = new byte[4096];
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_GET_VERSION, 0, null, outLen, outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Get Verion Error, ret: " + ret);
            return null;
        }
        String version = new String(Arrays.copyOfRange(outData, 0, outLen[0]));
        Log.i(TAG, "Get Verion Success, Version: " + version);
        return version;
    }

    public static byte[] buildUnbindRequest(int randomLength) {
        int[] outLen = new int[1];
        byte[] outData = new byte[4096];
        byte[] randomLen = new byte[1];
        if (randomLength < 0 || randomLength > 127) {
            Log.e(TAG, "tr34 Ubind Request Random Length Error, randomLen: " + randomLength);
            return null;
        }
        randomLen[0] = (byte) randomLength;
        Log.i(TAG, "tr34 Ubind Request Random Length, randomLen: " + randomLen[0]);

        // The literal 1 equals randomLen.length.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, TR34_CMD_UNBIND_REQUEST, 1, randomLen, outLen, outData, outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Request Error, ret: " + ret);
            return null;
        }
        logHex(TAG, "Ubind Request Data", outLen[0], outData);
        return Arrays.copyOfRange(outData, 0, outLen[0]);
    }
}
