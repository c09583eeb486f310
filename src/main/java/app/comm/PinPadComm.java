/*
 * Drives a byte link to a PIN pad. It builds outgoing frames from a header byte, a command, an
 * optional P2 byte and a payload, writes them through the CommDevice, and polls that device until
 * the incoming bytes form frames. Three encoders produce outgoing frames; they differ in the
 * length field, the P2 byte and the checksum. Incoming bytes go through one of two byte-by-byte
 * state machines. parseFrame stores its first valid frame in cmdFrame and the next in dataFrame,
 * so each public method clears both before an exchange and reads them afterwards to decide the
 * result and copy out the payload. Timeouts are seconds in sendAndReceive and sendAndReceiveRetry
 * but milliseconds everywhere else.
 */
package app.comm;

import app.pinpad.comm.CommDevice;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Results of each exchange live in instance fields, which the public methods read right after
 * their send or receive call returns.
 */
public class PinPadComm {
	/**
	 * Every method opens, writes, reads and closes this one device; it is never replaced after
	 * construction.
	 */
	private CommDevice port;

	/**
	 * Set by cancel() and reset to false at the start of every polling loop, so a cancel issued
	 * before a call begins is lost; a running loop only sees it after its current sleep.
	 */
	private volatile boolean cancelled;

	/**
	 * outFrame holds the last frame built for sending. receiveAck and receiveText recreate
	 * ackFrame and textFrame, and parseFrameInto fills them; sendFrameAndReceive reads textFrame
	 * afterwards.
	 */
	private FrameFields outFrame, ackFrame, textFrame;

	/**
	 * Filled by parseFrame: cmdFrame gets the first frame with a good checksum, dataFrame the
	 * second. Callers set both to null before each exchange, so a null afterwards means that frame
	 * never arrived. Package-private, so other classes in app.comm can read them.
	 */
	FrameFields cmdFrame, dataFrame;

	public PinPadComm(CommDevice commDevice) {
		port = commDevice;
	}

