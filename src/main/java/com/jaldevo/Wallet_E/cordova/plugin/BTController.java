/*
 * Bridges a Cordova web page to a Bluetooth card pinpad and to the phone's Bluetooth adapter.
 * execute matches an action string, runs the matching branch on the UI thread under one lock and
 * answers through the caller's callback; most pinpad branches answer ERROR while the adapter is
 * discovering. A PinpadManager opens the link and hands over a PinpadController in
 * onPinpadConnect, and the pinpad commands then use that controller, so they fail until a
 * connection exists. Long pinpad jobs reply later through onPinpadResponse, which turns the
 * outcome into Gson JSON and calls page functions through webView.loadUrl. Discovery and the
 * firmware download answer a callback kept in a field instead.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.sdk.wallete.pinpad.MIDEntry;
import com.mirivo.sdk.wallete.pinpad.PinpadController;
import com.mirivo.sdk.wallete.pinpad.PinpadException;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;
import com.mirivo.sdk.wallete.pinpad.PinpadTotalData;
import com.google.gson.Gson;
import com.jaldevo.Wallet_E.PinpadManager;
import com.jaldevo.Wallet_E.utils.AcquirersData;
import com.jaldevo.Wallet_E.utils.BillData;
import com.jaldevo.Wallet_E.utils.Location;
import com.jaldevo.Wallet_E.utils.TransactionData;
import com.jaldevo.Wallet_E.utils.TransactionTotals;
import com.jaldevo.Wallet_E.utils.UrlData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the Cordova plugin and as both listeners: the manager reports connect,
 * disconnect and pinpad responses to it, and the controller calls onUpdateState and onUpdateFinish
 * on it during a firmware upgrade. Several fields below are static, so they outlive a single
 * plugin instance in the same process.
 */
public class BTController extends CordovaPlugin implements PinpadManager.ConnectionListener, PinpadController.UpgradeStateChangedListener {

	private static final String LOG_TAG = "BTController";

	/**
	 * The action names below are compared with equals against the string the page passes to
	 * execute; a name that matches none of them gets INVALID_ACTION.
	 */
	public static final String ACTION_DISCOVER_DEVICES = "BTDiscover";

	public static final String ACTION_PINPAD_CONNECT = "PinpadConnect";

	public static final String ACTION_PINPAD_DISCONNECT = "PinpadDisconnect";

	public static final String ACTION_PINPAD_IS_CONNECT = "PinpadIsConnect";

	public static final String ACTION_GET_BATTERY = "getBattery";

	public static final String ACTION_GET_AUTOOFFWHENIDLE = "getAutoOffWhenIdle";

	public static final String ACTION_SET_AUTOOFFWHENIDLE = "setAutoOffWhenIdle";

	public static final String ACTION_SET_PINPADMODE = "setPinpadMode";

	public static final String ACTION_IS_BT_ENABLED = "isBTEnabled";

	public static final String ACTION_ENABLE_BT = "enableBT";

	public static final String ACTION_DISABLE_BT = "disableBT";

	public static final String ACTION_GET_SERIAL_NUMBER = "getSerialNumber";

	public static final String ACTION_GET_TERMINAL_ID = "getTerminalID";

	public static final String ACTION_GET_TOTALI = "getTotali";

	public static final String ACTION_GET_CHIUSURA = "getChiusura";

	public static final String ACTION_SET_GTCODE = "setGTcode";

	public static final String ACTION_GET_DLL = "getDLL";

	public static final String ACTION_UPDATE = "update";

	public static final String ACTION_PAIR_BT = "pairBT";

	public static final String ACTION_UNPAIR_BT = "unPairBT";

	public static final String ACTION_LIST_BOUND_DEVICES = "listBoundDevices";

	public static final String ACTION_CLOSE_BT = "closeBTThread";

	public static final String ACTION_SET_LANGUAGE = "setLanguage";

	public static final String ACTION_GET_LANGUAGE = "getLanguage";

	public static final String ACTION_START_REVERSAL = "startReversal";

	public static final String ACTION_START_PAYMENT = "startPayment";

	public static final String ACTION_SET_AMOUNT = "setAmount";

	public static final String ACTION_SEND_SCHEME_RESPONSE = "sendSchemeResponse";

	public static final String ACTION_STOP_DISCOVERING_BT = "stopDiscovering";

	public static final String ACTION_SET_TRANSACTION_ENABLE = "setTransactionEnabled";

	public static final String ACTION_SET_MID = "setMIDList";

	public static final String ACTION_SET_TERMINAL_ID = "setTerminalID";

	public static final String ACTION_IS_PAIRED_BT = "isPaired";

	public static final String ACTION_IS_BOUND_BT = "isBound";

	public static final String ACTION_SET_EMAIL_FROM_URL = "setEmailFromUrl";

	public static final String ACTION_AFTER_OTA = "afterOTA";

	public static final String ACTION_GET_WA_FIRMWARE_VERSION = "getWAFirmwareVersion";

	public static final String ACTION_PERFORM_WA_FIRMWARE_UPDATE = "performWAFirmwareUpdate";

	public static final String ACTION_SET_FULLPOSMODE = "setFullPosMode";

	public static final String EXTRA_GTCODE = "gtCode";

	public static final String EXTRA_SERIAL = "serial";

	public static final String EXTRA_STATUS = "status";

	public static final String EXTRA_BATTERY = "battery";

	public static final String EXTRA_TERMID = "termID";

	public static final String EXTRA_IDLE = "idle";

	public static final String EXTRA_LOCALE = "locale";

	public static final String EXTRA_CURNCY = "curncy";

	/**
	 * Passed to DownloadAndSaveFile as its folder argument; the task keeps it in folderName but
	 * writes the file by name alone into the app's private files.
	 */
	public static final String WALLET_ABILE_DIRECTORY = "Wallet-Abile-Firmware";

	/**
	 * Read once at class load and null on a device without Bluetooth; initialize looks it up
	 * again, and a branch that uses it while it is null throws inside its try and answers ERROR.
	 */
	private static BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Set only when checkEnableBlueTooth turned the adapter on, so checkDisableBlueTooth in
	 * onDestroy turns it off again and leaves an adapter that was already on untouched.
	 */
	private static boolean isBluetoothPrevDisabled = false;

	/**
	 * Created in initialize and replaced in startPinpad after closeBTThread; its monitor also
	 * guards the connection callbacks and the release steps.
	 */
	private PinpadManager mManager = null;

	/**
	 * Null until the first onPinpadConnect; a command sent before then throws
	 * NullPointerException, which its branch catches and answers with ERROR.
	 */
	private PinpadController mController = null;

	/**
	 * Taken by every execute runnable, so the steps of two actions never interleave.
	 */
	private final Object mBTSync = new Object();

	private boolean discovering = false;

	/**
	 * True between onPinpadConnect and onPinpadDisconnect; PinpadConnect and isBound report it to
	 * the page.
	 */
	private boolean btconnected = false;

	/**
	 * True while a started manager exists; closeBTThread clears it so startPinpad builds a new
	 * manager and onDestroy does not release the old one a second time.
	 */
	private boolean btinitialize = false;

	/**
	 * False while a firmware file downloads, true once the file is saved, false again after
	 * onPostExecute's finally or onUpdateFinish; onUpdateState hands this value to the controller.
	 */
	private static boolean mUpdateActive = false;

	/**
	 * Counts started firmware downloads; once it reaches 2, further performWAFirmwareUpdate calls
	 * answer ERROR, and the increment in execute is the only change made to it here.
	 */
	private int retryPerformFirmwareUpdate = 0;

	/**
	 * Byte length the page expects for the firmware file; onPostExecute rejects a saved file of
	 * any other length.
	 */
	private int expectedSize = 0;

	private Context context;

	/**
	 * Callback kept for answers that arrive after execute has returned: the device list from
	 * mReceiver and the firmware outcome from DownloadAndSaveFile. A later discover or update call
	 * overwrites it.
	 */
	private CallbackContext callbackContext;

	/**
	 * Unbonded devices seen during the current discovery; emptied when BTDiscover starts a scan
	 * and read when the scan finishes.
	 */
	private ArrayList<BluetoothDevice> found_devices;

	/**
	 * Set by afterOTA and cleared by the next onPinpadConnect, which then writes the kept password
	 * and GTCode to the pinpad instead of taking the pinpad's terminal id as the password.
	 */
	static boolean isAfterOta = false;

	/**
	 * GT code from afterOTA, held until onPinpadConnect writes it to the pinpad and sets this back
	 * to null.
	 */
	private String GTCode = null;

