/*
 * Drives Ultralight C card operations through the native Ddi RF ioctl entry point, with one
 * control code per operation. Each method allocates fresh scratch buffers: a 100-byte input, a
 * 1024-byte output and a length array. It packs its arguments into these, makes a single ioctl
 * call, and then either copies out_len[0] bytes of out_buf into a new array or translates the
 * native status into an API code. Nothing is shared between calls except the stored Context, so
 * the methods here impose no call order of their own.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

public class UltralightCCardHandlerImpl implements UltralightCCardHandler{

    /**
     * Control codes passed as the first argument to Ddi.ddi_rf_ioctl_for_java; each selects one
     * card operation.
     */
    private static final int DDI_RF_CTL_ULC_READ_BLOCK		= 60;
    private static final int DDI_RF_CTL_ULC_WRITE_BLOCK		= 61;
    private static final int DDI_RF_CTL_ULC_AUTH			= 62;
    private static final int DDI_RF_CTL_ULC_EXCHANGE		= 63;


    /**
     * Stored by the constructor but not read by any method in this class.
     */
    private Context mContext;

    public UltralightCCardHandlerImpl(Context context){
        mContext = context;
    }


    /**
     * Sends the first 16 bytes of auth_key as the ioctl input and ignores any extra bytes. A key
     * shorter than 16 bytes returns -2 without calling native code. A null key, a missing native
     * method or a missing library throws inside the try and returns -1.
     */
    @Override
    public int authority(byte [] auth_key){

        int[]			out_len;
        int				ret;
        byte[]			in_buf;
        byte[] 			out_buf;

        try{
            in_buf = new byte[100];
            out_len = new int[10];
            out_buf = new byte[1024];
            if(auth_key.length < 16){
                LogUtils.error("write_data length error");
                return -2;
            }
            System.arraycopy(auth_key, 0, in_buf, 0, 16);
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_AUTH, 16, in_buf, out_len, out_buf);
            if(ret == 0){
            } else{
                LogUtils.error("ulc_auth_key error,ret = "+ret);
            }
        }catch(Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
        // map DDI return codes to API return codes
        if(ret == 0){
            return 0;
        }else if(ret == -7){
            // Native -7 maps to -4 and native -6 maps to -2, the same value a short key produces,
            // so callers cannot tell those two cases apart.
            return -4;
        }else if(ret == -6){
            return -2;
        }
        // Any other nonzero native status, for example -3, ends up here as -1.
        return -1;
    }



    /**
     * Returns the response bytes trimmed to out_len[0], or null on a nonzero native status or any
     * caught exception. in_buf holds 100 bytes and the first 4 carry the length, so a command
     * longer than 96 bytes makes the second arraycopy throw, which the catch turns into null.
     */
    @Override
    public byte[] exchangeCmd(byte[] cmd){

        int[]			out_len;
        int				ret;
        byte []			in_buf;
        byte[] 			out_buf;

        try{
            in_buf = new byte[100];
            out_len = new int[10];

            out_buf = new byte[1024];
            int cmdLen = cmd.length;
            // input layout: 4-byte command length followed by the command bytes
            System.arraycopy(ByteUtils.int2ByteArray(cmdLen),0,in_buf,0,4);
            System.arraycopy(cmd, 0, in_buf, 4, cmdLen);
            LogUtils.debug("lParam:{}",ByteUtils.byteArray2HexString(in_buf));
            // The declared input length is 4 + cmdLen; a 5-byte command, for example, sends 9 bytes,
            // and the rest of the 100-byte buffer is zero and not counted.
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_EXCHANGE, 4+cmdLen, in_buf, out_len, out_buf);

            if(ret == 0){
            } else{
                LogUtils.error("ulc_exchange_cmd error,ret = "+ret);
                return null;
            }
            LogUtils.debug("exchange cmd len:{}",out_len[0]);
            // out_len[0] is filled by the native call; the copy trims the 1024-byte scratch buffer
            // down to the reported length.
            byte[] data = new byte[out_len[0]];
            System.arraycopy(out_buf, 0, data, 0, out_len[0]);
            return data;
        }catch(Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends only the block number as a 1-byte input and returns the response trimmed to
     * out_len[0], or null on a nonzero status or a caught exception.
     */
    @Override
    public byte[] readBlock(byte block){

        int[]			out_len;
        int				ret;
        byte[]			data;
        byte []			in_buf;
        byte[] 			out_buf;
        try{
            in_buf = new byte[100];
            out_len = new int[10];
            out_buf = new byte[1024];
            in_buf[0] = block;
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_READ_BLOCK, 1, in_buf, out_len, out_buf);
            if(ret == 0){
            } else{
                LogUtils.error("ulc_read_block error,ret = "+ret);
                return null;
            }
            LogUtils.debug("read data len:{}",out_len[0]);
            data = new byte[out_len[0]];
            System.arraycopy(out_buf, 0, data, 0, out_len[0]);
            return data;
        }catch(Exception | NoSuchMethodError | UnsatisfiedLinkError e){
        e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the first 4 bytes of write_data to block. Longer arrays are truncated to 4 bytes,
     * shorter ones return -2 before any native call, and a null array returns -1 through the
     * catch.
     */
    @Override
    public int writeBlock(byte block, byte[] write_data){

        int[]			out_len;
        int				ret;
        byte []			in_buf;
        byte[] 			out_buf;

        try{
            in_buf = new byte[100];
            out_len = new int[10];
            out_buf = new byte[1024];
            if(write_data.length < 4){
                LogUtils.error("write_data length error");
                return -2;
            }
            in_buf[0] = block;
            // the data to write is passed through out_buf with its length in out_len[0]
            out_len[0] = 4;
            System.arraycopy(write_data, 0, out_buf, 0, 4);

            // The input length is 1 because in_buf carries only the block number; the payload
            // length was already placed in out_len[0].
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_WRITE_BLOCK, 1, in_buf, out_len, out_buf);
            if(ret == 0){
            } else{
                LogUtils.error("ulc_write_block error,ret = "+ret);
            }
        }catch(Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;

        }
        // Same mapping as authority: 0 stays 0, -7 becomes -4, -6 becomes -2, and every other
        // status becomes -1.
        if(ret == 0){
            return 0;
        }else if(ret == -7){
            return -4;
        }else if(ret == -6){
            return -2;
        }
        return -1;

    }
}
