/*
 * Stand-in for the bank host of the mPOS library (a server, which can't be had): a plain TCP
 * server on this machine (type 0 in the pinpad's stash "host:port:type") that answers each framed
 * request the pinpad sends through the plug-in, from AcquirerHost's books.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class BankHostStandIn {

	private final ServerSocket server;
	private final AcquirerHost host = new AcquirerHost();

	public BankHostStandIn() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "bank-host-connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "bank-host");
		t.setDaemon(true);
		t.start();
	}

	/** "host:port:0", as the pinpad keeps it in its stash. */
	public String stash() {
		return "127.0.0.1:" + server.getLocalPort() + ":0";
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			int len = 0;
			int n;
			while ((n = in.read(buffer, len, buffer.length - len)) > 0) {
				len += n;
				int whole;
				while ((whole = AcquirerHost.framedLength(buffer, len)) > 0) {
					byte[] request = new byte[whole];
					System.arraycopy(buffer, 0, request, 0, whole);
					System.arraycopy(buffer, whole, buffer, 0, len - whole);
					len -= whole;
					socket.getOutputStream().write(host.answer(request));
					socket.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			// the plug-in closed the line
		}
	}
}
