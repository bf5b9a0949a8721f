/*
 * A reversal result whose operation type is OPERATION_TYPE_REVERSAL_INFO instead of
 * OPERATION_TYPE_REVERSAL; every other value is left to subclasses.
 */
package com.mirivo.sdk.mpos.result;

import com.mirivo.sdk.mpos.MposServiceOperationReceipt;

public abstract class MposReversalInfoResult extends MposReversalResult {

	@Override
	public MposServiceOperationReceipt.OperationType getOperationType() {
		return MposServiceOperationReceipt.OperationType.OPERATION_TYPE_REVERSAL_INFO;
	}

}
