/*
 * Result of installing a POS software update: holds one PosSoftwareUpdateResultCode, fixed at
 * construction and returned by getResult, saying whether the update was performed or failed.
 */
package com.mirivo.sdk.mpos.result;

public class MposPosSoftwareUpdateResult implements MposResult<MposPosSoftwareUpdateResult.PosSoftwareUpdateResultCode> {

	public static enum PosSoftwareUpdateResultCode {
		POS_SOFTWARE_UPDATE_RESULT_PERFORMED, POS_SOFTWARE_UPDATE_RESULT_FAILED
	}

	private final PosSoftwareUpdateResultCode mResultCode;

	public MposPosSoftwareUpdateResult(PosSoftwareUpdateResultCode mResultCode) {
		this.mResultCode = mResultCode;
	}

	@Override
	public PosSoftwareUpdateResultCode getResult() {
		return mResultCode;
	}
}