	/**
	 * Asks the adapter to turn on when it is off and records that it did so; enable only starts
	 * the switch, so the adapter may still be off when this returns. A missing adapter throws
	 * NullPointerException, which is caught and printed.
	 */
	public static void checkEnableBlueTooth() {
		try {
			if (!btadapter.isEnabled()) {
				isBluetoothPrevDisabled = true;
				Log.d(LOG_TAG, "Enable bluetooth: " + btadapter.enable());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Turns the adapter off only if checkEnableBlueTooth switched it on, restoring the state found
	 * when the plugin started.
	 */
	public static void checkDisableBlueTooth() {
		if (isBluetoothPrevDisabled) {
			Log.d(LOG_TAG, "Disabilito bluetooth: " + btadapter.disable());
		}
	}

	/**
	 * Runs once when Cordova loads the plugin. The receiver is registered for each broadcast
	 * before the manager starts, so a discovery started later reaches mReceiver; connectivity
	 * broadcasts also arrive but match none of its branches and are only logged. The manager then
	 * gets this plugin as listener, the web view and the Cordova interface, and starts connecting.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		Log.d(LOG_TAG, "  initialize  >>>>>> ");
		// Base context of the activity; the receiver registrations and the private firmware file
		// both go through it.
		this.context = this.cordova.getActivity().getBaseContext();

		// Register the broadcast receiver for ACTION_FOUND,
		// ACTION_DISCOVERY_STARTED, ACTION_DISCOVERY_FINISHED and connectivity changes
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.context.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		this.context.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.context.registerReceiver(mReceiver, filter);

		this.mManager = new PinpadManager(this.context);
		this.mManager.setConnectionListener(this);
		this.mManager.setWebView(webView);
		this.mManager.setCordova(cordova);
		this.btinitialize = true;
		mManager.start();
		// A null adapter from class load gets one more lookup here; if it is still null,
		// checkEnableBlueTooth catches the resulting NullPointerException.
		if (btadapter == null) {
			btadapter = BluetoothAdapter.getDefaultAdapter();
		}
		checkEnableBlueTooth();

	}

	/**
	 * Returns true to Cordova at once; the work happens later on the UI thread and the answer goes
	 * to callbackContext from there. Each branch only sets result and one sendPluginResult follows
	 * the whole chain; discovery and firmware update send NO_RESULT with keepCallback and finish
	 * later through the field. Arguments are read from args by index, and a missing index throws
	 * JSONException, which the branch's catch turns into ERROR.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) {

		Log.d(LOG_TAG, "Plugin Called");

		// discovery and the firmware update answer later, through this field; other calls leave it
		if (ACTION_DISCOVER_DEVICES.equals(action) || ACTION_PERFORM_WA_FIRMWARE_UPDATE.equals(action))
			this.callbackContext = callbackContext;

		// Every branch runs on the main thread, so the 100 by 100 ms waits in BTDiscover, pairBT
		// and isPaired keep the UI thread busy for up to 10 seconds while the adapter stays off.
		cordova.getActivity().runOnUiThread(new Runnable() {

			public void run() {
				Log.d(LOG_TAG, "execute say: " + action);

				PluginResult result = null;

				// Only these runnables take mBTSync; the pinpad callbacks synchronize on mManager
				// instead.
				synchronized (mBTSync) {

					/************* BTDiscover *************/
					if (ACTION_DISCOVER_DEVICES.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in BTDiscover");

							// Wait up to 10 seconds for the adapter to be enabled
							for (int i = 0; i < 100; i++) {
								if (btadapter.isEnabled())
									break;
								else
									SystemClock.sleep(100);
							}
							Log.i(LOG_TAG, "BT enabled: " + btadapter.isEnabled());

							// Refuses when the adapter is still off after the wait or a scan is
							// already running, so one stored callback serves one discovery.
							if (!btadapter.isEnabled() || btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {
								if (found_devices == null)
									found_devices = new ArrayList<BluetoothDevice>();
								found_devices.clear();

								// found_devices is emptied before the scan starts, so the list
								// sent at the end holds only devices seen in this scan.
								discovering = true;

								Log.i(LOG_TAG, "Discovering devices...");
								btadapter.startDiscovery();

								// NO_RESULT with keepCallback leaves the stored callback open;
								// mReceiver closes it with the device list on
								// ACTION_DISCOVERY_FINISHED.
								result = new PluginResult(PluginResult.Status.NO_RESULT);
								result.setKeepCallback(true);
							}

						} catch (Exception e) {
							Log.d(LOG_TAG + " - BTDiscover", "Got Exception " + e.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* setTransactionEnabled *************/
					else if (ACTION_SET_TRANSACTION_ENABLE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setTransactionEnabled");

							// Has no discovery check; before a connection mController is null and
							// the branch answers ERROR.
							mController.setTransactionEnabled();

							result = new PluginResult(PluginResult.Status.OK, "OK");

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setTransactionEnabled", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getLanguage *************/
					else if (ACTION_GET_LANGUAGE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in getLanguage");

							Log.d(LOG_TAG, "Language " + Locale.getDefault().toString());

							// Logs the default locale and answers with the fixed string "ITA".
							result = new PluginResult(PluginResult.Status.OK, "ITA");

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getLanguage", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setLanguage *************/
					else if (ACTION_SET_LANGUAGE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setLanguage");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								// getISO3Language gives "ita" for Italian and is compared ignoring
								// case; for example it_IT sends "it" to the pinpad and fr_FR sends
								// "en". The reply carries the full locale string, such as "it_IT".
								if (Locale.getDefault().getISO3Language().equalsIgnoreCase("ITA")) {
									Log.d(LOG_TAG, "Set language to ITA with os lang:" + Locale.getDefault().getISO3Country());

									// Pinpad
									mController.setLocale("it");

								} else {
									Log.d(LOG_TAG, "Set language to ENG with os lang:" + Locale.getDefault().getISO3Country());

									mController.setLocale("en");
								}

								Log.d(LOG_TAG + " - setLanguage", "Returning " + Locale.getDefault().toString());

								result = new PluginResult(PluginResult.Status.OK, Locale.getDefault().toString());

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setLanguage", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* PinpadConnect *************/
					else if (ACTION_PINPAD_CONNECT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in PinpadConnect");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								// The first argument is a Bluetooth MAC address; getRemoteDevice
								// throws IllegalArgumentException on a malformed one, which the
								// branch answers with ERROR.
								String addressDevice = args.getString(0);

								BluetoothDevice sdev = btadapter.getRemoteDevice(addressDevice);
								Log.d(LOG_TAG, "Connecting with Bluetooth device with name " + sdev.getName() + " and address " + sdev.getAddress());

								// The manager connects to this address on its own, and btconnected
								// only changes later in onPinpadConnect, so the answer reflects
								// the state before the new address is used: "NO" while
								// unconnected, an OK without message once connected.
								mManager.setConnectionAddress(addressDevice);

								if (!btconnected) {
									result = new PluginResult(PluginResult.Status.OK, "NO");
									Log.d(LOG_TAG, "Returning btconnect NO");
								} else {
									result = new PluginResult(PluginResult.Status.OK);
									Log.d(LOG_TAG, "Returning btconnect ok");
								}

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - PinpadConnect", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* PinpadDisconnect *************/
					else if (ACTION_PINPAD_DISCONNECT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in PinpadDisconnect");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								result = new PluginResult(PluginResult.Status.OK);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - PinpadDisconnect", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* PinpadIsConnect *************/
					else if (ACTION_PINPAD_IS_CONNECT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in PinpadIsConnect");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								Log.d("connessione", String.valueOf(btconnected) + "blue");
								result = new PluginResult(PluginResult.Status.OK, false);

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - PinpadIsConnect", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getBattery *************/
					else if (ACTION_GET_BATTERY.equals(action)) {
						try {

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								Log.d(LOG_TAG, "We're in getBattery");

								// The pinpad's remaining battery is an int sent to the page as a
								// decimal string, so 80 becomes "80".
								String battery = Integer.toString(mController.getBatteryRemaining());
								Log.d(LOG_TAG, "battery " + battery);

								result = new PluginResult(PluginResult.Status.OK, battery);

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getBattery", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getAutoOffWhenIdle *************/
					else if (ACTION_GET_AUTOOFFWHENIDLE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in getAutoOffWhenIdle");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								// Minutes before the pinpad switches off when idle, returned as a
								// number rather than a string.
								int minutes = mController.getAutoOffWhenIdle();

								Log.d(LOG_TAG + " - getAutoOffWhenIdle", "Returning " + minutes);
								result = new PluginResult(PluginResult.Status.OK, minutes);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getAutoOffWhenIdle", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setPinpadMode *************/
					else if (ACTION_SET_PINPADMODE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setPinpadMode");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								mController.setPinpadMode();
								result = new PluginResult(PluginResult.Status.OK, "setPinpadMode");
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setPinpadMode", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setAutoOffWhenIdle *************/
					else if (ACTION_SET_AUTOOFFWHENIDLE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setAutoOffWhenIdle");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								// The minutes arrive as a string: "15" becomes 15, while a
								// non-numeric string makes parseInt throw and the branch answer
								// ERROR. The reply echoes the string as received.
								String minutes = args.getString(0);
								if (minutes != null) {
									mController.setAutoOffWhenIdle(Integer.parseInt(minutes));
								} else {
									mController.setAutoOffWhenIdle(0);
								}

								Log.d(LOG_TAG + " - setAutoOffWhenIdle", "Returning " + minutes);
								result = new PluginResult(PluginResult.Status.OK, minutes);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setAutoOffWhenIdle", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getTotali *************/
					else if (ACTION_GET_TOTALI.equals(action)) {

						// The current operation is recorded on the manager before the discovery
						// check, so it changes even when this call answers ERROR.
						mManager.setGtCurrentOperation(ACTION_GET_TOTALI);

						try {

							Log.d(LOG_TAG, "We're in getTotali");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {
								// OK only means the request was sent; the totals come back through
								// onPinpadResponse as a result with totals and operation code T.
								mController.getTotal();
								result = new PluginResult(PluginResult.Status.OK, "OK");

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getTotali", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* getChiusura *************/
					else if (ACTION_GET_CHIUSURA.equals(action)) {
						// Recorded on the manager before the discovery check, as in getTotali.
						mManager.setGtCurrentOperation(ACTION_GET_CHIUSURA);
						try {

							Log.d(LOG_TAG, "We're in getChiusura");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {
								// Pinpad
								mController.getClosingAccountingSession();

								// The closing accounting session arrives later in onPinpadResponse
								// as a result with totals and operation code E.
								result = new PluginResult(PluginResult.Status.OK, "OK");
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getChiusura", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* setGTcode *************/
					else if (ACTION_SET_GTCODE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setGTcode");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								String gtCode = args.getString(0);
								// Pinpad
								mController.setGtCode(gtCode);

								Log.d(LOG_TAG + " - setGTcode", "Returning " + gtCode);
								// Echoes the code exactly as it was sent to the pinpad.
								result = new PluginResult(PluginResult.Status.OK, gtCode);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setGTcode", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getTerminalID *************/
					else if (ACTION_GET_TERMINAL_ID.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in getTerminalID");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								// pinpad
								String termID = mController.getTerminalID();

								Log.d(LOG_TAG + " - getTerminalID", "Returning " + termID);
								result = new PluginResult(PluginResult.Status.OK, termID);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getTerminalID", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getSerialNumber *************/
					else if (ACTION_GET_SERIAL_NUMBER.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in getSerialNumber");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								// pinpad
								String serial_num = mController.getSerialNumber();

								// An empty serial answers ERROR; a null one throws
								// NullPointerException and also answers ERROR.
								if (serial_num.isEmpty()) {
									result = new PluginResult(PluginResult.Status.ERROR);
								} else {
									Log.d(LOG_TAG + " - getSerialNumber", "Returning " + serial_num);
									result = new PluginResult(PluginResult.Status.OK, serial_num);
								}
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getSerialNumber", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setEmailFromUrl *************/
					else if (ACTION_SET_EMAIL_FROM_URL.equals(action)) {

						// The email comes from the UrlData singleton; when present, the page's
						// isValidEmailAddress decides whether the field is filled. For example a"b
						// is written into the script as "a\"b".
						String email = UrlData.getInstance().getCardHolderEmail();
						if (email != null) {
							// Quote the value as a JS string literal so it cannot break out of the script
							webView.loadUrl("javascript: if( isValidEmailAddress(" + JSONObject.quote(email) + ") ){" + "$('#emailfirma').val(" + JSONObject.quote(email) + ");" + "}");
						}

						// Answers OK whether or not an email was stored.
						result = new PluginResult(PluginResult.Status.OK);
					}

					/************* afterOTA *************/
					else if (ACTION_AFTER_OTA.equals(action)) {
						try {

							// The first argument becomes the manager password and the second is
							// held in GTCode. The device id is password then username, so password
							// T1 and username S9 give T1S9; the username is the serial set at the
							// last connect.
							mManager.setPassword(args.getString(0));
							// la tengo in appoggio
							GTCode = args.getString(1);
							mManager.setDeviceId(mManager.getPassword() + mManager.getUsername());
							// Makes the next onPinpadConnect push the password and GTCode to the
							// pinpad.
							isAfterOta = true;
							result = new PluginResult(PluginResult.Status.OK);

						} catch (JSONException e) {
							result = new PluginResult(PluginResult.Status.ERROR);
							e.printStackTrace();
						}
					}

					/************* sendSchemeResponse *************/
					else if (ACTION_SEND_SCHEME_RESPONSE.equals(action)) {

						try {
							Log.d(LOG_TAG, "risposta " + args.getString(0));

							// Reply target and key are read from the UrlData singleton; a null url
							// skips the reply but still reaches resetAll below.
							String url = UrlData.getInstance().getUrlToResponse();
							String key = UrlData.getInstance().getKey();
							Log.d(LOG_TAG, "url: " + url);

							if (url != null) {

								String risposta = args.getString(0);

								Log.d(LOG_TAG, "urlrisposta " + url);

								// The stored url is first tried as an Intent action, with the
								// reply as extra transaction and the key as extra key.
								Intent intent = new Intent(url);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("transaction", risposta);
								intent.putExtra("key", key);

								if (UrlData.getInstance().getActivity() != null) {
									try {
										UrlData.getInstance().getActivity().startActivity(intent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();

										url = url.concat("://?");
										url = url.concat("transaction=".concat(Uri.encode(risposta)));
										url = url.concat("&key=".concat(Uri.encode(key)));
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										UrlData.getInstance().getActivity().startActivity(intent);
									}
								}
							}

							// Clears the stored request whether or not a reply was sent, so a
							// second call finds no url.
							UrlData.getInstance().resetAll();
							result = new PluginResult(PluginResult.Status.OK);
						} catch (JSONException e) {
							Log.d(LOG_TAG + " - sendSchemeResponse", "Got Exception " + e.getMessage());
							e.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						} finally {
							// The finally runs on success and error alike: it shows the page
							// controls when localStorage erp is "false" and empties the email
							// field.
							webView.loadUrl("javascript: if(window.localStorage.getItem(\"erp\") == \"false\"){$('#barrainvia').show();$('#tastierino').show();}");
							webView.loadUrl("javascript:$('#emailfirma').val('');");
						}

					}

					/************* startPayment *************/
					else if (ACTION_START_PAYMENT.equals(action)) {

						// Reads the amount stored for an incoming request; merchant code and email
						// fall back to "", and the key goes through String.valueOf, so a null key
						// reaches the page as "null".
						String importo = UrlData.getInstance().getIncomingAmount();
						String midRef = UrlData.getInstance().getMerchantCode() == null ? "" : UrlData.getInstance().getMerchantCode();
						String email = UrlData.getInstance().getCardHolderEmail() == null ? "" : UrlData.getInstance().getCardHolderEmail();
						String refErp = UrlData.getInstance().getKey();

						if (importo != null) {
							// Quote the values as JS string literals so they cannot break out of the script
							webView.loadUrl("javascript:$('#textimportopagamento').html(" + JSONObject.quote(importo) + ");" + "setMidScheme(" + JSONObject.quote(midRef) + "," + JSONObject.quote(email) + ","
									+ JSONObject.quote(String.valueOf(refErp)) + ");");
							Log.d(LOG_TAG, "email: " + email);
							// Clearing the amount makes a second call answer ERROR until a new
							// amount is stored; onPinpadConnect reads the same value to start a
							// payment after connecting.
							UrlData.getInstance().setIncomingAmount(null);

							result = new PluginResult(PluginResult.Status.OK);
						} else {
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* setFullPosMode *************/
					else if (ACTION_SET_FULLPOSMODE.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setFullPosMode");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								// Answers OK once the controller call returns without throwing.
								mController.setFullPosMode();

								result = new PluginResult(PluginResult.Status.OK, "OK");
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getSerialNumber", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setTerminalID *************/
					else if (ACTION_SET_TERMINAL_ID.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in setTerminalID");

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {
								// The new terminal id goes to the pinpad and becomes the manager
								// password; the device id is then built from values read back from
								// the pinpad, so terminal T1 and serial S9 give T1S9.
								String terminalID = args.getString(0);

								// PINPAD
								mController.setTerminalID(terminalID);

								mManager.setPassword(terminalID);
								mManager.setDeviceId(mController.getTerminalID() + mController.getSerialNumber());
								Log.d(LOG_TAG + " - setTerminalID", "Returning " + terminalID);
								result = new PluginResult(PluginResult.Status.OK, terminalID);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setTerminalID", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* getDLL *************/
					else if (ACTION_GET_DLL.equals(action)) {
						// Recorded on the manager before the discovery check.
						mManager.setGtCurrentOperation(ACTION_GET_DLL);
						try {

							Log.d(LOG_TAG, "We're in getDLL");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {

								mController.init();

								// pinpad
								Log.d(LOG_TAG + " - getDLL", "Returning true");
								result = new PluginResult(PluginResult.Status.OK, true);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getDLL", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							cordova.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									webView.loadUrl("javascript:setDLLOutcomeData('I','0')");
								}
							});
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* update *************/
					else if (ACTION_UPDATE.equals(action)) {
						mManager.setGtCurrentOperation(ACTION_UPDATE);
						try {

							Log.d(LOG_TAG, "We're in update");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {
								// Starts the pinpad update; its outcome comes back through
								// onPinpadResponse with operation code U.
								mController.update();

								// pinpad
								Log.d(LOG_TAG + " - update", "Returning true");
								result = new PluginResult(PluginResult.Status.OK, true);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - update", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							// Reports code U with result 0 to the page when the request could not
							// be sent.
							cordova.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									webView.loadUrl("javascript:setDLLOutcomeData('U','0')");
								}
							});
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* startReversal *************/
					else if (ACTION_START_REVERSAL.equals(action)) {
						mManager.setGtCurrentOperation(ACTION_START_REVERSAL);
						try {

							Log.d(LOG_TAG, "We're in startReversal");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {

								Log.d(LOG_TAG, "startReversal");
								// The waiting modal is shown only after the reversal request
								// returned without throwing; a throwing request skips it and
								// answers ERROR.
								mController.startReversal();
								cordova.getActivity().runOnUiThread(new Runnable() {
									public void run() {
										webView.loadUrl("javascript:makeWaitingModal(\"Wallet-ABILE\",lingue[lan].storno);");
									}
								});

								Log.d(LOG_TAG + " - startReversal", "Returning true");
								result = new PluginResult(PluginResult.Status.OK, true);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - startReversal", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* setAmount *************/
					else if (ACTION_SET_AMOUNT.equals(action)) {

						try {

							Log.d(LOG_TAG, "We're in setAmount");
							// Operation recorded on the manager before the discovery check.
							mManager.setGtCurrentOperation(ACTION_SET_AMOUNT);

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {

								// The amount string is parsed as an int, so "1250" is sent as 1250
								// while "12.50" throws and answers ERROR; the payment outcome
								// arrives later in onPinpadResponse.
								String importo = args.getString(0);

								if (importo != null) {
									Log.d(LOG_TAG + " - startPayment ", importo);
									mController.startPayment(Integer.parseInt(importo));
									cordova.getActivity().runOnUiThread(new Runnable() {
										public void run() {
											webView.loadUrl("javascript:makeWaitingModal(\"Wallet-ABILE\",lingue[lan].trans);");

										}
									});
								}

								Log.d(LOG_TAG + " - setAmount", "Returning true");
								result = new PluginResult(PluginResult.Status.OK, true);

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setAmount", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}

					}

					/************* isBTEnabled *************/
					else if (ACTION_IS_BT_ENABLED.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in isBTEnabled");

							boolean res = btadapter.isEnabled();

							Log.d(LOG_TAG + " - isBTEnabled", "Returning is Bluetooth Enabled? " + res);
							result = new PluginResult(PluginResult.Status.OK, res);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - isBTEnabled", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* enableBT *************/
					else if (ACTION_ENABLE_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in enableBT");

							Log.d(LOG_TAG, "Enabling Bluetooth...");

							// True when the adapter is already on; otherwise the result of enable,
							// which only reports whether the switch began.
							boolean res = true;
							if (!btadapter.isEnabled()) {
								res = btadapter.enable();
							}
							Log.d(LOG_TAG + " - enableBT", "Returning Result: " + res);
							result = new PluginResult(PluginResult.Status.OK, res);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - enableBT", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* disableBT *************/
					else if (ACTION_DISABLE_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in disableBT");

							Log.d(LOG_TAG, "Disabling Bluetooth...");

							// Mirrors enableBT: true when already off, otherwise the result of
							// disable.
							boolean res = true;
							if (btadapter.isEnabled()) {
								res = btadapter.disable();
							}
							Log.d(LOG_TAG + " - disableBT", "Returning Result: " + res);
							result = new PluginResult(PluginResult.Status.OK, res);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - disableBT", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* pairBT *************/
					else if (ACTION_PAIR_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in pairBT");

							boolean res = false;

							// Wait up to 10 seconds for the adapter to be enabled
							for (int i = 0; i < 100; i++) {
								if (btadapter.isEnabled())
									break;
								else
									SystemClock.sleep(100);
							}
							Log.i(LOG_TAG, "BT enabled: " + btadapter.isEnabled());

							final String addressDevice = args.getString(0);
							Log.d(LOG_TAG, "Pairing with Bluetooth device with mac  " + addressDevice);

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								BluetoothDevice sdev = btadapter.getRemoteDevice(addressDevice);
								Log.d(LOG_TAG, "Pairing with Bluetooth device with name " + sdev.getName() + " and address " + sdev.getAddress());

								try {
									// createBond is called by reflection and its Boolean becomes
									// res; an already bonded device counts as success without a
									// new bond.
									if (sdev.getBondState() != BluetoothDevice.BOND_BONDED) {
										Method m = sdev.getClass().getMethod("createBond");
										res = (Boolean) m.invoke(sdev);
									} else
										// Se il dispositivi è già accoppiato
										res = true;
									// Tells the watcher thread whether a BONDING phase should be
									// expected.
									final boolean bondStarted = res;
									// The watcher polls on its own thread, leaving the UI thread
									// free; it shows a pairing modal, waits for the bond, then
									// sets the manager's address and shows the connecting modal.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												BluetoothDevice sdev = btadapter.getRemoteDevice(addressDevice);
												cordova.getActivity().runOnUiThread(new Runnable() {
													public void run() {
														webView.loadUrl("javascript:makeWaitingModal(\"Wallet-ABILE\", lingue[lan].associaz);");
													}
												});
												// With bondStarted true, bonding starts false, so a
												// NONE state before pairing begins keeps waiting,
												// BONDING sets the flag and a later NONE ends the
												// loop. With bondStarted false, the first poll that
												// is not BONDING ends it. Turning the adapter off
												// also ends it.
												boolean bonding = !bondStarted;
												while (btadapter.isEnabled() && sdev.getBondState() != BluetoothDevice.BOND_BONDED) {
													// a bond that failed to start, or was refused after bonding, ends the wait
													if (sdev.getBondState() == BluetoothDevice.BOND_BONDING)
														bonding = true;
													else if (bonding)
														break;
													Thread.sleep(100);
												}
												cordova.getActivity().runOnUiThread(new Runnable() {
													public void run() {
														webView.loadUrl("javascript:closeWaitingModal();");
														// The manager gets the address after the wait,
														// whether the bond succeeded or not.
														mManager.setConnectionAddress(addressDevice);
														webView.loadUrl("javascript:makeWaitingModal(\"Wallet-ABILE\", lingue[lan].connectwallet);");
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
									// Runs right after the watcher starts, not after bonding; it
									// builds a new manager only when closeBTThread cleared
									// btinitialize.
									startPinpad();
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								Log.d(LOG_TAG + " - pairBT", "Returning Result: " + res);
								// The reply tells whether bonding began, not whether it succeeded.
								result = new PluginResult(PluginResult.Status.OK, res);

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - pairBT", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* unPairBT *************/
					else if (ACTION_UNPAIR_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in unPairBT");

							boolean res = false;

							final String addressDevice = args.getString(0);

							if (btadapter.isDiscovering()) {

								result = new PluginResult(PluginResult.Status.ERROR);

							} else {

								BluetoothDevice sdev = btadapter.getRemoteDevice(addressDevice);
								Log.d(LOG_TAG, "Unpairing Bluetooth device with " + sdev.getName() + " and address " + sdev.getAddress());

								try {
									// removeBond is reached by reflection; a failing call leaves
									// res false, and the branch still answers OK carrying that
									// false.
									Method m = sdev.getClass().getMethod("removeBond");
									res = (Boolean) m.invoke(sdev);
								} catch (Exception e) {
									e.printStackTrace();
								}

								Log.d(LOG_TAG + " - unPairBT", "Returning Result: " + res);
								result = new PluginResult(PluginResult.Status.OK, res);

							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - unPairBT", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* closeBTThread *************/
					else if (ACTION_CLOSE_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in closeBTThread");

							// Discovery is stopped first; its finish broadcast still answers any
							// stored discovery callback.
							if (btadapter.isDiscovering()) {
								btadapter.cancelDiscovery();
							}

							// Tolgo il listener così da non ricevere più
							// avvisi
							mManager.setConnectionListener(null);
							// Synchronizing on mManager lets a running connect, disconnect or
							// response callback finish before the release.
							synchronized (mManager) {

								if (mManager != null) {
									mManager.release();
								}
								Log.v("*****", "THREAD RELEASE");

								if (mController != null) {
									mController.release();
								}

								// Cleared so startPinpad can rebuild the manager, for example when
								// pairBT runs next, and so onDestroy does not release this manager
								// again.
								btinitialize = false;
							}

							Log.d(LOG_TAG + " - closeBTThread", "Returning OK");
							result = new PluginResult(PluginResult.Status.OK, "OK");

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - closeBTThread", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* listBoundDevices *************/
					else if (ACTION_LIST_BOUND_DEVICES.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in listBoundDevices");

							Set<BluetoothDevice> pairedDevices;
							Log.d(LOG_TAG, "Getting paired devices...");
							// Unlike discovery, every bonded device with a name and a class is
							// listed, not only names starting with PP0.
							pairedDevices = btadapter.getBondedDevices();
							int i = 0;
							String resultBoundDevices;
							resultBoundDevices = "[ ";
							if (pairedDevices.size() > 0) {
								for (BluetoothDevice device : pairedDevices) {
									Log.i(LOG_TAG, device.getName() + " " + device.getAddress() + " " + device.getBondState());
									if (device.getName() != null && device.getBluetoothClass() != null) {
										// The JSON text is assembled by hand and returned as a
										// string, not a JSONArray; names are inserted as they are.
										resultBoundDevices += " { " + "\"name\" : \"" + device.getName() + "\" ," + "\"address\" : \"" + device.getAddress() + "\" ,"
												+ "\"class\" : \"" + device.getBluetoothClass().getDeviceClass() + "\" }";
										// A comma follows each added device except the set's last;
										// with A and B added and a last C skipped, the text ends
										// in "B }," and the trim below removes that comma. With no
										// bonded devices the reply is "[ ] ".
										if (i < pairedDevices.size() - 1) {
											resultBoundDevices += ",";
										}
									} else {
										Log.i(LOG_TAG, device.getName() + " Problems retrieving attributes. Device not added ");
									}
									i++;
								}
							}
							// a skipped last device leaves no comma behind
							if (resultBoundDevices.endsWith(","))
								resultBoundDevices = resultBoundDevices.substring(0, resultBoundDevices.length() - 1);
							resultBoundDevices += "] ";

							Log.d(LOG_TAG + " - listBoundDevices", "Returning " + resultBoundDevices);
							result = new PluginResult(PluginResult.Status.OK, resultBoundDevices);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - listBoundDevices", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* stopDiscovering *************/
					else if (ACTION_STOP_DISCOVERING_BT.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in stopDiscovering");

							boolean res = true;
							Log.d(LOG_TAG, "Stop Discovering Bluetooth Devices...");
							// res stays true when nothing was discovering; cancelDiscovery still
							// triggers the finish broadcast, so a pending BTDiscover callback
							// receives its device list.
							if (btadapter.isDiscovering()) {
								Log.i(LOG_TAG, "Stop discovery...");
								res = btadapter.cancelDiscovery();
								discovering = false;
							}
							Log.d(LOG_TAG + " - stopDiscovering", "Returning Result: " + res);
							result = new PluginResult(PluginResult.Status.OK, res);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - stopDiscovering", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* isBound *************/
					else if (ACTION_IS_BOUND_BT.equals(action)) {
						try {

							boolean res;

							Log.d(LOG_TAG, "We're in isBound");

							// Reports the pinpad connection flag, not the Bluetooth bond state.
							res = btconnected;

							Log.d(LOG_TAG + " - isBound", "Returning Result: " + res);
							result = new PluginResult(PluginResult.Status.OK, res ? "YES" : "NO");

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - isBound", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* isPaired *************/
					else if (ACTION_IS_PAIRED_BT.equals(action)) {
						try {

							boolean res;

							Log.d(LOG_TAG, "We're in isPaired");

							// Wait up to 10 seconds for the adapter to be enabled
							for (int i = 0; i < 100; i++) {
								if (btadapter.isEnabled())
									break;
								else
									SystemClock.sleep(100);
							}
							Log.i(LOG_TAG, "BT enabled: " + btadapter.isEnabled());

							// The address is handed to the manager even when the device is not
							// bonded.
							String addressDevice = args.getString(0);
							BluetoothDevice sdev = btadapter.getRemoteDevice(addressDevice);

							mManager.setConnectionAddress(addressDevice);
							Log.i(LOG_TAG, "BT Device in state " + sdev.getBondState());

							res = ((sdev != null) && (sdev.getBondState() == BluetoothDevice.BOND_BONDED));
							Log.d(LOG_TAG, "Is Bound with " + sdev.getName() + " - address " + sdev.getAddress());

							Log.d(LOG_TAG + " - isPaired", "Returning Result: " + res);
							// Answers the device name when bonded, otherwise "NO".
							result = new PluginResult(PluginResult.Status.OK, res ? sdev.getName() : "NO");

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - isPaired", "Got Exception " + Ex.getMessage());
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					}

					/************* setMIDList *************/
					else if (ACTION_SET_MID.equals(action)) {
						try {

							boolean res = true;

							Log.d(LOG_TAG, "We're in setMIDList");

							Log.d(LOG_TAG, "ACTION_SET_MID");
							// Expects a JSON array string such as
							// [{"desc":"X","mid":"1","tid":"2","acqid":"3"}]; each object needs
							// all four keys, and a missing one throws before anything reaches the
							// pinpad.
							String mids = args.getString(0);
							JSONArray jsonMainArr = new JSONArray(mids);
							MIDEntry entries[] = new MIDEntry[jsonMainArr.length()];
							Log.d(LOG_TAG, "Alex ---- " + jsonMainArr.length());
							for (int i = 0; i < jsonMainArr.length(); i++) {
								JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
								String desc = childJSONObject.getString("desc");
								String mid = childJSONObject.getString("mid");
								String tid = childJSONObject.getString("tid");
								String acqid = childJSONObject.getString("acqid");
								// The constructor takes desc, mid, acqid, tid, so the example
								// becomes MIDEntry("X","1","3","2").
								entries[i] = new MIDEntry(desc, mid, acqid, tid);
								Log.d(LOG_TAG, "MID desc  " + desc);
								Log.d(LOG_TAG, "MID mid " + mid);
								Log.d(LOG_TAG, "MID terminalId " + tid);
								Log.d(LOG_TAG, "MID acquirerId " + acqid);
							}
							Log.d(LOG_TAG, "entries " + entries.toString());
							if (entries != null) {
								// An empty input array sends an empty list to the pinpad.
								mController.setMIDList(entries);
							}

							Log.d(LOG_TAG + " - setMIDList", "Returning " + res);
							result = new PluginResult(PluginResult.Status.OK, res);

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - setMIDList", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					} else if (ACTION_GET_WA_FIRMWARE_VERSION.equals(action)) {
						try {

							Log.d(LOG_TAG, "We're in getWAFirmwareVersion");

							if (btadapter.isDiscovering()) {
								result = new PluginResult(PluginResult.Status.ERROR);
							} else {

								Log.d(LOG_TAG, "We're calling getWalletEVersion in getWAFirmwareVersion");
								// Answers the version the manager cached at the last
								// onPinpadConnect, not a fresh read from the pinpad.
								String version = String.valueOf(mManager.getFirmwareVersion());

								Log.d(LOG_TAG + " - getWAFirmwareVersion", "Returning " + version);
								result = new PluginResult(PluginResult.Status.OK, version);
							}

						} catch (Exception Ex) {
							Log.d(LOG_TAG + " - getWAFirmwareVersion", "Got Exception " + Ex.getMessage());
							Ex.printStackTrace();
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					} else if (ACTION_PERFORM_WA_FIRMWARE_UPDATE.equals(action)) {

						// At most two downloads start per plugin instance; a third request answers
						// ERROR without downloading.
						if (retryPerformFirmwareUpdate < 2) {

							try {

								Log.d(LOG_TAG, "We're in performWAFirmwareUpdate");

								if (btadapter.isDiscovering()) {
									result = new PluginResult(PluginResult.Status.ERROR);
								} else {
									// Arguments are the firmware URL and the expected size as a
									// decimal string, such as "262144"; a non-numeric size throws
									// here before any download.
									String downloadFWUrl = args.getString(0);
									expectedSize = Integer.parseInt(args.getString(1));
									String fileName = "bp50Firmware.bin";

									Log.d(LOG_TAG + " - performWAFirmwareUpdate", "URL:" + downloadFWUrl);

									// first of all i download local file as BP50 App
									mUpdateActive = false;
									// mUpdateActive is held false so onUpdateState answers false
									// until the file is saved. The download runs off the UI thread
									// and its outcome is sent later through the callbackContext
									// field.
									DownloadAndSaveFile dwsf = new DownloadAndSaveFile();
									dwsf.execute(downloadFWUrl, WALLET_ABILE_DIRECTORY, fileName);

									// Counted only after the task started; a discovering adapter
									// or a bad argument leaves the count unchanged.
									retryPerformFirmwareUpdate++;
									Log.d(LOG_TAG + " - performWAFirmwareUpdate", "mUpdateActive:" + mUpdateActive);
									Log.d(LOG_TAG + " - performWAFirmwareUpdate", "retryPerformFirmwareUpdate:" + retryPerformFirmwareUpdate);

								}

							} catch (Exception Ex) {
								Log.d(LOG_TAG + " - performWAFirmwareUpdate", "Got Exception " + Ex.getMessage());
								Ex.printStackTrace();
								mUpdateActive = false;
								result = new PluginResult(PluginResult.Status.ERROR);
							} finally {
								// A null result means the download started, so the caller gets
								// NO_RESULT with keepCallback; an error keeps its ERROR.
								if (result == null) {
									result = new PluginResult(PluginResult.Status.NO_RESULT);
									result.setKeepCallback(true);
								}
							}
						} else {
							result = new PluginResult(PluginResult.Status.ERROR);
						}
					} else {

						result = new PluginResult(PluginResult.Status.INVALID_ACTION);
						Log.d(LOG_TAG, "Invalid action : " + action + " passed");
					}

					// Sends with the callbackContext parameter captured for this call, not the
					// field.
					callbackContext.sendPluginResult(result);
				}

			}
		});

		return true;

	}

	/**
	 * Downloads the firmware in doInBackground, then in onPostExecute on the UI thread checks the
	 * saved file against expectedSize and hands its bytes to mController.firmwareUpdate. execute
	 * takes three strings: URL, folder name and file name.
	 */
	private class DownloadAndSaveFile extends AsyncTask<String, Void, String> {

		private static final String LOG_TAG = "DownloadAndSaveFile";
		/**
		 * Kept from the arguments so onPostExecute can reopen the saved file by the same name.
		 */
		String fileName;
		String folderName;
		PluginResult result;

		@Override
		protected void onPreExecute() {
			Log.d(LOG_TAG, "We're in onPreExecute()");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {

			try {

				Log.d(LOG_TAG, "We're in doInBackground()");

				folderName = f_url[1];
				fileName = f_url[2];

				// The first connection only yields the content length for the log; openStream
				// below opens a second connection for the body.
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				Log.d(LOG_TAG, "We're in doInBackground() -- lenghtOfFile:" + lenghtOfFile);

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);

				// MODE_PRIVATE replaces any earlier file of the same name in the app's private
				// storage.
				OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				Log.d(LOG_TAG, "We're in doInBackground() END DWNLD");

				// Set only after the whole body is written and both streams are closed.
				mUpdateActive = true;

			} catch (Exception e) {

				// On failure the error is sent at once from the background thread without
				// keepCallback, and the message returned makes onPostExecute skip its own reply.
				Log.d(BTController.LOG_TAG + " - performWAFirmwareUpdate", "Got Exception in DownloadAndSaveFile.doInBackground: " + e.getMessage() + " - "
						+ Arrays.toString(e.getStackTrace()));
				PluginResult result = new PluginResult(PluginResult.Status.ERROR);
				result.setKeepCallback(false);
				if (callbackContext != null)
					callbackContext.sendPluginResult(result);
				return e.toString();

			}
			// Null tells onPostExecute that the download succeeded.
			return null;

		}

		/**
		 * Runs on the UI thread with the value doInBackground returned. Any exception, including
		 * the size check below, leads to ERROR; the reply is sent only when the download itself
		 * succeeded, since a failed download has answered already.
		 */
		protected void onPostExecute(String error) {

			Log.d(LOG_TAG, "End Download BP-50 App file -- Start PostExecute");
			Log.d(LOG_TAG, "PostExecute:" + error);

			byte[] buffer;
			boolean errorInUpdate = false;

			try {

				// A failed download has answered already
				if (error != null)
					throw new Exception(error);

				// Get bytes from file
				FileInputStream fis = context.openFileInput(fileName);
				// Reads the whole file into one array sized from the file channel.
				buffer = new byte[(int) fis.getChannel().size()];
				fis.read(buffer);
				fis.close();

				int size = buffer.length;

				Log.d(LOG_TAG, "BP-50 App local file size -- byte:" + size);
				Log.d(LOG_TAG, "BP-50 App expectedSize file size -- byte:" + expectedSize);

				// For example expectedSize 262144 and a file of 262143 bytes throws here, and the
				// pinpad is not touched.
				if (size != expectedSize)
					throw new Exception(BTController.LOG_TAG + " - performWAFirmwareUpdateGot Exception: file size (" + size + ") mismatch with expected (" + expectedSize + ") ");

				// Passes this plugin as the upgrade listener, so the controller calls
				// onUpdateState and onUpdateFinish on it.
				mController.firmwareUpdate(buffer, BTController.this);

			} catch (Exception ex) {
				Log.d(BTController.LOG_TAG + " - performWAFirmwareUpdate", "Got Exception in Async " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
				errorInUpdate = true;

			} finally {
				// The finally closes the page modal and clears mUpdateActive as soon as
				// firmwareUpdate returns or throws.
				webView.loadUrl("javascript:closeWaitingModal();");
				mUpdateActive = false;
				PluginResult result;
				if (!errorInUpdate)
					result = new PluginResult(PluginResult.Status.OK);
				else
					result = new PluginResult(PluginResult.Status.ERROR);
				result.setKeepCallback(false);
				if (callbackContext != null && error == null)
					callbackContext.sendPluginResult(result);
			}

		}

	}

	/**
	 * Util function to Download and Save file or binary on SD Card
	 */
	private void DownloadAndSaveFileInSDCard(String strUrl, String folderName, String fileName) {

		// Downloads strUrl into the external storage directory under folderName and fileName,
		// creating the folder first. The whole body is gathered in memory in reads of up to 20000
		// bytes before one write; an IOException is logged and the method returns without
		// rethrowing.
		try {
			File filepath = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
			if (!filepath.exists()) {
				filepath.mkdirs();
			}

			Log.d(LOG_TAG + " - DownloadAndSaveFileInSDCard ", "ARGS: " + strUrl + "-" + folderName + "-" + fileName);
			URL url = new URL(strUrl);
			File file = new File(filepath, fileName);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int current = 0;
			byte[] data = new byte[20000];
			while ((current = bis.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, current);
			}

			/* Save the buffer to the file */
			FileOutputStream fos = new FileOutputStream(file);

			fos.write(buffer.toByteArray());
			fos.close();

		} catch (IOException e) {
			Log.d(LOG_TAG + " - performWAFirmwareUpdate", "- DownloadAndSaveFileInSDCard - Got Exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void setDiscovering(boolean state) {
		discovering = state;
	}

	/**
	 * Keeps each device once; BluetoothDevice equality compares addresses, so repeated
	 * ACTION_FOUND broadcasts for one device add nothing. Nothing is stored until a BTDiscover
	 * call has created the list.
	 */
	public void addDevice(BluetoothDevice device) {
		if (device != null && found_devices != null && !found_devices.contains(device)) {
			Log.i(LOG_TAG, "Device stored ");
			found_devices.add(device);
		}
	}

	/**
	 * Handles the discovery broadcasts registered in initialize. Found devices that are not bonded
	 * are collected; when the scan finishes, devices whose name starts with PP0 and that have a
	 * device class are gathered from that list and then from the bonded set, and the array goes to
	 * the stored callback.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(LOG_TAG, "Action: " + action);

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(LOG_TAG, "Device found " + device.getName() + " " + device.getBondState() + " " + device.getAddress() + " "
						+ (device.getBluetoothClass() != null ? device.getBluetoothClass().getDeviceClass() : "null"));
				// Bonded devices are skipped here because the finish step adds them from
				// getBondedDevices.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					Log.i(LOG_TAG, "Device not paired");
					addDevice(device);
				} else {
					Log.i(LOG_TAG, "Device already paired");
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.i(LOG_TAG, "Discovery started");

				setDiscovering(true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(LOG_TAG, "Discovery finilized");
				setDiscovering(false);

				JSONArray devicesFound = new JSONArray();
				JSONObject theDevice;

				if (found_devices != null) {
					for (BluetoothDevice device : found_devices) {
						// For example an unbonded PP0123 found during the scan and a bonded PP0456
						// give two entries, while a device named Phone, or one without a name, is
						// left out.
						if (device.getName() != null && device.getName().startsWith("PP0") && device.getBluetoothClass() != null) {
							Log.i(LOG_TAG, device.getName() + " " + device.getAddress() + " " + device.getBondState());
							theDevice = new JSONObject();
							try {
								theDevice.put("name", device.getName());
								theDevice.put("address", device.getAddress());
								theDevice.put("class", device.getBluetoothClass().getDeviceClass());
								devicesFound.put(theDevice);
							} catch (JSONException ex) {
								Log.e(LOG_TAG, ex.getMessage(), ex);
							}
						} else {
							Log.i(LOG_TAG, device.getName() + " Problems retrieving attributes. Device not added ");

						}
					}
				}

				// Bonded devices come from the bond list, not from the scan, so they are listed
				// even when out of range.
				Set<BluetoothDevice> pairedDevices = btadapter.getBondedDevices();
				if (pairedDevices != null) {
					for (BluetoothDevice device : pairedDevices) {
						Log.i(LOG_TAG, device.getName() + " " + device.getAddress() + " " + device.getBondState() + " "
								+ (device.getBluetoothClass() != null ? device.getBluetoothClass().getDeviceClass() : "null"));

						if (device.getName() != null && device.getBluetoothClass() != null && device.getName().startsWith("PP0")) {
							theDevice = new JSONObject();
							try {
								theDevice.put("name", device.getName());
								theDevice.put("address", device.getAddress());
								theDevice.put("class", device.getBluetoothClass().getDeviceClass());
								devicesFound.put(theDevice);
							} catch (JSONException ex) {
								Log.e(LOG_TAG, ex.getMessage(), ex);
							}
						} else {
							Log.i(LOG_TAG, device.getName() + " Problems retrieving attributes. Device not added ");

						}
					}
				}

				/*
				 * When the discovery finished we return the devices paired and
				 * not paired that are reachable
				 */
				Log.d(LOG_TAG + " - BTDiscover", "Returning: " + devicesFound);
				// Sent without keepCallback, so this closes the callback BTDiscover kept open.
				PluginResult result = new PluginResult(PluginResult.Status.OK, devicesFound);
				callbackContext.sendPluginResult(result);
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED - Device: " + device.getName());
			}
		}
	};

	/**
	 * Tears down in order: receiver, adapter state, then manager and controller.
	 * unregisterReceiver removes all four registrations of mReceiver, and the manager is released
	 * only if closeBTThread has not done so.
	 */
	@Override
	public void onDestroy() {

		Log.i(LOG_TAG, "onDestroy " + this.getClass());

		this.context.unregisterReceiver(mReceiver);

		checkDisableBlueTooth();

		// Same monitor the pinpad callbacks use, so a callback already in progress finishes first.
		synchronized (mManager) {

			if (btinitialize)
				mManager.release();

			if (mController != null)
				mController.release();
		}

		super.onDestroy();
	}

	/***************************** Pinpad operations *****************************/

	@Override
	public void onPinpadConnect(PinpadController controller) throws IOException {

		// Called by the manager once a link is up; notify wakes one thread waiting on the
		// manager's monitor, if any.
		synchronized (mManager) {

			mManager.notify();

			Log.d(LOG_TAG, "****onPinpadConnect***");

			// From here on the execute branches send their commands to this controller.
			mController = controller;

			btconnected = true;

			// The pinpad reads run later on the UI thread, after this callback has released the
			// monitor.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {

						Log.d(LOG_TAG, "****getSerialNumber***");
						String sn = mController.getSerialNumber();
						Log.d(LOG_TAG, "****getTerminalID***");
						String ti = mController.getTerminalID();
						Log.d(LOG_TAG, "****getWallet-E-Firmware-Version***");
						String firmwareVersion = mController.getWalletEVersion();

						// The version string is parsed as an int, so "105" becomes 105, and cached
						// for getWAFirmwareVersion; the username is the serial.
						mManager.setFirmwareVersion(Integer.parseInt(firmwareVersion));
						mManager.setUsername(sn);

						// Normally the pinpad's terminal id becomes the password and the device id
						// is terminal id then serial, so T1 and S9 give T1S9. After afterOTA the
						// values flow the other way: the kept password is written to the pinpad as
						// terminal id, GTCode as GT code, the password is reread from the pinpad,
						// and the device id stays as afterOTA set it.
						if (!isAfterOta) {
							mManager.setPassword(ti);
							mManager.setDeviceId(ti + sn);
						} else {
							mController.setTerminalID(mManager.getPassword());
							mController.setGtCode(GTCode);

							Log.d(LOG_TAG, "gt : " + mController.getGtCode() + " tid: " + mController.getTerminalID());

							mManager.setPassword(mController.getTerminalID());
						}

						Log.d(LOG_TAG, "****" + ti + sn + "***");
						Log.d(LOG_TAG, "****FW:" + Integer.parseInt(firmwareVersion) + "***");

						// The page's executeFirmwareUpdate receives the parsed version number.
						webView.loadUrl("javascript:executeFirmwareUpdate(" + Integer.parseInt(firmwareVersion) + ");");

					} catch (PinpadException pinpadEx) {

						Log.d(LOG_TAG, "****PinpadException***" + pinpadEx.getMessage());

					} catch (IOException ioEx) {

						Log.d(LOG_TAG, "****PinpadIOException***" + ioEx.getMessage());
					} finally {

						// The finally runs even when a pinpad read threw, so the page calls below
						// happen in either case.
						String importo = UrlData.getInstance().getIncomingAmount();

						webView.loadUrl("javascript:setTimeout(controllaConto(),500);");
						webView.loadUrl("javascript:closeWaitingModal();disabilitaNavPagamento();disabilitaNav();$(\"#gestionecontolink\").show();checkStatus();");

						// One follow-up is chosen: after afterOTA a tap on #imgnuovadll and a
						// reset of the kept OTA state; otherwise a pending amount starts a payment
						// through the page when appStatus is 'C'; otherwise the page runs
						// checkTransactionCout.
						if (isAfterOta) {
							webView.loadUrl("javascript:$('#imgnuovadll').trigger('tap');");

							isAfterOta = false;

							GTCode = null;
						} else if (importo != null) {
							Log.d(LOG_TAG, "****chiamo setAmount javascript***");
							webView.loadUrl("javascript:if(appStatus == 'C'){window.plugins.bluetooth.startPayment(\"\", function (r) {});}");
						} else {
							webView.loadUrl("javascript:checkTransactionCout();");
						}

					}

				}
			});
		}

	}

	@Override
	public void onPinpadDisconnect() {

		// Marks the link down under the manager monitor. While a manager is active the page shows
		// a waiting modal; after closeBTThread only a log line is written.
		synchronized (mManager) {
			mManager.notify();

			Log.v("*****", "onPinpadDisconnect");
			btconnected = false;

			if (btinitialize) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							webView.loadUrl("javascript:makeWaitingModal(\"Wallet-ABILE\",lingue[lan].modalwaiting);");
						} catch (NullPointerException n) {
							n.printStackTrace();
						}
					}
				});
			} else {
				Log.v("*****", "onPinpadDisconnect THREAD ELSE ");
			}
		}

	}

	/**
	 * Builds and starts a manager as initialize does, without touching the receivers, only when
	 * closeBTThread has cleared btinitialize; otherwise the running manager is kept. The lock is
	 * taken on the old manager before the field is replaced.
	 */
	private void startPinpad() {

		Log.d(LOG_TAG + " - startPinpad() ", "btinitialize=" + btinitialize);

		if (!btinitialize) {
			synchronized (mManager) {
				mManager = new PinpadManager(context);
				mManager.setConnectionListener(BTController.this);
				mManager.setWebView(webView);
				mManager.setCordova(cordova);
				btinitialize = true;
				mManager.start();

			}

		}
	}

	/**
	 * Used when a pinpad response is null: the page shows a connection error modal whose two
	 * callbacks both call navigator.app.exitApp.
	 */
	private void btConnectionTimeout() {

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					webView.loadUrl("javascript: closeWaitingModal(); "
							+ "makeModal" + "(\"Wallet-ABILE\",lingue[lan].errconnpinpad,\"OK\", function(r){" + "navigator.app.exitApp();},function(e){" + "navigator.app.exitApp();});");
				} catch (NullPointerException n) {
					n.printStackTrace();
				}

			}
		});

	}

	@Override
	public void onPinpadResponse(final PinpadOutcomeData result) {

		synchronized (mManager) {

			mManager.notify();

			if (result == null) {
				btConnectionTimeout();
			} else { // notify result to mobile app

				/*********************************** P or C ***********************************/
				if (!result.isThereTotals()
						&& (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("P") || result.getString(
								PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("C"))) {

					String resultCode = result.getString(PinpadOutcomeData.CODE_RESULT);

					// Location is fixed at 0 and 0; no position is read here.
					Location location = new Location();
					location.setLat("0");
					location.setLng("0");

					BillData billData = new BillData();
					// Fields read with a default of "" become "" when the pinpad sent none; the
					// few read without a default may stay null, and Gson omits null fields from
					// its output.
					billData.setAcquirerCode(result.getString(PinpadOutcomeData.COMMON_ACQUIRER_CODE));

					billData.setAcquirerName(result.getString(PinpadOutcomeData.COMMON_ACQUIRER_NAME, ""));

					billData.setActionCode(result.getString(PinpadOutcomeData.COMMON_ACTION_CODE, ""));

					billData.setAmountCurrency(result.getString(PinpadOutcomeData.COMMON_AMOUNT_CURRENCY));

					if (result.getString(PinpadOutcomeData.COMMON_APPLICATION, "") == null) {
						billData.setApplication("");
					} else {
						billData.setApplication(result.getString(PinpadOutcomeData.COMMON_APPLICATION, ""));
					}

					if (result.getString(PinpadOutcomeData.COMMON_APPROVAL_CODE) == null) {
						billData.setApprovalCode("");
					} else {
						billData.setApprovalCode(result.getString(PinpadOutcomeData.COMMON_APPROVAL_CODE, ""));
					}

					billData.setCircuitName(result.getString(PinpadOutcomeData.COMMON_CIRCUIT_NAME, ""));

					billData.setClosingReceipt(result.getString(PinpadOutcomeData.COMMON_CLOSING_RECEIPT, ""));

					billData.setCourtesyMessage(result.getString(PinpadOutcomeData.COMMON_COURTESY_MSG, ""));

					billData.setDealerCode(result.getString(PinpadOutcomeData.COMMON_DEALER_CODE, ""));

					billData.setDealerDataFirstRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1, ""));
					billData.setDealerDataSecondRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_2, ""));

					if (result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3, "") == null) {
						billData.setDealerDataThirdRow("");
					} else {
						billData.setDealerDataThirdRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3, ""));
					}

					billData.setExecutionMode(result.getString(PinpadOutcomeData.COMMON_EXECUTION_MODE, ""));

					billData.setInsertDataMode(result.getString(PinpadOutcomeData.COMMON_INSERT_DATA_MODE, ""));

					billData.setOperationNumber(result.getString(PinpadOutcomeData.CARD_OPERATION_NUM, ""));

					if (result.getString(PinpadOutcomeData.CARD_PAN, "") == null) {
						billData.setPan("");
					} else {
						billData.setPan(result.getString(PinpadOutcomeData.CARD_PAN, ""));
					}

					billData.setSign(result.getString(PinpadOutcomeData.CARD_SIGN, ""));

					billData.setStan(result.getString(PinpadOutcomeData.COMMON_STAN, ""));
					billData.setTml(result.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID));
					if (result.getString(PinpadOutcomeData.CARD_TRANS_CRYPTO, "") == null) {
						billData.setTransactionCryptogram("");
					} else {
						billData.setTransactionCryptogram(result.getString(PinpadOutcomeData.CARD_TRANS_CRYPTO, ""));
					}

					billData.setTransactionDate(result.getString(PinpadOutcomeData.COMMON_TRANS_DATE, ""));
					billData.setTransactionOutcome(result.getString(PinpadOutcomeData.COMMON_TRANS_OUTCOME, ""));

					billData.setTransactionTime(result.getString(PinpadOutcomeData.COMMON_TRANS_TIME));

					billData.setTml(result.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID));

					TransactionData transactionData = new TransactionData();
					transactionData.setLocation(location);
					if (result.getString(PinpadOutcomeData.COMMON_PAN_TOKEN, "") == null) {
						transactionData.setTokenPAN("");
					} else {
						transactionData.setTokenPAN(result.getString(PinpadOutcomeData.COMMON_PAN_TOKEN, ""));
					}
					transactionData.setBillData(billData);
					transactionData.setCardholderEmail("");
					transactionData.setCardholderSignature("");
					// Status holds the raw result code and paymentType the operation code, both as
					// the pinpad sent them.
					transactionData.setStatus(result.getString(PinpadOutcomeData.CODE_RESULT));
					transactionData.setLanguage(Locale.getDefault().toString());
					transactionData.setPaymentType(result.getString(PinpadOutcomeData.CODE_OPERATION));
					transactionData.setIbanCode("");
					transactionData.setRefTransaction(result.getString(PinpadOutcomeData.UNIQUE_REFERENCE_IDENTIFIER));

					Gson gson = new Gson();
					final String jsonData = gson.toJson(transactionData);

					Log.v(LOG_TAG, "resultCode:" + resultCode);
					// Result code 3 is logged as an aborted transaction before the page call.
					if (!resultCode.equalsIgnoreCase("3")) {

						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {

								Log.v(LOG_TAG, "jsonData:" + jsonData);

								webView.loadUrl("javascript:setOutcomeData('" + result.getString(PinpadOutcomeData.CODE_OPERATION) + "','true'" + ",'" + jsonData + "')");
							}
						});
					}
					// result code 3: aborted transaction
					else {

						Log.v(LOG_TAG, "jsonAbortTransaction:" + jsonData);

						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:setOutcomeData('" + result.getString(PinpadOutcomeData.CODE_OPERATION) + "','true'" + ",'" + jsonData + "')");
							}
						});
					}
				}

				/*********************************** TOTALS: T and E ***********************************/
				else if (result.isThereTotals()) {

					final TransactionTotals trTotals = new TransactionTotals();

					trTotals.setDealerDataFirstRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_1));

					trTotals.setDealerDataSecondRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_2));

					trTotals.setDealerDataThirdRow(result.getString(PinpadOutcomeData.COMMON_DEALER_DATA_3));

					trTotals.setTml(result.getString(PinpadOutcomeData.COMMON_GTSPE_TERM_ID));

					trTotals.setStan(result.getString(PinpadOutcomeData.COMMON_STAN));

					trTotals.setTransactionDate(result.getString(PinpadOutcomeData.COMMON_TRANS_DATE, ""));

					trTotals.setTransactionTime(result.getString(PinpadOutcomeData.COMMON_TRANS_TIME));

					// True for any totals operation other than E, so a T report counts as a total
					// receipt and an E report does not.
					trTotals.setIsTotalReceipt((!(result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("E"))));

					// Both totals default to "0" when the pinpad sent none.
					trTotals.setTotalsPos(result.getString(PinpadOutcomeData.TOTALS_POS, "0"));

					trTotals.setTotalsHost(result.getString(PinpadOutcomeData.TOTALS_HOST, "0"));

					trTotals.setLanguage(Locale.getDefault().toString());

					// Gson renders this map as {"acquirersData":[...]}, one entry per pinpad total
					// in the order getTotals returns them.
					Map<String, ArrayList<AcquirersData>> acquirersDataList = new HashMap<String, ArrayList<AcquirersData>>();
					ArrayList<AcquirersData> acquirersData = new ArrayList<AcquirersData>();

					for (PinpadTotalData total : result.getTotals()) {
						AcquirersData acquirer = new AcquirersData();
						acquirer.setAcquirerName(total.getString(PinpadTotalData.ACQUIRER_NAME));
						acquirer.setTotalPayments(total.getString(PinpadTotalData.PAYMENTS));
						acquirer.setTotalReversals(total.getString(PinpadTotalData.REVERSALS));
						acquirer.setTotals(total.getString(PinpadTotalData.TOTALS));
						acquirersData.add(acquirer);
					}

					acquirersDataList.put("acquirersData", acquirersData);

					trTotals.setAcquirersDataList(acquirersDataList);

					Gson gson = new Gson();

					// The JSON is sent only for operation codes E and T; a totals result with any
					// other code is built but sent nowhere.
					final String jsontotali = gson.toJson(trTotals);

					/** CHIUSURA */

					if (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("E")) {
						Log.v(LOG_TAG, "jsontotali-Chiusura:" + jsontotali);

						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:setOutcomeDataChiusura('" + result.getString(PinpadOutcomeData.CODE_OPERATION) + "','true'" + ",'" + jsontotali
										+ "')");
							}
						});
					}

					/** TOTALI */

					if (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("T")) {
						Log.v(LOG_TAG, "jsontotali-Totali:" + jsontotali);
						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:setOutcomeDataTotali('" + result.getString(PinpadOutcomeData.CODE_OPERATION) + "','true'" + ",'" + jsontotali + "')");
							}
						});
					}

				}

				/*********************************** I or U ***********************************/
				else if (!result.isThereTotals()
						&& (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("I") || result.getString(
								PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("U"))) {

					if (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("I")) {
						Log.v(LOG_TAG, "Alert INIT:" + result.getString(PinpadOutcomeData.CODE_RESULT));
					}
					if (result.getString(PinpadOutcomeData.CODE_OPERATION).equalsIgnoreCase("U")) {
						Log.v(LOG_TAG, "Alert UPDATE:" + result.getString(PinpadOutcomeData.CODE_RESULT));
					}
					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:setDLLOutcomeData('" + result.getString(PinpadOutcomeData.CODE_OPERATION) + "'" + ",'"
									+ result.getString(PinpadOutcomeData.CODE_RESULT) + "'" + ");");
						}
					});
				}

			}
		}
	}

	/**
	 * Called by the controller with progress counts during firmwareUpdate; it ignores both and
	 * answers mUpdateActive, which is true from the end of the download until onPostExecute's
	 * finally or onUpdateFinish clears it.
	 */
	@Override
	public boolean onUpdateState(int sended, int total) {
		return mUpdateActive;
	}

	/**
	 * Clears the flag so later onUpdateState calls answer false; the success flag only reaches the
	 * log.
	 */
	@Override
	public void onUpdateFinish(boolean successful) {
		mUpdateActive = false;

		Log.v(LOG_TAG, "performFirmwareUpdate successful[" + successful + "]");
	}

	/**
	 * update tx percentage in wallet loader modal
	 * 
	 * @param perc
	 */
	private void updateProgressBar(int perc) {
		// Maps exact tens from 10 to 100 to the page's progress modal, so 30 sets '30'; any other
		// value, such as 35 or 0, changes nothing on the page.
		int lastPerc = 0;
		switch (perc) {
		case 10:
			if (lastPerc != 10) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('10');");
			}
			break;
		case 20:
			if (lastPerc != 20) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('20');");
			}
			break;
		case 30:
			if (lastPerc != 30) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('30');");
			}
			break;
		case 40:
			if (lastPerc != 40) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('40');");
			}
			break;
		case 50:
			if (lastPerc != 50) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('50');");
			}
			break;
		case 60:
			if (lastPerc != 60) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('60');");
			}
			break;
		case 70:
			if (lastPerc != 70) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('70');");
			}
			break;
		case 80:
			if (lastPerc != 80) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('80');");
			}
			break;
		case 90:
			if (lastPerc != 90) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('90');");
			}
			break;
		case 100:
			if (lastPerc != 100) {
				Log.v(LOG_TAG, "performFirmwareUpdate [UPDATE PROGRESS]");
				webView.loadUrl("javascript:modifyProgressModalValue('100');");
			}
			break;
		default:
			break;
		}

	}

}
