/*
 * Opens one USB serial port through the usbserial driver library, sets its line settings and
 * exchanges bytes with it. An open call asks UsbManager for drivers, may probe again with a custom
 * table for the requested vendor/product IDs, picks a matching port, opens a connection and then
 * starts a SerialInputOutputManager on a single-thread executor. Incoming data reaches mListener,
 * which either hands it to the caller's OnUsbSerialReadListener or appends it to the shared
 * rcvData/rcvLen buffer that the read methods drain. Writes go straight to the port, and close
 * stops the reader before releasing the port.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xgd.android.usbserial.driver.a_2;
import com.xgd.android.usbserial.driver.f;
import com.xgd.android.usbserial.driver.h;
import com.xgd.android.usbserial.driver.i;
import com.xgd.android.usbserial.driver.j;
import com.xgd.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UsbSerial dev operate
 *
 */

public class UsbSerialImpl implements UsbSerial{

    private static final String TAG = "usbcdc";
	
	private UsbManager mUsbManager;
	
	/**
	 * The one open port; null means closed, and write and startIoManager do nothing while it is
	 * null.
	 */
	private i mUsbPort = null;
    private SerialInputOutputManager mSerialIoManager;

    /**
     * Runs one task at a time, so a newly submitted IO manager does not start until the previous
     * one has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private OnUsbSerialReadListener readListener;
    private Context mContext;
    /*
	 * data received via serial line
	 */
    private volatile byte[] rcvData = new byte[4096];
    /**
     * Count of valid bytes at the start of rcvData; only onNewData raises it, and read or
     * clrBuffer set it back to 0.
     */
    private volatile int rcvLen = 0;
 
    public UsbSerialImpl(Context context) {
        mContext = context;
    }
    
