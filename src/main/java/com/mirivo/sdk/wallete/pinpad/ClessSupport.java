/*
 * Support levels that PinpadController.getClessSupport decodes from two flag bytes.
 */
package com.mirivo.sdk.wallete.pinpad;

public enum ClessSupport {
	PINPAD_ONLY,
	HOST_ONLY,
	BOTH,
	NONE
}
