/*
 * Result of a software update check: holds one CheckSoftwareUpdateResultCode, fixed at
 * construction and returned by getResult, telling whether the check failed, found nothing or found
 * an update.
 */
package com.mirivo.sdk.mpos.result;

public class MposCheckSoftwareUpdateResult implements MposResult<MposCheckSoftwareUpdateResult.CheckSoftwareUpdateResultCode> {

	public static enum CheckSoftwareUpdateResultCode {
		CHECK_SOFTWARE_UPDATE_RESULT_FAILED, CHECK_SOFTWARE_UPDATE_RESULT_NO_UPDATE_AVAILABLE, CHECK_SOFTWARE_UPDATE_RESULT_NEW_UPDATE_AVAILABLE
	}

	private final CheckSoftwareUpdateResultCode mResultCode;

	public MposCheckSoftwareUpdateResult(CheckSoftwareUpdateResultCode mResultCode) {
		this.mResultCode = mResultCode;
	}

	@Override
	public CheckSoftwareUpdateResultCode getResult() {
		return mResultCode;
	}
}
