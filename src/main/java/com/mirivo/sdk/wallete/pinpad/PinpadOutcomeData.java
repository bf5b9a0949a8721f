/*
 * Turns a pinpad reply into a map of tag keys to text values plus two side collections: hex values
 * for CA and acquiring tags and a list of per-acquirer totals. The list constructor walks parsed
 * BER-TLV items, and the deprecated array constructor reads the same fields by position. Both read
 * the operation code to set the totals flag, which later controls whether getTotals returns the
 * list. The typed getters pass through to the inherited wrapper with a fixed default for each
 * type.
 */
package com.mirivo.sdk.wallete.pinpad;

import com.mirivo.sdk.tlv.BerTlv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PinpadOutcomeData extends PinpadContentWrapper implements Serializable, Cloneable {

    private static final long serialVersionUID = 8945123312337673609L;

    /**
     * Every key is the upper-case hex text of the tag number, the same form as
     * tag.getTag().toHexValue() in the list constructor, so lookups on mData must use these
     * strings and not raw numbers.
     */
    public static final transient String CODE_RESULT = Integer.toHexString(192).toUpperCase(); // C0
    public static final transient String CODE_OPERATION = Integer.toHexString(193).toUpperCase(); // C1
    public static final transient String COMMON_ACQUIRER_NAME = Integer.toHexString(194).toUpperCase(); // C2
    public static final transient String COMMON_CIRCUIT_NAME = Integer.toHexString(195).toUpperCase(); // C3
    public static final transient String COMMON_DEALER_DATA_1 = Integer.toHexString(196).toUpperCase(); // C4
    public static final transient String COMMON_DEALER_DATA_2 = Integer.toHexString(197).toUpperCase(); // C5
    public static final transient String COMMON_DEALER_DATA_3 = Integer.toHexString(198).toUpperCase(); // C6
    public static final transient String COMMON_DEALER_CODE = Integer.toHexString(199).toUpperCase(); // C7
    public static final transient String COMMON_ACQUIRER_CODE = Integer.toHexString(200).toUpperCase(); // C8
    public static final transient String COMMON_TRANS_DATE = Integer.toHexString(201).toUpperCase(); // C9
    public static final transient String COMMON_TRANS_TIME = Integer.toHexString(202).toUpperCase(); // CA
    public static final transient String COMMON_GTSPE_TERM_ID = Integer.toHexString(203).toUpperCase(); // CB
    public static final transient String COMMON_STAN = Integer.toHexString(204).toUpperCase(); // CC
    public static final transient String COMMON_EXECUTION_MODE = Integer.toHexString(205).toUpperCase(); // CD
    public static final transient String COMMON_INSERT_DATA_MODE = Integer.toHexString(207).toUpperCase(); // CF
    public static final transient String COMMON_APPROVAL_CODE = Integer.toHexString(57089).toUpperCase(); // DF01
    public static final transient String COMMON_AMOUNT_CURRENCY = Integer.toHexString(57090).toUpperCase(); // DF02
    public static final transient String COMMON_APPLICATION = Integer.toHexString(57091).toUpperCase(); // DF03
    public static final transient String COMMON_ACTION_CODE = Integer.toHexString(57092).toUpperCase(); // DF04
    public static final transient String COMMON_TRANS_OUTCOME = Integer.toHexString(57093).toUpperCase(); // DF05
    public static final transient String COMMON_COURTESY_MSG = Integer.toHexString(57094).toUpperCase(); // DF06
    public static final transient String COMMON_CLOSING_RECEIPT = Integer.toHexString(57095).toUpperCase(); // DF07
    public static final transient String COMMON_HEAD_BILL = Integer.toHexString(57096).toUpperCase(); // DF08
    public static final transient String COMMON_PAN_TOKEN = Integer.toHexString(57097).toUpperCase(); // DF09
    public static final transient String UNIQUE_REFERENCE_IDENTIFIER = Integer.toHexString(57098).toUpperCase(); // DF0A
    public static final transient String TRANSACTION_IDENTIFIER = Integer.toHexString(57099).toUpperCase(); // DF0B
    public static final transient String CARD_OPERATION_NUM = Integer.toHexString(57100).toUpperCase(); // DF0C
    public static final transient String CARD_PAN = Integer.toHexString(57101).toUpperCase(); // DF0D
    public static final transient String CARD_TRANS_CRYPTO = Integer.toHexString(57102).toUpperCase(); // DF0E
    public static final transient String CARD_SIGN = Integer.toHexString(57103).toUpperCase(); // DF0F
    public static final transient String TOTALS_POS = Integer.toHexString(57104).toUpperCase(); // DF10
    public static final transient String TOTALS_HOST = Integer.toHexString(57105).toUpperCase(); // DF11

    public static final transient String COMMON_COUNTRY_CODE = Integer.toHexString(57106).toUpperCase(); // DF12
    public static final transient String COMMON_TRANS_TYPE = Integer.toHexString(57107).toUpperCase(); // DF13
    public static final transient String COMMON_CURR_CODE = Integer.toHexString(57108).toUpperCase(); // DF14
    public static final transient String COMMON_APP_LABEL = Integer.toHexString(57109).toUpperCase(); // DF15
    public static final transient String COMMON_TRANS_COUNTER = Integer.toHexString(57110).toUpperCase(); // DF16
    public static final transient String COMMON_UNPREDICT_NUMBER = Integer.toHexString(57111).toUpperCase(); // DF17
    public static final transient String COMMON_AUTH_RESPONSE_CODE = Integer.toHexString(57112).toUpperCase(); // DF18
    public static final transient String COMMON_TVR = Integer.toHexString(57113).toUpperCase(); // DF19
    public static final transient String COMMON_ISSUER_APP_DATA = Integer.toHexString(57114).toUpperCase(); // DF1A
    public static final transient String COMMON_FUNCTION_CODE = Integer.toHexString(57115).toUpperCase(); // DF1B
    public static final transient String COMMON_REASON_CODE = Integer.toHexString(57116).toUpperCase(); // DF1C
    public static final transient String COMMON_EXPIRATION_DATE = Integer.toHexString(57117).toUpperCase(); // DF1D
    public static final transient String COMMON_ON_DEVICE_CVM = Integer.toHexString(57118).toUpperCase(); // DF1E

    /**
     * The value of this tag is itself a TLV list, read as a flat run of total fields in groups of
     * PinpadTotalData.fields.length.
     */
    public static final transient String TOTALS_ENTRY = Integer.toHexString(225).toUpperCase();

    public static final transient String TOTALS_NAME = Integer.toHexString(65281).toUpperCase();
    public static final transient String TOTALS_TRANSACTIONS = Integer.toHexString(65282).toUpperCase();
    public static final transient String TOTALS_REVERSALS = Integer.toHexString(65283).toUpperCase();
    public static final transient String TOTALS_SUM = Integer.toHexString(65284).toUpperCase();

    /**
     * Of these keys, only DLL_CHIAVI_CA and DLL_PAR_ACQUIRING are routed to their own lists; items
     * with the other tags go into mData like any ordinary tag.
     */
    public static final transient String DLL_MUTUA_AUTENTICAZIONE = Integer.toHexString(57121).toUpperCase();
    public static final transient String DLL_CHIAVE_MSG_SERVIZIO = Integer.toHexString(57122).toUpperCase();
    public static final transient String DLL_CHIAVI_MSG_FINANZIARI = Integer.toHexString(57123).toUpperCase();
    public static final transient String DLL_CHIAVI_PROT_AP = Integer.toHexString(57124).toUpperCase();
    public static final transient String DLL_CHIAVI_PROT_PIN_BLOCK = Integer.toHexString(57125).toUpperCase();
    public static final transient String DLL_CHIAVI_CA = Integer.toHexString(57126).toUpperCase();
    public static final transient String DLL_PAR_TECNICI = Integer.toHexString(57127).toUpperCase();
    public static final transient String DLL_PAR_ACQUIRING = Integer.toHexString(57128).toUpperCase();

    /**
     * Both lists keep every occurrence of their tag as hex text, in arrival order, so a repeated
     * tag adds a second entry rather than replacing the first.
     */
    private final List<String> mCA = new ArrayList<>();
    private final List<String> mAcquiring = new ArrayList<>();
    /**
     * Set only from the operation code, never from whether totals entries were actually parsed.
     */
    private boolean isThereTotals = false;
    private final List<PinpadTotalData> mTotals;

    /**
     * Needs at least two items, because the second one is read as the operation code before the
     * loop runs.
     */
    PinpadOutcomeData(List<BerTlv> tags) {
        // contentEquals needs an exact "T", while contains accepts any code holding an "E", such
        // as "E" or "XE".
        if (tags.get(1).getValueString().contentEquals("T")
                || tags.get(1).getValueString().contains("E")) {
            isThereTotals = true;
        }

        mTotals = new ArrayList<>();
        for (BerTlv tag: tags) {
            if (tag.getTag().toHexValue().equals(TOTALS_ENTRY)) {
                List<BerTlv> totals = BerTlv.createList(tag.getValue());

                // Steps through the nested list one record at a time. For example, 8 items make
                // two records from items 0–3 and 4–7. The item count must be a whole multiple of
                // the field count, or get(field+i) runs past the end.
                for (int i=0; i< totals.size(); i+= PinpadTotalData.fields.length) {
                    String values[] = new String[PinpadTotalData.fields.length];
                    for (int field=0; field<PinpadTotalData.fields.length;field++) {
                        // Values are taken by position, so item order inside the entry must match
                        // PinpadTotalData.fields.
                        values[field] = totals.get(field+i).getValueString();
                    }
                    mTotals.add(new PinpadTotalData(values));
                }
            } else if (tag.getTag().toHexValue().equals(DLL_CHIAVI_CA)) {
                mCA.add(tag.getValueHexString());
            } else if (tag.getTag().toHexValue().equals(DLL_PAR_ACQUIRING)) {
                mAcquiring.add(tag.getValueHexString());
            } else {
                // Control characters are stripped from the text. Because the key is the tag, a
                // later item with the same tag overwrites the earlier value.
                mData.put(tag.getTag().toHexValue(), tag.getValueString().replaceAll("\\p{Cntrl}", ""));
            }
        }
    }

    /**
     * Reads a positional array: the header fields in the order of types, then groups of total
     * fields. The last three entries are never consumed.
     */
    @Deprecated
    PinpadOutcomeData(String input[]) {
        mTotals = new ArrayList<>();
        // Protocol 0 is assumed unless the operation code carries a version digit.
        int protocol = 0;
        // The operation code may carry the protocol version as its second character
        if (input[1].length() > 1) {
            if (input[1].charAt(1) == '1' || input[1].charAt(1) == '2') {
                protocol = input[1].charAt(1) - '0';
                // For example, "P2" gives protocol 2 and leaves "P" in input[1], so the totals
                // check below and the stored operation code see only the bare code.
                input[1] = input[1].substring(0, 1);
            }
        }

        if (input[1].contentEquals("T")
                || input[1].contains("E")) {
            isThereTotals = true;
        }

        int field=0;
        String values[];
        int k=0;

        // Array order is the wire order of the header fields, and the index checks below rely on
        // it: index 22 is COMMON_HEAD_BILL, 23 is COMMON_PAN_TOKEN and 24 is
        // UNIQUE_REFERENCE_IDENTIFIER.
        String types[] = {
                CODE_RESULT,                //C0
                CODE_OPERATION,             //C1
                COMMON_ACQUIRER_NAME,       //C2
                COMMON_CIRCUIT_NAME,        //C3
                COMMON_DEALER_DATA_1,       //C4
                COMMON_DEALER_DATA_2,       //C5
                COMMON_DEALER_DATA_3,       //C6
                COMMON_DEALER_CODE,         //C7
                COMMON_ACQUIRER_CODE,       //C8
                COMMON_TRANS_DATE,          //C9
                COMMON_TRANS_TIME,          //CA
                COMMON_GTSPE_TERM_ID,       //CB
                COMMON_STAN,                //CC
                COMMON_EXECUTION_MODE,      //CD
                COMMON_INSERT_DATA_MODE,    //CF
                COMMON_APPROVAL_CODE,       //DF01
                COMMON_AMOUNT_CURRENCY,     //DF02
                COMMON_APPLICATION,         //DF03
                COMMON_ACTION_CODE,         //DF04
                COMMON_TRANS_OUTCOME,       //DF05
                COMMON_COURTESY_MSG,        //DF06
                COMMON_CLOSING_RECEIPT,     //DF07
                COMMON_HEAD_BILL,           //DF08
                COMMON_PAN_TOKEN,           //DF09
                UNIQUE_REFERENCE_IDENTIFIER,//DF0A
                CARD_OPERATION_NUM,         //DF0C
                CARD_PAN,                   //DF0D
                CARD_TRANS_CRYPTO,          //DF0E
                CARD_SIGN,                  //DF0F
                TOTALS_POS,                 //DF10
                TOTALS_HOST,                //DF11
        };

        for (int j=0; j<types.length; j++) {
            // Skipped fields are stored as null without advancing k, so older protocols send fewer
            // header fields. Protocol 0 reads 28 of the 31, protocol 1 reads 30 and protocol 2
            // reads all 31.
            if (protocol < 1 && (j == 22 || j == 23)) {
                mData.put(types[j], null);
                continue;
            } else if (protocol < 2 && (j == 24)) {
                mData.put(types[j], null);
                continue;
            }

            // A single space means the field is absent and becomes null. Any other value is
            // trimmed, so "  12 " is stored as "12".
            mData.put(types[j], input[k].contentEquals(" ") ? null : input[k].trim());
            k++;
        }

        // Reads total groups while more than three entries are left. With protocol 0 and 35
        // entries, k starts at 28. One group of four moves it to 32, and since 32 is not below 32
        // the loop stops, leaving the last three entries unread.
        while(k<input.length-3)
        {
            field=0;
            values = new String[PinpadTotalData.fields.length];

            // The inner loop does not check bounds, so the remaining count before the trailing
            // three must be a whole multiple of the field count.
            while(field<PinpadTotalData.fields.length)
            {
                values[field++] = input[k++];
            }
            mTotals.add(new PinpadTotalData(values));
        }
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
        // The single-argument getters fix their defaults here: null for strings, -1 for int, long
        // and float, and false for boolean.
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
        // Calls this class's two-argument getLong rather than super, which reaches the same
        // inherited method through the override.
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

    public boolean isThereTotals() {
        return isThereTotals;
    }

    public boolean isThereCA() {
        return !mCA.isEmpty();
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by this object.
     */
    public List<String> getCA() {
        return mCA;
    }

    public boolean isThereAquaring() {
        return !mAcquiring.isEmpty();
    }

    public List<String> getAcquiring() {
        return mAcquiring;
    }

    public List<PinpadTotalData> getTotals() {
        // Returns null when the operation code did not mark totals, even if totals entries were
        // parsed.
        return isThereTotals ? mTotals : null;
    }

    @Override
    public Set<String> getKeys() {
        return super.getKeys();
    }

    @Override
    public Collection<String> getValues() {
        return super.getValues();
    }

    /**
     * Returns the first total whose acquirer name equals the argument exactly, or null if none
     * matches. The search covers all parsed totals whatever the totals flag says.
     */
    public PinpadTotalData getTotalForAcquirer(String acquirer) {
        PinpadTotalData data = null;
        Iterator<PinpadTotalData> iterator = mTotals.iterator();
        while (iterator.hasNext()) {
            PinpadTotalData item = iterator.next();
            // The contains check comes first, so records without a name are skipped before
            // getString is called.
            if (item.contains(PinpadTotalData.ACQUIRER_NAME) && item.getString(PinpadTotalData.ACQUIRER_NAME).contentEquals(acquirer)) {
                data = item;
                break;
            }
        }
        return data;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // Lists every key in mData, including those whose value is null, with its value printed in
        // the form "key: value".
        buff.append("PinpadOutcomeData[").append(mData.size()).append("]= {\n");
        for (String key: mData.keySet()) {
            buff.append("\t").append(key).append(": ").append(mData.get(key)).append("\n");
        }
        buff.append("}");
        return buff.toString();
    }
}
