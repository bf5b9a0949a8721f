package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import stubs.BluetoothStandIn;

/**
 * The parts of the Bluetooth stack that Robolectric leaves out, played for the run command and the
 * tests: which stand-in devices are in range, discovery that finds them, bonding after createBond,
 * and an RFCOMM connection of its own to each device.
 */
public final class BluetoothAir {

	private static final Map<String, BluetoothStandIn> IN_RANGE = new ConcurrentHashMap<String, BluetoothStandIn>();

	private BluetoothAir() {
	}

	/** Puts a stand-in in range at the address, bonded or not. */
	public static BluetoothDevice put(String address, BluetoothStandIn standIn, boolean bonded) {
		IN_RANGE.put(address, standIn);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(standIn.name());
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, standIn.deviceClass())));
		if (bonded) {
			bond(device, true);
		}
		return device;
	}

	/** Takes the device at the address out of range; it stays bonded. */
	public static void remove(String address) {
		IN_RANGE.remove(address);
	}

	public static void clear() {
		IN_RANGE.clear();
	}

	static boolean bond(BluetoothDevice device, boolean bonded) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> set = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		boolean changed = bonded ? set.add(device) : set.remove(device);
		shadowOf(adapter).setBondedDevices(set);
		shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return changed;
	}

	/**
	 * A pipe into in that hands each write over at once, as a real socket does: a piped stream that
	 * is not flushed leaves its reader asleep for up to a second.
	 */
	static PipedOutputStream promptPipe(PipedInputStream in) throws IOException {
		return new PipedOutputStream(in) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		};
	}

	/** The app's two ends of a connection to a stand-in, made without the Bluetooth stack. */
	public static final class Link {
		public final InputStream in;
		public final OutputStream out;

		public Link(BluetoothStandIn standIn) throws IOException {
			PipedInputStream fromApp = new PipedInputStream(4096);
			PipedInputStream toApp = new PipedInputStream(4096);
			out = promptPipe(fromApp);
			in = toApp;
			standIn.attach(fromApp, new PipedOutputStream(toApp));
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice real;

		@Implementation
		@Override
		protected boolean createBond() {
			return IN_RANGE.containsKey(real.getAddress()) && bond(real, true);
		}

		@Implementation
		@Override
		protected boolean removeBond() {
			return bond(real, false);
		}

		/** A socket of its own for each connection; it fails to connect to a device out of range. */
		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			BluetoothStandIn standIn = IN_RANGE.get(real.getAddress());
			if (standIn == null) {
				socket.close();
			} else {
				PipedInputStream fromApp = new PipedInputStream(4096);
				shadow.setOutputStream(promptPipe(fromApp));
				standIn.attach(fromApp, shadow.getInputStreamFeeder());
			}
			return socket;
		}
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		/** Discovery finds the devices in range, then finishes. */
		@Implementation
		@Override
		protected boolean startDiscovery() {
			super.startDiscovery();
			new Handler(Looper.getMainLooper()).post(() -> {
				Context app = RuntimeEnvironment.getApplication();
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
				for (String address : IN_RANGE.keySet()) {
					Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
					found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
					app.sendBroadcast(found);
				}
				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
					app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
			});
			return true;
		}
	}
}
