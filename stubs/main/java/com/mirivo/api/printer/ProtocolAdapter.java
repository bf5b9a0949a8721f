/*
 * Stand-in for the printer library's ProtocolAdapter (the library itself can't be had): with the
 * members that BTPrinter calls only. It speaks no channel protocol: isProtocolEnabled() answers
 * false, so the printer is driven over the raw streams; a channel is a view of those streams.
 */
package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {

	/** Events that a printer in protocol mode reports on a channel. */
	public interface ChannelListener {
		void onReadEncryptedCard();

		void onReadCard();

		void onReadBarcode();

		void onPaperReady(boolean state);

		void onOverHeated(boolean state);

		void onLowBattery(boolean state);
	}

	/** One logical channel over the adapter's streams. */
	public class Channel {
		private ChannelListener mListener;

		public void setListener(ChannelListener listener) {
			mListener = listener;
		}

		/** Reads no events; fails once the adapter is released. */
		public void pullEvent() throws IOException {
			if (mReleased) {
				throw new IOException("The adapter is released");
			}
		}

		public InputStream getInputStream() {
			return mInput;
		}

		public OutputStream getOutputStream() {
			return mOutput;
		}
	}

	private final InputStream mInput;
	private final OutputStream mOutput;
	private volatile boolean mReleased;

	public ProtocolAdapter(InputStream input, OutputStream output) {
		mInput = input;
		mOutput = output;
	}

	public boolean isProtocolEnabled() {
		return false;
	}

	public Channel getChannel(int id) {
		return new Channel();
	}

	public InputStream getRawInputStream() {
		return mInput;
	}

	public OutputStream getRawOutputStream() {
		return mOutput;
	}

	public void release() {
		mReleased = true;
	}
}
