/*
 * Wraps one PosStatusCode describing the state of a POS device; the code is set at construction
 * and can be replaced with setPosStatusCode.
 */
package com.mirivo.sdk.mpos;

public class MposPosStatus {
	private PosStatusCode posStatusCode;

	public MposPosStatus(PosStatusCode code) {

		posStatusCode = code;

	}

	public PosStatusCode getPosStatusCode() {
		return posStatusCode;
	}

	public void setPosStatusCode(PosStatusCode posStatusCode) {
		this.posStatusCode = posStatusCode;
	}

	public enum PosStatusCode {
		POS_STATUS_OPERATIVE, POS_STATUS_DISCONNECTED, POS_STATUS_TO_CONFIGURE, POS_STATUS_TO_RECOVER, POS_STATUS_TAMPERED, POS_STATUS_OPERATION_IN_PROGRESS, POS_STATUS_UNAUTHORIZED
	}

}
