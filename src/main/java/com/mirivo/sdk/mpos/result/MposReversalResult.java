/*
 * Result of a reversal: carries the transaction fields plus the MposPayment details, with the
 * operation type fixed to OPERATION_TYPE_REVERSAL.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposReversalResult extends MposTransactionResult implements MposPayment {

	@Override
	public MposServiceOperationReceipt.OperationType getOperationType() {
		return MposServiceOperationReceipt.OperationType.OPERATION_TYPE_REVERSAL;
	}
}