	/**
	 * 解析数据。
	 *
	 * 二进制数据，按字节分割，字节组合利用位运算赋值。
	 *
	 * @param rxBuf 数据源
	 * @return 执行结果
	 */
	private int parseFrame(ByteBuffer rxBuf) {
		// Returns 0 when the readable bytes are used up, -2 for a null buffer, -1 for a negative
		// length or a bad checksum, and -99 when the length field announces more bytes than
		// remain. The buffer must be in write mode on entry, because it is flipped here, and it is
		// left in read mode.
		String logMsg;
		FrameFields rxFrame = new FrameFields();
		int rxLen = 0;
		byte data;
		int step = 0;
		byte[] frameData = null;
		int count = 0;

		if (rxBuf == null) {
			return -2;
		}

		// Switch from writing to reading: the limit becomes the number of bytes stored and the
		// position 0.
		rxBuf.flip();

		while (rxBuf.hasRemaining()) {
			data = rxBuf.get();
			switch (step) {
				case 0:// 判断数据包头
					if (data == 0x01) {
						rxFrame.setCla(data);
						step++;
					} else {
						logMsg = String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step);
						LogUtils.debug(logMsg);

						// compact moves the unread bytes to index 0, and flip makes them the
						// readable range again. Everything read so far, this byte included, is
						// removed, and parsing continues with the next byte, which now sits at
						// index 0.
						rxBuf.compact();
						rxBuf.flip();
					}
					break;
				case 1:// 获取帧类型
					if (data == 0x01) {
						// 重复的包头，跳过
					} else if (data == 18 || data == 19 || data == 21) {
						// Only 18, 19 and 21 are accepted here. Any other byte is dropped while
						// the step stays at 1, so the parser keeps waiting for a valid value.
						rxFrame.setSw(data);
						step++;
					} else {
						logMsg = String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step);
						LogUtils.debug(logMsg);

						rxBuf.compact();
						rxBuf.flip();
					}
					break;
				case 2:// 获取命令
					rxFrame.setIns(data);

					// When getSw() is 19, the length, payload and trailer steps are skipped and
					// the next byte is taken as the checksum.
					if (rxFrame.getSw() == 19) {
						// 无数据，直接校验

						step = 6;
					} else {
						// 读取长度

						rxLen = 0;
						count = 0;
						step++;
					}
					break;
				case 3:// 获取数据长度
					if (rxFrame.getSw() == 21) {
						// 扩展模式

						// Two-byte length, high byte first: the bytes 0x01, 0x04 give (0x01 << 8)
						// | 0x04 = 260. The continue fetches the second byte without reaching the
						// checks below.
						rxLen = rxLen << 8 | (data & 0xff);

						count++;
						if (count < 2) {
							// 数据长度字段占用两个字节
							continue;
						}
					} else {
						// 普通模式

						// 字节转32位整数时，默认最高位为符号位，这里清除最高位符号
						rxLen = data & 0xff;
					}

					LogUtils.debug("rxLen = {}", rxLen);
					LogUtils.debug("buffer length:{}", rxBuf.remaining());
					LogUtils.debug("limit:{} position:{} capacity:{} mark:{}", rxBuf.limit(), rxBuf.position(),
							rxBuf.capacity(), rxBuf.mark());

					// The payload plus two more bytes (trailer and checksum) must already be
					// buffered. With rxLen 5 and only 6 bytes left, the method returns -99;
					// readFrame then rewinds and compacts, so the whole frame is parsed again from
					// its header once more bytes arrive.
					if (rxLen + 2 > rxBuf.remaining()) {
						// 数据没有接收完整

						LogUtils.error("The current data has not been received completely, Continue receive!");
						return -99;
					}

					// For command 0xDD the length also counts a P2 byte that precedes the payload,
					// so P2 is read here and the payload length is cut by one. A length of 0 then
					// becomes -1 and fails the check below.
					if (rxFrame.getIns() == (byte)0xDD) {
						// P2
						rxFrame.setP2(rxBuf.get());
						rxLen -= 1;
					}

					if (rxLen < 0) {
						LogUtils.debug("命令解析失败 rxLen = {}", rxLen);

						rxBuf.compact();
						rxBuf.flip();

						return -1;
					}

					count = 0;
					// The payload size is known now, so the array is allocated once. A zero length
					// stores an empty array, not null.
					frameData = new byte[rxLen];
					if (rxLen == 0) {
						// 无数据，直接读取包尾
						rxFrame.setData(frameData);
						step = 5;
					} else {
						step++;
					}
					break;
				case 4:// 获取数据
					// The continue keeps the step at 4 until count reaches rxLen.
					frameData[count] = data;
					count++;
					if (count < rxLen) {
						// 获取下一个byte，在这里循环
						continue;
					}

					step++;

					rxFrame.setData(frameData);
					count = 0;
					break;
				case 5:// 数据包尾
					// A wrong trailer drops every byte read so far and resets the parser to step
					// 0, so the half-built frame is abandoned and the search for a header resumes
					// with the next byte.
					if (data == 0x03) {
						rxFrame.setTrailer(data);
						step++;
					} else {
						rxBuf.compact();
						rxBuf.flip();

						step = 0;
					}
					break;
				case 6:// 校验
					byte sum = data;
					if (rxFrame.computeSumPlusOne() == sum) {
						// The first good frame becomes cmdFrame and a fresh FrameFields is started
						// for the next one; the second good frame becomes dataFrame.
						if (cmdFrame == null) {

							cmdFrame = rxFrame;
							rxFrame = new FrameFields();

							// 数据包解析完成
							step = 0;
						} else {
							dataFrame = rxFrame;

							// 数据包解析完成
							step = 0;
						}
					} else {
						LogUtils.debug("命令解析失败");
						logMsg = String.format(Locale.US, "收到 0x%02x；计算 0x%02x", sum, rxFrame.computeSumSimple());
						LogUtils.debug(logMsg);

						// After a checksum failure the consumed bytes are dropped the same way as
						// in step 0, and the call ends with -1. Any bytes still unread stay in the
						// buffer for a later parse.
						rxBuf.compact();
						rxBuf.flip();

						return -1;
					}
					break;
			}
		}

		return 0;
	}

	private int parseFrameInto(ByteBuffer rxBuf, FrameFields rxFrame) {
		// Same state machine as parseFrame, but it fills the caller's FrameFields, checks the
		// checksum with computeSumSimple and has no incomplete-data result. If the bytes run out
		// mid-frame it still returns 0, with the frame only partly filled. It returns -2 for a
		// null buffer and -1 for a negative length or a bad checksum.
		String logMsg;
		int rxLen = 0;
		byte data;
		int step = 0;
		byte[] frameData = null;
		int count = 0;

		if (rxBuf == null) {
			return -2;
		}

		rxBuf.flip();

		while (rxBuf.hasRemaining()) {
			data = rxBuf.get();
			switch (step) {
				case 0:// 判断数据包头
					if (data == 0x01) {
						rxFrame.setCla(data);
						step++;
					} else {
						logMsg = String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step);
						LogUtils.debug(logMsg);

						rxBuf.compact();
						rxBuf.flip();
					}
					break;
				case 1:// 获取帧类型
					if (data == 0x01) {
						// 重复的包头，跳过
					} else if (data == 18 || data == 19 || data == 21) {
						rxFrame.setSw(data);
						step++;
					} else {
						logMsg = String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step);
						LogUtils.debug(logMsg);

						rxBuf.compact();
						rxBuf.flip();
					}
					break;
				case 2:// 获取命令
					rxFrame.setIns(data);

					if (rxFrame.getSw() == 19) {
						// 无数据，直接校验

						step = 6;
					} else {
						// 读取长度

						count = 0;
						rxLen = 0;
						step++;
					}
					break;
				case 3:// 获取数据长度
					if (rxFrame.getSw() == 21) {
						// 扩展模式

						rxLen = rxLen << 8 | (data & 0xFF);

						count++;
						if (count < 2) {
							continue;
						}
					} else {
						// 非扩展模式

						rxLen = data & 0xFF;
					}

					if (rxFrame.getIns() == (byte)0xDD) {
						LogUtils.debug("buffer.remaining:{}", rxBuf.remaining());
						// P2 is read only if a byte remains, but the length is cut by one either
						// way.
						if(rxBuf.remaining() > 0){
							// P2
							rxFrame.setP2(rxBuf.get());
						}

						rxLen = rxLen - 1;
					}

					if (rxLen < 0) {
						LogUtils.debug("命令解析失败 rxLen = {}", rxLen);

						rxBuf.compact();
						rxBuf.flip();

						return -1;
					}

					count = 0;
					frameData = new byte[rxLen];
					if (rxLen == 0) {
						// 无数据，直接读取包尾
						rxFrame.setData(frameData);
						step = 5;
					} else {
						step++;
					}
					break;
				case 4:// 获取数据
					frameData[count] = data;
					count++;

					if (count < rxLen) {
						// 获取下一个byte，在这里循环
						continue;
					}

					count = 0;
					step++;

					rxFrame.setData(frameData);
					break;
				case 5:// 数据包尾
					if (data == 0x03) {
						rxFrame.setTrailer(data);
						step++;
					} else {
						rxBuf.compact();
						rxBuf.flip();
						step = 0;
					}
					break;
				case 6:// 校验
					byte sum = data;
					// A valid checksum leaves the step at 6 and stores nothing else; the caller
					// reads the result from the FrameFields it passed in.
					if (rxFrame.computeSumSimple() != sum) {
						LogUtils.debug("命令解析失败");
						logMsg = String.format(Locale.US, "收到 0x%02x；计算 0x%02x", sum, rxFrame.computeSumSimple());
						LogUtils.debug(logMsg);

						rxBuf.compact();
						rxBuf.flip();

						return -1;
					}
					break;
			}
		}

		return 0;
	}

	/**
	 * 发送数据并接收回应
	 * 
	 * @param sendData
	 *                 发送的数据
	 * @param timeout
	 *                 超时。单位，秒
	 * @param isWaitResp
	 *                 是否等待回应
	 * @return 执行结果
	 * @throws NullPointerException
	 *                              空指针异常
	 */
	synchronized int sendAndReceive(byte[] sendData, int timeout, boolean isWaitResp)
			throws NullPointerException {
		// Stays -1 when commRead reports -1, so a read failure ends the method with -1.
		int ret = -1;
		int sn;
		long startTime;
		LogUtils.debug("extPinPadComm timeout:{} isWaitResp:{}", timeout, isWaitResp);

		cancelled = false;
		ByteBuffer rxBuf = ByteBuffer.allocate(1024);
		byte[] data = new byte[128];
		int dataLen;
		int rxDataLen = 0;

		// Clearing and closing before reopening starts the exchange on a freshly opened port with
		// no leftover bytes; the port is cleared and closed again once the loop ends.
		port.commClearBuffer();
		port.commClose();

		// 打开通讯口
		int openRet = port.commOpen();
		if (openRet != 0) {
			LogUtils.debug("commOpen {}", openRet);

			return -1;
		}

		if (sendData != null) {
            LogUtils.error("发送: {} bytes", sendData.length);

			// Any positive count is taken as success; a partial write is not repeated.
			sn = port.commWrite(sendData, sendData.length);
			LogUtils.debug("commWrite {}", sn);
			if (sn <= 0) {
				LogUtils.debug("commWrite {}", sn);

				return -1;
			}
		}

		startTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The timeout is in seconds here (multiplied by 1000), and 0 means no limit. The
			// checks run after each 200 ms sleep, so the timeout takes effect in 200 ms steps.
			if (timeout > 0 && System.currentTimeMillis() > (startTime + timeout * 1000)) {
				ret = -3;
				break;
			}
			if (cancelled) {
				ret = -6;
				break;
			}

			LogUtils.debug("data length:{}", data.length);
			// Reads at most 128 bytes per poll. A result of 0 means nothing has arrived yet; -1
			// ends the loop.
			dataLen = port.commRead(data, data.length);

			LogUtils.debug("dataLen:{}", dataLen);

			if (dataLen == 0) {
				continue;
			}
			if (dataLen == -1) {
				break;
			}

			// If the new chunk will not fit, all buffered bytes are dropped rather than compacted.
			if (rxBuf.capacity() < rxBuf.position() + dataLen) {
				rxBuf.clear();
			}
			rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));
			rxDataLen += dataLen;

            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rxBuf.array(), 0, rxDataLen)));

			// parseFrame sets cmdFrame and dataFrame as side effects. Its return code becomes this
			// method's result unless the loop keeps waiting.
			int parseRet = parseFrame(rxBuf);

			// A first frame with command 0x2F ends the exchange at once with -1.
			if (cmdFrame != null && cmdFrame.getIns() == (byte)0x2F) {
				LogUtils.debug("received failed");
				port.commClearBuffer();
				port.commClose();

				return -1;
			}

			// With isWaitResp true and no second frame yet, a fresh 128-byte buffer replaces the
			// old one, so any unparsed bytes are lost. Every caller in this class passes false, so
			// the loop ends after the first non-empty read.
			if (isWaitResp) {
				// 需要等待回应

				if (dataFrame == null) {
					// 等待回应
					rxBuf = ByteBuffer.allocate(128);
					Arrays.fill(data, (byte) 0x00);
					continue;
				}
			}

			// 收到回应，或不需等待回应
			ret = parseRet;
			break;
		}

		port.commClearBuffer();
		port.commClose();

		return ret;
	}

	/**
	 * 封装指令
	 *
	 * @param data
	 *             数据
	 * @return 封装后的数据
	 */
	private byte[] encodeFrame(FrameFields data) {
		if (data == null) {
			return null;
		}

		byte[] sendBuf;
		// Output layout: the header byte four times, then sw, ins, length, P2, payload, an
		// optional trailer and the checksum. The 32 spare bytes cover the at most 11 framing bytes
		// (4+1+1+2+1+1+1).
		int sendLen = 32;

		if (data.getData() == null) {
			sendBuf = new byte[sendLen];
			// A null payload gets the bare 32-byte buffer, and sendLen 0 selects the no-data
			// branches below.
			sendLen = 0;
		} else {
			sendLen = data.getData().length;
			sendBuf = new byte[sendLen + 32];
		}

		int index = 0;
		Arrays.fill(sendBuf, 0, 4, data.getCla());
		index += 4;
		sendBuf[index++] = data.getSw();
		sendBuf[index++] = data.getIns();

		if (sendLen != 0) {
			LogUtils.debug("real data len:{}", sendLen);

			// sw 0x15 gets a two-byte length from ByteUtils.short2ByteArrayHigh; any other sw gets
			// one byte. The length counts P2 as well, so a 3-byte payload gives 0x04.
			if (data.getSw() == (byte) 0x15) {

				byte[] frameLenArray =
						ByteUtils.short2ByteArrayHigh((short) (sendLen + 1));
				sendBuf[index++] = frameLenArray[0];
				sendBuf[index++] = frameLenArray[1];
			} else {
				sendBuf[index++] = (byte) ((sendLen + 1) & 0xFF);
			}
		} else {
			// 无数据
			sendBuf[index++] = 0x01;// create lenth=1
		}


		sendBuf[index++] = data.getP2();

		if (sendLen != 0) {
			System.arraycopy(data.getData(), 0, sendBuf, index, sendLen);
			index += data.getData().length;
		}
		// A trailer is written only for sw 0x10, 0x15 or 0x12. The public senders set sw to 0x01,
		// so their frames go straight from the payload to the checksum.
		if (data.getSw() == (byte) 0x10 || data.getSw() == (byte) 0x15
				|| data.getSw() == (byte) 0x12) {// 有结束标志
			sendBuf[index++] = data.getTrailer();
		}

		// copyOf trims the spare capacity. Example: a 3-byte payload with sw 0x01 gives
		// 4+1+1+1+1+3+1 = 12 bytes.
		sendBuf[index++] = data.computeSumSimple();

		return Arrays.copyOf(sendBuf, index);
	}

	private synchronized int sendAndReceiveRetry(byte[] sendData, int timeout, boolean isWaitResp)
			throws NullPointerException {
		// Same exchange as sendAndReceive, but it polls every 100 ms and treats the first chunk
		// differently, as shown below.
		int ret = -1;
		cancelled = false;
		ByteBuffer rxBuf = ByteBuffer.allocate(1024);
		byte[] data = new byte[128];
		int dataLen;
		int rxDataLen = 0;

		int sn;
		long startTime;

		port.commClearBuffer();
		port.commClose();

		// 打开通讯口
		int openRet = port.commOpen();
		if (openRet != 0) {
			LogUtils.debug("commOpen {}", openRet);

			return -1;
		}
		// 发送命令
		if (sendData != null) {

            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendData));

			sn = port.commWrite(sendData, sendData.length);
			if (sn <= 0) {
				LogUtils.debug("commWrite {}", sn);

				return -1;
			}
		}

		// 等待接收数据
		startTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (timeout > 0 && System.currentTimeMillis() > (startTime + timeout * 1000)) {
				ret = -3;
				break;
			}
			if (cancelled) {
				ret = -6;
				break;
			}

			LogUtils.debug("data length:{}", data.length);
			dataLen = port.commRead(data, data.length);

			LogUtils.debug("dataLen:{}", dataLen);

			if (dataLen == 0) {
				continue;
			}
			if (dataLen == -1) {
				break;
			}

			if (rxBuf.capacity() < rxBuf.position() + dataLen) {
				rxBuf.clear();
			}
			// When the very first non-empty read is exactly 8 bytes, it is buffered without
			// parsing and the loop waits for more. The next chunk is appended and the combined
			// bytes are parsed together: reads of 8 and then 20 bytes give one parse over 28
			// bytes, where the first valid frame becomes cmdFrame and the next dataFrame.
			if ((dataLen == 8) && (rxDataLen == 0)) {
				// 重新接收

				LogUtils.error("receive again");

				rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));
				rxDataLen += 8;

                LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));

				continue;
			}

			rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));

			rxDataLen += dataLen;

            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rxBuf.array(), 0, rxDataLen)));

			int parseRet = parseFrame(rxBuf);

			if (cmdFrame != null && cmdFrame.getIns() == (byte)0x2F) {
				LogUtils.debug("received failed");
				port.commClearBuffer();
				port.commClose();

				return -1;
			}

			if (isWaitResp) {
				// 需要等待回应

				if (dataFrame == null) {
					// 等待回应
					rxBuf = ByteBuffer.allocate(128);
					Arrays.fill(data, (byte) 0x00);
					continue;
				}
			}

			// 收到回应，或不需等待回应
			ret = parseRet;
			break;
		}

		port.commClearBuffer();
		port.commClose();

		return ret;
	}

	/**
	 * 封装数据
	 *
	 * @param data
	 *             数据
	 * @return 封装后的数据
	 */
	private byte[] encodeFrameAlt(FrameFields data) {
		// Builds the same layout as encodeFrame, except that header 0x15 (getCla) takes the two-byte
		// length and the checksum comes from computeSumAlt; sendCommand uses this encoder.
		if (data == null) {
			return null;
		}

		byte[] sendBuf;
		int sendLen;

		if (data.getData() == null) {
			sendBuf = new byte[32];
			sendLen = 0;
		} else {
			sendLen = data.getData().length;
			sendBuf = new byte[sendLen + 32];
		}

		int index = 0;
		Arrays.fill(sendBuf, 0, 4, data.getCla());
		index += 4;
		sendBuf[index++] = data.getSw();
		sendBuf[index++] = data.getIns();

		if (sendLen != 0) {
			LogUtils.debug("real data len:{}", sendLen);

			if (data.getCla() == (byte) 0x15) {
				// 扩展模式
				byte[] frameLenArray =
						ByteUtils.short2ByteArrayHigh((short) (sendLen + 1));
				sendBuf[index++] = frameLenArray[0];
				sendBuf[index++] = frameLenArray[1];
			} else {
				// 普通模式
				sendBuf[index++] = (byte) ((sendLen + 1) & 0xFF);
			}
		} else {
			sendBuf[index++] = 0x01;// create lenth=1
		}

		sendBuf[index++] = data.getP2();

		if (sendLen != 0) {
			System.arraycopy(data.getData(), 0, sendBuf, index, sendLen);
			index += data.getData().length;
		}

		// 识别帧结束符
		if (data.getSw() == (byte) 0x10 || data.getSw() == (byte) 0x15
				|| data.getSw() == (byte) 0x12) {
			// 有结束符
			sendBuf[index++] = data.getTrailer();
		}

		// 校验
		sendBuf[index++] = data.computeSumAlt();

		return Arrays.copyOf(sendBuf, index);
	}

	/**
	 * 封装短帧指令
	 *
	 * @param data
	 *             数据
	 * @return 封装后的数据
	 */
	private byte[] encodeShortFrame(FrameFields data) {
		// Uses a fixed 2048-byte work buffer, trimmed by copyOf at the end. Layout: the header
		// byte four times, sw, ins, then length and payload only when data is non-null, an
		// optional trailer and the checksum. No P2 byte is written, so the length equals the
		// payload size rather than size + 1.
		byte[] sendBuf = new byte[2048];
		if (data == null) {
			return null;
		}
		int index = 0;
		Arrays.fill(sendBuf, 0, 4, data.getCla());
		index += 4;
		sendBuf[index++] = data.getSw();
		sendBuf[index++] = data.getIns();

		if (data.getData() != null) {

			// Command 0xDC gets a two-byte length, high byte first; any other command gets one
			// byte, since the cast keeps only the low 8 bits. Example: a 5-byte payload with
			// another command gives 4+1+1+1+5+1 = 13 bytes. A null payload writes no length byte
			// at all: 4+1+1+1 = 7 bytes.
			if (data.getIns() == (byte)0xDC) {
				sendBuf[index++] = (byte) ((data.getData().length >> 8) & 0xff);
				sendBuf[index++] = (byte) (data.getData().length & 0XFF);
			} else {
				sendBuf[index++] = (byte) data.getData().length;
			}

			System.arraycopy(data.getData(), 0, sendBuf, index, data.getData().length);
			index += data.getData().length;
		}

		// 识别帧结束符
		if (data.getSw() == (byte) 0x10 || data.getSw() == (byte) 0x15
				|| data.getSw() == (byte) 0x12) {
			// 有结束符
			sendBuf[index++] = data.getTrailer();
		}

		// 校验
		sendBuf[index++] = data.computeSumSimple();

		return Arrays.copyOf(sendBuf, index);
	}

	/**
	 * Send-only with encodeFrameAlt: it closes and reopens the port, writes the frame, and returns
	 * 0 only if every byte was written. Nothing is read and the port is left open. cmdFrame and
	 * dataFrame are cleared so that a later receive starts empty.
	 */
	public int sendCommand(byte nCLA, byte cmd, byte p2, byte[] sendData) {
		int ret;

		outFrame = new FrameFields();
		outFrame.setCla(nCLA);
		outFrame.setIns(cmd);
		outFrame.setP2(p2);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] outData = encodeFrameAlt(outFrame);

		cmdFrame = null;
		dataFrame = null;
		if (outData == null) {
			LogUtils.debug("send data null");
			return -1;
		} else {
            LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(outData));
		}

		cmdFrame = null;
		dataFrame = null; // 接收到的数据
		port.commClose();
		// 打开通讯口
		ret = port.commOpen();
		if (ret != 0) {
			LogUtils.debug("commOpen {}", ret);
			return -1;
		}

		ret = port.commWrite(outData, outData.length);
		if (ret != outData.length) {
			LogUtils.debug("commWrite {}", ret);
			return -1;
		}

		return 0;
	}

	/**
	 * sendExtFrame。
	 *
	 * @param nCLA      帧标识
	 * @param nCMD      接随其后的命名
	 * @param nP2       接随其后的命名参数
	 * @param sendData  发送的数据帧数据
	 * @param timeout   超时时间
	 * @param outData   返回的数据帧数据
	 * @return 发送结果 or 错误码
	 */
	public int sendExtFrame(byte nCLA, byte nCMD, byte nP2, byte[] sendData, int timeout, byte[] outData) {
		int ret;

		// Only a negative timeout is rejected. The value goes on to sendAndReceive or
		// sendAndReceiveRetry, so it is in seconds and 0 means no limit.
		if (timeout < 0) {
			LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");

			return -2;
		}

		outFrame = new FrameFields();
		outFrame.setCla(nCLA);
		outFrame.setIns(nCMD);
		outFrame.setP2(nP2);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] outBuff = encodeFrame(outFrame);

		cmdFrame = null;
		dataFrame = null;
		// Header 0x15 with command 0xDD and P2 0x22 or 0x26 takes the variant that holds an 8-byte
		// first chunk until more data arrives.
		if (nCLA == (byte) 0x15 && (nCMD == (byte) 0xDD) && (nP2 == (byte) 0x22 || nP2 == (byte) 0x26)) {
			ret = sendAndReceiveRetry(outBuff, timeout, false);
		} else {
			ret = sendAndReceive(outBuff, timeout, false);
		}

		// A first frame with sw 0x13 and command 0x2F or 0xF3 turns a 0 result into -1. The
		// second-frame check below runs whatever ret is, so a second frame with command 0xF3
		// replaces even an earlier error code with -1.
		if (ret == 0) {
			if (cmdFrame != null && cmdFrame.getSw() == (byte) 0x13) {
				if (cmdFrame.getIns() == (byte) 0x2F || cmdFrame.getIns() == (byte) 0xF3) {
					LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
					ret = -1;
				}
			}
		}

		if (dataFrame != null) {
			if (dataFrame.getIns() == (byte) 0xF3) {
				LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
				ret = -1;
			}
		}

		if (ret != 0) {
			LogUtils.debug("extPinPadComm ret = {}", ret);
			return ret;
		}

		// Copies the second frame's payload to the start of outData, and returns -1 if it does not
		// fit. When no second frame arrived, the method returns 0 and leaves outData untouched.
		if (dataFrame != null) {

			if (dataFrame.getData() != null) {
				if (dataFrame.getData().length > outData.length) {
					LogUtils.debug("recv buffer too small {}", dataFrame.getData().length);
					return -1;
				}
				System.arraycopy(dataFrame.getData(), 0, outData, 0, dataFrame.getData().length);
			}
		}

		return ret;
	}

	/**
	 * 只发送短帧，不接收回应
	 *
	 * @param nCLA      帧标识
	 * @param nCMD      命令
	 * @param sendData  发送的数据帧数据
	 * @return 发送结果 or 错误码
	 */
	public int sendFrameOnly(byte nCLA, byte nCMD, byte[] sendData) {

		// Send-only with encodeShortFrame. The input buffer is cleared and the port opened without
		// being closed first, and the port stays open so that receiveAck and receiveText can
		// follow, as in sendFrameAndReceive.
		outFrame = new FrameFields();
		outFrame.setCla(nCLA);
		outFrame.setIns(nCMD);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] outData = encodeShortFrame(outFrame);
		// encodeShortFrame returns null only for a null frame, and the frame here is always built
		// first.
		if (outData == null) {
			LogUtils.debug("send data null");
			return -1;
		} else {
            LogUtils.error("SEND BUF {} bytes", outData.length);
		}

		cmdFrame = null;
		dataFrame = null; // 接收到的数据

		port.commClearBuffer();

		// 打开通讯口
		int ret = port.commOpen();
		if (ret != 0) {
			LogUtils.debug("commOpen {}", ret);
			return -1;
		}

		// 发送
		ret = port.commWrite(outData, outData.length);

		if (ret != outData.length) {
			LogUtils.debug("commWrite {}", ret);
			return -1;
		}

		return 0;
	}

	/**
	 * 在新线程中发送短帧，结果通过回调返回
	 *
	 * @param cmdMode       帧标识
	 * @param cmd           命令
	 * @param sendData      发送的数据帧数据
	 * @param timeout       超时时间
	 * @param sendCallback  结果回调
	 * @return 发送结果 or 错误码
	 */
	public int sendFrameAsync(byte cmdMode, byte cmd, byte[] sendData, int timeout, final CommCallback sendCallback) {
		LogUtils.debug("sendFrameData frameId:{} cmd:{}", Integer.toHexString(cmdMode), Integer.toHexString(cmd));

		// A null callback is rejected with -2 before any frame is built.
		if (sendCallback == null) {
			return -2;
		}

		outFrame = new FrameFields();
		outFrame.setCla(cmdMode);
		outFrame.setIns(cmd);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] sendBytes = encodeShortFrame(outFrame);

		cmdFrame = null;
		dataFrame = null; // 接收到的数据
		// FrameDataTask receives this instance, the encoded bytes, the timeout and the callback.
		// The method returns 0 as soon as the thread starts, so the outcome of the exchange is not
		// in this return value.
		FrameDataTask frameDataTask = new FrameDataTask(this,sendBytes,timeout,sendCallback);
		Thread sendThread = new Thread(frameDataTask);
		sendThread.start();

		return 0;
	}

	/**
	 * sendFrameData。
	 *
	 * @param nCLA      帧标识
	 * @param nCMD      接随其后的命名
	 * @param sendData  发送的数据帧数据
	 * @param recvData  返回的数据帧数据
	 * @param timeout   超时时间
	 */
	public int sendFrame(byte nCLA, byte nCMD, byte[] sendData, byte[] recvData, int timeout) {
		int ret;

		// The timeout goes to readFrame, so it is in milliseconds. readFrame writes and reads
		// without opening the port itself.
		if (timeout < 0) {
			LogUtils.debug("Enter sendFrameData PARAM_ERROR");
			return -2;
		}

		outFrame = new FrameFields();
		outFrame.setCla(nCLA);
		outFrame.setIns(nCMD);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] outBuff = encodeShortFrame(outFrame);
		cmdFrame = null;
		dataFrame = null; // 接收到的数据
		ret = readFrame(outBuff, timeout);

		if (ret == 0) {
			if (cmdFrame != null && cmdFrame.getSw() == (byte) 0x13) {
				if (cmdFrame.getIns() == (byte) 0x2F || cmdFrame.getIns() == (byte) 0xF3) {
					LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
					ret = -1;
				}
			}
		}
		if (dataFrame != null) {
			if (dataFrame.getIns() == (byte) 0xF3) {
				LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
				ret = -1;
			}
		}

		if (ret != 0) {
			LogUtils.debug("extPinPadComm ret = {}", ret);
			return ret;
		}

		// Copies the second frame's payload, and only when recvData is non-null, so a caller may
		// pass null to ignore the payload.
		if (recvData != null && dataFrame != null && dataFrame.getData() != null) {
			if (dataFrame.getData().length > recvData.length) {
				LogUtils.debug("recv buffer too small {}", dataFrame.getData().length);
				return -1;
			}
			System.arraycopy(dataFrame.getData(), 0, recvData, 0, dataFrame.getData().length);
		}

		return ret;
	}

	/**
	 * 接收应答帧
	 *
	 * @param timeout 超时时间，单位毫秒
	 * @return 接收结果 or 错误码
	 */
	public int receiveAck(int timeout) {
		int ret;
		cancelled = false;
		// Waits for exactly one 8-byte acknowledgement. The timeout is in milliseconds, polled
		// every 50 ms, and 0 means no limit.
		ByteBuffer rxBuf = ByteBuffer.allocate(64);
		byte[] data = new byte[16];
		int dataLen;
		int needRevDataLen = 8;// 一次性接收8个数据

		ackFrame = new FrameFields();

		// 等待接收数据
		long startTime = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (timeout > 0 && System.currentTimeMillis() > (startTime + timeout)) {
				return -3;
			}
			if (cancelled) {
				return -6;
			}

			// Asks only for the bytes still missing. After a read of 5 bytes, needRevDataLen
			// becomes 8 - 5 = 3; the next read of 3 brings the position to 8 and ends the loop, so
			// the buffer never holds more than 8 bytes.
			dataLen = port.commRead(data, needRevDataLen);
			if (dataLen == 0) {
				continue;
			}
			if (dataLen == -1) {
				return -1;
			}

			if (rxBuf.capacity() < rxBuf.position() + dataLen) {
				rxBuf.clear();
			}

			rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));

            LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));

			if (rxBuf.position() < 8) {
				// 等待回应

				LogUtils.debug("当前数据长度：{}", rxBuf.position());
				needRevDataLen = 8 - rxBuf.position();
				continue;
			} else {
				break;
			}
		}

		// A nonzero parse result is only logged and is still returned, unless the acknowledgement
		// carries command 0x2F, which gives -1.
		ret = parseFrameInto(rxBuf, ackFrame);
		if (ret != 0) {
			LogUtils.debug("receive failed");
		}

		if (ackFrame.getIns() == (byte)0x2F) {
			LogUtils.debug("receive failed");

			return -1;
		}

		return ret;
	}

	/**
	 * 接收数据帧
	 *
	 * @param timeout       超时时间，单位毫秒
	 * @param countNeedRecv 每次读取的字节数，不大于0时读取128字节
	 * @return 接收结果 or 错误码
	 */
	public int receiveText(int timeout, int countNeedRecv) {
		// Stays -1 when commRead reports -1.
		int ret = -1;
		cancelled = false;
		ByteBuffer rxBuf = ByteBuffer.allocate(1024);
		byte[] data = new byte[128];

		// countNeedRecv sets the size of each read; zero or less keeps 128 bytes.
		if (countNeedRecv > 0) {
			data = new byte[countNeedRecv];
		}

		int dataLen;

		textFrame = new FrameFields();

		// 等待接收数据
		long startTime = System.currentTimeMillis();

		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The timeout is in milliseconds, checked after each 100 ms sleep; 0 means no limit.
			if (timeout > 0 && System.currentTimeMillis() > (startTime + timeout)) {
				ret = -3;
				break;
			}
			if (cancelled) {
				ret = -6;
				break;
			}

			dataLen = port.commRead(data, data.length);
			if (dataLen == 0) {
				continue;
			}
			if (dataLen == -1) {
				break;
			}

			if (rxBuf.capacity() < rxBuf.position() + dataLen) {
				rxBuf.clear();
			}

			rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));

            LogUtils.error("TEXT 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));

			// Only the first non-empty read is parsed; the loop ends whether or not it held a
			// whole frame.
			ret = parseFrameInto(rxBuf, textFrame);
			if (textFrame.getIns() == (byte)0x2F) {
				LogUtils.debug("received failed");
				ret = -1;
				break;
			}
			break;
		}

		return ret;
	}

	/**
	 * 发送数据（可为空）并读取帧，通讯口需已打开
	 *
	 * @param sendData 发送的数据
	 * @param timeout  超时时间，单位毫秒
	 * @return 解析结果 or 错误码
	 */
	public synchronized int readFrame(byte[] sendData, int timeout) {
		int ret;
		LogUtils.debug("extPinPadComm timeout:{}", timeout);
		cancelled = false;
		ByteBuffer rxBuf = ByteBuffer.allocate(1024);
		rxBuf.clear();

		byte[] data = new byte[512];
		int dataLen;

		int sn;
		long startTime;

		// Writes on the port as it is, without clearing, closing or opening it first.
		if (sendData != null) {
            LogUtils.error("send: {}", ByteUtils.byteArray2HexString(sendData));

			sn = port.commWrite(sendData, sendData.length);
			if (sn <= 0) {
				LogUtils.debug("commWrite {}", sn);

				return -1;
			}
		}

		// 等待接收数据
		startTime = System.currentTimeMillis();
		LogUtils.debug("timeId:{}", startTime);
		while (true) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				LogUtils.error("InterruptedException--");
			}

			// The timeout is in milliseconds, checked after each 30 ms sleep; 0 means no limit.
			// Reads take up to 512 bytes at a time.
			if (timeout > 0 && System.currentTimeMillis() > (startTime + timeout)) {
				LogUtils.error("timeout");
				return -3;
			}
			if (cancelled) {
				LogUtils.debug("cancel read");
				return -6;
			}
			dataLen = port.commRead(data, data.length);
			if (dataLen == 0) {
				continue;
			}
			if (dataLen == -1) {
				return -1;
			}

			// If the chunk will not fit, all buffered bytes are dropped.
			if (rxBuf.capacity() < rxBuf.position() + dataLen) {
				rxBuf.clear();
			}

			rxBuf.put(Arrays.copyOfRange(data, 0, dataLen));

            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));

			// Parsing waits until at least 8 bytes are buffered, counting every byte still kept
			// from earlier reads.
			if (rxBuf.position() < 8) {
				// 等待回应
				LogUtils.debug("当前数据长度：{}", rxBuf.position());
				continue;
			}

			ret = parseFrame(rxBuf);
			LogUtils.debug("parseFrame ret:{}", ret);
			// Example: 8 bytes whose length field announces 10 payload bytes make parseFrame
			// return -99. rewind sets the position to 0, and compact moves the readable range to
			// the start and puts the position at its end. The buffer is back in write mode with
			// the frame intact, and the next read appends to it.
			if (ret == -99) {
				// 数据没有接收完整，恢复缓冲区继续接收
				rxBuf.rewind();
				rxBuf.compact();
				continue;
			} else {
				// Any other result, 0 or -1, ends the loop.
				break;
			}
		}

		// A first frame with command 0x2F gives -1, whatever the parse returned.
		if (cmdFrame != null && cmdFrame.getIns() == (byte) 0x2F) {
			LogUtils.debug("received failed");

			return -1;
		}

		return ret;
	}

	/**
	 * Only sets the flag. A running loop sees it after its current sleep and returns -6 (or ends
	 * with -6); if no loop is running, the next call resets it.
	 */
	public void cancel() {
		LogUtils.debug("cancel read");
		cancelled = true;
	}

	/**
	 * 发送短帧，依次接收应答帧和数据帧
	 *
	 * @param nCLA      帧标识
	 * @param nCMD      命令
	 * @param sendData  发送的数据帧数据
	 * @param recvData  返回的数据帧数据
	 * @param timeout   超时时间
	 * @return 接收结果 or 错误码
	 */
	public int sendFrameAndReceive(byte nCLA, byte nCMD, byte[] sendData, byte[] recvData, int timeout) {
		int ret;
		// A three-step exchange: sendFrameOnly writes the short frame, then receiveAck and
		// receiveText run with the same millisecond timeout. Any nonzero result from those steps
		// becomes -1, so -3 and -6 are not passed on.
		if (timeout < 0) {
			LogUtils.debug("Enter sendFrameData PARAM_ERROR");
			return -2;
		}

		ret = sendFrameOnly(nCLA, nCMD, sendData);
		if (ret != 0) {
			LogUtils.debug("sendFrameData err {}", ret);
			return -1;
		}

		ret = receiveAck(timeout);
		if (ret != 0) {
			LogUtils.debug("Ack err {}", ret);
			return -1;
		}

		ret = receiveText(timeout, 0);
		if (ret != 0) {
			LogUtils.debug("Text err {}", ret);
			return -1;
		}

		// Copies the payload of the text frame from receiveText into recvData, and returns -1 if
		// it does not fit.
		if (recvData != null && textFrame.getData() != null) {
			if (textFrame.getData().length > recvData.length) {
				LogUtils.debug("recv buffer too small {}", textFrame.getData().length);
				return -1;
			}
			System.arraycopy(textFrame.getData(), 0, recvData, 0, textFrame.getData().length);
		}

		return ret;
	}

	/**
	 * 只接收帧
	 *
	 * @param recvData  返回的数据帧数据
	 * @param timeout   超时时间
	 * @return 接收到的数据长度 or 错误码
	 */
	public synchronized int receiveFrame(byte[] recvData, int timeout) {
		int ret;

		// Receive-only: readFrame is given null, so nothing is sent and the port must already be
		// open. Returns the length of the first frame's payload, 0 when there is none, or a
		// negative code.
		if (timeout < 0) {
			LogUtils.debug("Enter receiveFrameData PARAM_ERROR");

			return -2;
		}

		cmdFrame = null;// 清空接收帧指令
		dataFrame = null;// 清空接收帧数据
		ret = readFrame(null, timeout);

		LogUtils.debug("extPinPadComm ret:{}", ret);

		if (ret == 0) {
			if (cmdFrame != null && cmdFrame.getSw() == (byte) 0x13) {
				if (cmdFrame.getIns() == (byte) 0x2F || cmdFrame.getIns() == (byte) 0xF3) {
					LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");

					ret = -1;
				}
			}
		}

		if (ret != 0) {
			LogUtils.debug("extPinPadComm ret = {}", ret);

			return ret;
		}

		LogUtils.debug("receiveFrameData mRecvCmdFrame:{}", cmdFrame);

		// Unlike the send methods, this copies the first frame (cmdFrame), not the second.
		if (recvData != null && cmdFrame != null) {
			if (cmdFrame.getData() != null) {
				LogUtils.debug("receiveFrameData mRecvCmdFrame.getData():{}", ByteUtils.byteArray2HexString(cmdFrame.getData()));
				if (cmdFrame.getData().length > recvData.length) {
					LogUtils.debug("recv buffer too small {}", cmdFrame.getData().length);
					return -1;
				}
				System.arraycopy(cmdFrame.getData(), 0, recvData, 0, cmdFrame.getData().length);
			}
		}

		// The payload length is returned even when recvData is null and nothing was copied.
		return cmdFrame != null && cmdFrame.getData() != null ?
				cmdFrame.getData().length : 0;
	}

	/**
	 * 发送短帧并接收回应
	 *
	 * @param nCLA      帧标识
	 * @param nCMD      命令
	 * @param sendData  发送的数据帧数据
	 * @param recvData  返回的数据帧数据
	 * @param timeout   超时时间，单位秒
	 * @return 接收结果 or 错误码
	 */
	public int sendFrameAndRead(byte nCLA, byte nCMD, byte[] sendData, byte[] recvData, int timeout) {

		int ret;

		// Short-frame counterpart of sendExtFrame: it uses encodeShortFrame and sendAndReceive, so
		// the timeout is in seconds and the port is reopened and closed around the exchange.
		if (timeout < 0) {
			LogUtils.debug("Enter sendFrameData PARAM_ERROR");
			return -2;
		}

		outFrame = new FrameFields();
		outFrame.setCla(nCLA);
		outFrame.setIns(nCMD);
		outFrame.setData(sendData);
		outFrame.setSw((byte) 0x01);
		outFrame.setTrailer((byte) 0x03);

		byte[] outBuff = encodeShortFrame(outFrame);
        LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(outBuff));
		cmdFrame = null;
		dataFrame = null; // 接收到的数据

		ret = sendAndReceive(outBuff, timeout, false);

		if (ret == 0) {
			if (cmdFrame != null && cmdFrame.getSw() == (byte) 0x13) {
				if (cmdFrame.getIns() == (byte) 0x2F || cmdFrame.getIns() == (byte) 0xF3) {
					LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
					ret = -1;
				}
			}
		}

		// As in sendExtFrame, a second frame with command 0xF3 forces -1 even over an earlier
		// error code.
		if (dataFrame != null) {
			if (dataFrame.getIns() == (byte) 0xF3) {
				LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
				ret = -1;
			}
		}

		if (ret != 0) {
			LogUtils.debug("extPinPadComm ret = {}", ret);
			return ret;
		}

		if (cmdFrame != null && cmdFrame.getData() != null) {
			LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(cmdFrame.getData()));
		}

		// Copies the second frame's payload only when recvData is non-null, and returns -1 if it
		// does not fit.
		if (recvData != null && dataFrame != null) {
			if (dataFrame.getData() != null) {
				if (dataFrame.getData().length > recvData.length) {
					LogUtils.debug("recv buffer too small {}", dataFrame.getData().length);
					return -1;
				}
				System.arraycopy(dataFrame.getData(), 0, recvData, 0, dataFrame.getData().length);
			}
		}

		return ret;
	}
}
