/*
 * Runs a cashless MDB peripheral over the MDB serial port. init selects the channel through the
 * DDI interface, opens the port, and opens master mode as well in device mode 2. start runs a read
 * loop that joins two-byte (mode, data) pairs into one command buffer. Once the checksum matches,
 * it turns the buffer into a Frame and gives it to the first handler that accepts the command
 * byte, then writes that handler's reply back. EventBus subscribers set pending flags in the
 * shared StatusFlags and TransactionState singletons, and the read loop acts on those flags, for
 * example by sending a virtual poll frame when a read returns nothing. init must run before start,
 * because start uses the Handlers and drivers that init creates.
 */
package com.dorvovan.mdbservice.protocol;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.mdbservice.App;
import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.command.AgeCallHandler;
import com.dorvovan.mdbservice.command.AgeConfigHandler;
import com.dorvovan.mdbservice.command.AgeResetHandler;
import com.dorvovan.mdbservice.command.AgeVerificationHandler;
import com.dorvovan.mdbservice.command.CommandHandler;
import com.dorvovan.mdbservice.command.ExpansionRequestHandler;
import com.dorvovan.mdbservice.command.FlagStore;
import com.dorvovan.mdbservice.command.MdbCommandHandler;
import com.dorvovan.mdbservice.command.ReaderHandler;
import com.dorvovan.mdbservice.command.ResetHandler;
import com.dorvovan.mdbservice.command.RevalueHandler;
import com.dorvovan.mdbservice.command.SetupHandler;
import com.dorvovan.mdbservice.command.VendHandler;
import com.dorvovan.mdbservice.constant.CashlessCmd;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.SessionStatus;
import com.dorvovan.mdbservice.device.DeviceChannel;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.model.LogConfig;
import com.dorvovan.mdbservice.model.ProductItem;
import com.dorvovan.mdbservice.model.SessionState;
import com.dorvovan.mdbservice.model.TransactionResult;
import com.dorvovan.mdbservice.model.ValueHolder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.FeatureFlags;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.Packet;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;
import com.dorvovan.mdbservice.support.HandlerThreadHolder;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbCaptureLogEnum;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbModeEnum;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * TransmitDevice - the core MDB communication engine.
 * <p>
 * Opens the MDB serial ports through {@link MdbSerialPortDriver}, runs the main
 * read loop on a background thread, parses incoming frames and dispatches them
 * to one of 11 {@link CommandHandler}s.
 */
public class TransmitDevice implements DeviceChannel {

	// ── State fields ──────────────────────────────────────────────

	private final List<CommandHandler> handlers = new ArrayList<>();
	/**
	 * Taken by every EventBus subscriber while it changes shared state, so two events cannot
	 * interleave. The read loop never takes this lock.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Thread that runs the slave read loop in start. The loop only ends when running is cleared,
	 * so it occupies this looper for as long as the device runs.
	 */
	private Handler callbackHandler;
	/**
	 * Used only in device mode 2, where it runs the loop that forwards master-mode reads to the
	 * slave port.
	 */
	private Handler workerHandler;

	// MDB serial port drivers for slave and master mode.
	private MdbSerialPortDriver slaveDriver;
	/**
	 * Both drivers come from the same getMdbSerialPortDriver call. The forwarding loop reads
	 * master mode through slaveDriver by passing the mode argument.
	 */
	private MdbSerialPortDriver masterDriver;

	/**
	 * Set from the handler that served the last frame. lastStatus is the value last reported
	 * through the callback, and dispatchFrame compares the two so that onStateChanged fires only
	 * when the status changes.
	 */
	private DeviceStatus deviceStatus;
	private DeviceStatus lastStatus;

	/**
	 * Cleared at the start of each parseFrames call and then refilled with that call's single
	 * packet.
	 */
	ArrayList<Packet> packets;

	private final CashlessCmd cashlessCmd;

	/**
	 * Read and written only inside synchronized(this), so both loop threads see close clearing it.
	 */
	private boolean running = false;

	private byte[] txBuffer = new byte[512];
	private int txOffset = 0;
	private int txLength = 0;
	boolean txPending = false;

	private byte[] readBuffer = new byte[512];
	private int readOffset = 0;
	private int readLength = 0;
	private long timeoutMillis = 100;


	@Override
	public int init() {
		return initDevice();
	}


