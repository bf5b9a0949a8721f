/*
 * Stand-in for the DPP-250 Bluetooth printer (a device, which can't be had): it prints what it
 * receives as text lines. It reads the ESC/POS bytes that the printer library sends: a line feed
 * ends a line; ESC @ resets; ESC E n (bold), ESC a n (alignment) and ESC J n (feed) are taken;
 * byte 0x80 is the euro sign; other bytes are ISO-8859-1 text.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PrinterStandIn implements BluetoothStandIn {

	public static final String NAME = "DPP-250 0815";
	public static final String ADDRESS = "00:19:0E:08:15:01";

	public final List<String> printed = new CopyOnWriteArrayList<String>();
	private final Consumer<String> out;

	public PrinterStandIn(Consumer<String> out) {
		this.out = out;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public int deviceClass() {
		return 0x0680; // imaging: printer
	}

	@Override
	public void attach(InputStream fromApp, OutputStream toApp) {
		Thread t = new Thread(() -> print(fromApp), "printer");
		t.setDaemon(true);
		t.start();
	}

	private void print(InputStream in) {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		boolean bold = false;
		int align = 0;
		byte[] one = new byte[1];
		try {
			while (BluetoothStandIn.read(in, one, 0, 1) > 0) {
				int b = one[0] & 0xFF;
				if (b == 0x1B) {
					BluetoothStandIn.read(in, one, 0, 1);
					int code = one[0];
					if (code != '@') {
						BluetoothStandIn.read(in, one, 0, 1);
					}
					if (code == '@' ) {
						bold = false;
						align = 0;
					} else if (code == 'E') {
						bold = one[0] != 0;
					} else if (code == 'a') {
						align = one[0];
					}
				} else if (b == 0x0A) {
					emit(line, align, bold);
				} else {
					line.write(b);
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		}
		if (line.size() > 0) {
			emit(line, align, bold);
		}
	}

	private void emit(ByteArrayOutputStream line, int align, boolean bold) {
		String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replace('\u0080', '\u20AC');
		String shown = (align == 1 ? "^" : align == 2 ? ">" : "|") + (bold ? "*" + text + "*" : text);
		printed.add(text);
		out.accept(shown);
		line.reset();
	}
}
