/*
 * Base for the results of operations run on the POS. Subclasses supply identifiers, result code,
 * date, time, STAN, EMV application id and receipt, and each result subclass fixes its own
 * operation type. isReceiptPresent is derived from getReceipt, and toString gathers these values
 * into a newline-separated summary.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposTransactionResult {

	public enum TransactionResultCode {
		RESULT_TRANSACTION_PERFORMED,
		RESULT_TRANSACTION_DENIED,
		RESULT_POS_COMMUNICATION_ERROR,
		RESULT_BANK_HOST_COMMUNICATION_ERROR,
		RESULT_ABORTED_BY_USER,
		RESULT_INACTIVITY_TIMEOUT,
		RESULT_POS_ERROR,
		RESULT_POS_BUSY
	}

	public enum TechnologyTypeCode {
		TECHNOLOGY_TYPE_MAGNETIC_STRIPE, TECHNOLOGY_TYPE_CONTACT_CHIP, TECHNOLOGY_TYPE_CONTACTLESS_CHIP, TECHNOLOGY_TYPE_UNKNOWN
	}

	public abstract MposServiceOperationReceipt.OperationType getOperationType();

	public abstract String getPosID();

	public abstract String getTerminalID();

	public abstract String getTransactionID();

	public abstract String getSTAN();

	public abstract TransactionResultCode getTransactionResultCode();

	public abstract String getEMVapplicationAId();

	public abstract String getTransactionDate();

	public abstract String getTransactionTime();

	/**
	 * Calls getReceipt on every use, so it always reflects whatever the subclass currently
	 * returns.
	 */
	public boolean isReceiptPresent() {
		return getReceipt() != null;
	}

	public abstract MposReceipt getReceipt();

	@Override
	public String toString() {
		// Every value goes through %s, so a null field prints as the text null instead of
		// throwing, and enum values print by their names.
		String format = "%s\n";
		StringBuilder builder = new StringBuilder();
		// The order is fixed: operation type, POS ID, terminal ID, transaction ID, result code,
		// date, time, STAN, then the receipt line. The EMV application id is not part of the
		// summary.
		builder.append(String.format(format, getOperationType()));
		builder.append(String.format(format, getPosID()));
		builder.append(String.format(format, getTerminalID()));
		builder.append(String.format(format, getTransactionID()));
		builder.append(String.format(format, getTransactionResultCode()));
		builder.append(String.format(format, getTransactionDate()));
		builder.append(String.format(format, getTransactionTime()));
		builder.append(String.format(format, getSTAN()));
		// The receipt itself is never printed; only a line saying whether one exists is added.
		builder.append(String.format(format, isReceiptPresent() ? "Receipt Present" : "Receipt Not Present"));
		return builder.toString();
	}

}
