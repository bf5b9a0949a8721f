/*
 * Holds a receipt as an ordered list of rows, each pairing text with a bit mask of print
 * attributes. Rows are appended with addReceiptRow and read back by position.
 */
package com.mirivo.sdk.mpos;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about the receipt rows that could have different print
 * attributes (bold, double height, compressed, etc. )
 */
public class MposReceipt {

	protected List<ReceiptRow> mReceiptRows;

	public MposReceipt() {
		mReceiptRows = new ArrayList<ReceiptRow>();
	}

	public int getNumReceiptRows() {
		return mReceiptRows.size();
	}

	/**
	 * rowNum is zero-based; any value outside 0 to getNumReceiptRows() - 1 makes the list throw
	 * IndexOutOfBoundsException.
	 */
	public ReceiptRow getReceiptRowByNumber(int rowNum) {
		return mReceiptRows.get(rowNum);
	}


	/**
	 * Always false in this class; subclasses may override it.
	 */
	public boolean isSignatureRequired() {
		return false;
	}



	public void addReceiptRow(ReceiptRow receiptRow) {
		mReceiptRows.add(receiptRow);
	}

	public static class ReceiptRow {
		/**
		 * Each flag is a single bit, so they combine with OR: DOUBLE_HEIGHT | BOLD gives 0x0021,
		 * and a test such as (getAttribute() & ROW_ATTRIBUTE_BOLD) != 0 checks one flag.
		 */
		public static final int ROW_ATTRIBUTE_DOUBLE_HEIGHT = 0x0001;
		public static final int ROW_ATTRIBUTE_COMPRESSED = 0x0002;
		public static final int ROW_ATTRIBUTE_SIGNATURE = 0x0004;
		public static final int ROW_ATTRIBUTE_CLIENT = 0x0008;
		public static final int ROW_ATTRIBUTE_MERCHANT = 0x0010;
		public static final int ROW_ATTRIBUTE_BOLD = 0x0020;

		final String text;
		final int flags;

		public ReceiptRow(String text, int flags) {
			this.text = text;
			this.flags = flags;
		}

		public String getText() {
			return text;
		}

		public int getAttribute() {
			return flags;
		}
	}

}