	/**
	 * Stopping before starting keeps at most one manager reading the port.
	 */
	private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();		
	}

    private void startIoManager() {
        if (mUsbPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mUsbPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * The reader is stopped first so it no longer reads from the port while it is being released;
     * IOExceptions are ignored and the result is always 0.
     */
    @Override
    public int close()
    {
    	stopIoManager();
    	
        Log.d(TAG, "usb close");
    	
		if (mUsbPort != null) {
	        try {
	            mUsbPort.a(false);
	            mUsbPort.close();
	        } catch (IOException e) {
	            // Ignore.
	        }
	        mUsbPort = null;
		}
		
        return 0;
    }

    /**
     * Swaps in a new zeroed array instead of clearing the old one, and drops any bytes not yet
     * read.
     */
    @Override
	public synchronized void clrBuffer() {
		/* clear the buffer */
		rcvLen = 0;
		rcvData = new byte[4096];
	}

    /**
     * Returns 0 on success and -1 on any failure; it leaves readListener as set by an earlier
     * call, and unlike the other overload it never calls a(true) on the port.
     */
    public int open(int vid, int pid, int baudRate, int dataBits, int stopBits, int parity)
    {
    	String err_str=null;
    	// A port left open by an earlier open is released first.
    	close();
    	
    	mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    	
    	Log.e(TAG, "open input :" + "vid = " + vid + "  pid = " + pid);

        // If the default probe finds no driver, a table mapping the requested vid/pid to the a_2
        // driver is probed instead.
        List<h> usbSerialDrivers = j.b().a(mUsbManager);
        
        if (usbSerialDrivers.isEmpty()) {
        	 f customTable = new f();
             customTable.a(vid, pid, a_2.class); // add device for custom VID/PID

        	// USB CDC
        	j prober = new j(customTable);
        	usbSerialDrivers = prober.a(mUsbManager);
        	Log.e(TAG, "add usb cdc device");
        }
        
        if (!usbSerialDrivers.isEmpty())
        {
            // collect the ports of all drivers
        	List<i> allPorts = new ArrayList<i>();
        	
            for (h driver : usbSerialDrivers) {
                List<i> ports = driver.getPorts();
                Log.d(TAG, String.format("**** %s: %s port%s",
                        driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
                allPorts.addAll(ports);
            }

            // Takes the first port when both vid and pid are 0; otherwise takes the first port
            // whose device reports exactly those IDs, for example vid 0x067b and pid 0x23a3.
            for (i port: allPorts) {
            	/*search vid; vid 0 and pid 0 take the first port*/
            	UsbDevice usbdevice = port.b().a();
            	Log.e(TAG, "usb debice:" + "vid = " + usbdevice.getVendorId() + "  pid = " + usbdevice.getProductId());
            	if ((0 == vid) && (0 == pid))
            	{
            		Log.e(TAG, "vid = " + com.xgd.android.usbserial.util.a_2.b((short)usbdevice.getVendorId()) + "  pid = " + com.xgd.android.usbserial.util.a_2.b((short)usbdevice.getProductId()));
            		mUsbPort = port;
            		break;
            	}
            	if ((usbdevice.getVendorId() == vid)
            			&& (usbdevice.getProductId() == pid)) {
            		mUsbPort = port;
            		break;
            	}
            }
            
            if (mUsbPort != null) {
            	UsbDeviceConnection connection = null;
            	Log.e(TAG, "mUsbPort :" + mUsbPort.b().a());
            	// UsbManager.openDevice returns null when the device cannot be opened, which is
            	// handled below.
            	connection = mUsbManager.openDevice(mUsbPort.b().a());
                if (connection != null) {
                    try {
                        // The connection is given to the port before the line settings; on
                        // IOException the port is closed and cleared so close has nothing left to
                        // release.
                        mUsbPort.a(connection);
                        /*set baudrate*/
                        mUsbPort.a(baudRate, dataBits, stopBits, parity);
                    } catch (IOException e) {
                        Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                        err_str = "Opening device failed";
                        try {
                            mUsbPort.close();
                        } catch (IOException e2) {
                            // Ignore.
                        }
                        mUsbPort = null;
                        Log.e(TAG, err_str);
                        return -1;
                    }
                    // restart the io manager on the opened port
                    onDeviceStateChange();
                    
                    return 0;
                }
                // Clears the port picked above, so a later write fails instead of using a port
                // that has no connection.
                mUsbPort = null;
                err_str="connect device failed";
            }else {
            	err_str="no device: ";
            }
            
        } else {
        	err_str="find device failed";
        }
        
        Log.e(TAG, err_str);
        
		return -1;
    }

	/*
	 * config: vid, pid, baudrate, data-bits, parity, stop-bits
	 * defaults: vid=1659, pid=9123, 115200 baud, 8 data bits, parity 0, 1 stop bit
	 */
	@Override
	public int open(UsbSerialCfgEntity config, OnUsbSerialReadListener listener) {
		String err_str=null;

		// A null config returns -2 before any state changes, so the previous listener stays in
		// place.
		if (config == null) {
			return -2;
		}
		// A port left open by an earlier open is released first.
		close();
		// Stored before the device search, so it stays set even if this open fails; while it is
		// non-null, received data bypasses rcvData.
		readListener = listener;
    	
    	mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    	
		int vid = config.getVid();
		int pid = config.getPid();
    	Log.e(TAG, "open input :" + "vid = " + config.getVid() + "  pid = " + config.getPid());
    	
        List<h> usbSerialDrivers = j.b().a(mUsbManager);
		LogUtils.debug("usbSerialDrivers.size:{}", usbSerialDrivers.size());
		// Stays true unless a default driver reports exactly the configured IDs, or both IDs are 0
		// (any port); when true, the custom-table probe result replaces the default list.
		boolean needAdd = vid != 0 || pid != 0;
        if (usbSerialDrivers.isEmpty()) {
			needAdd = true;
			LogUtils.debug("未找到任何USB设备，需要增加USB设备");
		} else {
			LogUtils.debug("遍历找到的USB设备，对比是否有需要的VID和PID");
			for (h driver : usbSerialDrivers) {
				if (driver.a().getVendorId() == config.getVid() && driver.a().getProductId() == config.getPid()) {
					needAdd = false;
					LogUtils.debug("找到匹配USB设备, 不需要增加USB设备");
					break;
				}
			}
		}
		if (needAdd) {
			LogUtils.debug("没有匹配的USB设备，添加USB设备");
		 	f customTable = new f();
		 	customTable.a(vid, pid, a_2.class); // add device for custom VID/PID
			// USB CDC
			j prober = new j(customTable);
			usbSerialDrivers = prober.a(mUsbManager);
			LogUtils.error("add usb cdc device ");
		}
       	LogUtils.debug("再次 usbSerialDrivers.size:{}", usbSerialDrivers.size());
        if (!usbSerialDrivers.isEmpty())
        {
            // collect the ports of all drivers
        	List<i> allPorts = new ArrayList<i>();
        	
            for (h driver : usbSerialDrivers) {
            	LogUtils.debug("driver vid:{} pid:{}", driver.a().getVendorId(), driver.a().getProductId());
                List<i> ports = driver.getPorts();
                Log.d(TAG, String.format("**** %s: %s port%s",
                        driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
                allPorts.addAll(ports);
            }

            for (i port: allPorts) {
            	/*search vid; vid 0 and pid 0 take the first port*/
            	UsbDevice usbdevice = port.b().a();
            	Log.e(TAG, "usb debice:" + "vid = " + usbdevice.getVendorId() + "  pid = " + usbdevice.getProductId());
            	if ((0 == vid) && (0 == pid))
            	{
            		Log.e(TAG, "vid = " + com.xgd.android.usbserial.util.a_2.b((short)usbdevice.getVendorId()) + "  pid = " + com.xgd.android.usbserial.util.a_2.b((short)usbdevice.getProductId()));
            		mUsbPort = port;
            		break;
            	}
            	if ((usbdevice.getVendorId() == vid)
            			&& (usbdevice.getProductId() == pid)) {
            		mUsbPort = port;
            		break;
            	}
            }
            
            if (mUsbPort != null) {
            	UsbDeviceConnection connection = null;
            	Log.e(TAG, "mUsbPort :" + mUsbPort.b().a());
				// Returns null when the device cannot be opened; that case clears the port and
				// returns -1.
				connection = mUsbManager.openDevice(mUsbPort.b().a());
                if (connection != null) {
                    try {
                        mUsbPort.a(connection);

                        /*set baudrate*/
						mUsbPort.a(config.getBaudRate(),
								config.getDataBits(),
								config.getStopBits(),
								config.getParity());
						// Pairs with the a(false) call that close makes before closing the port.
						mUsbPort.a(true);
                        
                    } catch (IOException e) {
                        Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                        err_str = "Opening device failed";
                        try {
                            mUsbPort.close();
                        } catch (IOException e2) {
                            // Ignore.
                        }
                        mUsbPort = null;
                        Log.e(TAG, err_str);
                        return -1;
                    }
                    
                    // restart the io manager on the opened port
                    onDeviceStateChange();
                    
                    return 0;
                }
                mUsbPort = null;
                err_str="connect device failed";
            }else {
            	err_str="no device: ";
            }
            
        } else {
        	err_str="find device failed";
        }
        
        Log.e(TAG, err_str);
        
		return -1;
	}

    /**
     * Copies every buffered byte, so data must hold at least rcvLen bytes (up to 4096) or
     * arraycopy throws; returns 0 when nothing is buffered.
     */
    public synchronized int read(byte[] data)
    {
    	int len = 0;
    	
    	if (rcvLen != 0) {
			len = rcvLen;
			System.arraycopy(rcvData, 0, data, 0, rcvLen);
			rcvLen = 0;
		}
    	return len;
    }
    
    /**
     * Returns -1 when the buffer is empty, otherwise the count copied (at most length); bytes
     * beyond length stay buffered for the next read.
     */
    @Override
	public synchronized int read(byte[] data, int length) {
    	int len = -1;
    	
    	if (rcvLen != 0) {
			
			len = Math.min(rcvLen, length);
			System.arraycopy(rcvData, 0, data, 0, len);
			rcvLen -= len;
			System.arraycopy(rcvData, len, rcvData, 0, rcvLen);
		}
    	
    	return len;
	}
    
    /**
     * Sends the whole array with a 1000 ms timeout; returns 0 on success and -1 when there is no
     * port, data is null, or the write throws IOException.
     */
    public int write(byte[] data)
    {
        int err_code = -1;
		
		//send data
		if (mUsbPort != null && data != null)
		{
			try {
				mUsbPort.write(data, 1000);
				err_code = 0;
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
            }
        }
 
        return err_code;
    }

    /**
     * Sends the first length bytes of data with a 1000 ms timeout.
     */
    @Override
	public int write(byte[] data, int length) {
        int err_code = -1;
		
		//send data
		if (mUsbPort != null && data != null)
		{
			try {
				mUsbPort.write(Arrays.copyOf(data, length), 1000);
				err_code = 0;
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
            }
        }
 
        return err_code;
	}

    /**
     * Passes the caller's timeout to the port and catches any Exception, not only IOException, so
     * it always returns 0 or -1.
     */
    @Override
	public int write(byte[] data, int length, int timeout) {
        int err_code = -1;
		
		//send data
		if (mUsbPort != null && data != null)
		{
			try {
				mUsbPort.write(Arrays.copyOf(data, length), timeout);
				err_code = 0;
            } catch (Exception e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
            }
        }
 
        return err_code;
	}
	
    /**
     * Called by SerialInputOutputManager on the executor thread; onRunError only logs, so the port
     * stays open after the reader stops.
     */
    private final SerialInputOutputManager.a_2 mListener =
            new SerialInputOutputManager.a_2() {

        @Override
        public void onRunError(Exception e) {
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            Log.d(TAG, "new data = " + ByteUtils.byteArray2HexString(data));
            if (readListener != null) {
                readListener.onReadResult(data);
            } else {
                // Appends under the same lock as read and clrBuffer, so none of them runs halfway
                // through another.
                synchronized (UsbSerialImpl.this) {
                    /*save received data*/
                    byte[] buf = rcvData;
                    int offset = rcvLen;
                    // Appends only what fits in the 4096-byte buffer: with rcvLen 4090 and 10 new
                    // bytes, 6 are kept and 4 dropped; once the buffer is full, count is 0 and all
                    // new data is dropped until it is read.
                    int count = Math.min(data.length, buf.length - offset);
                    if (count > 0) {
                        System.arraycopy(data, 0, buf, offset, count);
                        rcvLen = offset + count;
                    }
                }
            }
        }
    };
}
