/*
 * Cordova plugin that writes the first argument of every call from the web view to the Android
 * debug log under the tag "JavaScript", whatever the action name, and always reports the call as
 * handled.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class WAConsole extends CordovaPlugin {
	private  static final String LOG_TAG = "JavaScript";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		PluginResult pluginResult;
        try {
        	// An empty args array makes getString(0) throw, which sends control to the catch
        	// below.
        	Log.d(LOG_TAG, args.getString(0));
        	// NO_RESULT completes the call without passing any value back to the JavaScript side.
        	pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        } catch (Exception Ex) {
        	Log.d(LOG_TAG, "Got Exception " + Ex.getMessage());
        	// A failure still reports OK with an empty string, so the page never receives an error
        	// status.
        	pluginResult = new PluginResult(PluginResult.Status.OK, "");
        }
        callbackContext.sendPluginResult(pluginResult);
        return true;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy()");

        super.onDestroy();
	}
}
