/*
 * Declares the operations a POS plugin exposes: connecting to and disconnecting from a device,
 * reporting its status, identifiers and versions, running payments, reversals, DLL and session
 * closing, and checking for or installing software updates. Each operation hands back a typed
 * result object from the result package. Service-operation receipts are read through
 * getServiceOperationReceipt and isServiceOperationReceiptPresent, and a failed connection is
 * described by getConnectionErrorCode.
 */
package com.mirivo.sdk.mpos;

import com.mirivo.sdk.mpos.result.MposCheckSoftwareUpdateResult;
import com.mirivo.sdk.mpos.result.MposCloseSessionResult;
import com.mirivo.sdk.mpos.result.MposDLLResult;
import com.mirivo.sdk.mpos.result.MposPaymentResult;
import com.mirivo.sdk.mpos.result.MposPosSoftwareUpdateResult;
import com.mirivo.sdk.mpos.result.MposReversalInfoResult;
import com.mirivo.sdk.mpos.result.MposReversalResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;

import java.io.IOException;

/**
 * Main plugin class - should be implemented by every plugin
 */
public interface MposPlugin {

	void init();

	boolean connectPos(MposDeviceIdentifier mposDeviceIdentifier);

	void disconnectPos();

	MposPosStatus getPosStatus();

	String getTerminalID();

	String getPosID();

	MposPosInfo getPosInfo();

	String getPluginVersion();

	String getPosSoftwareVersion();

	MposPosSoftwareUpdateResult posSoftwareUpdate(String updateFolder);

	MposCheckSoftwareUpdateResult checkSoftwareUpdate();

	MposServiceOperationReceipt getServiceOperationReceipt();

	boolean isServiceOperationReceiptPresent();

	MposTransactionResult getLastTransactionResult();

	/**
	 * The amount is an int, and skipSig is a boxed Boolean, so the language lets callers pass null
	 * as well as true or false.
	 */
	MposPaymentResult payment(int amount, String orderRef, Boolean skipSig);

	MposReversalResult reversePayment(String transID, String orderRef);

	MposReversalInfoResult reverseInfoPayment();

	/**
	 * The bank host configuration is an MposBankHost, which carries the host IP address, TCP port
	 * and GTID.
	 */
	MposDLLResult Dll(String endPoint, MposBankHost bankHostConfiguration, String dongleCode);

	MposCloseSessionResult closeSession();

	void showPosMenu();

	ConnectionErrorCode getConnectionErrorCode();

	void localTotal() throws IOException;

	/**
	 * Reasons for a failed connection, returned by getConnectionErrorCode.
	 */
	public static enum ConnectionErrorCode {
		CONNECTION_ERROR_INTERFACE_NOT_ENABLED,
		CONNECTION_ERROR_DEVICE_NOT_PAIRED,
		CONNECTION_ERROR_SERVICE_NOT_FOUND
	}
}
