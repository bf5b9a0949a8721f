/*
 * Holds one acquirer's totals as a small string map keyed by four fixed names, in the inherited
 * content wrapper. A positional array is mapped onto those names, or a prepared map is handed to
 * the parent. Typed getters pass through to the parent with fixed defaults, and toString prints
 * the fields in their fixed order.
 */
package com.mirivo.sdk.wallete.pinpad;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PinpadTotalData extends PinpadContentWrapper {

    private static final long serialVersionUID = -6629984733356585704L;

    public static final transient String ACQUIRER_NAME = "AcquirerName";
    public static final transient String PAYMENTS = "TotalPayments";
    public static final transient String REVERSALS = "TotalReversals";
    public static final transient String TOTALS = "Totals";

    /**
     * Order defines positional parsing here and in PinpadOutcomeData, where the length of this
     * array is the size of each record.
     */
    static final transient String fields[] = {
            ACQUIRER_NAME,
            PAYMENTS,
            REVERSALS,
            TOTALS
    };

    PinpadTotalData(Map<String, String> value) {
        super(value);
    }

    /**
     * Stores input[i] under fields[i] for each of the four names, so the array must hold at least
     * four entries.
     */
    PinpadTotalData(String input[]) {
        // Only arrays longer than fields are rejected here. A shorter array fails later, when the
        // loop reads past its end.
        if (input.length > fields.length) {
            throw new IllegalArgumentException("Expected argument length: " + fields.length + " but actual is: " + input.length);
        }

        for (int i=0; i<fields.length;i++) {
            mData.put(fields[i], input[i]);
        }
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("PinpadTotalData[").append(mData.size()).append("]= {\n");
        // Iterates the fixed field names rather than the map, so output order is stable and a
        // missing field prints as null.
        for (String key: fields) {
            buff.append("\t").append(key).append(": ").append(mData.get(key)).append("\n");
        }
        buff.append("}");
        return buff.toString();
    }

    @Override
    public boolean contains(String key) {
        return super.contains(key);
    }

    @Override
    public String getString(String name, String defaultValue) {
        return super.getString(name, defaultValue);
    }

    @Override
    public String getString(String name) {
        // Defaults for the single-argument getters are null, -1, -1, -1f and false, matching those
        // of PinpadOutcomeData.
        return super.getString(name, null);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        return super.getInt(name, defaultValue);
    }

    @Override
    public int getInt(String name) {
        return super.getInt(name, -1);
    }

    @Override
    public long getLong(String name, long defaultValue) {
        return super.getLong(name, defaultValue);
    }

    @Override
    public long getLong(String name) {
        return getLong(name, -1);
    }

    @Override
    public float getFloat(String name, float defaultValue) {
        return super.getFloat(name, defaultValue);
    }

    @Override
    public float getFloat(String name) {
        return super.getFloat(name, -1f);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return super.getBoolean(name, defaultValue);
    }

    @Override
    public boolean getBoolean(String name) {
        return super.getBoolean(name, false);
    }

    @Override
    public Set<String> getKeys() {
        return super.getKeys();
    }

    @Override
    public Collection<String> getValues() {
        return super.getValues();
    }
}
