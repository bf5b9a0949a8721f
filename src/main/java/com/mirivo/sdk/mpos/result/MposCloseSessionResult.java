/*
 * Result of closing a session: fixes the operation type to OPERATION_TYPE_CLOSESESSION and adds
 * remote totals for subclasses to supply.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposCloseSessionResult extends MposTransactionResult {

	@Override
	public MposServiceOperationReceipt.OperationType getOperationType() {
		return MposServiceOperationReceipt.OperationType.OPERATION_TYPE_CLOSESESSION;
	}

	public abstract String getRemoteTotals();
}
