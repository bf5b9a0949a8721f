/*
 * Wraps a string-to-string map and reads values from it as strings, ints, longs, floats or
 * booleans. It returns a caller default when a key is absent or a value does not parse. Both
 * constructors build a fresh HashMap, so later changes to the map passed in do not reach the
 * wrapper. getKeys and getValues return live views of the internal map.
 */
package com.mirivo.sdk.wallete.pinpad;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PinpadContentWrapper implements Serializable, Cloneable {

	private static final long serialVersionUID = -8520382961406644860L;
	
	protected Map<String, String> mData;
	
	protected PinpadContentWrapper(final Map<String, String> data) {
		mData = new HashMap<String, String>(data);
	}
	
	protected PinpadContentWrapper() {
		mData = new HashMap<String, String>();
	}

	/**
	 * Returns def when the key is missing, maps to null, or maps to the literal text "null".
	 */
	public String getString(String key, String def) {
		return mData.containsKey(key)
				? (mData.get(key) != null && !"null".equals(mData.get(key)))
					? mData.get(key) : def
				: def;
	}
	
	public boolean contains(String tag) {
		return mData.containsKey(tag);
	}
	
	public String getString(String key) {
		return getString(key, null);
	}
	
	public int getInt(String key, int def) {
		if (!mData.containsKey(key)) {
			return def;
		}
		try {
			return Integer.parseInt(mData.get(key), 10);
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	public int getInt(String key) {
		return getInt(key, -1);
	}
	
	public long getLong(String key, long def) {
		if (!mData.containsKey(key)) {
			return def;
		}
		try {
			return Long.parseLong(mData.get(key));
		} catch (Exception e) {
			return def;
		}
	}
	
	public long getLong(String key) {
		return getLong(key, -1);
	}
	
	public float getFloat(String key, float def) {
		if (!mData.containsKey(key)) {
			return def;
		}
		try {
			return Float.parseFloat(mData.get(key));
		} catch (Exception e) {
			return def;
		}
	}
	
	public float getFloat(String key) {
		return getFloat(key, -1);
	}
	
	/**
	 * parseBoolean yields true only for "true" in any case, so a present key whose value is null
	 * or other text gives false, not def.
	 */
	public boolean getBoolean(String key, boolean def) {
		return mData.containsKey(key)
				? Boolean.parseBoolean(mData.get(key))		: def;
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	
	public Set<String> getKeys() {
		return mData.keySet();
	}
	
	public Collection<String> getValues() {
		return mData.values();
	}
}
