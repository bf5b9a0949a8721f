package com.mirivo.sdk.mpos;

/**
 * Identifies a POS device by its Bluetooth address and name. Provides utility
 * for creation of plugin instance
 */

public abstract class MposDeviceIdentifier<K extends MposPlugin> {

	protected String mBluetoothAddress;
	protected String mBluetoothName;

	/**
	 * Each identifier builds its own plugin type K, so the caller gets the concrete plugin without
	 * a cast.
	 */
	public abstract K createPosPlugin();

	public abstract boolean isOUISupported(String oUI);

	/**
	 * The getters return whatever the subclass stored, or null if nothing was set.
	 */
	public abstract void setBluetoothAddress(String address);

	public abstract void setBluetoothName(String name);

	/**
	 * Gets bluetooth address
	 *
	 * @return current bluetooth address
	 */
	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}

	/**
	 * Gets bluetooth name
	 *
	 * @return current bluetooth name
	 */
	public String getBluetoothName() {
		return mBluetoothName;
	}
}
