package com.mirivo.sdk.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * One BER-TLV item: its tag, and its value as raw bytes.
 */
public class BerTlv {

	private final BerTag mTag;
	private final byte[] mValue;

	public BerTlv(BerTag tag, byte[] value) {
		mTag = tag;
		mValue = value;
	}

	/**
	 * Parses one level of BER-TLV items. A constructed item's value is kept whole; parse it again to
	 * read the items inside. A tag goes on past its first byte when that byte's low five bits are
	 * all set, and past each further byte while its top bit is set. A length byte below 0x80 is the
	 * length itself; from 0x80 on, its low seven bits say how many bytes of length follow.
	 */
	public static List<BerTlv> createList(byte[] data) {
		List<BerTlv> list = new ArrayList<BerTlv>();
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[i - tagStart];
			System.arraycopy(data, tagStart, tag, 0, tag.length);

			int length = data[i++] & 0xFF;
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			if (length > data.length - i) {
				throw new IllegalArgumentException("Value of tag " + new BerTag(tag).toHexValue() + " runs past the data");
			}
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			i += length;
			list.add(new BerTlv(new BerTag(tag), value));
		}
		return list;
	}

	public BerTag getTag() {
		return mTag;
	}

	public byte[] getValue() {
		return mValue;
	}

	public String getValueString() {
		return new String(mValue);
	}

	public String getValueHexString() {
		return BerTag.toHex(mValue);
	}
}
