/*
 * Stand-in plumbing: a Bluetooth device that the run command and the tests put in range. The host
 * (run/java/host) hands it the two ends of each RFCOMM connection that the app opens to it.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;

public interface BluetoothStandIn {

	String name();

	/** The Bluetooth class of device, as BluetoothClass.getDeviceClass() gives it. */
	int deviceClass();

	/** A new connection: what the app writes arrives on fromApp; what is written to toApp, the app reads. */
	void attach(InputStream fromApp, OutputStream toApp);

	/** Reads from a pipe whose writing threads come and go: a dead writer is waited out, not taken as the end. */
	static int read(InputStream in, byte[] buffer, int off, int len) throws java.io.IOException {
		while (true) {
			try {
				return in.read(buffer, off, len);
			} catch (java.io.IOException e) {
				if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					throw new java.io.InterruptedIOException();
				}
			}
		}
	}
}
