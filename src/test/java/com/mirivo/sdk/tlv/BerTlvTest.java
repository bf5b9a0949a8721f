/*
 * Checks BerTlv.createList against hand-built BER-TLV byte strings: one-byte and multi-byte tags,
 * short and long length forms, an empty value, tag class and type, hex output, and the refusal of
 * a declared length that runs past the data.
 */
package com.mirivo.sdk.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class BerTlvTest {

    @Test
    public void readsShortAndLongLengthsAndMultiByteTags() {
        byte[] long200 = new byte[200];
        // A non-zero last byte shows that the whole 200-byte value was copied.
        long200[199] = 0x7A;
        byte[] data = new byte[6 + 4 + 3 + 200];
        // 13 header bytes (3+3+4+3): C0 with length 1, DF01 with length 0, FF8101 with length 0,
        // then C2 whose long-form length 0x81 0xC8 says one length byte follows, giving 200.
        byte[] head = {(byte) 0xC0, 0x01, '1', (byte) 0xDF, 0x01, 0x00, (byte) 0xFF, (byte) 0x81, 0x01, 0x00,
                (byte) 0xC2, (byte) 0x81, (byte) 200};
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(long200, 0, data, head.length, 200);
        List<BerTlv> list = BerTlv.createList(data);

        assertEquals(4, list.size());
        assertEquals("C0", list.get(0).getTag().toHexValue());
        assertEquals("1", list.get(0).getValueString());
        assertEquals("DF01", list.get(1).getTag().toHexValue());
        assertEquals(0, list.get(1).getValue().length);
        // 0xFF has its low five bits all set, so the tag goes on; 0x81 has its top bit set, so
        // 0x01 also belongs to it.
        assertEquals("FF8101", list.get(2).getTag().toHexValue());
        assertEquals("C2", list.get(3).getTag().toHexValue());
        assertArrayEquals(long200, list.get(3).getValue());
        // 0xC0 has its top two bits set, the private class; 0xFF also has bit 0x20 set, hence
        // constructed.
        assertEquals(TagClass.PRIVATE, list.get(0).getTag().getTagClass());
        assertEquals(TagType.CONSTRUCTED, list.get(2).getTag().getTagType());
    }

    @Test
    public void givesTheValueAsUppercaseHex() {
        BerTlv tlv = BerTlv.createList(new byte[] {(byte) 0xDF, 0x26, 0x02, 0x0A, (byte) 0xB1}).get(0);
        assertEquals("0AB1", tlv.getValueHexString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAValueThatRunsPastTheData() {
        // The length says 5 value bytes but only one follows.
        BerTlv.createList(new byte[] {(byte) 0xC0, 0x05, '1'});
    }
}
