package com.mirivo.sdk.wallete.pinpad;

import android.util.Log;

import com.mirivo.sdk.tlv.BerTlv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pinpad controller.
 */
public final class PinpadController {
	private static boolean DEBUG = false;
	private static final int FIRMWARE_MAX_BUFFER = 128;
	private static final int MAX_DATA_SIZE = 2048;
	/**
	 * Largest packet: 4-byte header (command, status, 16-bit length) plus data plus 1 checksum
	 * byte.
	 */
	private static final int MAX_PACK_SIZE = (MAX_DATA_SIZE + 5);
	private static final String LOG_TAG = "PinpadController";
	public static final int ERROR_NONE = 0;
	public static final int ERROR_GENERAL = 1;
	public static final int ERROR_INVALID_CMD = 2;
	public static final int ERROR_INVALID_PARAM = 3;
	public static final int ERROR_NO_PERMIT = 7;
	private static final int DEFAULT_TIMEOUT = 2000;
	private volatile boolean busy = false;
	
	
	/**
	 * Upgrade listener
	 */
	public interface UpgradeStateChangedListener {

		/**
		 * Firmware write on the pinpad is finished
		 * 
		 * @param success TRUE if the process is finished successfully otherwise FALSE
		 */
		public void onUpdateFinish(boolean success);

		/**
		 * Update state changed
		 * 
		 * @param written Number of written bytes
		 * @param total Total number of bytes
		 * @return TRUE to continue otherwise FALSE
		 */
		public boolean onUpdateState(int written, int total);
	}
	
	/**
	 * Input stream
	 */
	private InputStream mInput;
	
	/**
	 * Output stream
	 */
	private OutputStream mOutput;
	
	/**
	 * Listener
	 */
	private final PinpadListener mListener;

	/**
	 * Errors if occurred
	 */
	private volatile IOException mError;

	/**
	 * Dispatches the events to the listener one at a time, in the order they came
	 */
	private final ExecutorService mEvents = Executors.newSingleThreadExecutor();

	/**
	 * Received response packets
	 */
	private List<byte[]> mPackets;
	
	/**
	 * Controller constructor.
	 * 
	 * @param input Input stream
	 * @param output Output stream
	 * @param listener Listener
	 */
	public PinpadController(final InputStream input, final OutputStream output, final PinpadListener listener) {
		mInput = input;
		if (mInput == null) {	
			throw new NullPointerException("The parameter 'input' cannot be null");
		}
		
		mOutput = output;
		if (mOutput == null) {
			throw new NullPointerException("The parameter 'output' cannot be null");			
		}
		
		mListener = listener;		
		if (mListener == null) {
			throw new NullPointerException("The parameter 'listener' cannot be null");
		}
		
		// Synchronized because the receiver thread adds packets while a caller's readPacket
		// removes them.
		mPackets = Collections.synchronizedList(new ArrayList<byte[]>());
		
		// Reading starts at construction; the controller is unusable once this thread stops.
		final Thread t = new ReceiverThread();
		t.start();
	}

	/**
	 * Thread which is responsible for receiving data from the pinpad.
	 */
	private class ReceiverThread extends Thread {

		@Override
		public void run() {
			int offset = 0;
			final byte buffer[] = new byte[MAX_PACK_SIZE];

			// Runs until a read error, a bad length, a listener failure or release() sets mError.
			while (mError == null) {
				try {
					// Read data from the input stream
					int bytesRead = PinpadController.this.read(buffer, offset, buffer.length - offset);
					offset += bytesRead;

					// Split received data to packets
					while (offset >= 4) {
						// Data length is big-endian in header bytes 2 and 3; e.g. 0x01 0x02 gives
						// 258.
						int dataLen = ((buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF));
						// A length that cannot fit the buffer would never complete, so the
						// receiver stops instead of waiting.
						if (dataLen + 5 > buffer.length) {
							throw new IOException("Invalid packet length: " + dataLen);
						}
						// Packet not complete yet; keep the bytes and read more.
						if (offset < dataLen + 5) {
							break;
						}

						byte[] packet = new byte[dataLen + 5];
						System.arraycopy(buffer, 0, packet, 0, packet.length);
						// Move any bytes of the next packet to the front of the buffer.
						System.arraycopy(buffer, packet.length, buffer, 0, offset - packet.length);
						offset -= packet.length;

						// Command byte 0 marks a response to our own command; anything else is an
						// unsolicited event.
						if (packet[0] == 0x00) {
							// Add packet to the queue
							mPackets.add(packet);						
						} else {
							processEvent(packet);
						}
						
						// A failing listener sets mError from another thread; stop splitting and
						// let the outer loop end.
						if (mError != null) {						
							break;							
						}
					}
				} 
				catch (IOException e) {
					if (mError == null)
						mError = e;
					
					if (DEBUG) 
						Log.e(LOG_TAG, e.getMessage(), e);							
				}
			}
			
			// No event comes after the loop; those that came are still dispatched.
			mEvents.shutdown();

			// Cleanup runs on its own thread and onReleased fires only after both streams are
			// closed.
			Thread tr = new Thread(new Runnable() {
				
				@Override
				public void run() {
					release();
					mListener.onReleased();					
				}
			});
			
			tr.start();
		}
		
