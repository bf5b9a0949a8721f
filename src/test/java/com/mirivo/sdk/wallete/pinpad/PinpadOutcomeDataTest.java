package com.mirivo.sdk.wallete.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirivo.sdk.tlv.BerTlv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class PinpadOutcomeDataTest {

    static byte[] tlv(Object... tagsAndValues) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            int tag = (Integer) tagsAndValues[i];
            Object v = tagsAndValues[i + 1];
            byte[] value = v instanceof String ? ((String) v).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) v;
            if (tag > 0xFF) {
                b.write(tag >> 8);
            }
            b.write(tag & 0xFF);
            b.write(value.length);
            b.write(value, 0, value.length);
        }
        return b.toByteArray();
    }

    @Test
    public void readsTotalsFromE1GroupsInFieldOrder() {
        byte[] e1 = tlv(0xFF01, "CARTASI", 0xFF02, "1250", 0xFF03, "250", 0xFF04, "1000",
                0xFF01, "PAGOBANCOMAT", 0xFF02, "700", 0xFF03, "0", 0xFF04, "700");
        List<BerTlv> tags = BerTlv.createList(tlv(0xC0, "1", 0xC1, "T", 0xDF10, "1700", 0xE1, e1));
        PinpadOutcomeData data = new PinpadOutcomeData(tags);

        assertTrue(data.isThereTotals());
        assertEquals(2, data.getTotals().size());
        assertEquals("250", data.getTotalForAcquirer("CARTASI").getString(PinpadTotalData.REVERSALS));
        assertEquals(700, data.getTotalForAcquirer("PAGOBANCOMAT").getInt(PinpadTotalData.TOTALS));
        assertEquals("1700", data.getString(PinpadOutcomeData.TOTALS_POS));
    }

    @Test
    public void keepsEveryCaAndAcquiringEntryAndStripsControlCharacters() {
        List<BerTlv> tags = BerTlv.createList(tlv(0xC0, "1", 0xC1, "I", 0xDF26, new byte[] {1}, 0xDF26, new byte[] {2},
                0xDF28, new byte[] {0, 1}, 0xC4, "SHOP\n\u0001"));
        PinpadOutcomeData data = new PinpadOutcomeData(tags);

        assertFalse(data.isThereTotals());
        assertNull(data.getTotals());
        assertEquals("[01, 02]", data.getCA().toString());
        assertEquals("[0001]", data.getAcquiring().toString());
        assertEquals("SHOP", data.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1));
    }

    @Test
    public void readsTheTextLinesOfEachProtocolVersion() {
        String[] v0 = new String[28];
        java.util.Arrays.fill(v0, " ");
        v0[0] = "1";
        v0[1] = "P";
        v0[22] = "PAN";
        PinpadOutcomeData p0 = new PinpadOutcomeData(v0.clone());
        assertEquals("P", p0.getString(PinpadOutcomeData.CODE_OPERATION));
        assertNull(p0.getString(PinpadOutcomeData.COMMON_HEAD_BILL));
        assertEquals("PAN", p0.getString(PinpadOutcomeData.CARD_OPERATION_NUM));

        String[] v2 = new String[31 + 4];
        java.util.Arrays.fill(v2, " ");
        v2[1] = "T2";
        v2[22] = "HEAD";
        v2[24] = "REF";
        v2[31] = "CARTASI";
        v2[32] = "100";
        v2[33] = "0";
        v2[34] = "100";
        PinpadOutcomeData p2 = new PinpadOutcomeData(v2);
        assertEquals("T", p2.getString(PinpadOutcomeData.CODE_OPERATION));
        assertEquals("HEAD", p2.getString(PinpadOutcomeData.COMMON_HEAD_BILL));
        assertEquals("REF", p2.getString(PinpadOutcomeData.UNIQUE_REFERENCE_IDENTIFIER));
        assertTrue(p2.isThereTotals());
        assertEquals("100", p2.getTotalForAcquirer("CARTASI").getString(PinpadTotalData.PAYMENTS));
    }
}
