/*
 * Stand-in for the printer library's Printer (the library itself can't be had): with the members
 * that BTPrinter calls only. It writes ESC/POS bytes to the stream it is given. Tagged text:
 * {br} is a line break, {b} and {/b} bold on and off, {left}, {center} and {right} the alignment,
 * {reset} plain left text; any other text goes out in ISO-8859-1, so the euro sign that BTPrinter
 * puts as char 0x80 goes out as byte 0x80 and a character outside it as '?'.
 */
package com.mirivo.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {

	private static final byte ESC = 0x1B;
	private static final byte LF = 0x0A;

	private final OutputStream mOutput;
	private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

	public Printer(InputStream input, OutputStream output) {
		mOutput = output;
	}

	public void reset() {
		mBuffer.write(ESC);
		mBuffer.write('@');
	}

	public void printTaggedText(String text) {
		int i = 0;
		while (i < text.length()) {
			int end = text.indexOf('}', i);
			if (text.charAt(i) == '{' && end > 0 && tag(text.substring(i + 1, end))) {
				i = end + 1;
			} else {
				byte[] b = text.substring(i, i + 1).getBytes(StandardCharsets.ISO_8859_1);
				mBuffer.write(b, 0, b.length);
				i++;
			}
		}
	}

	private boolean tag(String name) {
		switch (name) {
			case "br": mBuffer.write(LF); return true;
			case "b": command('E', 1); return true;
			case "/b": command('E', 0); return true;
			case "left": command('a', 0); return true;
			case "center": command('a', 1); return true;
			case "right": command('a', 2); return true;
			case "reset": command('E', 0); command('a', 0); return true;
			default: return false;
		}
	}

	private void command(char code, int value) {
		mBuffer.write(ESC);
		mBuffer.write(code);
		mBuffer.write(value);
	}

	/** Feeds the paper by the given number of dots (ESC J), at most 255. */
	public void feedPaper(int dots) {
		command('J', Math.min(dots, 255));
	}

	public void flush() throws IOException {
		mOutput.write(mBuffer.toByteArray());
		mOutput.flush();
		mBuffer.reset();
	}

	public void release() {
		mBuffer.reset();
	}
}
