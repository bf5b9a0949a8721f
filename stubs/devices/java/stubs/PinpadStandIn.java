/*
 * Stand-in for the Bluetooth pinpad (a device, which can't be had). It speaks the framed protocol
 * of PinpadController on each connection the app opens: frames of command, status, 16-bit length,
 * data and an XOR checksum; its responses have command 0; its events (128 outcome as text, 129
 * outcome as TLV, 130 service event, 144 line activate, 145 line close, 176 pass-through) are
 * acknowledged by the app. It answers from its own state. For a payment, reversal, parameter
 * download, update or closing it activates its line, sends its request to the host as
 * pass-through, waits for the host's answer, closes the line and raises the outcome; totals it
 * reports from its own session books. There is no card reader: every payment is made with the one
 * card set here.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class PinpadStandIn implements BluetoothStandIn {

	public static final String NAME = "PP0100042";
	public static final String ADDRESS = "68:AA:D2:01:00:42";
	/** How long the pinpad waits for the host's answer, in ms. */
	public static final long HOST_TIMEOUT = 6000;

	private static final int OK = 0, INVALID_PARAM = 3, INVALID_CMD = 2, GENERAL = 1;

	// The pinpad's own state.
	public volatile String serial = "0100042";
	public volatile String terminalId = "10000042";
	public volatile String gtCode = "000042";
	public volatile String version = "10803";
	public volatile int battery = 87;
	public volatile boolean configured = true;
	/** "host:port:type" of the bank host, or "" */
	public volatile String stash = "";
	public volatile byte[] cless = {1, 1};
	public volatile String cardAid = "A0000000041010", cardPan = "541333******0019", acquirer = "CARTASI";
	private int autoOff = 15, locale = 1;
	private boolean fullPos, transactionEnabled;
	private final List<String> mids = new ArrayList<String>();
	private ByteArrayOutputStream upload;
	public volatile byte[] firmware;
	private int stan;
	/** Session books: acquirer to {payments, reversals} in cents. */
	private final Map<String, int[]> books = new LinkedHashMap<String, int[]>();
	/** Approved payments not yet reversed: reference to {amount}. */
	private final Map<String, Integer> open = new LinkedHashMap<String, Integer>();
	private byte[] lastOutcome;

	private volatile BlockingQueue<byte[]> out;
	private volatile OutputStream toApp;
	private final BlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<byte[]>();
	private final ByteArrayOutputStream hostBuffer = new ByteArrayOutputStream();
	private final Consumer<String> log;

	public PinpadStandIn(Consumer<String> log) {
		this.log = log;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public int deviceClass() {
		return 0x1F00; // uncategorized
	}

	@Override
	public void attach(final InputStream fromApp, final OutputStream toApp) {
		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		this.out = queue;
		this.toApp = toApp;
		// The one long-lived thread that writes to the app: a piped stream fails its reader once
		// the last thread that wrote to it has ended.
		Thread writer = new Thread(() -> {
			try {
				while (true) {
					byte[] frame = queue.take();
					if (frame.length == 0) {
						break;
					}
					toApp.write(frame);
					toApp.flush();
				}
			} catch (Exception e) {
				// the connection is gone
			}
		}, "pinpad-writer");
		writer.setDaemon(true);
		writer.start();
		Thread reader = new Thread(() -> readCommands(fromApp), "pinpad-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** The pinpad goes out of reach: the app's end of the connection sees its end. */
	public void goAway() {
		BlockingQueue<byte[]> queue = out;
		if (queue != null) {
			queue.add(new byte[0]);
			try {
				Thread.sleep(50);
				toApp.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	/** The pinpad's settings menu is opened (true) or closed (false) by hand. */
	public void settingsMenu(boolean open) {
		send(130, new byte[] {(byte) (open ? 2 : 3)});
	}

	private void readCommands(InputStream in) {
		byte[] header = new byte[4];
		try {
			while (true) {
				readFully(in, header);
				int len = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
				byte[] rest = new byte[len + 1];
				readFully(in, rest);
				int crc = 0;
				for (byte b : header) {
					crc ^= b & 0xFF;
				}
				for (int i = 0; i < len; i++) {
					crc ^= rest[i] & 0xFF;
				}
				if (header[0] == 0) {
					continue; // the app's acknowledgement of an event
				}
				byte[] data = new byte[len];
				System.arraycopy(rest, 0, data, 0, len);
				if ((byte) crc != rest[len]) {
					respond(GENERAL, new byte[0]);
				} else {
					command(header[0] & 0xFF, data);
				}
			}
		} catch (IOException e) {
			out.add(new byte[0]);
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		int off = 0;
		while (off < buffer.length) {
			int n = BluetoothStandIn.read(in, buffer, off, buffer.length - off);
			if (n < 0) {
				throw new IOException("closed");
			}
			off += n;
		}
	}

	private synchronized void command(int cmd, byte[] data) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		switch (cmd) {
			case 1: { // payment: 4-byte amount, then the invoice
				int amount = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
				respond(OK, new byte[0]);
				operation(() -> payment(amount));
				return;
			}
			case 2: respond(OK, new byte[0]); operation(() -> reversal(text)); return;
			case 3: respond(OK, new byte[0]); operation(() -> totals(false, null)); return;
			case 4:
				if (!text.isEmpty()) {
					stash = text;
				}
				respond(OK, new byte[0]);
				operation(this::download);
				return;
			case 5: respond(OK, new byte[0]); operation(this::update); return;
			case 6: respond(OK, new byte[0]); operation(this::closing); return;
			case 7:
				if (lastOutcome == null) {
					respond(GENERAL, new byte[0]);
				} else {
					respond(OK, new byte[0]);
					send(129, lastOutcome);
				}
				return;
			case 16: fullPos = true; respond(OK, new byte[0]); return;
			case 17: fullPos = false; respond(OK, new byte[0]); return;
			case 18:
				if (data.length != 14) {
					respond(INVALID_PARAM, new byte[0]);
				} else {
					terminalId = text.substring(0, 8);
					gtCode = text.substring(8);
					respond(OK, new byte[0]);
				}
				return;
			case 19: respond(OK, bytes(serial)); return;
			case 20: respond(OK, bytes(terminalId)); return;
			case 21: respond(OK, bytes(gtCode)); return;
			case 24: respond(OK, new byte[] {(byte) battery}); return;
			case 25:
			case 26: {
				int v = data.length == 1 ? data[0] : -1;
				boolean allowed = cmd == 25 ? (v == 0 || v == 1) : (v == 0 || v == 1 || v == 2 || v == 15 || v == 60);
				if (!allowed) {
					respond(INVALID_PARAM, new byte[0]);
				} else {
					if (cmd == 25) {
						locale = v;
					} else {
						autoOff = v;
					}
					respond(OK, new byte[0]);
				}
				return;
			}
			case 27: respond(OK, new byte[] {(byte) locale}); return;
			case 28: respond(OK, new byte[] {(byte) autoOff}); return;
			case 29: transactionEnabled = true; respond(OK, new byte[0]); return;
			case 31: respond(OK, new byte[] {(byte) (configured ? 3 : 0)}); return;
			case 32: upload = new ByteArrayOutputStream(); respond(OK, new byte[0]); return;
			case 33:
				if (upload == null) {
					respond(GENERAL, new byte[0]);
				} else {
					upload.write(data, 0, data.length);
					respond(OK, new byte[0]);
				}
				return;
			case 34:
				if (upload == null) {
					respond(GENERAL, new byte[0]);
				} else {
					firmware = upload.toByteArray();
					upload = null;
					log.accept("firmware image received, " + firmware.length + " bytes");
					respond(OK, new byte[0]);
				}
				return;
			case 35: respond(OK, bytes(version)); return;
			case 36:
				mids.clear();
				for (String line : text.replace("\0", "").split("\n")) {
					mids.add(line);
				}
				respond(OK, new byte[0]);
				return;
			case 37: respond(OK, bytes(stash)); return;
			case 38: respond(OK, cless); return;
			case 48: // pass-through: the host's answer, which may come in pieces
				respond(OK, new byte[0]);
				synchronized (hostBuffer) {
					hostBuffer.write(data, 0, data.length);
					byte[] all = hostBuffer.toByteArray();
					int n = AcquirerHost.framedLength(all, all.length);
					if (n > 0) {
						byte[] message = new byte[n];
						System.arraycopy(all, 0, message, 0, n);
						hostBuffer.reset();
						hostBuffer.write(all, n, all.length - n);
						fromHost.add(message);
					}
				}
				return;
			default:
				respond(INVALID_CMD, new byte[0]);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private void respond(int status, byte[] data) {
		out.add(frame(0, status, data));
	}

	private void send(int event, byte[] data) {
		BlockingQueue<byte[]> queue = out;
		if (queue != null) {
			queue.add(frame(event, 0, data));
		}
	}

	static byte[] frame(int cmd, int status, byte[] data) {
		byte[] buffer = new byte[data.length + 5];
		buffer[0] = (byte) cmd;
		buffer[1] = (byte) status;
		buffer[2] = (byte) (data.length >> 8);
		buffer[3] = (byte) data.length;
		System.arraycopy(data, 0, buffer, 4, data.length);
		int crc = 0;
		for (int i = 0; i < buffer.length - 1; i++) {
			crc ^= buffer[i] & 0xFF;
		}
		buffer[buffer.length - 1] = (byte) crc;
		return buffer;
	}

	private void operation(Runnable r) {
		Thread t = new Thread(r, "pinpad-operation");
		t.setDaemon(true);
		t.start();
	}

	/** Line up, the request as pass-through, the host's answer, line down. Null when none came. */
	private Map<String, String> askHost(String request) {
		fromHost.clear();
		send(144, new byte[0]);
		sleep(500); // the app brings the line up
		send(176, AcquirerHost.frame(request));
		byte[] answer = null;
		try {
			answer = fromHost.poll(HOST_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		send(145, new byte[0]);
		sleep(200);
		return answer == null ? null : AcquirerHost.parse(answer);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized String nextStan() {
		return String.format("%06d", ++stan);
	}

	private static String cents(int amount) {
		return String.format("%d,%02d EUR", amount / 100, Math.abs(amount % 100));
	}

	private void payment(int amount) {
		String stan = nextStan();
		String ref = terminalId + stan;
		Map<String, String> answer = askHost("P|tid=" + terminalId + "|amount=" + amount + "|stan=" + stan + "|ref=" + ref);
		String result = answer == null ? "2" : answer.get("result");
		if ("1".equals(result)) {
			synchronized (this) {
				open.put(ref, amount);
				books.computeIfAbsent(acquirer, k -> new int[2])[0] += amount;
			}
		}
		outcome(card("P", result, stan, ref, amount, answer));
	}

	private void reversal(String ref) {
		Integer amount;
		synchronized (this) {
			if (ref.isEmpty() && !open.isEmpty()) {
				ref = new ArrayList<String>(open.keySet()).get(open.size() - 1);
			}
			amount = open.get(ref);
		}
		String stan = nextStan();
		if (amount == null) { // nothing of this pinpad's to reverse
			Map<String, String> refused = new LinkedHashMap<String, String>();
			refused.put("action", "914");
			outcome(card("C", "0", stan, ref, 0, refused));
			return;
		}
		Map<String, String> answer = askHost("C|tid=" + terminalId + "|amount=" + amount + "|stan=" + stan + "|ref=" + ref);
		String result = answer == null ? "2" : answer.get("result");
		if ("1".equals(result)) {
			synchronized (this) {
				open.remove(ref);
				books.computeIfAbsent(acquirer, k -> new int[2])[1] += amount;
			}
		}
		outcome(card("C", result, stan, ref, amount, answer));
	}

	/** The outcome of a payment (P) or reversal (C) with the card. */
	private byte[] card(String op, String result, String stan, String ref, int amount, Map<String, String> answer) {
		Tlv t = header(result, op, stan);
		t.put(0xC2, acquirer).put(0xC3, "P".equals(op) ? "MASTERCARD" : "STORNO").put(0xC8, "00001");
		t.put(0xCD, "ONLINE").put(0xCF, "ICC");
		String action = answer == null ? "" : answer.getOrDefault("action", "");
		if (answer != null && answer.containsKey("auth")) {
			t.put(0xDF01, answer.get("auth"));
		}
		t.put(0xDF02, cents(amount)).put(0xDF03, cardAid).put(0xDF04, action);
		t.put(0xDF05, "1".equals(result) ? "TRANSAZIONE ESEGUITA" : "TRANSAZIONE NEGATA");
		t.put(0xDF06, "GRAZIE E ARRIVEDERCI").put(0xDF09, "TK" + cardPan.substring(cardPan.length() - 4));
		t.put(0xDF0A, ref).put(0xDF0B, ref).put(0xDF0C, stan).put(0xDF0D, cardPan);
		t.put(0xDF0E, "3A8F21C47B9E0D56").put(0xDF0F, "false");
		t.put(0xDF12, "0380").put(0xDF13, "P".equals(op) ? "00" : "20").put(0xDF14, "0978");
		t.put(0xDF15, "MASTERCARD").put(0xDF16, stan.substring(2)).put(0xDF17, "5A3C9E11").put(0xDF18, "00");
		t.put(0xDF19, "0000008000").put(0xDF1A, "0110A00003220000000000000000000000FF");
		t.put(0xDF1B, "P".equals(op) ? "200" : "400").put(0xDF1C, "P".equals(op) ? "" : "4000").put(0xDF1E, "PIN VERIFICATO");
		return t.bytes();
	}

	private Tlv header(String result, String op, String stan) {
		Date now = new Date();
		String mid = mids.isEmpty() ? "1234567890" : mids.get(0).split(" ")[1];
		return new Tlv().put(0xC0, result).put(0xC1, op)
				.put(0xC4, "NEGOZIO DI PROVA").put(0xC5, "VIA ROMA 1").put(0xC6, "MILANO").put(0xC7, mid)
				.put(0xC9, new SimpleDateFormat("dd/MM/yy").format(now)).put(0xCA, new SimpleDateFormat("HH:mm").format(now))
				.put(0xCB, terminalId).put(0xCC, stan);
	}

	/** The totals (T) or the closing (E): the session books, one E1 group per acquirer. */
	private void totals(boolean closing, String hostTotal) {
		Tlv t = header("1", closing ? "E" : "T", nextStan());
		int pos;
		synchronized (this) {
			pos = posTotal();
			for (Map.Entry<String, int[]> e : books.entrySet()) {
				int net = e.getValue()[0] - e.getValue()[1];
				t.put(0xE1, new Tlv().put(0xFF01, e.getKey()).put(0xFF02, "" + e.getValue()[0])
						.put(0xFF03, "" + e.getValue()[1]).put(0xFF04, "" + net).bytes());
			}
			if (closing) {
				books.clear();
				open.clear();
			}
		}
		t.put(0xDF10, "" + pos);
		if (hostTotal != null) {
			t.put(0xDF11, hostTotal);
		}
		outcome(t.bytes());
	}

	/** What the session books hold: payments less reversals, in cents. */
	private synchronized int posTotal() {
		int pos = 0;
		for (int[] b : books.values()) {
			pos += b[0] - b[1];
		}
		return pos;
	}

	private void closing() {
		Map<String, String> answer = askHost("E|tid=" + terminalId + "|pos=" + posTotal());
		if (answer == null || !"1".equals(answer.get("result"))) {
			outcome(header(answer == null ? "2" : "0", "E", nextStan()).bytes());
		} else {
			totals(true, answer.get("host"));
		}
	}

	private void download() {
		String stan = nextStan();
		Map<String, String> answer = askHost("I|tid=" + terminalId + "|gt=" + gtCode);
		String result = answer == null ? "2" : answer.get("result");
		Tlv t = header(result, "I", stan);
		if ("1".equals(result)) {
			configured = true;
			t.put(0xDF21, "OK").put(0xDF22, "OK").put(0xDF23, "OK").put(0xDF24, "OK").put(0xDF25, "OK");
			for (String ca : answer.get("ca").split(",")) {
				t.put(0xDF26, AcquirerHost.unhex(ca));
			}
			t.put(0xDF27, "OK");
			for (String acq : answer.get("acq").split(",")) {
				t.put(0xDF28, AcquirerHost.unhex(acq));
			}
		}
		outcome(t.bytes());
	}

	private void update() {
		Map<String, String> answer = askHost("U|tid=" + terminalId);
		outcome(header(answer == null ? "2" : answer.get("result"), "U", nextStan()).bytes());
	}

	private void outcome(byte[] tlv) {
		if (tlv[5] == 'P' || tlv[5] == 'C') { // C0 with one byte, then C1's value
			lastOutcome = tlv;
		}
		send(129, tlv);
	}

	/** Writes BER-TLV items: one- or two-byte tags, short or long lengths. */
	static final class Tlv {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Tlv put(int tag, String value) {
			return put(tag, value.getBytes(StandardCharsets.ISO_8859_1));
		}

		Tlv put(int tag, byte[] value) {
			if (tag > 0xFF) {
				b.write(tag >> 8);
			}
			b.write(tag & 0xFF);
			if (value.length > 0xFF) {
				b.write(0x82);
				b.write(value.length >> 8);
			} else if (value.length > 0x7F) {
				b.write(0x81);
			}
			b.write(value.length & 0xFF);
			b.write(value, 0, value.length);
			return this;
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}
}