		private void processEvent(byte[] input) throws IOException {
			final int command = input[0] & 0xFF;
			final byte[] data = new byte[input.length - 5];
			System.arraycopy(input, 4, data, 0, data.length);
			
			// Every event is acknowledged with status 0 before it is dispatched, whatever its
			// command.
			sendResponse(0x00, new byte[] {});
			
			// Dispatch on the event thread so the receiver keeps reading; events reach the listener
			// one at a time and in order, and the lock on mListener keeps listener calls apart.
			mEvents.execute(new Runnable() {
				
				@Override
				public void run() {
					synchronized (mListener) {
						try {
							switch (command) {
							case 128: { // Outcome data as text lines
								String raw = new String(data);
								PinpadOutcomeData result = new PinpadOutcomeData(raw.split("\n"));
								mListener.onOperationOutcome(PinpadController.this, result);
								break;
							}
							
							case 129: { // Outcome data as TLV								
								PinpadOutcomeData result = new PinpadOutcomeData(BerTlv.createList(data));
								mListener.onOperationOutcome(PinpadController.this, result);								
								break;
							}
							
							case 130: // Service event
								mListener.onServiceEvent(PinpadController.this, data);
								if (data.length == 1) {
									switch (data[0]) {
									case 2: // Settings menu opened
										// While the settings menu is open, transmit refuses every
										// command.
										PinpadController.this.busy = true;
										mListener.onPinpadSettingsMenuOpened();
										break;
									case 3: // Settings menu closed
										PinpadController.this.busy = false;
										mListener.onPinpadSettingsMenuClosed();
										break;
									}
								}
								break;
							case 144: // Line activate
								mListener.onLineActivate(PinpadController.this);
								break;
							case 145: // Line close
								mListener.onLineClosed(PinpadController.this);
								break;
							case 176: // Pass-through data
								mListener.onPassThrough(PinpadController.this, data);
								break;
							default:
								break;
							}
						} catch (Exception e) {						
							// Any listener exception shuts the controller down once the receiver
							// loop checks mError again.
							mError = new IOException();
						}
					}					
				}
			});
		}
	}

	/**
	 * Set whether to print debug messages.
	 * 
	 * @param enabled True is debug trace will be printed to the log otherwise false
	 */
	public static void setDebug(boolean enabled) {	
		DEBUG = enabled;
	}

	/**
	 * Gets the maximum data size which can be handled by the pinpad.
	 * 
	 * @return Data size in bytes
	 */
	public static int getMaxDataSize() {
		return MAX_DATA_SIZE;
	}

	/**
	 * Function which is responsible for communication with the pinpad.
	 * This function will query the pinpad for response.
	 * 
	 * @param cmd Command code
	 * @return Received data if any
	 * @throws IOException 
	 */
	private synchronized byte[] transmit(int cmd) throws IOException {
		return transmit(cmd, new byte[] {});
	}
	
	private synchronized byte[] transmit(int cmd, String tlv) throws IOException {		
		return transmit(cmd, tlv.getBytes());		
	}
	
	/**
	 * Synchronized so only one command waits for a response at a time; stale responses are dropped
	 * before sending.
	 */
	private synchronized byte[] transmit(int cmd, byte[] data) throws IOException {
		if (busy) throw new IOException("Command cannot be performed while Pinpad is busy");
		// Clear receive buffer
		mPackets.clear();

		// Transmit command
		sendCommand(cmd, data);

		// Wait for response
		return readPacket();
	}

