/*
 * Result of a payment: combines the transaction fields with the MposPayment details, fixes the
 * operation type to OPERATION_TYPE_PAYMENT and adds a POS message.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposPaymentResult extends MposTransactionResult implements MposPayment {

	@Override
	public MposServiceOperationReceipt.OperationType getOperationType() {
		return MposServiceOperationReceipt.OperationType.OPERATION_TYPE_PAYMENT;
	}

	public abstract String getPosMessage();

}
