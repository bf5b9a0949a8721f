/*
 * Connects the host application's MposPlugin calls to a Bluetooth pinpad driven by
 * PinpadController and to the bank host over plain TCP or TLS. Each blocking operation (payment,
 * reversal, DLL, close session, totals, last transaction) sets the status to in progress, sends a
 * pinpad command, then parks in waitResponse until a listener callback stores a result and calls
 * notifyResponse. While waiting, the pinpad asks for an online link (onLineActivate), its
 * pass-through bytes go to the server socket, and a reader thread sends server bytes back. init
 * must run before connectPos, because it creates mStatus and mPinpadInfo.
 */
package com.mirivo.plugin.mpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.sdk.mpos.MposBankHost;
import com.mirivo.sdk.mpos.MposBankHost.HostConnectionType;
import com.mirivo.sdk.mpos.MposBankHost.HostTransportProtocol;
import com.mirivo.sdk.mpos.MposDeviceIdentifier;
import com.mirivo.sdk.mpos.MposPlugin;
import com.mirivo.sdk.mpos.MposPosInfo;
import com.mirivo.sdk.mpos.MposPosStatus;
import com.mirivo.sdk.mpos.MposPosStatus.PosStatusCode;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt.OperationType;
import com.mirivo.sdk.mpos.result.MposCheckSoftwareUpdateResult;
import com.mirivo.sdk.mpos.result.MposCheckSoftwareUpdateResult.CheckSoftwareUpdateResultCode;
import com.mirivo.sdk.mpos.result.MposCloseSessionResult;
import com.mirivo.sdk.mpos.result.MposDLLResult;
import com.mirivo.sdk.mpos.result.MposPaymentResult;
import com.mirivo.sdk.mpos.result.MposPosSoftwareUpdateResult;
import com.mirivo.sdk.mpos.result.MposPosSoftwareUpdateResult.PosSoftwareUpdateResultCode;
import com.mirivo.sdk.mpos.result.MposReversalInfoResult;
import com.mirivo.sdk.mpos.result.MposReversalResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult.TransactionResultCode;
import com.mirivo.sdk.wallete.pinpad.ClessSupport;
import com.mirivo.sdk.wallete.pinpad.PinpadController;
import com.mirivo.sdk.wallete.pinpad.PinpadController.UpgradeStateChangedListener;
import com.mirivo.sdk.wallete.pinpad.PinpadException;
import com.mirivo.sdk.wallete.pinpad.PinpadListener;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WalletePosPlugin implements MposPlugin, PinpadListener, UpgradeStateChangedListener {

	private static final String LOG_TAG = "Wallet-E MPos Plugin";

	/**
	 * Service record UUID handed to createRfcommSocketToServiceRecord when acceptConnection opens
	 * the pinpad link.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Keys into mPinpadInfo, filled by connectPos (terminal ID also refreshed after a successful
	 * DLL) and emptied by disconnectPos.
	 */
	static final String KEY_POS_ID = "KEY_POS_ID";
	static final String KEY_SW_VERSION = "KEY_SW_VERSION";
	static final String KEY_TERMINAL_ID = "TERMINAL_ID";

	/**
	 * Shared status read by callers and rewritten by both the blocking calls and the pinpad
	 * callbacks; resetStatus derives its settled value from isPinpadConfigured.
	 */
	private MposPosStatus mStatus;
	private BluetoothSocket mPinpadSocket;
	private MposTransactionResult mLastTransactionResult;
	private PinpadController mPinPadController;
	private MposBankHost mBankHost;
	private Socket mTcpSocket;
	private InputStream mTcpInputStream;
	private OutputStream mTcpOutputStream;
	private UpgradeStateChangedListener mUpdateListener;
	private MposPosSoftwareUpdateResult mSWUpdateResult;
	/**
	 * Static, so one TLS context is shared by every instance, and each constructor run replaces
	 * it; establishServerConnection uses it for SSL hosts.
	 */
	private static SSLContext mSSLContext;
	private Map<String, String> mPinpadInfo;
	/**
	 * Set from the pinpad at connect, on settings-menu close and after a successful DLL;
	 * resetStatus maps true to OPERATIVE and false to TO_CONFIGURE.
	 */
	private boolean isPinpadConfigured = false;
	private ConnectionErrorCode mConnectionErrorCode;
	private MposCloseSessionResult mCloseSessionResult;
	/**
	 * One-shot slot for the latest totals, DLL or close-session receipt;
	 * getServiceOperationReceipt empties it.
	 */
	private MposServiceOperationReceipt mCachedOperationReceipt;
	private MposDLLResult mDLLResult;
	private MposPaymentResult mPaymentResult;
	private MposReversalResult mReversalResult;
	private MposReversalInfoResult mReversalInfoResult;
	private MposPosInfo mInfo;

	public WalletePosPlugin() {
		try {
			final String storeType;
			// Picks the bundled BKS key store by platform level: API 17 and above load store.bks,
			// older ones storev1.bks.
			if (Build.VERSION.SDK_INT >= 17)
				storeType = "store.bks";
			else
				storeType = "storev1.bks";
			KeyStore keyStore = KeyStore.getInstance("BKS");
			InputStream is = WalletePosPlugin.class.getClassLoader().getResourceAsStream(storeType);
			// The store is loaded and the key manager initialised with a null password; the null
			// trust managers and random source passed to init mean the platform defaults are used.
			keyStore.load(is, null);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(keyStore, null);

			KeyManager[] keyManagers = kmf.getKeyManagers();
			mSSLContext = SSLContext.getInstance("TLS");
			mSSLContext.init(keyManagers, null, null);
		} catch (Exception e) {
		}
	}

	public PinpadController getController() {
		return mPinPadController;
	}

	@Override
	public void init() {
		// Connection starts as DISCONNECTED, and mInfo holds a placeholder version until
		// connectPos builds it from the pinpad's real one.
		mStatus = new MposPosStatus(PosStatusCode.POS_STATUS_DISCONNECTED);
		// Synchronized because callbacks on the pinpad thread write to it while callers read IDs
		// and versions.
		mPinpadInfo = Collections.synchronizedMap(new HashMap<String, String>());
		mInfo = WalletePosInfo.createWith("undefined");
	}

	@Override
	public ConnectionErrorCode getConnectionErrorCode() {
		return this.mConnectionErrorCode;
	}

	@Override
	public String getPosSoftwareVersion() {
		return mPinpadInfo.get(KEY_SW_VERSION);
	}

	@Override
	public final String getPluginVersion() {
		return "1.8.0";
	}

	public void setUpdateListener(UpgradeStateChangedListener listener) {
		mUpdateListener = listener;
	}

	@Override
	public MposPosInfo getPosInfo() {
		return mInfo;
	}

	@Override
	public boolean isServiceOperationReceiptPresent() {
		return mCachedOperationReceipt != null;
	}

	@Override
	public MposServiceOperationReceipt getServiceOperationReceipt() {
		// Copies and then clears the cache, so each receipt is handed out once; callers must check
		// isServiceOperationReceiptPresent first, since a null cache is dereferenced here.
		final MposServiceOperationReceipt op = new MposServiceOperationReceipt(mCachedOperationReceipt.getReceipt(), mCachedOperationReceipt.getOperationType());
		mCachedOperationReceipt = null;
		return op;
	}

	@Override
	public MposPosStatus getPosStatus() {
		return mStatus;
	}

	@Override
	public String getPosID() {
		return mPinpadInfo.get(KEY_POS_ID);
	}

	@Override
	public String getTerminalID() {
		return mPinpadInfo.get(KEY_TERMINAL_ID);
	}

	@Override
	public synchronized boolean connectPos(MposDeviceIdentifier id) {
		try {
			// Fails early with a distinct error code when there is no adapter or it is switched
			// off; a later success sets the code back to null.
			if (BluetoothAdapter.getDefaultAdapter() == null) {
				mConnectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_SERVICE_NOT_FOUND;
				return false;
			}
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				mConnectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_INTERFACE_NOT_ENABLED;
				return false;
			}
			// acceptConnection leaves DEVICE_NOT_PAIRED as the error code, so any IOException from
			// pairing lookup or socket connect reaches the catch below with that code in place.
			mPinpadSocket = acceptConnection(id);
			mPinPadController = initDevice(mPinpadSocket);

			// A PinpadBankHost that rejects the controller leaves mBankHost null, and
			// onLineActivate then opens no server link until Dll supplies a host.
			try {
				mBankHost = new PinpadBankHost(mPinPadController);
			} catch (IllegalArgumentException e) {
				mBankHost = null;
			}
			// The version string must have at least four characters; characters 2 and 3 become
			// major and minor, and the rest the patch, so "AB1203" becomes "1.2.03".
			final char[] version = mPinPadController.getWalletEVersion().toCharArray();
			mPinpadInfo.put(KEY_TERMINAL_ID, mPinPadController.getTerminalID());
			mPinpadInfo.put(KEY_SW_VERSION, version[2] + "." + version[3] + "." + new String(version).substring(4));
			mPinpadInfo.put(KEY_POS_ID, mPinPadController.getSerialNumber());
			mInfo = WalletePosInfo.createWith(mPinpadInfo.get(KEY_SW_VERSION));
			mConnectionErrorCode = null;

		} catch (IOException e) {
			// A pinpad-level error counts as connected: the error code is cleared and true
			// returned, and unless the pinpad just rejected the command, status stays in progress
			// as the pinpad is busy with something else.
			if (e instanceof PinpadException) {
				mConnectionErrorCode = null;
				if (((PinpadException) e).getErrorCode() != PinpadController.ERROR_INVALID_CMD) {
					mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
				}
				return true;
			}

			return false;
		}

		// The contactless query runs after the connection is set up, and its failure leaves
		// contactless off without failing the connect.
		try {
			if (mPinPadController.getClessSupport().equals(ClessSupport.BOTH)) {
				mInfo.setClessEnabled(true);
			}
		} catch (IOException e) {

		}

		return true;
	}

	private synchronized BluetoothSocket acceptConnection(MposDeviceIdentifier id) throws IOException {

		mConnectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_DEVICE_NOT_PAIRED;

		// Select the first bonded device whose address starts with the requested one
		BluetoothDevice selectedDevice = null;
		// Takes the first bonded device whose address begins with the requested one, so a shorter
		// requested string can match several devices and iteration order decides.
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (devices != null) {
			Iterator<BluetoothDevice> it = devices.iterator();
			while (it.hasNext()) {
				BluetoothDevice device = it.next();
				if (device.getAddress().startsWith(id.getBluetoothAddress())) {
					selectedDevice = device;
					break;
				}
			}
		}

		if (selectedDevice == null) {
			throw new IOException("No device found");
		}

		BluetoothSocket socket = selectedDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		// The socket is closed on a failed connect so no half-open RFCOMM channel is kept before
		// the error is rethrown.
		try {
			socket.connect();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	private synchronized PinpadController initDevice(BluetoothSocket socket) throws IOException {
		// The plugin registers itself as the controller's listener here, so all outcome and online
		// callbacks below come from this controller.
		PinpadController controller = new PinpadController(socket.getInputStream(), socket.getOutputStream(), this);

		String serialNumber;
		try {
			serialNumber = controller.getSerialNumber();

			isPinpadConfigured = controller.isConfigured();

			Log.d(LOG_TAG, "Pinpad connected [serial=" + serialNumber + "]");

			if (isPinpadConfigured) {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATIVE);
			} else {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_TO_CONFIGURE);
			}
		} catch (PinpadException e) {
			// Only a no-permit reply is tolerated, marking the pinpad as busy; every other pinpad
			// error aborts the connect.
			if (e.getErrorCode() != PinpadController.ERROR_NO_PERMIT) {
				throw e;
			}
			mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
		}
		return controller;
	}

	@Override
	public synchronized void disconnectPos() {
		// Status and cached IDs are cleared first, then the controller is released before the bank
		// link and the Bluetooth socket are closed.
		mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_DISCONNECTED);
		mPinpadInfo.clear();
		if (mPinPadController != null) {
			mPinPadController.release();
			mPinPadController = null;
		}
		closeServerConnection();
		mConnectionErrorCode = null;
		if (mPinpadSocket != null) {
			try {
				mPinpadSocket.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	@Override
	public void showPosMenu() {
		Log.w(LOG_TAG, "Not available");
	}

	@Override
	public synchronized MposTransactionResult getLastTransactionResult() {
		// An unconfigured pinpad has no transactions, so null is returned without sending a
		// command.
		if (PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			return null;
		}
		try {
			mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
			mPinPadController.getLastTransaction();
			// Blocks until onOperationOutcome wakes it; the returned value is whatever payment or
			// reversal result that callback or an earlier operation last stored.
			waitResponse();
		} catch (Exception e) {
			notifyResponse();
			resetStatus();
		}
		return mLastTransactionResult;
	}

	@Override
	public synchronized MposDLLResult Dll(final String newTerminalID, final MposBankHost bankHost, final String msgID) {
		// The host given here replaces the one from connectPos and is what onLineActivate connects
		// to during the download.
		mBankHost = bankHost;
		mDLLResult = null;
		// Only IP-header transport is handled; any other protocol yields a POS error without
		// contacting the pinpad.
		if (mBankHost.getHostTransportProtocol() != HostTransportProtocol.IP_HEADER) {
			Log.w(LOG_TAG, "Connection type not supported");
			mDLLResult = new WalleteDllResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_DLL, TransactionResultCode.RESULT_POS_ERROR, mPinpadInfo), null);
			resetStatus();
		} else {
			try {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
				mPinPadController.setGtCode(bankHost.getGTID());
				mPinPadController.setTerminalID(newTerminalID);
				// The init string is address, port and an SSL flag joined by colons, so an SSL
				// host on port 443 ends in ":443:1" and a plain one ends in ":0".
				mPinPadController.init(bankHost.getIpAddress() + ":" + bankHost.getTcpPort() + ":" + (bankHost.getHostConnectionType().equals(HostConnectionType.SSL) ? "1" : "0"));

				waitResponse();
			} catch (Exception e) {
				mDLLResult = new WalleteDllResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_DLL, TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, mPinpadInfo), null);
				notifyResponse();
				resetStatus();
			}
			// Still null after waking means no 'I' or 'U' outcome arrived, for example when a
			// failed server connect called notifyResponse, so a bank-host error is reported.
			if (mDLLResult == null) {
				mDLLResult = new WalleteDllResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_DLL, TransactionResultCode.RESULT_BANK_HOST_COMMUNICATION_ERROR, mPinpadInfo), null);
				resetStatus();
			}
		}
		return mDLLResult;
	}

	@Override
	public synchronized MposPaymentResult payment(int amount, String transactionId, Boolean onlineFlag) {
		mPaymentResult = null;
		// Payment is refused on an unconfigured pinpad with a POS error that is also stored as the
		// last transaction result.
		if (PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			Log.w(LOG_TAG, "Not configured!");
			mLastTransactionResult = mPaymentResult = new WalletePaymentResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_PAYMENT, TransactionResultCode.RESULT_POS_ERROR, mPinpadInfo), null);
			resetStatus();
		} else {
			try {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
				mPinPadController.startPayment(amount, transactionId);
				// onOperationOutcome sets mPaymentResult for a 'p' or 'P' outcome before waking
				// this thread.
				waitResponse();
			} catch (Exception e) {
				mLastTransactionResult = mPaymentResult = new WalletePaymentResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_PAYMENT, TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, mPinpadInfo), null);
				notifyResponse();
			} finally {
				resetStatus();
			}
			// A wake-up without a payment outcome, such as a failed bank connection, becomes a
			// bank-host communication error.
			if (mPaymentResult == null) {
				mPaymentResult = new WalletePaymentResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_PAYMENT, TransactionResultCode.RESULT_BANK_HOST_COMMUNICATION_ERROR, mPinpadInfo), null);
				resetStatus();
			}
		}
		return mPaymentResult;
	}

	@Override
	public synchronized MposReversalResult reversePayment(String paymentIdTransazione, String transactionId) {
		mReversalResult = null;
		mReversalInfoResult = null;
		// Same flow as payment, but only the transaction ID is sent to the pinpad, and a 'c' or
		// 'C' outcome fills both reversal fields.
		if (PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			mLastTransactionResult = mReversalResult = new WalleteReversalResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_REVERSAL, TransactionResultCode.RESULT_POS_ERROR, mPinpadInfo), null);
			resetStatus();
		} else {
			try {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
				mPinPadController.startReversal(transactionId);
				waitResponse();
			} catch (Exception e) {
				mLastTransactionResult = mReversalResult = new WalleteReversalResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_REVERSAL, TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, mPinpadInfo), null);
				notifyResponse();
			} finally {
				resetStatus();
			}
			if (mReversalResult == null) {
				mReversalResult = new WalleteReversalResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_REVERSAL, TransactionResultCode.RESULT_BANK_HOST_COMMUNICATION_ERROR, mPinpadInfo), null);
				resetStatus();
			}
		}
		return mReversalResult;
	}

	@Override
	public synchronized MposCloseSessionResult closeSession() {
		mCloseSessionResult = null;
		// Close session shares the DLL outcome branch in onOperationOutcome, which also caches a
		// service receipt.
		if (PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			mCloseSessionResult = new WalleteCloseSessionResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_CLOSESESSION, TransactionResultCode.RESULT_POS_ERROR, mPinpadInfo), null);
			resetStatus();
		} else {
			try {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
				mPinPadController.getClosingAccountingSession();
				waitResponse();
			} catch (Exception e) {
				mCloseSessionResult = new WalleteCloseSessionResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_CLOSESESSION, TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, mPinpadInfo), null);
				notifyResponse();
			} finally {
				resetStatus();
			}
			if (mCloseSessionResult == null) {
				mCloseSessionResult = new WalleteCloseSessionResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_CLOSESESSION, TransactionResultCode.RESULT_BANK_HOST_COMMUNICATION_ERROR, mPinpadInfo), null);
				resetStatus();
			}
		}
		return mCloseSessionResult;
	}

	@Override
	public synchronized MposPosSoftwareUpdateResult posSoftwareUpdate(final String updateKitPath) {
		mSWUpdateResult = null;
		try {
			mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
			// No wait follows, so the result is PERFORMED only if onUpdateFinish has stored one by
			// the time firmwareUpdate returns; otherwise FAILED is returned below.
			mPinPadController.firmwareUpdate(PinpadController.getFileBytes(new File(updateKitPath)), this);
		} catch (Exception e) {
			mSWUpdateResult = new MposPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
			notifyResponse();
		} finally {
			resetStatus();
		}

		if (mSWUpdateResult == null) {
			mSWUpdateResult = new MposPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
			resetStatus();
		}

		return mSWUpdateResult;
	}

	@Override
	public synchronized MposCheckSoftwareUpdateResult checkSoftwareUpdate() {
		// Always reports FAILED; no query is sent to the pinpad.
		return new MposCheckSoftwareUpdateResult(CheckSoftwareUpdateResultCode.CHECK_SOFTWARE_UPDATE_RESULT_FAILED);
	}

	@Override
	public synchronized void localTotal() {
		// Does nothing when unconfigured; otherwise the 'T' outcome fills the receipt cache rather
		// than a return value.
		if (!PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
		} else {
			return;
		}

		try {
			mPinPadController.getTotal();
			waitResponse();
			resetStatus();
		} catch (Exception e) {
			notifyResponse();
			resetStatus();
		}

	}

	@Override
	public MposReversalInfoResult reverseInfoPayment() {
		// Not synchronized and sends no command: it returns the info stored by the latest reversal
		// outcome, or a busy result when unconfigured.
		if (PosStatusCode.POS_STATUS_TO_CONFIGURE.equals(mStatus.getPosStatusCode())) {
			mLastTransactionResult = mReversalInfoResult = new WalleteReversalResult(PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_REVERSAL, TransactionResultCode.RESULT_POS_BUSY, mPinpadInfo), null);
			resetStatus();
		}
		return mReversalInfoResult;
	}

	// -------------------------------------------------------------------------
	// PinpadListener Pinpad's response values.

	@Override
	public void onOperationOutcome(PinpadController controller, PinpadOutcomeData outcomeData) {
		final OperationType type;
		// The first character of the operation code picks the type; only payment and reversal also
		// accept lower case, and both 'I' and 'U' count as DLL.
		switch (outcomeData.getString(PinpadOutcomeData.CODE_OPERATION).charAt(0)) {
			case 'p':
			case 'P':
				type = OperationType.OPERATION_TYPE_PAYMENT;
				break;

			case 'c':
			case 'C':
				type = OperationType.OPERATION_TYPE_REVERSAL;
				break;

			case 'T':
				type = OperationType.OPERATION_TYPE_TOTALS;
				break;

			case 'I':
				type = OperationType.OPERATION_TYPE_DLL;
				break;

			case 'E':
				type = OperationType.OPERATION_TYPE_CLOSESESSION;
				break;

			case 'U':
				type = OperationType.OPERATION_TYPE_DLL;
				break;

			default:
				type = OperationType.OPERATION_TYPE_OFFLINE_OPERATIONS;
				break;
		}

		// The wrapped result is built before the switch so every branch shares the same result
		// code and pinpad info.
		final MposTransactionResult transResult = PosWrappedOutcomeData.createFrom(outcomeData, type, mPinpadInfo);
		switch (type) {
			// Totals, DLL and close session fill all three service fields, so whichever of Dll,
			// closeSession or localTotal is waiting finds its value.
			case OPERATION_TYPE_TOTALS:
			case OPERATION_TYPE_DLL:
			case OPERATION_TYPE_CLOSESESSION:
				mDLLResult = new WalleteDllResult(transResult, outcomeData);
				mCachedOperationReceipt = new MposServiceOperationReceipt(new WalleteReceipt(outcomeData, type, transResult.getTransactionResultCode()), type);
				mCloseSessionResult = new WalleteCloseSessionResult(transResult, outcomeData);
				// Only a performed DLL marks the pinpad configured and refreshes the terminal ID,
				// so the following resetStatus yields OPERATIVE.
				if (type.equals(OperationType.OPERATION_TYPE_DLL) && transResult.getTransactionResultCode().equals(TransactionResultCode.RESULT_TRANSACTION_PERFORMED)) {
					try {
						mPinpadInfo.put(KEY_TERMINAL_ID, controller.getTerminalID());
					} catch (IOException e) {
						e.printStackTrace();
					}
					isPinpadConfigured = true;
				}
				break;
			case OPERATION_TYPE_REVERSAL:
				mReversalResult = new WalleteReversalResult(transResult, outcomeData);
				mReversalInfoResult = new WalleteReversalInfoResult(transResult, outcomeData);
				mLastTransactionResult = mReversalResult;
				break;
			case OPERATION_TYPE_PAYMENT:
				mPaymentResult = new WalletePaymentResult(transResult, outcomeData);
				mLastTransactionResult = mPaymentResult;
				break;
			default:
				break;
		}

		try {
			// The pause and reset run before the waiting caller is woken, so the caller sees
			// settled status; if interrupted the reset is skipped but the finally still wakes the
			// caller.
			Thread.sleep(500);
			resetStatus();
		} catch (InterruptedException e) {

		} finally {
			notifyResponse();
		}

	}

	@Override
	public void onLineActivate(PinpadController controller) throws IOException {
		// Opens the bank link only when a host is known from connectPos or Dll.
		if (mBankHost != null) {
			establishServerConnection(mBankHost);
		}
	}

	@Override
	public void onLineClosed(PinpadController controller) throws IOException {
		closeServerConnection();
	}

	@Override
	public void onPassThrough(PinpadController controller, byte[] data) {
		// Pinpad bytes are forwarded as-is; they are dropped when no server link is open.
		sendServerData(data);
	}

	@Override
	public void onReleased() {
		// Replaces the status object instead of updating it, so a reference obtained earlier from
		// getPosStatus no longer tracks changes.
		mStatus = new MposPosStatus(PosStatusCode.POS_STATUS_DISCONNECTED);
	}

	@Override
	public void onServiceEvent(PinpadController controller, byte[] value) {
		// A single-byte event of value 1 means the pinpad must be configured, but it is ignored
		// while an operation is running so the in-progress status is not overwritten.
		if (!mStatus.getPosStatusCode().equals(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS) && (value.length == 1) && (value[0] == 1)) {
			mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_TO_CONFIGURE);
		}
	}

	@Override
	public void onPinpadSettingsMenuOpened() {
		mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS);
	}

	@Override
	public void onPinpadSettingsMenuClosed() {
		try {
			// Short pause before asking the pinpad whether it is configured; a failed query leaves
			// the status as the menu-open in-progress value.
			SystemClock.sleep(50);

			isPinpadConfigured = mPinPadController.isConfigured();
			if (!isPinpadConfigured) {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_TO_CONFIGURE);
			} else {
				mStatus.setPosStatusCode(PosStatusCode.POS_STATUS_OPERATIVE);
			}
		} catch (IOException e) {

		}
	}

	@Override
	public boolean onUpdateState(int current, int total) {
		// Returns true when no listener is set, otherwise the listener's answer goes back to the
		// controller.
		if (mUpdateListener == null) {
			return true;
		}
		return mUpdateListener.onUpdateState(current, total);
	}

	@Override
	public void onUpdateFinish(boolean success) {

		if (mUpdateListener != null) {
			mUpdateListener.onUpdateFinish(success);
		}
		// Stores the outcome for posSoftwareUpdate and wakes any waiting caller.
		mSWUpdateResult = new MposPosSoftwareUpdateResult(success ? PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_PERFORMED : PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);

		notifyResponse();

	}

	private static String byteArrayToHexString(byte[] bytes, int start, int count) {
		char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] hexChars = new char[count * 3];
		int offs = 0;
		for (int i = 0; i < count; i++) {
			// Masking after the shift removes sign extension: byte 0xA0 is -96, shifting by 4
			// gives -6, and masking with 0xf gives 10, so 'A'.
			hexChars[offs++] = hexArray[(bytes[start + i] >> 4) & 0xf];
			hexChars[offs++] = hexArray[(bytes[start + i] >> 0) & 0xf];
			// Each byte takes three characters, so {0x1F, 0xA0} becomes "1F A0 " with a trailing
			// space.
			hexChars[offs++] = ' ';
		}
		return new String(hexChars, 0, offs);
	}

	private static String byteArrayToHexString(byte[] bytes) {
		return byteArrayToHexString(bytes, 0, bytes.length);
	}

	private void resetStatus() {
		// Moves the status out of in progress to the value implied by the configured flag.
		mStatus.setPosStatusCode(isPinpadConfigured ? PosStatusCode.POS_STATUS_OPERATIVE : PosStatusCode.POS_STATUS_TO_CONFIGURE);
	}

	private void waitResponse() throws InterruptedException {
		// Callers already hold the monitor through synchronized methods; wait releases it, so
		// synchronized helpers such as establishServerConnection can run on the callback thread
		// meanwhile.
		synchronized (this) {
			wait();
		}
	}

	private void notifyResponse() {
		// Wakes a single waiter, which suits the one blocking operation allowed by the
		// synchronized public methods.
		synchronized (this) {
			notify();
		}
	}

	private synchronized void establishServerConnection(final MposBankHost bankHost) {
		try {
			// SSL hosts get a socket from the shared TLS context, which carries the client key
			// from the bundled store; others get a plain socket.
			if (bankHost.getHostConnectionType().equals(HostConnectionType.SSL))
				mTcpSocket = mSSLContext.getSocketFactory().createSocket();
			else
				mTcpSocket = new Socket();
			// Connect is bounded by the SDK's server timeout, and failure lands in the catch
			// below.
			mTcpSocket.connect(new InetSocketAddress(bankHost.getIpAddress(), bankHost.getTcpPort()), MposBankHost.getServerTimeout());
			mTcpInputStream = mTcpSocket.getInputStream();
			mTcpOutputStream = mTcpSocket.getOutputStream();

			Log.v(LOG_TAG, "Connection with server established");

			// Run a new thread for read data from server.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Takes a local copy of the stream so a concurrent closeServerConnection
					// setting the field to null does not affect this loop.
					InputStream inputStream = mTcpInputStream;
					if (inputStream == null) {
						return;
					}

					try {
						// The buffer is sized to the controller's maximum data size, so each read
						// fits one pass-through block.
						byte[] data = new byte[PinpadController.getMaxDataSize()];
						int len;

						// Forward every block read from the server to the pinpad.
						while ((len = inputStream.read(data)) != -1) {
							Log.v(LOG_TAG, "Receive data from server(" + len + "): " + byteArrayToHexString(data, 0, len));
							// Copies exactly len bytes because passThrough receives the whole
							// array, not a length.
							byte[] chunk = new byte[len];
							System.arraycopy(data, 0, chunk, 0, chunk.length);
							mPinPadController.passThrough(chunk);
						}

						throw new IOException("End of stream");

					} catch (IOException e) {
						Log.w(LOG_TAG, "Server socket is closed: " + e.getMessage());
						closeServerConnection();
					}
				}
			}).start();

		} catch (Exception e) {
			// On failure the link is cleared and the waiting operation is woken, which then finds
			// no result and reports a bank-host error.
			closeServerConnection();
			notifyResponse();
		}
	}

	private synchronized void closeServerConnection() {
		// Each close runs in its own try so one failing stream does not leave the socket open.
		if (mTcpSocket != null) {
			try {
				mTcpInputStream.close();
			} catch (Exception e) {
				// do nothing
			}
			try {
				mTcpOutputStream.close();
			} catch (Exception e) {
				// do nothing
			}
			try {
				mTcpSocket.close();
			} catch (Exception e) {
				// do nothing
			}
			// Clearing the fields makes sendServerData drop data and makes repeated calls no-ops.
			mTcpInputStream = null;
			mTcpOutputStream = null;
			mTcpSocket = null;
		}

		Log.v(LOG_TAG, "Connection with server is closed");
	}

	private synchronized void sendServerData(byte[] data) {
		OutputStream outputStream = mTcpOutputStream;
		// No open link means the data is dropped; write errors are also ignored, and a closed link
		// is detected by the reader thread.
		if (outputStream == null) {
			return;
		}

		Log.v(LOG_TAG, "Send data to server(" + data.length + "): " + byteArrayToHexString(data));
		try {
			outputStream.write(data);
		} catch (IOException e) {
			// do nothing
		}
	}
}