	/**
	 * Send response.
	 * 
	 * @param err Error code
	 * @param data data Data
	 * @throws IOException
	 */
	private void sendResponse(int err, byte[] data) throws IOException {
		// Response frame: byte 0 is 0, byte 1 the status, then length, data and checksum.
		byte[] buffer = new byte[data.length + 4 + 1];
		int crc = 0;

		// Construct packet
		buffer[0] = 0x00;
		buffer[1] = (byte) err;
		buffer[2] = (byte) (data.length >> 8);
		buffer[3] = (byte) data.length;
		System.arraycopy(data, 0, buffer, 4, data.length);

		// Calculate crc
		for (int i = 0; i < buffer.length - 1; i++) {
			crc ^= buffer[i] & 0xFF;
		}

		// Write crc
		buffer[buffer.length - 1] = (byte) crc;

		// Write buffer to the output stream
		write(buffer);
	}

	/**
	 * Send command.
	 * 
	 * @param cmd Command
	 * @param data Data
	 * @throws IOException
	 */
	private void sendCommand(int cmd, byte[] data) throws IOException {
		// Keeps the frame within MAX_PACK_SIZE, which the pinpad's receiver shares.
		if (data.length > MAX_DATA_SIZE) {
			throw new IllegalArgumentException("The data is too large");
		}

		byte[] buffer = new byte[data.length + 4 + 1];
		int crc = 0;

		// Construct packet
		buffer[0] = (byte) cmd;
		buffer[1] = 0x0;
		buffer[2] = (byte) (data.length >> 8);
		buffer[3] = (byte) data.length;
		System.arraycopy(data, 0, buffer, 4, data.length);

		// Calculate crc
		for (int i = 0; i < buffer.length - 1; i++) {
			crc ^= buffer[i] & 0xFF;
		}

		// Write crc
		buffer[buffer.length - 1] = (byte) crc;

		// Write buffer to the output stream
		write(buffer);
	}

	/**
	 * Write to the output stream
	 * 
	 * @param data Data to write
	 * @throws IOException
	 */
	private void write(byte[] data) throws IOException {
		if (DEBUG) {
			Log.v(LOG_TAG, "send(" + data.length + "): " + byteArrayToHexString(data));
		}

		// The receiver thread acknowledges events while a caller may be sending a command
		synchronized (mOutput) {
			mOutput.write(data);
		}
	}

	/**
	 * Read from the input stream to the buffer
	 * 
	 * @param buffer Buffer for read data
	 * @param offset Offset in the buffer
	 * @param length Maximum lenght
	 * @return Number of received bytes
	 * @throws IOException
	 */
	private int read(byte[] buffer, int offset, int length) throws IOException {
		// End of stream throws, which ends the receiver loop and triggers release.
		int len = mInput.read(buffer, offset, length);

		if (len == -1) {
			throw new IOException("The end of the stream has been reached");
		}
		
		if (DEBUG) {
			Log.v(LOG_TAG, "recv(" + len + "): " + byteArrayToHexString(buffer, offset, len));
		}

		return len;
	}
	
