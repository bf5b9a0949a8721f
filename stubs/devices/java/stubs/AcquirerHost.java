/*
 * Stand-in for the acquirer's host behind the GT proxy (GtProxyStandIn) and behind the bank host
 * socket (BankHostStandIn), which can't be had. It answers the pinpad stand-in's requests from its
 * own books: what it approved and reversed for each terminal since the last closing.
 *
 * A message is text fields split by '|', the operation first, then name=value pairs; on the wire
 * each goes with a two-byte big-endian length in front.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AcquirerHost {

	/** Payments above this many cents are declined. */
	public static final int CREDIT_LIMIT = 100000;

	private final Map<String, Integer> mTotals = new HashMap<String, Integer>();
	/** Approved payments not yet reversed: reference to amount. */
	private final Map<String, Integer> mOpen = new HashMap<String, Integer>();
	private int mApproval = 100000;

	public synchronized byte[] answer(byte[] framed) {
		Map<String, String> req = parse(framed);
		String op = req.get("op");
		String tid = req.getOrDefault("tid", "");
		StringBuilder out = new StringBuilder(op);
		if (tid.length() != 8) {
			out.append("|result=0|action=908");
		} else if ("P".equals(op)) {
			int amount = Integer.parseInt(req.get("amount"));
			if (amount <= 0) {
				out.append("|result=0|action=902");
			} else if (amount > CREDIT_LIMIT) {
				out.append("|result=0|action=116");
			} else {
				mOpen.put(req.get("ref"), amount);
				mTotals.merge(tid, amount, Integer::sum);
				out.append("|result=1|action=000|auth=").append(++mApproval);
			}
		} else if ("C".equals(op)) {
			Integer amount = mOpen.remove(req.get("ref"));
			if (amount == null) {
				out.append("|result=0|action=914");
			} else {
				mTotals.merge(tid, -amount, Integer::sum);
				out.append("|result=1|action=400|auth=").append(++mApproval);
			}
		} else if ("I".equals(op)) {
			out.append("|result=1|action=000|ca=01,02,03|acq=0001,0002");
		} else if ("U".equals(op)) {
			out.append("|result=1|action=000");
		} else if ("E".equals(op)) {
			Integer total = mTotals.remove(tid);
			out.append("|result=1|action=000|host=").append(total == null ? 0 : total);
		} else {
			out.append("|result=0|action=904");
		}
		return frame(out.toString());
	}

	public static byte[] frame(String message) {
		byte[] text = message.getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[text.length + 2];
		out[0] = (byte) (text.length >> 8);
		out[1] = (byte) text.length;
		System.arraycopy(text, 0, out, 2, text.length);
		return out;
	}

	/** The fields of a framed message; its operation under "op". */
	public static Map<String, String> parse(byte[] framed) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String[] parts = new String(framed, 2, framed.length - 2, StandardCharsets.ISO_8859_1).split("\\|");
		fields.put("op", parts[0]);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			fields.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return fields;
	}

	/** The length of the first whole message in data, or -1 while it is incomplete. */
	public static int framedLength(byte[] data, int len) {
		if (len < 2) {
			return -1;
		}
		int need = (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) + 2;
		return len >= need ? need : -1;
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
