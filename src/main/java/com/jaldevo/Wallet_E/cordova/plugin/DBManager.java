/*
 * Bridges JavaScript calls from a Cordova web view to a local store of wallet transactions and
 * settings. Each call names an action and passes a JSON argument array. `execute` moves the work
 * to the UI thread, turns the action into calls on one shared `DBUtil`, and sends exactly one
 * `PluginResult` back through the `CallbackContext`. Transaction actions use `DBUtil`'s
 * transaction methods. Setting actions read or write named properties through `DBUtil.get` and
 * `DBUtil.set`, with the key strings held in the `*_DB_PROP_NAME` constants. `initialize` must run
 * before `execute`, because every action uses the `DBUtil` built there.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import android.content.Context;
import android.util.Log;

import com.jaldevo.Wallet_E.utils.DBUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova creates the plugin, calls `initialize` once, then routes every JavaScript `exec` call
 * for this plugin to `execute`; `onDestroy` is the last lifecycle call.
 */
public class DBManager extends CordovaPlugin {
    /**
     * Exception logs in `execute` append the action name to this tag, so failures of one action
     * can be filtered apart from routine "We're in" and "Returning" lines.
     */
    private static final String LOG_TAG = "DBManager";
    /*
    Actions
     */
    private static final String ACTION_GET_LAST_TRANSACTION  	= "getLastTransactionID";
    /**
     * Each `ACTION_` string must equal the action name sent from JavaScript. `execute` compares
     * them with `equals`, so case matters, except for the update action, which is matched with
     * `equalsIgnoreCase`.
     */
    private static final String ACTION_GET_FIRST_TRANSACTION 	= "getFirstTransactionID";
    private static final String ACTION_GET_TRANSACTION_COUNT    = "getTransactionCount";
    private static final String ACTION_GET_JSON_TRANSACTION     = "getJSONbyID";
    private static final String ACTION_GET_OPER_TRANSACTION     = "getOPERbyID";
    /**
     * The `*_DB_PROP_NAME` strings are the keys under which settings are stored through
     * `DBUtil.get`/`set`. Changing one makes values already saved under the old key unreadable by
     * this class.
     */
    public static final String PIN_VALUE_DB_PROP_NAME = "PinValue";
    private static final String ACTION_GET_PIN_VALUE            = "getPinValue";
    private static final String ACTION_SET_PIN_VALUE            = "setPinValue";
    private static final String ACTION_SET_APP_BEAN            = "setAppBean";
    public static final String PIN_STATUS_DB_PROP_NAME = "PinStatus";
    private static final String ACTION_GET_PIN_STATUS           = "getPinStatus";
    private static final String ACTION_SET_PIN_STATUS           = "setPinStatus";
    public static final String APP_BEAN_VALUE_DB_PROP_NAME = "AppBean";
    private static final String ACTION_SET_TRANSACTION          = "setTransaction";
    private static final String ACTION_DELETE_TRANSACTION       = "deleteTransactionID";
    private static final String ACTION_UPDATE_TRANSACTION       = "updateTransactionData";
    private static final String ACTION_GET_APP_BEAN             = "getAppBean";
    private static final String ACTION_GET_TERMINAL_ID          = "getTerminalID";
    private static final String ACTION_SET_TERMINAL_ID          = "setTerminalID";
    public static final String TERMINAL_ID_DB_PROP_NAME = "TerminalID";
    private static final String ACTION_GET_PHONE_ID             = "getPhoneID";
    private static final String ACTION_SET_PHONE_ID             = "setPhoneID";
    public static final String PHONE_ID_DB_PROP_NAME = "PhoneID";
    public static final String DEVICE_MAC_DB_PROP_NAME = "DeviceMAC";
    public static final String DEVICE_NAME_DB_PROP_NAME = "DeviceName";
    private static final String ACTION_GET_BOUND_PP_MAC         = "getBoundPPMac";
    private static final String ACTION_SET_BOUND_PP_MAC         = "setBoundPPMac";
    private static final String ACTION_GET_BOUND_PP             = "getBoundPP";
    private static final String ACTION_SET_BOUND_PP             = "setBoundPP";
    public static final String VERIFY_MERCHANT_DATE_DB_PROP_NAME = "VerifyDate";
    private static final String ACTION_GET_VERIFY_DATE          = "getVerifyMerchantDate";
    private static final String ACTION_SET_VERIFY_DATE          = "setVerifyMerchantDate";
    public static final String PINPAD_MODE_DB_PROP_NAME = "PinpadMode";
    private static final String ACTION_GET_PINPAD_MODE          = "getPinpadMode";
    private static final String ACTION_SET_PINPAD_MODE          = "setPinpadMode";
    private static final String ACTION_GET_PLATFORM             = "getPlatform";
    /**
     * The application context is kept rather than the activity, because it lives as long as the
     * process and is what `DBUtil` is built with.
     */
    private Context app_ctx;
    /**
     * The single store helper shared by every action. It is created in `initialize`, so `execute`
     * depends on `initialize` having run first.
     */
    private DBUtil db_utl;
    /**
     * Returned by `getPinValue` when no PIN is stored or the stored one is empty. It is never
     * written to the store here, so the store stays empty until `setPinValue` runs.
     */
    private static final String INITIAL_PIN   = "0000";
    /**
     * Runs once before any `execute`. It calls `super.initialize` first so that `this.cordova` is
     * set, and the next line needs it to reach the activity.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // `getApplicationContext` avoids holding the activity itself beyond its lifetime.
        this.app_ctx = this.cordova.getActivity().getApplicationContext();
        this.db_utl  = new DBUtil(this.app_ctx);
    }

    /**
     * Always returns `true`, so Cordova treats every action name as handled. The real outcome
     * arrives later, when the posted `Runnable` calls `sendPluginResult`. Callers therefore get OK
     * or ERROR only through the callback, never from this return value.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // All store access happens on the UI thread. Requests posted from other threads run there
        // one after another in posting order, so two actions never touch `db_utl` at the same
        // time.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Plugin Called");
                // Exactly one branch below sets this for a known action. Every failure path,
                // including `JSONException` from a missing argument index, is turned into an ERROR
                // result with no message payload.
                PluginResult result = null;
                // The transaction actions from here to the delete branch use separate `if`
                // statements rather than an `else` chain. This is still correct, because the
                // action strings differ, so at most one condition is true.
                if (ACTION_GET_LAST_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_LAST_TRANSACTION);
                        // `getLastID` returns the ID as a string, which is sent unchanged as the
                        // OK payload.
                        String transaction =  db_utl.getLastID();
                        Log.i(LOG_TAG,ACTION_GET_LAST_TRANSACTION+": Returning " + transaction);
                        result = new PluginResult(PluginResult.Status.OK, transaction);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_GET_LAST_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                // Expects `args[0]` = transaction id and `args[1]` = new data string. Unlike the
                // other actions, the name matches in any letter case.
                if (ACTION_UPDATE_TRANSACTION.equalsIgnoreCase(action)) {
                    try {
                        String id     = args.getString(0);
                        String data   = args.getString(1);
                        // `updateTransaction` returns a count. Any value above zero counts as
                        // success; for example, 1 sends "updated!", while 0 sends the no-update
                        // message.
                        if (db_utl.updateTransaction(id,data) > 0){
                            result = new PluginResult(PluginResult.Status.OK, "updated!");
                        }
                         else{
                            // A miss is still reported as OK, so JavaScript must compare the
                            // message text, not the status, to tell whether a row changed.
                            result = new PluginResult(PluginResult.Status.OK, "nessun aggiornamento!");
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG + ACTION_GET_LAST_TRANSACTION,"Got Exception " + e.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }

                }
                if (ACTION_GET_FIRST_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_FIRST_TRANSACTION);
                        // Mirrors the last-ID branch, with `getFirstID` supplying the value sent
                        // back.
                        String transaction =  db_utl.getFirstID();
                        Log.i(LOG_TAG,ACTION_GET_FIRST_TRANSACTION+": Returning " + transaction);
                        result = new PluginResult(PluginResult.Status.OK,transaction);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_GET_FIRST_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                if (ACTION_GET_TRANSACTION_COUNT.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_TRANSACTION_COUNT);
                        // The count is sent as an integer payload, so JavaScript receives a number
                        // rather than a string.
                        int cnt =  db_utl.count();
                        Log.i(LOG_TAG,ACTION_GET_TRANSACTION_COUNT+": Returning " + cnt);
                        result = new PluginResult(PluginResult.Status.OK, cnt);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_GET_TRANSACTION_COUNT,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }

                }
                if (ACTION_GET_JSON_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_JSON_TRANSACTION);
                        // `args[0]` is the transaction id. The stored JSON text for that id is
                        // returned as a string, not parsed, and the full payload is written to the
                        // info log.
                        String id      = args.getString(0);
                        String json    =  db_utl.getJSonbyId(id);
                        Log.i(LOG_TAG,ACTION_GET_JSON_TRANSACTION +": Returning " + json);
                        result = new PluginResult(PluginResult.Status.OK, json);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_GET_JSON_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                if (ACTION_GET_OPER_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_OPER_TRANSACTION);
                        // Same id lookup as `getJSONbyID`, but `getOPbyId` returns the operation
                        // string stored with the transaction.
                        String id =  args.getString(0);
                        String op =  db_utl.getOPbyId(id);
                        Log.i(LOG_TAG,ACTION_GET_OPER_TRANSACTION+": Returning " + op);
                        result = new PluginResult(PluginResult.Status.OK, op);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_GET_OPER_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                if (ACTION_DELETE_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_DELETE_TRANSACTION);
                        String id = args.getString(0);
                        Log.d(LOG_TAG,"id trovato da eliminare " + " " + id );
                        // `deletebyID` reports success as a boolean. A `false` result becomes an
                        // ERROR with no message, so JavaScript cannot tell "no such id" apart from
                        // a failed delete.
                        if (db_utl.deletebyID(id)){
                            Log.d(LOG_TAG,ACTION_DELETE_TRANSACTION+": Returning  OK");
                            result = new PluginResult(PluginResult.Status.OK,"OK");
                        }
                        else{
                            Log.d(LOG_TAG,ACTION_DELETE_TRANSACTION+": Returning  KO!");
                            result = new PluginResult(PluginResult.Status.ERROR);
                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG + ACTION_DELETE_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                // This branch begins an `if`/`else` chain that runs to the pinpad-mode setter.
                // Once one action matches, the remaining tests are skipped.
                if (ACTION_GET_PIN_STATUS.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_PIN_STATUS);
                        String pinStatus  =  db_utl.get(PIN_STATUS_DB_PROP_NAME);
                        // With no status stored yet, the status reads as 0. For example, a fresh
                        // install returns 0, and after `setPinStatus(1)` it returns 1.
                        if (pinStatus == null || pinStatus.isEmpty()) {
                            pinStatus = "0";
                        }
                        Log.i(LOG_TAG,ACTION_GET_PIN_STATUS+": Returning " + pinStatus);
                        // The status is stored as text and parsed here to an int payload. A stored
                        // value that is not a decimal integer throws `NumberFormatException`, and
                        // the catch below turns that into ERROR.
                        result = new PluginResult(PluginResult.Status.OK,Integer.parseInt(pinStatus));
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_PIN_STATUS,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_GET_PIN_VALUE.equals(action)) {
                    // Returns the stored PIN, or `INITIAL_PIN` when none is set. The info log
                    // deliberately prints the word "pin" instead of the value, unlike the other
                    // getters.
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_PIN_VALUE);
                        String pinValue  =  db_utl.get(PIN_VALUE_DB_PROP_NAME);
                        if (pinValue == null || pinValue.isEmpty()) {
                            pinValue = INITIAL_PIN;
                        }
                        Log.i(LOG_TAG,ACTION_GET_PIN_VALUE+": Returning pin");
                        result = new PluginResult(PluginResult.Status.OK, pinValue);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_PIN_VALUE,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_GET_APP_BEAN.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_APP_BEAN);
                        String appBean  =  db_utl.get(APP_BEAN_VALUE_DB_PROP_NAME);
                        // Both null and empty become "", so JavaScript always receives a string
                        // and never a null payload.
                        if (appBean == null || appBean.isEmpty()) {
                            appBean = "";
                        }
                        Log.i(LOG_TAG,ACTION_GET_APP_BEAN+": Returning " + appBean);
                        result = new PluginResult(PluginResult.Status.OK, appBean);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_APP_BEAN,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_GET_TERMINAL_ID.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_TERMINAL_ID);
                        // The terminal ID is returned exactly as stored, with no default. A
                        // cleared ID therefore comes back as whatever marker was saved, such as
                        // "NO".
                        String terminalID  =  db_utl.get(TERMINAL_ID_DB_PROP_NAME);
                        Log.i(LOG_TAG,ACTION_GET_TERMINAL_ID + ": Returning " + terminalID);
                        result = new PluginResult(PluginResult.Status.OK, terminalID);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_TERMINAL_ID,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_PHONE_ID.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_PHONE_ID);
                        // Like the terminal ID, the phone ID is passed through with no default or
                        // filtering.
                        String phoneID  =  db_utl.get(PHONE_ID_DB_PROP_NAME);
                        Log.i(LOG_TAG,ACTION_GET_PHONE_ID + ": Returning " + phoneID);
                        result = new PluginResult(PluginResult.Status.OK, phoneID);
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_PHONE_ID,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_BOUND_PP_MAC.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_BOUND_PP_MAC);
                        String bound_mac_addr  =  db_utl.get(DEVICE_MAC_DB_PROP_NAME);
                        // A stored MAC counts as unbound when it is null, "", the literal text
                        // "null", or "NO" in any case. For example, a stored "no" gives ERROR.
                        // Note that "null" is compared case-sensitively here.
                        if (( bound_mac_addr != null && !(bound_mac_addr.equals(""))) && (!(bound_mac_addr.equals("null"))) && (!(bound_mac_addr.equalsIgnoreCase("NO")))){

                            result = new PluginResult(PluginResult.Status.OK, bound_mac_addr);
                            Log.i(LOG_TAG,ACTION_GET_BOUND_PP_MAC + ": Returning " + bound_mac_addr);
                        }else{
                            // With no bound device, the result is ERROR rather than an empty OK,
                            // so JavaScript's error callback is the "nothing bound" signal.
                            result = new PluginResult(PluginResult.Status.ERROR);
                        }
                    } catch (Exception e){
                        Log.d(LOG_TAG+" - "+ACTION_GET_BOUND_PP_MAC,"Got Exception " + e.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_BOUND_PP.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_BOUND_PP);
                        // Uses the same unbound rules as the MAC branch, applied to the stored
                        // device name.
                        String bound_name  =  db_utl.get(DEVICE_NAME_DB_PROP_NAME);
                        if (( bound_name != null && !(bound_name.equals(""))) && (!(bound_name.equals("null"))) && (!(bound_name.equalsIgnoreCase("NO")))){

                            result = new PluginResult(PluginResult.Status.OK, bound_name);
                            Log.i(LOG_TAG,ACTION_GET_BOUND_PP + ": Returning " + bound_name);
                        }else{
                            result = new PluginResult(PluginResult.Status.ERROR);
                        }
                    } catch (Exception e){
                        Log.d(LOG_TAG+" - "+ACTION_GET_BOUND_PP,"Got Exception " + e.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_VERIFY_DATE.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_VERIFY_DATE);
                        String verify_date  =  db_utl.get(VERIFY_MERCHANT_DATE_DB_PROP_NAME);
                        // Unlike the bound-device getters, "null" is matched in any case here, and
                        // "NO" is not treated as empty.
                        if (( verify_date != null && !verify_date.isEmpty()) && (!verify_date.equalsIgnoreCase("null"))){

                            result = new PluginResult(PluginResult.Status.OK, verify_date);
                            Log.i(LOG_TAG,ACTION_GET_VERIFY_DATE + ": Returning " + verify_date);
                        }else{
                            // A missing date is reported as OK with "", not as ERROR, so
                            // JavaScript tests for the empty string.
                            result = new PluginResult(PluginResult.Status.OK, "");
                        }
                    } catch (Exception e){
                        Log.d(LOG_TAG+" - "+ACTION_GET_VERIFY_DATE,"Got Exception " + e.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_PINPAD_MODE.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_PINPAD_MODE);
                        String pinpad_mode  =  db_utl.get(PINPAD_MODE_DB_PROP_NAME);
                        // Uses the same rules as the verify-date getter. An absent mode or the
                        // text "null" gives OK with "".
                        if (( pinpad_mode != null && !pinpad_mode.isEmpty()) && (!pinpad_mode.equalsIgnoreCase("null"))){

                            result = new PluginResult(PluginResult.Status.OK, pinpad_mode);
                            Log.i(LOG_TAG,ACTION_GET_PINPAD_MODE + ": Returning " + pinpad_mode);
                        }else{
                            result = new PluginResult(PluginResult.Status.OK, "");
                        }
                    } catch (Exception e){
                        Log.d(LOG_TAG+" - "+ACTION_GET_PINPAD_MODE,"Got Exception " + e.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_GET_PLATFORM.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_GET_PLATFORM);
                        Log.i(LOG_TAG,ACTION_GET_PLATFORM + ": Returning Android");
                        // Does not touch the store; the constant is always "Android".
                        result = new PluginResult(PluginResult.Status.OK, "Android");
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_GET_PLATFORM,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_TRANSACTION.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_TRANSACTION);
                        // `args[0]` is the transaction JSON text and `args[1]` is its operation
                        // string. Both are logged in full at debug level before being stored.
                        String json  =  args.getString(0);
                        String oper  =  args.getString(1);
                        Log.d(LOG_TAG,"json: " + json + " op: " +oper);
                        // `setJSonID` returns a status string that is sent back to JavaScript. The
                        // text "-1" marks a failed insert.
                        String status = db_utl.setJSonID(json, oper);
                        // If `setJSonID` returned null, this call throws `NullPointerException`,
                        // and the catch below reports ERROR.
                        if (!(status).equalsIgnoreCase("-1")){
                            Log.i(LOG_TAG,ACTION_SET_TRANSACTION+": Returning " + status);
                            result = new PluginResult(PluginResult.Status.OK, status);
                        }else{
                           result = new PluginResult(PluginResult.Status.ERROR);

                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_TRANSACTION,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_APP_BEAN.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_APP_BEAN);
                        String appbean  =  args.getString(0);
                        // The `AppBean` value is stored as an opaque string, and `getAppBean`
                        // returns it unchanged.
                        boolean status = db_utl.set(APP_BEAN_VALUE_DB_PROP_NAME, appbean);
                        if (status){
                            Log.i(LOG_TAG,ACTION_SET_APP_BEAN+": Returning " + status);
                            // The success payload is the boolean `true`, not the stored value.
                            result = new PluginResult(PluginResult.Status.OK, status);
                        }else{
                            result = new PluginResult(PluginResult.Status.ERROR);

                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_APP_BEAN,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_PIN_VALUE.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_PIN_VALUE);
                        // The new PIN is stored as given, with no length or digit check.
                        // `getPinValue` returns it until it is overwritten.
                        String pinVal  =  args.getString(0);
                        boolean status = db_utl.set(PIN_VALUE_DB_PROP_NAME, pinVal);
                        if (status){
                            Log.i(LOG_TAG,ACTION_SET_PIN_VALUE+": Returning " + status);
                            result = new PluginResult(PluginResult.Status.OK, status);
                        }else{
                            result = new PluginResult(PluginResult.Status.ERROR);

                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_PIN_VALUE,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_PIN_STATUS.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_PIN_STATUS);
                        // `getInt` reads the status as an int, and the next line stores it as
                        // decimal text. For example, 2 becomes "2", which `getPinStatus` parses
                        // back to 2.
                        int pin  =  args.getInt(0);
                        boolean status = db_utl.set(PIN_STATUS_DB_PROP_NAME, ""+pin);
                        if (status){
                            Log.i(LOG_TAG,ACTION_SET_PIN_STATUS+": Returning " + status);
                            result = new PluginResult(PluginResult.Status.OK, status);
                        }else{
                            result = new PluginResult(PluginResult.Status.ERROR);

                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_PIN_STATUS,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_PHONE_ID.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_PHONE_ID);
                        // Unlike the other setters, a successful store echoes the phone ID itself
                        // as the payload.
                        String phone_id  =  args.getString(0);
                        if (db_utl.set(PHONE_ID_DB_PROP_NAME, phone_id)){
                            Log.i(LOG_TAG,ACTION_SET_PHONE_ID+": Returning " + phone_id);
                            result = new PluginResult(PluginResult.Status.OK, phone_id);
                        }else{
                            result = new PluginResult(PluginResult.Status.ERROR);
                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_PHONE_ID,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_TERMINAL_ID.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_TERMINAL_ID);
                        String term_id  =  args.getString(0);
                        // This reads the current ID before writing, because whether the write is
                        // allowed depends on it.
                        String old_termID = db_utl.get(TERMINAL_ID_DB_PROP_NAME);
                        // an existing terminal ID can only be reset ("NO" or empty), not overwritten
                        if ((old_termID != null && !(old_termID.equals(""))) &&(!(old_termID.equalsIgnoreCase("null"))) && (!(old_termID.equalsIgnoreCase("NO"))) && (!(term_id.equals("NO")) && !(term_id.equals("")))){
                            // Worked example: with "T1" stored, sending "T2" gives ERROR and
                            // leaves "T1" in place. Sending "NO" or "" is stored instead, after
                            // which "T2" is accepted. Only the exact uppercase "NO" counts as a
                            // reset value for the new ID.
                            result = new PluginResult(PluginResult.Status.ERROR);
                        } else {
                            boolean status = db_utl.set(TERMINAL_ID_DB_PROP_NAME, term_id);
                            Log.i(LOG_TAG, ACTION_SET_TERMINAL_ID + ": Returning " + status);
                            // On this path, the status is OK even when `set` returns `false`. The
                            // boolean payload carries the outcome.
                            result = new PluginResult(PluginResult.Status.OK, status);
                        }
                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_TERMINAL_ID,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_SET_BOUND_PP_MAC.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_BOUND_PP_MAC);
                        String device_mac  =  args.getString(0);
                        // The MAC is stored without validation. Storing "NO" or "" makes
                        // `getBoundPPMac` report ERROR, which unbinds the device.
                        boolean status = db_utl.set(DEVICE_MAC_DB_PROP_NAME,device_mac);
                        Log.i(LOG_TAG,ACTION_SET_BOUND_PP_MAC+": Returning " + status);
                        // This setter and the three after it return OK with the boolean from
                        // `set`, rather than ERROR, when the write fails.
                        result = new PluginResult(PluginResult.Status.OK, status);

                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_BOUND_PP_MAC,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else
                if (ACTION_SET_BOUND_PP.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_BOUND_PP);
                        String device_name  =  args.getString(0);
                        // This is the name counterpart of the MAC setter, and the same "NO"/""
                        // unbinding applies through `getBoundPP`.
                        boolean status = db_utl.set(DEVICE_NAME_DB_PROP_NAME,device_name);
                        Log.i(LOG_TAG,ACTION_SET_BOUND_PP+": Returning " + status);
                        result = new PluginResult(PluginResult.Status.OK, status);

                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_BOUND_PP,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_SET_VERIFY_DATE.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_VERIFY_DATE);
                        // `args[0]` is a `SimpleDateFormat` pattern, not a date. The value stored
                        // is always the current time rendered with that pattern.
                        String date_format  =  args.getString(0); //Format della data
                        if ((date_format == null) ||(date_format.isEmpty())){
                            // The fallback pattern renders the current moment as two-digit day,
                            // month, four-digit year, then 24-hour hour and minute, for example
                            // "05-11-2023 14:07".
                            date_format = "dd-MM-yyyy HH:mm";
                        }
                        // An invalid pattern makes this constructor throw
                        // `IllegalArgumentException`, which ends in ERROR with nothing stored.
                        // Formatting uses the device's default locale and time zone.
                        SimpleDateFormat frmt = new SimpleDateFormat(date_format);
                        // `getVerifyMerchantDate` later returns this text exactly as it was
                        // formatted, so readers must expect whatever pattern the last caller
                        // supplied.
                        boolean status = db_utl.set(VERIFY_MERCHANT_DATE_DB_PROP_NAME,frmt.format(new Date()));
                        Log.i(LOG_TAG,ACTION_SET_VERIFY_DATE+": Returning " + status);
                        result = new PluginResult(PluginResult.Status.OK, status);

                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_VERIFY_DATE,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }else

                if (ACTION_SET_PINPAD_MODE.equals(action)) {
                    try {
                        Log.d(LOG_TAG,"We're in " + ACTION_SET_PINPAD_MODE);
                        String pinpad_mode  =  args.getString(0);
                        // The mode string is stored verbatim. `getPinpadMode` treats "", null or
                        // "null" as unset.
                        boolean status = db_utl.set(PINPAD_MODE_DB_PROP_NAME,pinpad_mode);
                        Log.i(LOG_TAG,ACTION_SET_PINPAD_MODE+": Returning " + status);
                        result = new PluginResult(PluginResult.Status.OK, status);

                    } catch (Exception Ex){
                        Log.d(LOG_TAG+" - "+ACTION_SET_PINPAD_MODE,"Got Exception " + Ex.getMessage());
                        result = new PluginResult(PluginResult.Status.ERROR);
                    }
                }
                // Sends the single reply for this call. Every branch above assigns `result` on
                // both its success path and its exception path.
                callbackContext.sendPluginResult(result);
            }
        });
        // Returning `true` here only tells Cordova the call is accepted. The result is delivered
        // asynchronously by the `Runnable` above.
        return true;
    }

    @Override
    public void onDestroy() {
        // Only logs and then defers to `CordovaPlugin`, without releasing `db_utl` or `app_ctx`.
        Log.i(LOG_TAG,"onDestroy()");
        super.onDestroy();
    }
}