	/**
	 * Read response packet
	 * 
	 * @return Data in the packet
	 * @throws IOException
	 */
	private byte[] readPacket() throws IOException {
		// Polls every 10 ms for up to 2000 ms; interrupts do not end the wait.
		long endTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
		while (mPackets.isEmpty()) {
			if (System.currentTimeMillis() > endTime) {
				throw new IOException("Timeout");
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		byte[] buffer = mPackets.remove(0);
		if (buffer[0] != 0) {
			throw new RuntimeException("WTF?");
		}

		// A non-zero status byte carries the pinpad's error code.
		if (buffer[1] != 0) {
			throw new PinpadException(buffer[1]);
		}

		int dataLen = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
		byte[] data = new byte[dataLen];
		System.arraycopy(buffer, 4, data, 0, data.length);
		return data;
	}

	/**
	 * Convert byte array to hex string.
	 * 
	 * @param bytes Byte array input
	 * @return Hex string
	 */
	private static String byteArrayToHexString(byte[] bytes, int offset, int len) {
		// Each byte becomes two hex digits and a space; e.g. 0xA5 gives "A5 ".
		final char[] sHexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] buf = new char[len * 3];
		int idx = 0;

		for (int i = 0; i < len; i++) {
			buf[idx++] = sHexDigits[(bytes[offset + i] >> 4) & 0x0F];
			buf[idx++] = sHexDigits[(bytes[offset + i] >> 0) & 0x0F];
			buf[idx++] = ' ';
		}

		return new String(buf, 0, idx);
	}
	
	/**
	 * Convert byte array to hex string.
	 * 
	 * @param bytes Byte array input
	 * @return Hex string
	 */
	private static String byteArrayToHexString(byte[] bytes) {
		return byteArrayToHexString(bytes, 0, bytes.length);
	}

	/**
	 * Get pinpad serial number.
	 * 
	 *  @return Pinpad's serial number
	 */
	public String getSerialNumber() throws IOException {		
		byte[] result = transmit(19);
		return new String(result);
	}
	
	/**
	 * Get pinpad's terminal id.
	 * 
	 *  @return Pinpad's terminal id
	 */
	public String getTerminalID() throws IOException {		
		byte[] result = transmit(20);
		return new String(result);
	}
	
	/**
	 * Get pinpad's current wallete-e platform library version.
	 * 
	 *  @return Pinpad's version
	 */
	public String getWalletEVersion() throws IOException {		
		byte[] result = transmit(35);
		return new String(result);
	}
	
	/**
	 * Set Merchant IDs.
	 * This should be done only during initial configuration.
	 * 
	 * @param data Merchant IDs
	 */
	public void setMIDList(MIDEntry[] data) throws IOException {
		StringBuilder sb = new StringBuilder();

		for (MIDEntry e : data) {
			sb.append(e.getEntry());
			sb.append('\n');
		}
		// The trailing newline is replaced by a NUL terminator; an empty array makes this index -1
		// and throw.
		sb.setCharAt(sb.length() - 1, (char)0);

		transmit(36, sb.toString());
	}
	
	/**
	 * Set Terminal ID.
	 * This should be done only during initial configuration.
	 * 
	 * @param tId Terminal Id to set
	 */
	public void setTerminalID(String tId) throws IOException {
		
		// Command 18 carries terminal ID and GT code together, so the current GT code is read
		// first and resent unchanged.
		String gtCode = this.getGtCode();
		// Checked after the GT code query, so an invalid ID still costs one round trip.
		if (tId.length() != 8) { 
			throw new IllegalArgumentException("The parameter 'id' has invalid lenght");
		}
		
		transmit(18, tId+gtCode);
	}
	
	/**
	 * Get pinpad currency.
	 * 
	 * @return Currency alphabetic code
	 */
	public String getCurrency() throws IOException {
		byte[] result = transmit(23);
		return new String(result);
	}
	
	/**
	 * Set pinpad currency.
	 * 
	 * @param code ISO 4217 Currency numeric code
	 */
	public void setCurrency(int code) throws IOException {
		// Four bytes, big-endian; e.g. 978 is sent as 00 00 03 D2.
		byte[] tmp = new byte[] {
				(byte) (code >> 24),
				(byte) (code >> 16),
				(byte) (code >> 8),
				(byte) code						
		};
		
		transmit(22, tmp);
	}
	
	/**
	 * Get Terminal GT Code.
	 * 
	 * @return GT code string
	 */
	public String getGtCode() throws IOException {
		byte[] result = transmit(21);
		return new String(result);
	}
	
	/**
	 * Set Terminal GT Code.
	 * 
	 * @param code GT code string to set
	 */
	public void setGtCode(String code) throws IOException {
		
		// Command 18 also needs the terminal ID, so the current one is read and resent with the
		// new code.
		final String term_id = this.getTerminalID();
		
		if (code.length() > 6) {
			throw new IllegalArgumentException("The parameter 'gtCode' has invalid lenght");
		}
		
		// Codes shorter than 6 must be numeric and are zero-padded, e.g. "42" becomes "000042"; a
		// non-numeric short code throws NumberFormatException.
		transmit(18, term_id+ (code.length() < 6
				? String.format("%06d", Integer.parseInt(code)) : code
		));
	}
	
	/**
	 * Set the pinpad in pinpad mode.
	 * 
	 */
	public void setPinpadMode() throws IOException {
		transmit(17);
	}
	
	/**
	 * Set the pinpad in full pos mode.
	 * 
	 */
	public void setFullPosMode() throws IOException {
		transmit(16);
	}
	
	/**
	 * Drop "Transaction Disabled" pinpad status.
	 * 
	 */
	public void setTransactionEnabled() throws IOException {
		transmit(29);
	}
	
	/**
	 * Perform pinpad initialization.
	 */
	public void init() throws IOException {		
		transmit(4);
	}
	
	/**
	 * Perform pinpad initialization.
	 * Parameters of 50 or more characters are ignored.
	 * 
	 * @param param Initialization parameters
	 */
	public void init(String param) throws IOException {
		// Longer parameters are silently skipped; nothing is sent.
		if (param.length()<50) {
			transmit(4, param);
		}
	}
	
	/**
	 * Perform pinpad content update.
	 */
	public void update() throws IOException {		
		transmit(5);
	}
	
	/**
	 * Check if the pinpad is configured or not
	 */
	public boolean isConfigured() throws IOException {		
		byte[] res = transmit(31);
		// Only status value 3 counts as configured; an empty response throws
		// ArrayIndexOutOfBoundsException.
		return res[0] == 0x03;
	}
	
	/**
	 * Get proprietary C-Less support level
	 * 
	 * @return C-Less support level.
	 */
	public ClessSupport getClessSupport() throws IOException {		
		byte[] res = transmit(38);
		ClessSupport result = ClessSupport.NONE;
		
		// Response byte 0 flags pinpad support and byte 1 host support.
		if (res[0] == 0x01 && res[1] ==	0x01) {
			result = ClessSupport.BOTH;
		} else {
			if (res[0] == 0x01) result = ClessSupport.PINPAD_ONLY;
			if (res[1] == 0x01) result = ClessSupport.HOST_ONLY;
		}
		
		return result;		
	}
	
	/**
	 * Upgrade pinpad's firmware
	 * 
	 * @param firmware Firmware image
	 * @param listener Progress listener
	 * @throws IOException 
	 */
	public void firmwareUpdate(final byte[] firmware, UpgradeStateChangedListener listener) throws IOException {
		// Every chunk is sent as a full 128 bytes; e.g. a 300-byte image goes as 128, 128, then 44
		// bytes plus 84 zero bytes.
		final byte[] buffer = new byte[FIRMWARE_MAX_BUFFER];

		// Start firmware upgrade
		transmit(32);

		// Write firmware to remote device		
		for (int offset = 0; offset < firmware.length; offset += buffer.length) {
			int length = Math.min(buffer.length, firmware.length - offset);

			// Fill data
			Arrays.fill(buffer, (byte) 0);
			System.arraycopy(firmware, offset, buffer, 0, length);

			transmit(33, buffer);

			if (listener != null) {
				// Returning false stops without sending the finish command; the listener may be
				// null.
				if (!listener.onUpdateState(offset + length, firmware.length)) {
					listener.onUpdateFinish(false);
					return;
				}
			}
		}

		// Finish firmware upgrade
		transmit(34);

		if (listener != null) {
			listener.onUpdateFinish(true);
		}
	}
	
	/**
	 * Send start payment request to pinpad.
	 * @param amount - payment amount. 
	 * @throws IOException 
	 */
	public void startPayment(int amount) throws IOException  {
		startPayment(amount, "");
	}
	
	/**
	 * Send start payment request to pinpad.
	 * @param amount - payment amount. 
	 * @param invoice - transaction id 
	 * @throws IOException 
	 */
	public void startPayment(int amount, String invoice) throws IOException  {
		// Amount as four big-endian bytes, followed by the invoice text; a null or empty invoice
		// sends only the amount.
		byte[] am = new byte[] {
				(byte) (amount >> 24),
				(byte) (amount >> 16),
				(byte) (amount >> 8),
				(byte) amount						
		};
	
		int invoiceLen = invoice != null ? invoice.getBytes().length : 0;
		byte[] tmp = new byte[invoiceLen + 4];
		System.arraycopy(am, 0, tmp, 0, 4);
		if (invoiceLen > 0) {
			System.arraycopy(invoice.getBytes(), 0, tmp, 4, invoiceLen);
		}
		
		transmit(1, tmp);
	}
	
	/**
	 * Send start reversal request to pinpad.
	 * @throws IOException 
	 */
	public void startReversal() throws IOException  {
		transmit(2);
	}	
	
	/**
	 * Send start reversal request to pinpad.
	 * @throws IOException 
	 */
	public void startReversal(String rrn) throws IOException  {
		transmit(2, rrn);
	}	
	
	/**
	 *  Send get total request to pinpad.
	 * @throws IOException 
	 */
	public void getTotal() throws IOException  {
		transmit(3);
	}
	
	/**
	 * Sends consume opened session request to pinpad.
	 * @throws IOException 
	 */
	public void getClosingAccountingSession() throws IOException  {
		transmit(6);
	}
	
	/**
	 * Sends get last transaction request to pinpad.
	 * @throws IOException 
	 */
	public void getLastTransaction() throws IOException  {
		transmit(7);
	}
	
	/**
	 * Sends pass-through data to pinpad.
	 * @throws IOException 
	 */
	public void passThrough(byte[] data) throws IOException  {
		transmit(48, data);
	}
	
	/**
	 * Sends autooff when idle to the pinpad.
	 * @throws IOException 
	 */
	public void setAutoOffWhenIdle(
			int timeoutInMinutes
		) throws IOException, IllegalArgumentException {
		// Only these minute values are accepted.
		switch (timeoutInMinutes) {
			case 0: case 1: case 2: 
			case 15: case 60:
				transmit(26, new byte[] {(byte) timeoutInMinutes});
				break;
			default:
				throw new IllegalArgumentException("Timeout of '"+timeoutInMinutes+"' not allowed");
		}
	}
	
	/**
	 * Retrieve autooff when idle from the pinpad.
	 * 
	 * @return Current timeout
	 * @throws IOException 
	 */
	public int getAutoOffWhenIdle() throws IOException {	
		// Returns the first response byte as a signed value.
		return this.transmit(28)[0];
	}
	
	/**
	 * Retrieves pinpad battery status.
	 * 
	 * @return Percentage of remaining battery
	 * @throws IOException 
	 */
	public int getBatteryRemaining() throws IOException {
		return this.transmit(24)[0];
	}
	
	/**
	 * Get full stash code value
	 * 
	 * @return Stash code string
	 * @throws IOException
	 */
	public String getStash() throws IOException {	
		byte[] res = transmit(37);
		return new String(res);
	}
	
	/**
	 * Sets the pinpad terminal language locale.
	 * 
	 * @param locale Locale to set
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void setLocale (
			final Locale locale
		) throws IOException, IllegalArgumentException {
		this.setLocale(locale.toString());
	}
	
	/**
	 * Sets the pinpad terminal language locale.
	 * 
	 * @param locale Locale code to set
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void setLocale (
			final String locale
		) throws IOException, IllegalArgumentException {
		byte localeValue;
		// Compares against the language code only, so a locale such as "en_US" is rejected.
		if (locale.toLowerCase().equals(Locale.ENGLISH.toString())) {
			localeValue = 0;
		} else if (locale.toLowerCase().equals(Locale.ITALIAN.toString())) {
			localeValue = 1;
		} else {
			throw new IllegalArgumentException("Locale '"+locale+"' not supported");
		}
		
		transmit(25, new byte[] {localeValue});
	}
	
	/**
	 * Retrieve pinpad terminal language locale.
	 * 
	 * @return The terminal language locale
	 * @throws IOException
	 */
	public Locale getLocale() throws IOException {
		int locale =  transmit(27)[0];
		Locale pinpadLocale;
		switch (locale) {
		case 0:
			pinpadLocale = Locale.ENGLISH;
			break;
		case 1:
			pinpadLocale = Locale.ITALIAN;
			break;
		default:
			// Any value other than 0 or 1 is reported as a read failure.
			throw new IOException("Cannot retrieve locale from pinpad");	
		}
		
		return pinpadLocale;
	}

	/**
	 * Releases the controller.
	 */
	public synchronized void release() {
		// Setting mError stops the receiver loop.
		mError = new IOException("Object is released");

		try {
			mInput.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		try {
			mOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get file ByteData
	 * 
	 * @param file File to read
	 * @return File DataBytes
	 * @throws IOException 
	 */
	public static byte[] getFileBytes(File file) throws IOException{
		FileInputStream fs = new FileInputStream(file);
		return getInputStreamBytes(fs);
	}
	
	/**
	 * Get inputStream byteData
	 * 
	 * @param is InputStream
	 * @return byte[] ByteArray
	 * @throws IOException 
	 */
	public static byte[] getInputStreamBytes(InputStream is) throws IOException{
		// Reads until end of stream and always closes the given stream, even on failure.
		ByteArrayOutputStream ous = null;
		try {
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			int read = 0;
			while ((read = is.read(buffer)) != -1) {			
				ous.write(buffer, 0, read);
			}
		} finally {
			try {
				if (ous != null) 
					ous.close();
			} catch (IOException e) {
				// Ignore
			}
			try {
				if (is != null) 
					is.close();
			} catch (IOException e) {
				// Ignore
			}
		}
		
		return ous.toByteArray();
	}
}
