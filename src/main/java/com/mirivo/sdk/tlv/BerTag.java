package com.mirivo.sdk.tlv;

/**
 * A BER-TLV tag: its bytes, with the class and type that its first byte gives.
 */
public class BerTag {

	private final byte[] mBytes;

	public BerTag(byte[] bytes) {
		mBytes = bytes;
	}

	public TagClass getTagClass() {
		return TagClass.values()[(mBytes[0] & 0xC0) >> 6];
	}

	public TagType getTagType() {
		return (mBytes[0] & 0x20) != 0 ? TagType.CONSTRUCTED : TagType.PRIMITIVE;
	}

	/**
	 * The tag's bytes as uppercase hex, e.g. "C0" or "DF01".
	 */
	public String toHexValue() {
		return toHex(mBytes);
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
