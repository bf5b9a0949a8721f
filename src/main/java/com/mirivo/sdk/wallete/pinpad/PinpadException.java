/*
 * IOException carrying a numeric pinpad error code; its message is built from the code before the
 * constructor stores it. PinpadController.readPacket throws it when a response packet's error byte
 * is nonzero.
 */
package com.mirivo.sdk.wallete.pinpad;

import java.io.IOException;

/**
 * Pinpad exception
 *
 */
public class PinpadException extends IOException {

	private static final long serialVersionUID = -615669327672786456L;
	
	/**
	 * Error code
	 */
	private int mErrorCode;
	
	/**
	 * Exception constructor
	 * 
	 * @param errorCode Error code
	 */
	public PinpadException(int errorCode) {
		super(getErrorDescription(errorCode));
		mErrorCode = errorCode;
	}

	/**
	 * Get error code
	 * 
	 * @return Error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	private static String getErrorDescription(int errorCode) {
		String result;
		
		// Known codes map to fixed text; any other code, such as 5, gives "Error code 5". Codes
		// come from a signed byte, so they can be negative.
		switch (errorCode) {
		case PinpadController.ERROR_GENERAL:
			result = "General error"; break;
		case PinpadController.ERROR_INVALID_CMD:
			result = "Invalid command"; break;
		case PinpadController.ERROR_INVALID_PARAM:
			result = "Invalid param"; break;
		case PinpadController.ERROR_NO_PERMIT:
			result = "No permit"; break;
			default:
				result = "Error code " + errorCode;				
				break;
		}
		
		return result;
	}
}
