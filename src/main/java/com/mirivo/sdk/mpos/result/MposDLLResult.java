/*
 * Result of a DLL operation: it only fixes the operation type to OPERATION_TYPE_DLL and inherits
 * everything else.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposDLLResult extends MposTransactionResult {

	@Override
	public MposServiceOperationReceipt.OperationType getOperationType() {
		return MposServiceOperationReceipt.OperationType.OPERATION_TYPE_DLL;
	}

}