	/**
	 * Returns 0 on success, -4001 if the DDI channel call fails, or the master open result.
	 * running is set only when this ends with 0, so start's loops exit at once after a failed
	 * open.
	 */
	private int initDevice() {
        LogHelper.logDebug("transmit device call initDevice()");
        deviceStatus = DeviceStatus.UNKNOWN;
        lastStatus = deviceStatus;
		slaveDriver = APIProxy.getDeviceEngine(App.getAppContext()).getMdbSerialPortDriver();
		masterDriver = APIProxy.getDeviceEngine(App.getAppContext()).getMdbSerialPortDriver();

		callbackHandler = new Handler(HandlerThreadHolder.getInstance().getCallbackThread().getLooper());
		workerHandler = new Handler(HandlerThreadHolder.getInstance().getWorkerThread().getLooper());

        // Cleared so that parseFrames sets it again when a single 0x00 reply arrives and the
        // status is still below DISABLE.
        StatusFlags.getInstance().setInitDone(false);

		// The master port is opened only when the DDI call succeeded and the device is in mode 2.
		// Otherwise ret keeps the DDI result.
		int ret = ddiCommand(2);
		if (ret != 0){
			LogHelper.logFiltered("MDB_MODE_SLAVE open fail ret={}", ret);
		}else{
			if(DeviceConfig.getInstance().getDeviceMode() == 2){
				ret = masterDriver.mdbOpen(MdbModeEnum.MDB_MODE_MASTER);
			}
		}
		// Open successfully and output the open flag.
		if (ret == 0) {
			// Both buffers are cleared before running is set, so the first reads of the loop do
			// not see bytes left from before the open.
			masterDriver.mdbClearBuffer(MdbModeEnum.MDB_MODE_MASTER);
			slaveDriver.mdbClearBuffer(MdbModeEnum.MDB_MODE_SLAVE);

			setRunning(true);
		} else {
			LogHelper.logFiltered("", ret);
		}

		// The start-up writes below happen only with a new core version and an open port.
		if (isRunning() && DeviceConfig.getInstance().getNewCoreVersion()) {
			LogHelper.logFiltered("start to write address getDeviceType:{}", DeviceConfig.getInstance().getDeviceType());

			if (DeviceConfig.getInstance().getDeviceType() == 0) {
				slaveDriver.mdbWrite(new byte[]{});
			} else {
				slaveDriver.mdbWrite(new byte[]{});
			}
			
			if(DeviceConfig.getInstance().getDeviceMode() == 2){
				slaveDriver.mdbWrite(new byte[]{});
				slaveDriver.mdbWrite(new byte[]{});
			}

			if (APIProxy.getDeviceEngine(App.getAppContext().getApplicationContext()).getDeviceInfo().getModel().equals("")
					&& DeviceConfig.getInstance().getRespondInSp()) {

				slaveDriver.mdbWrite(new byte[]{});

				byte[] expansionResponse = MessageBuilder.buildJustResetRequest();
				MessageBuilder.sendCommand(slaveDriver, (byte) 0xe1, emptyPayload(expansionResponse));

				MessageBuilder.sendCommand(slaveDriver, (byte) 0xe2, emptyPayload(MessageBuilder.buildSetupCommandWithLevel()));
				MessageBuilder.sendCommand(slaveDriver, (byte) 0xe3, emptyPayload(MessageBuilder.buildPeripheralId()));

				// The two revalue-denied replies are queued only when the feature level is not 1
				// and revalue is not approved.
				if (DeviceConfig.getInstance().getFeatureLevel() != 1 && !DeviceConfig.getInstance().getRevalueApproved()) {
					byte[] revalueResponse = MessageBuilder.buildRevalueDenied();
					MessageBuilder.sendCommand(slaveDriver, (byte) 0xe4, emptyPayload(revalueResponse));
					MessageBuilder.sendCommand(slaveDriver, (byte) 0xe5, emptyPayload(MessageBuilder.buildRevalueDenied()));
				}
				// encodeFrame turns these two bytes into 00 07 01 07: mode 0x00 before the first
				// byte and 0x01 before the last.
				byte[] endSession = {0x07, 0x07};
				LogHelper.logFiltered("[*END SESSION:{}]", ByteUtils.byteArray2HexString(endSession));
				MessageBuilder.sendCommand(slaveDriver, (byte) 0xe6, encodeFrame(endSession));


			}
		}

		return ret;
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void UpdateUserDefinedDataEvent(ValueHolder event) {
		// Stores the event value as the error message and raises the diagnostics flag. Setting the
		// poll flag in finally means it is raised even if the update throws, so the next empty
		// read dispatches a virtual poll.
		lock.lock();
		try{
			LogHelper.logInfo("UpdateCommandEvent");
			TransactionState.getInstance().setErrorMessage(event.getValue());
			StatusFlags.getInstance().setDiagnosticsPending(true);
		} finally {
            StatusFlags.getInstance().setVirtualPollPending(true);
			lock.unlock();
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void UpdateSessionEvent(SessionState event) {
		// Maps the session status to one pending flag. RESET_DEVICE clears the init flag,
		// transaction and handler flags, and enables the session again. Any status not tested here
		// requests a begin-session and clears the session-requested flag. The poll flag is raised
		// for every status.
		lock.lock();
		try{
			LogHelper.logInfo("[*UpdateSessionEvent sessionEvent():{}]", event.getStatus());
			if (event.getStatus() == SessionStatus.CANCEL_SESSION) {
				StatusFlags.getInstance().setCancelSessionPending(true);
			} else if (event.getStatus() == SessionStatus.RESET_DEVICE) {
                StatusFlags.getInstance().setInitDone(false);
                TransactionState.getInstance().reset();
                FlagStore.getInstance().resetFlags();
                MessageBuilder.setSessionEnabled(true);
			}else if (event.getStatus() == SessionStatus.AGE_VERIFICATION_STATUS){
                StatusFlags.getInstance().setAgeVerificationStatusPending(true);
            }  else {
				StatusFlags.getInstance().setBeginSessionPending(true);
				FlagStore.getInstance().setSessionRequested(false);
			}
            StatusFlags.getInstance().setVirtualPollPending(true);
		}finally {
			lock.unlock();
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void UpdateLogEvent(LogConfig event) {
		// Debug logging is on only around the two driver calls. Capture starts here, and stop
		// later stops it and reads the captured log.
		lock.lock();
		try{
			LogUtils.setDebugEnable(true);
			LogHelper.logInfo("[*UpdateLogEvent getLogLevel:{}]", event.getLogLevel());

			slaveDriver.mdbSetLogLevel(event.getLogLevel());
			slaveDriver.mdbSetCaptureLog(MdbCaptureLogEnum.START_CAPTURE);

            LogUtils.setDebugEnable(false);
		}finally {
			lock.unlock();
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void notifySelectionRequestEvent(ProductItem event) {
		// The product becomes the current transaction item and is marked sold before the poll flag
		// is raised. The read loop's handlers can therefore see it on the next virtual poll.
		lock.lock();
		try{
			LogHelper.logInfo("notifySelectionRequestEvent getFunds():{} getItemNumber():{} getItemOption():{}", event.getProductName(), event.getSlotNumber(), event.getColumnCode());
			TransactionState.getInstance().setProduct(event);
			TransactionState.getInstance().getProduct().setSold(true);
		}finally {
			StatusFlags.getInstance().setVirtualPollPending(true);
			lock.unlock();
		}
	}

	//用户支付结果事件
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void UpdatePayResultEvent(TransactionResult event) {
		// Stores the result, then converts the message to the amount bytes. If the message is not
		// an integer, parseInt throws after the result is already stored, and the finally block
		// still raises the poll flag and unlocks.
		lock.lock();
		try{
			byte[] inputByte ;
			int len;
			// Amount is sent as 4 bytes in mode 1, otherwise as 2 bytes
			if (DeviceConfig.getInstance().getMonetaryFormat() == 1) {
				len = 4;
			} else {
				len = 2;
			}
			inputByte = new byte[len];

			TransactionState.getInstance().setTransResult(event.getResult());

			byte[] payments = ByteUtils.int2ByteArray(Integer.parseInt(event.getMessage()));
			// In 4-byte format the whole array is copied from offset 0. In 2-byte format copying
			// starts at offset 2, so only the last two bytes of the four-byte conversion are kept.
			System.arraycopy(payments, len == 4?0:2, inputByte, 0, len);
			TransactionState.getInstance().setCmdBytes(inputByte);
		}finally {
            StatusFlags.getInstance().setVirtualPollPending(true);
			lock.unlock();
		}
	}

	@Override
	public void stop() {
		/*
		 * sys core log
		 * */
		LogHelper.logInfo("[*CALL getCoreMDBLog()]");
		// 512 bytes per window plus 4 extra bytes of room. The loop reads windows at offsets 0,
		// 512 and so on up to 4096, so it makes at most eight reads, and it stops early when a
		// read returns 4 or less.
		byte[] inputByte = new byte[516];

		LogUtils.setDebugEnable(true);

		slaveDriver.mdbSetCaptureLog(MdbCaptureLogEnum.STOP_CAPTURE);

		int retval;
		int start=0;
		while(start < 4096){
			retval = slaveDriver.mdbGetLog(start,start+512,inputByte);
			Log.d("test",""+retval);
			if(retval <= 4){
				break;
			}
			LogHelper.logFiltered("\\\ngetCoreMDBLog:\\\n{}", ByteUtils.byteArray2HexString(inputByte));
			start = start + 512;
		}

		LogUtils.setDebugEnable(false);
	}

	@Override
	public void notifyNeedRestartService(PaymentCallback callback) {
		// A null callback is ignored. A RemoteException is only logged, so the caller is not told
		// that the notice failed.
		if (callback == null) {
			return ;
		}
		try{
			callback.onStateChanged(DeviceStatus. PROCESS_ON_DESTROY .ordinal());
		} catch (RemoteException e){
			LogHelper.logInfo("call notifyNeedRestartService() fail");
		}
		return;
	}

	@Override
	public void start(PaymentCallback callback, CompletionCallback listener){

		// The registration check keeps a repeated start from registering this object twice.
		if (!EventBus.getDefault().isRegistered(this) ) {
			EventBus.getDefault().register(this);
		}

		// Mode 2 forwarding loop: each read takes up to one pair from master mode, and every read
		// of two or more bytes is written unchanged to the slave port.
		if(DeviceConfig.getInstance().getDeviceMode() == 2){
			// Forward everything read in master mode to the slave port
			workerHandler.post(() -> {

				LogHelper.logDebugFormatted("getDeviceMode:{} isOpenSuccess:{}", DeviceConfig.getInstance().getDeviceMode(), isRunning());

				while (isRunning()) {
					byte inputByte[] = new byte[2];

					int count = slaveDriver.mdbRead(MdbModeEnum.MDB_MODE_MASTER, inputByte);
					if (count >= 2) {
						slaveDriver.mdbWrite(MdbModeEnum.MDB_MODE_SLAVE, Arrays.copyOf(inputByte, count));
						LogHelper.logFiltered("", ByteUtils.byteArray2HexString(Arrays.copyOf(inputByte, count)));
					}
				}
			});
		}

		callbackHandler.post(() -> {

			// cmd holds the pairs of the command being received, and start is its fill position.
			// commandByte is the data byte of the command's first pair. levelByte stays -1 until a
			// second data byte is known.
			byte[] cmd = new byte[144];
			byte[] inputByte;
			byte[] savedByte = new byte[0];

			int start = 0;
			int count;
			byte levelByte = -1;
			byte commandByte = 0;
			int expected;
			int savedCount = 0;
			
			while (isRunning()) {
				// Read size depends on the command currently being received
				if(commandByte == (byte)0x17 || commandByte == 0x67 || commandByte == (byte)0x6F) {
					inputByte = new byte[15*2];
				}else if (commandByte == (byte)0x11 || commandByte == 0x61 || commandByte == 0x69){
					inputByte = new byte[6*2];
				} else if (commandByte == (byte)0x15 || commandByte == (byte)0x14|| commandByte == (byte)0x65 || commandByte == (byte)0x64
						|| commandByte == (byte)0x13|| commandByte == (byte)0x63) {
					inputByte = new byte[2*2];
				} else if (commandByte == (byte)0xC || commandByte == (byte)0x34) {
					inputByte = new byte[5*2];
				} else {
					inputByte = new byte[1*2];
				}

				// Pairs split off the previous read are handled before the port is read again, and
				// their buffer is dropped after use.
				if (savedCount > 0) {
					// Handle the bytes split off the previous read before reading again
					count = savedCount;
					savedCount = 0;
					inputByte = savedByte;
					savedByte = new byte[0];
				} else {
					count = slaveDriver.mdbRead(MdbModeEnum.MDB_MODE_SLAVE, inputByte);
				}


				/* if the command is received，will call the function */
				if (count >= 2) {
					MessageBuilder.setLastPollTime(System.currentTimeMillis());
					// A mode byte of 0x01 in the first pair, or a read that would overflow the
					// 144-byte buffer, starts a fresh command. The data byte of that pair becomes
					// the command byte.
					boolean isNewCycle = inputByte[0]==0x01;
					if (start + count > cmd.length) {
						isNewCycle = true;  //New round of session
					}
					if (isNewCycle) {
						cmd = new byte[144];
						commandByte = inputByte[1];
						start = 0;
					}

					// A mode byte of 0x01 inside a continued read starts the next command
					boolean splitFound = false;
					int i;
					// Only even indices, which hold the mode bytes, are checked, and nothing is
					// split in a new cycle. Example: a continued read of 00 aa 00 bb 01 cc gives
					// i=4, so two bytes are saved for the next turn and count becomes 4.
					for (i=0; i < count; i+=2) {
						if (!isNewCycle && inputByte[i] == 0x01) {
							splitFound = true;
							break;
						}
					}
					if (splitFound) {
						savedCount = count-i;
						savedByte = new byte[savedCount];
						System.arraycopy(inputByte, i, savedByte, 0, savedCount);
						count = i;
						System.arraycopy(inputByte, 0, cmd, start, i+1);
					} else {
						System.arraycopy(inputByte, 0, cmd, start, count);
					}
					start += count;

					// With at least three pairs held, cmd[3] is the data byte of the second pair.
					// getExpectedLength uses it together with the command byte.
					if (start >= 6) {
						levelByte = cmd[3];
					}
					expected = MessageBuilder.getExpectedLength(commandByte, levelByte);

					boolean expectedReached;
					// The checksum covers every data byte but the last. Example: start=8 holds
					// four data bytes, so the first three are summed and compared with cmd[7], the
					// data byte of the last pair.
					if (start >= expected) {
						byte[] bytes = new byte[start/2-1];
						System.arraycopy(MessageBuilder.extractOddBytes(cmd, start), 0, bytes, 0, start/2-1);
						expectedReached = cmd[start - 1] == MessageBuilder.calculateChecksum(bytes);
					} else {
						String result = ByteUtils.byteArray2HexString(Arrays.copyOf(cmd, start));
						// Below the expected length, a buffer that reads 0000 (one 00 00 pair) is
						// taken as complete with an expected length of 2.
						if(result.equals("0000") || result.equals("")) {
							expectedReached = true;
							expected = 2;
						} else {
							expectedReached = false;
						}
					}

					// When a command is incomplete or its checksum does not match, cmd and start
					// are kept, so the next read appends to them.
					if (!expectedReached) {
						continue;
					}

					LogHelper.logCommandFiltered("", expected /2,ByteUtils.byteArray2HexString(MessageBuilder.extractOddBytes(cmd, start)));

					// Only the first parsed frame is dispatched. The buffer is then replaced so
					// that the next command starts empty.
					ArrayList<Frame> frames = parseFrames(Arrays.copyOf(cmd, start));
					if (!frames.isEmpty()) {
						dispatchFrame(frames.get(0), callback, listener);
					}
					cmd = new byte[144];

					// A pending virtual session-complete is sent as a 0x13 frame straight after
					// the real command, in the same turn of the loop.
					if (StatusFlags.getInstance().getVirtualSessionCompletePending()) {
						StatusFlags.getInstance().setVirtualSessionCompletePending(false);
						LogHelper.logInfo("[*VIRTUAL SESSION COMPLETE]");
						Frame f = new Frame();
						f.setFrameType((byte)0x13);
						f.setDataLength(2);
						f.setValid(true);
						f.setData(new byte[]{});
						f.setChecksum((byte)-5);

						dispatchFrame(f, callback, listener);
					}
					// Resetting these makes the next read ask for one pair and keeps the old level
					// byte out of the next command's expected length.
					commandByte = 0;
					start = 0;
					levelByte = -1;
				} else {
					// Send virtual poll command if the core version is new
					if(DeviceConfig.getInstance().getNewCoreVersion() && StatusFlags.getInstance().getVirtualPollPending()) {
                        StatusFlags.getInstance().setVirtualPollPending(false);
						LogHelper.logInfo("[*Virtual POLL command]");
						Frame f = new Frame();
						f.setFrameType((byte)0x12);
						f.setDataLength(1);
						f.setValid(true);
						f.setData(new byte[]{});
						f.setChecksum((byte)-1);

						dispatchFrame(f, callback, listener);
					}
				}
			}
		});
	}

	@Override
	public void close() {
		LogHelper.logInfo("Transmit Device call close()");
		// running is cleared before the ports close, so both loops leave after their current read
		// returns.
		setRunning(false);
		slaveDriver.mdbClose(MdbModeEnum.MDB_MODE_SLAVE);
		slaveDriver.mdbClose(MdbModeEnum.MDB_MODE_MASTER);
        deviceStatus = DeviceStatus. UNKNOWN;
		if (EventBus.getDefault().isRegistered(this) ) {
			EventBus.getDefault().unregister(this);
		}
	}

	public TransmitDevice() {
		// Handlers are checked in this order, and dispatchFrame serves a frame with the first one
		// that accepts its type, so the order decides which handler wins on overlapping types.
		packets = new ArrayList<>();
        handlers.add(new VendHandler());
        handlers.add(new MdbCommandHandler());
        handlers.add(new ReaderHandler());
        handlers.add(new ResetHandler());
        handlers.add(new SetupHandler());
        handlers.add(new ExpansionRequestHandler());
        handlers.add(new RevalueHandler());
        handlers.add(new AgeCallHandler());
        handlers.add(new AgeResetHandler());
        handlers.add(new AgeConfigHandler());
        handlers.add(new AgeVerificationHandler());

        cashlessCmd = new CashlessCmd();
        TransactionState.getInstance().reset();

        LogHelper.logFiltered("reset cmd:{}", Integer.toHexString(cashlessCmd.getResetCmd()));
        LogHelper.logFiltered("expansion cmd:{}", Integer.toHexString(cashlessCmd.getExpansionCmd()));
	}

	public void setRunning(boolean running) {
		synchronized (this) {
			this.running = running;
		}
	}

	public boolean isRunning() {
		synchronized (this) {
			return running;
		}
	}


	/**
	 * bytes are already encoded pairs, so length/2 is the data byte count logged. A nonzero return
	 * from the driver is treated as a failure by writeData.
	 */
	private synchronized int writeFrame(byte cmd, byte spCust, byte[] bytes) {
		int ret = 0;

		// A plain 0x01 0x00 cashless reply is not written with a new core version
		if (spCust == (byte)0xf2 && bytes.length == 2 && bytes[0] == 1
				&& bytes[1] == 0 &&
				DeviceConfig.getInstance().getNewCoreVersion()) {
			return 0;
		}

		if (spCust == (byte)0xf2) {
			LogHelper.logCommand(cmd, "", new Object[]{bytes.length/2,
					MessageBuilder.formatHexPairs(ByteUtils.byteArray2HexString(MessageBuilder.extractOddBytes(bytes, bytes.length)))});
		} else {
			LogHelper.logCommand(cmd, "AGE: S->M[{}]:{}>", new Object[]{bytes.length/2,
					MessageBuilder.formatHexPairs(ByteUtils.byteArray2HexString(MessageBuilder.extractOddBytes(bytes, bytes.length)))});
		}

		byte[] formatedBytes = bytes;
		// Prefix AA 55 AA, the sub-command and the data length
		if (spCust != 0x00 && DeviceConfig.getInstance().getNewCoreVersion()) {
			// Example: a 4-byte encoded reply with spCust 0xf2 becomes 9 bytes, AA 55 AA F2 04
			// followed by the four bytes. The length byte is the encoded length, not the data
			// count.
			final int TOTAL_LEN = 5;
			formatedBytes = new byte[TOTAL_LEN + bytes.length];
			formatedBytes[0] = (byte) 0xAA;
			formatedBytes[1] = (byte) 0x55;
			formatedBytes[2] = (byte) 0xAA;
			formatedBytes[3] = spCust;
			formatedBytes[4] = (byte)bytes.length;

			System.arraycopy(bytes, 0, formatedBytes, TOTAL_LEN, bytes.length);
		}

		ret = slaveDriver.mdbWrite(formatedBytes);

		return ret;
	}

	// Puts a mode byte before each data byte: 0x01 before the last one, 0x00 otherwise
    private byte[] encodeFrame(byte[] bytes) {
		// Example: {0x10, 0x20, 0x30} becomes 00 10 00 20 01 30. An empty input gives an empty
		// array.
		int frameLen = bytes.length *2;
		int count = bytes.length;
		byte[] inputByte = new byte[frameLen];

		int i = 0;
		for (int j=0; j < count; j++) {
			if  (j==count-1) {
				inputByte[i++] = (byte)0x01;
			} else {
				inputByte[i++] = (byte)0x00;
			}
			inputByte[i++] = bytes[j];
		}
		return  inputByte;
	}

	private int ddiCommand(int channel) {
		byte[] cmdBody = emptyPayload(channel);

		int[] responseStatus = new int[1];
		byte[] responseBuffer = new byte[128];
		int[] responseLength = new int[1];

		// The response buffers are filled but never read. Any nonzero return is reported as -4001.
		int ret = Ddi.ddi_general_interface(0x6C70, cmdBody.length, cmdBody, responseStatus, responseBuffer, responseLength);
		if (ret != 0) {
			return -4001;
		}
		return 0;
	}

	private void dispatchFrame(Frame frame, PaymentCallback callback, CompletionCallback listener){

		// A frame without a callback is dropped without any reply or status change.
		if (frame == null || callback == null){
			return;
		}

		// Two ranges are routed: the cashless range from the reset command to the expansion
		// command, and 0x68 to 0x6F. Any other frame type gets no reply and no status update.
		if (frame.getFrameType() >= cashlessCmd.getResetCmd() && frame.getFrameType() <= cashlessCmd.getExpansionCmd()
		|| frame.getFrameType() >= 0x68 && frame.getFrameType() <= (byte)0x6F) {

			for (int i=0; i < handlers.size(); i++) {
				// When the feature flag is off, frames in 0x68 to 0x6F leave the loop before any
				// handler runs.
				if (!FeatureFlags.getInstance().getEnabled() &&
						frame.getFrameType() >= 0x68 && frame.getFrameType() <= (byte)0x6F) {
					break;
				}
				if (!handlers.get(i).accepts(frame.getFrameType())) {
					continue;
				}
				handlers.get(i).setup(frame, callback, listener, deviceStatus);

				byte[] bytes = handlers.get(i).handle();

				// Cashless replies are written with sub-command 0xf2. The other range uses 0x00,
				// and after 0x6F the peripheral ID is also sent with 0xe3.
				if (frame.getFrameType() >= cashlessCmd.getResetCmd() && frame.getFrameType() <= cashlessCmd.getExpansionCmd()) {
					writeData(frame.getFrameType(),(byte)0xf2, bytes, callback);
				} else {
					writeData(frame.getFrameType(), (byte) 0x00, bytes, callback);
					if (frame.getFrameType() == (byte)0x6F) {
						MessageBuilder.sendCommand(slaveDriver, (byte) 0xe3, emptyPayload(MessageBuilder.buildPeripheralId()));
					}
				}

				deviceStatus = handlers.get(i).getStatus();
				break;
			}
			// If the callback throws, lastStatus is left as it was, so the next dispatch tries to
			// report the change again.
			if(deviceStatus != lastStatus) {
				try{
					callback.onStateChanged(deviceStatus .ordinal());
				} catch (RemoteException e) {
					LogHelper.logFiltered("error:{}", e.getMessage());
					return ;
				}
				lastStatus = deviceStatus;
			}
		}
	}


	/**
	 * A small state machine: state 0 wraps the data bytes of the read into one packet, state 2
	 * decodes that packet, and state 3 reaches default, which ends the loop.
	 */
	private ArrayList<Frame> parseFrames(byte[] bytes) {
		int state = 0;
		ArrayList<Frame> framesParsed = new ArrayList<>();

		Frame f;
		boolean done = false;
		packets.clear();

		while (!done) {
			switch (state) {
				case 0:  // Wrap the data bytes of the read into a packet
					Packet packet = new Packet();
					byte[] payload = MessageBuilder.extractOddBytes(bytes, bytes.length);
					packet.setPayload(payload);
					byte firstByte = payload[0];

					if (firstByte >= cashlessCmd.getResetCmd() && firstByte <= cashlessCmd.getExpansionCmd()) {
						packet.setReady(true);
					} else {
						packet.setReady(false);
					}
					packets.add(packet);

					packet.setDone(true);
					// cycle counts parse calls from 0 to 4 and then wraps. writeData sets it to 0,
					// so cycle == 1 means this is the first read parsed since the last write.
					if (cycle < 4) {
						cycle++;
					} else {
						cycle = 0;
					}
					state = 2;
					break;

				case 2: // Decode and validate frames
					for (int i=0; i < packets.size(); i++) {
						byte frame[] = packets.get(i).getPayload();
						byte command = frame[0];

						// A single pair received while the session is disabled is read as a reply
						// code. 0x00 enables the session again only on the first read after a
						// write, and it marks init done if that has not happened and the status is
						// below DISABLE. 0xFF forces a new init and the INACTIVE status.
						if (!MessageBuilder.isSessionEnabled() && bytes.length == 2) {
							switch(command) {
								case (byte)0xAA:
									LogHelper.logInfo("send fail,need to re-send");
									MessageBuilder.setSessionEnabled(false);
									break;
								case (byte)0xFF:
									LogHelper.logInfo("need to re-init!!");
									MessageBuilder.setSessionEnabled(false);
									StatusFlags.getInstance().setInitDone(false);
                                    deviceStatus = DeviceStatus.INACTIVE;
									cycle  = 0;
									break;
								case 0x00:
									MessageBuilder.setSessionEnabled(cycle == 1);
									cycle  = 0;
									boolean initDone = StatusFlags.getInstance().getInitDone();
									if (!initDone && deviceStatus.ordinal() < DeviceStatus.DISABLE .ordinal()) {
										LogHelper.logInfo("[*RESET INIT SUCCESS]");
                                        StatusFlags.getInstance().setInitDone(true);
									}
									break;
							}
						}

						// ACK, NAK and 0xAA replies produce no frame
						if (command == 0x00 || command == (byte)0xFF || command == (byte)0xAA) {
							done = true;
							continue;
						}

						f = new Frame();
						f.setDataLength(frame.length);
						f.setFrameType(command);

						// Payloads longer than 2 bytes take frame[1] as the checksum field and
						// everything from index 2 as data. Validity compares the checksum of all
						// bytes but the last with the last byte, so a 4-byte payload has 2 data
						// bytes and is checked over its first 3 bytes.
						if (f.getDataLength() > 2) {
							f.setChecksum(frame[1]);
							if (frame.length - 2 > 0) {
								byte data[] = new byte[frame.length - 2];
								System.arraycopy(frame, 2, data, 0, frame.length - 2);
								f.setData(data);
								f.setValid(MessageBuilder.calculateChecksum(Arrays.copyOf(frame, frame.length - 1)) == frame[frame.length-1]);
							}
						} else {
							f.setChecksum((byte)0xFF);
						}
						// A frame with the same type as the one before it is not added again.
						if (framesParsed.isEmpty() ||
								f.getFrameType() != framesParsed.get(framesParsed.size() - 1).getFrameType()) {
							framesParsed.add(f);
						}
					}
					state  = 3;
					break;

				default:
					done = true;
					break;
			}
		}


		// 禁用相同的命令
		MessageBuilder.removeDuplicateItems(framesParsed);
		return framesParsed;
	}

	private byte[] emptyPayload(int length) {
		return new byte[]{};
	}

	private byte[] emptyPayload(byte[] data) {
		return new byte[]{};
	}

	private long retryDelay = 30;
	/**
	 * Shared between parseFrames, which counts reads, and writeData, which sets it to 0 after each
	 * write.
	 */
	private int cycle = 0;

	/**
	 * A null reply writes nothing, and cycle and the session flag stay as they were.
	 */
	void writeData(byte cmd,byte spCust, byte[] bytes, PaymentCallback callback) {
		if (bytes == null) {
			return;
		}

		byte[] sendData = new byte[bytes.length];
		System.arraycopy(bytes, 0, sendData, 0, bytes.length);
		int int_write = 0;

		byte[] finaldata = encodeFrame(sendData);

		// The session stays enabled with a new core version or a reply of one byte or less.
		// Otherwise it is disabled until parseFrames sees a 0x00 reply on the first read after
		// this write.
		boolean postCond = DeviceConfig.getInstance().getNewCoreVersion() || sendData.length <= 1;
		MessageBuilder.setSessionEnabled(postCond);

		int_write = writeFrame(cmd,spCust, finaldata);
		MessageBuilder.setLastFrame(sendData);
		cycle = 0;
		// Any nonzero write result is reported as SERVICE_ERR. A RemoteException from the callback
		// is only logged.
		if (int_write != 0) {
			LogHelper.logDebugFormatted("writeData ret={} sendData:{}",
					int_write, ByteUtils.byteArray2HexString(sendData));
			if(callback != null){
				try{
					LogHelper.logInfo("writeData callback.notifyMdbStatus(DeviceStatus.SERVICE_ERR)");
					callback.onStateChanged(DeviceStatus. SERVICE_ERR .ordinal());
				} catch (RemoteException e) {
					LogHelper.logInfo("writeData need payment kill the service process");
				}
			}
		}
	}
}
