/*
 * Opens and keeps an RFCOMM Bluetooth link to a device whose name starts with "PP0", wraps the
 * socket in a PinpadController and hands it to a ConnectionListener, retrying every 2 s until 50
 * tries pass with no established session. As the controller's listener, it bridges the pinpad to a
 * remote gateway over HTTP: line activation authenticates and sends LINE_UP, and after an ACK a
 * reader thread polls the gateway and passes the data to the pinpad. Pinpad pass-through bytes are
 * forwarded to the gateway, and line close sends LINE_DOWN and logs out. Errors reach the page as
 * JavaScript run on the UI thread through the Cordova web view. The mTcpSync lock serialises the
 * three server exchanges, and cordova, webView, the credentials and deviceId must be set before
 * the pinpad activates a line.
 */
package com.jaldevo.Wallet_E;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.sdk.wallete.pinpad.PinpadController;
import com.mirivo.sdk.wallete.pinpad.PinpadException;
import com.mirivo.sdk.wallete.pinpad.PinpadListener;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;
import com.mirivo.sdk.wallete.pinpad.PinpadTotalData;
import com.jaldevo.Wallet_E.utils.HttpUtils;
import com.jaldevo.Wallet_E.utils.proxy.APIWAbileManager;
import com.jaldevo.Wallet_E.utils.proxy.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Manage PinPad communication.
 * Simplify communication with the pinpad over bluetooth.
 */
@SuppressLint({"NewApi"})
public class PinpadManager extends Thread implements PinpadListener {

    // Callbacks raised by run() and onOperationOutcome; onPinpadConnect and onPinpadDisconnect
    // arrive on this manager's thread, and onPinpadResponse also receives null once run() gives
    // up.
    public interface ConnectionListener {
        /**
         * Listener to receive callback when new pin pad connection is established.
         * Allow calling of pin pad methods while session is active.
         */
        abstract void onPinpadConnect(PinpadController controller) throws IOException;

        /**
         * Listener to receive callback when pin pad connection is closed.
         */
        abstract void onPinpadDisconnect();

        /**
         * Listener to receive callback for result operation.
         */
        abstract void onPinpadResponse(PinpadOutcomeData response);
    }

    public static final String LOG_TAG = "PinpadManager";

    // Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
    // offer an RFCOMM service under it.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Optional: every callback site checks it for null first.
    private ConnectionListener mConnectionListener;
    // Read at the start of each connection attempt, so a new address takes effect on the next
    // retry; null makes acceptConnection throw, which counts as a failed attempt.
    private String mConnectionAddress;

    private Context mContext;

    // Null on hardware without Bluetooth, in which case run() returns at once without any
    // callback.
    private BluetoothAdapter mBtAdapter;
    // Loop flag of run(): set true when the thread starts and false by release(), and rechecked
    // before each step so a release stops the next step.
    private boolean mActive;

    /*
     * OpenAM
     */
    private String openAMtoken;
    // Sent as the deviceID form parameter in every gateway request.
    private String deviceId;
    private String username;
    private String password;
    private int firmwareVersion;
    // Lock held by establishServerConnection, closeServerConnection and sendServerData, so a
    // pass-through waits until a LINE_UP handshake has finished.
    private Object mTcpSync;

    // Default proxy, replaced by the configured URL in the constructor
    private static String PROXY_HOST = "https://gateway.example";
    // Link state fed by mReceiver from ACL broadcasts; checkIsConnected uses it instead of the
    // socket below API 14; release() and onReleased() clear it.
    private boolean isConnectedOldVer = false;

    // The value "getDLL" changes the token rule and the error callback in
    // establishServerConnection; any value is also passed as the third argument of setOutcomeData.
    private String gtCurrentOperation;
    // Both are used only on the UI thread, through runOnUiThread or the main looper, because the
    // web view must be driven from that thread.
    private CordovaInterface cordova;
    private CordovaWebView webView;

    // Loop flag of the gateway reader thread: set true after a LINE_UP ACK, cleared by an empty
    // read, a gateway error, no network, a line close or a failed socket connect.
    private boolean gtReadThreadisRunning;


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two ACL actions are registered, so any other action leaves the flag
            // unchanged.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                isConnectedOldVer = true;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                isConnectedOldVer = false;

            }

        }
    };

    public String getGtCurrentOperation() {
        return this.gtCurrentOperation;
    }

    // Must be set before the pinpad activates a line, since establishServerConnection and every
    // abort callback read it.
    public void setGtCurrentOperation(String opt) {
        this.gtCurrentOperation = opt;
    }

    // Returns "NO" until a line is first activated, or "" if authentication threw.
    public String getOpenAMtoken() {
        return this.openAMtoken;
    }

    public void setOpenAMtoken(String openAMtoken) {
        this.openAMtoken = openAMtoken;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public CordovaInterface getCordova() {
        return this.cordova;
    }

    public void setCordova(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaWebView getWebView() {
        return this.webView;
    }

    public void setWebView(CordovaWebView webView) {
        this.webView = webView;
    }

    // Renders len bytes from off as two uppercase hex digits plus a space each, e.g. {0x1F,
    // (byte)0xA0} gives "1F A0 "; used only for log lines.
    private static final String byteArrayToHexString(final byte[] b, int off, int len) {
        final char[] hexchars = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Three characters per byte: two digits and a separator.
        final char[] hexBuffer = new char[len * 3];

        int offs = 0;
        for (int i = 0; i < len; i++) {

            // The mask drops the sign bits a negative byte brings into the shift: (byte)0xA0 >> 4
            // is -6, and -6 & 0x0f is 10, which selects 'A'.
            hexBuffer[offs++] = hexchars[(b[off + i] >> 4) & 0x0f];
            hexBuffer[offs++] = hexchars[(b[off + i] >> 0) & 0x0f];
            hexBuffer[offs++] = ' ';
        }

        // offs ends at len * 3, so the trailing space is kept; a zero length gives "".
        return new String(hexBuffer, 0, offs);
    }

    private static final String byteArrayToHexString(final byte[] b) {
        return byteArrayToHexString(b, 0, b.length);
    }

    /**
     * Create new pin pad manager instance.
     *
     * @param context the context in which to execute
     */
    public PinpadManager(Context context) {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mTcpSync = new Object();
        // "NO" marks that no authentication was attempted, and closeServerConnection then sends
        // nothing to the gateway.
        openAMtoken = "NO";
        // The same receiver instance handles both ACL actions and stays registered until release()
        // unregisters it.
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // The field is static, so the URL from the most recently constructed manager is used by
        // all instances; every gateway endpoint is built on it.
        PROXY_HOST = context.getResources().getString(R.string.GT_proxy_url);

    }

    /**
     * Set pin pad connection listener which receive callback when pin pad connections is established.
     * Allow calling of pin pad methods while session is active.
     *
     * @param l the listener
     */
    public void setConnectionListener(ConnectionListener l) {
        mConnectionListener = l;
    }

    /**
     * Set the pinpad's MAC address.
     *
     * @param addr MAC address of the pinpad device
     */
    public void setConnectionAddress(String addr) {
        mConnectionAddress = addr;
    }

    /**
     * Connect to pinpad device over bluetooth.
     */
    private BluetoothSocket acceptConnection(String address) throws IOException {
        // Rejects a null address and any device whose name is null or lacks the "PP0" prefix with
        // IOException. A failed connect() is caught, so an unconnected socket is returned and
        // run() skips init and the connect callback through checkIsConnected.
        BluetoothDevice device;
        // Get a BluetoothDevice object
        if (address == null) {
            throw new IOException("No MAC pinpad  found");
        }
        device = mBtAdapter.getRemoteDevice(address);

        // be sure that the name is 'PP0#######'
        if (device == null || device.getName() == null) {
            throw new IOException("No pinpad device found");
        }

        if (!device.getName().startsWith("PP0")) {
            throw new IOException("No pinpad device found");
        }

        // Get a BluetoothSocket to connect with the given BluetoothDevice
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            socket.connect();

        } catch (Exception e) {
            // Stops any gateway reader loop still left from an earlier session, after its current
            // request returns.
            gtReadThreadisRunning = false;
        }
        return socket;
    }

    /**
     * Initialize pinpad SDK device.
     */
    private PinpadController initDevice(BluetoothSocket socket)
            throws IOException {
        Log.d(LOG_TAG, "SDK ver:108001");

        // The controller reads and writes these socket streams and reports back to this manager as
        // its PinpadListener; closing the socket in run() ends them.
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();

        PinpadController controller = new PinpadController(in, out, this);

        return controller;
    }

    /**
     * Try to open connection to PinPad SmartCard Terminal (on given address) and init is.
     */
    @SuppressLint("NewApi")
    @Override
    public void run() {
        if (mBtAdapter == null) {
            return;
        }

        mActive = true;
        // enable() returns before the adapter is on; the 2 s sleep at the top of each try gives it
        // time and also spaces the retries.
        mBtAdapter.enable();

        // Reset to 0 whenever the listener gets a connection, so the thread gives up after 50
        // tries in a row without a session, i.e. at least 100 s of sleeps.
        int loop_counter = 0;

        while (mActive && loop_counter < 50) {
            SystemClock.sleep(2000);
            BluetoothSocket btSocket = null;
            PinpadController controller = null;
            try {
                // Rechecked because release() may have run during the sleep above.
                if (mActive) {
                    Log.d(LOG_TAG, "Accept bluetooth connection");
                    btSocket = acceptConnection(mConnectionAddress);
                }

                // The controller is built only over a socket that actually connected.
                if (mActive && btSocket != null && checkIsConnected(btSocket)) {
                    Log.d(LOG_TAG, "Initialize device");
                    controller = initDevice(btSocket);
                }

                // The controller may not exist here only if release() ran between the two checks,
                // because both require the same connected socket.
                if (mConnectionListener != null && btSocket != null && checkIsConnected(btSocket)) {
                    mConnectionListener.onPinpadConnect(controller);
                    loop_counter = 0;
                }

                if (mActive) {
                    Log.d(LOG_TAG, "Suspend thread execution");
                    try {
                        // Polls once per second until the link drops or release() runs;
                        // interrupt() from release() or onReleased() breaks the sleep and ends the
                        // wait at once.
                        while (mActive && btSocket != null && checkIsConnected(btSocket)) {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ex) {
                    }
                }

                // Runs after every try that threw nothing, including those whose socket never
                // connected, so a disconnect can come with no connect before it.
                if (mConnectionListener != null) {
                    mConnectionListener.onPinpadDisconnect();
                }

            } catch (IOException ex) {
                // An IOException from acceptConnection, initDevice or onPinpadConnect skips the
                // disconnect callback for this try.
                Log.e(LOG_TAG, ex.getMessage());
            } finally {
                // Counted in finally so that failed and thrown tries count toward the limit of 50
                // as well.
                loop_counter++;
                Log.d(LOG_TAG, "Close connection");
                // Release device
                if (controller != null) {
                    controller.release();
                }

                if (btSocket != null) {
                    // Close connection
                    try {
                        Log.d(LOG_TAG, "Close bt Socket");
                        // A close failure is ignored so the retry loop goes on.
                        btSocket.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        // Null marks the end of the manager thread, after release() or after 50 unsuccessful
        // tries.
        if (mConnectionListener != null) {
            mConnectionListener.onPinpadResponse(null);
        }
    }

    // BluetoothSocket.isConnected() exists only from API 14, so older systems rely on the ACL
    // broadcast flag.
    private boolean checkIsConnected(BluetoothSocket socket) {
        boolean isConnected = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) isConnected = isConnectedOldVer;
        else
            isConnected = socket.isConnected();
        return isConnected;
    }

    /**
     * Release threads.
     */
    public void release() {
        // Meant to run once per instance: a second unregisterReceiver of the same receiver throws
        // IllegalArgumentException.
        Log.d(LOG_TAG, "***release****");
        mActive = false;
        isConnectedOldVer = false;
        // Breaks the one-second wait loop; SystemClock.sleep ignores interrupts, so a thread in
        // its 2 s sleep notices mActive only after waking.
        interrupt();
        mContext.unregisterReceiver(mReceiver);
    }

    // True only with an active, connected network; each gateway method checks it first and reports
    // an abort to the page otherwise.
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }


    // Runs on onLineActivate: gets a token, sends LINE_UP through the forward endpoint and, on
    // ACK, starts the reader thread that feeds gateway data to the pinpad. It returns once the
    // reader thread has started or the failure has been reported to the page.
    private void establishServerConnection(final PinpadController controller) {

        // The whole handshake, with its blocking HTTP calls, runs under the lock; the reader
        // thread it starts runs outside it.
        synchronized (mTcpSync) {
            if (isNetworkAvailable()) {
            /*
		     * OPENAM
		     */
                try {
                    Log.v(LOG_TAG, "LineUp  Request " + PROXY_HOST);
                    HttpUtils httpOpenAM = new HttpUtils(PROXY_HOST + "/" + "openam" + "/" + "json" + "/" + "authenticate", "POST");
                    try {
                        openAMtoken = httpOpenAM.getAuthOpenAMToken(username, password);
                    } catch (Exception exc) {

                        Log.v(LOG_TAG, "Exception getting AMToken: ",exc);
                        // An authentication failure leaves an empty token instead of failing the
                        // handshake.
                        openAMtoken = "";
                    }
                    Log.e(LOG_TAG, "AMTOKEN :" + (openAMtoken != null && !openAMtoken.isEmpty() ? "received" : "missing"));

                    // Without a token only the getDLL operation is refused
                    if ((openAMtoken != null && !openAMtoken.isEmpty()) || gtCurrentOperation == null || !gtCurrentOperation.equals("getDLL")) {

                        // With an empty token and any operation other than "getDLL", including
                        // null, LINE_UP is still sent, carrying the empty token.
                        APIWAbileManager apiwAbileManager;
                        // LINE_UP carries no payload.
                        apiwAbileManager = new APIWAbileManager(APIWAbileManager.APIWAbile_DEST.GT, APIWAbileManager.APIWAbile_OPERATION.LINE_UP, null);

                        HttpUtils htUtils = new HttpUtils(PROXY_HOST + "/" + "wallete" + "/" + "forward", "POST");
                        Log.v(LOG_TAG, byteArrayToHexString(apiwAbileManager.getPacket()));
                        // The body has the form "&deviceID=<id>&packet=<hex>", and the token
                        // travels with the request.
                        String response = htUtils.sendRequest("&deviceID=" + deviceId + "&" + "packet=" + Utils.bytes2hex(apiwAbileManager.getPacket()), openAMtoken);
                        Log.v(LOG_TAG, "response   " + response);
                        // The hex reply is decoded and parsed as a packet; only an ACK operation
                        // starts the reader.
                        APIWAbileManager responseProxy = new APIWAbileManager(Utils.hex2bytes(response));
                        Log.v(LOG_TAG, "LineUp " + responseProxy.getOperation());
                        if (responseProxy.getOperation() == APIWAbileManager.APIWAbile_OPERATION.ACK) {
                            Log.v(LOG_TAG, "LineUp  OK ");
                            // Set before the thread starts, so its loop runs at least once.
                            gtReadThreadisRunning = true;

                            // Polls the proxy and forwards the GT data to the pinpad until an empty read
                            Thread threadGTServerReader;
                            // Each pass sends a fresh POST to gtread and blocks on it, so a
                            // cleared flag takes effect only after the current reply arrives.
                            threadGTServerReader = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        while (gtReadThreadisRunning) {
                                            int length;
                                            HttpUtils gtRead = new HttpUtils(PROXY_HOST + "/" + "wallete" + "/" + "gtread", "POST");
                                            String response =  gtRead.sendRequest("&deviceID=" + deviceId + "&", openAMtoken);
                                            Log.v(LOG_TAG, "WA <-- GT");
                                            length = Utils.hex2bytes(response).length;
                                            byte[] data = new byte[length];
                                            System.arraycopy(Utils.hex2bytes(response), 0, data, 0, data.length);
                                            // A zero-byte reply means the gateway has nothing
                                            // more, which ends the reader loop.
                                            if (length>0) {
                                                Log.v(LOG_TAG, "RAW data bytes GET from server(" + length + "): " + byteArrayToHexString(data));
                                                try {
                                                    controller.passThrough(data);
                                                } catch (PinpadException pe) {
                                                    Log.e(LOG_TAG, "WA " + "PinPadError" + pe.getMessage());
                                                    pe.printStackTrace();
                                                    String error = "";

                                                    // Only the message "No permit", in any case, is
                                                    // passed to the page as the fourth argument; other
                                                    // controller errors pass "".
                                                    if (pe.getMessage().equalsIgnoreCase("No permit")) {
                                                        error = pe.getMessage();
                                                    }
                                                    final String finalError = error;
                                                    // The web view must be driven from the UI thread,
                                                    // hence runOnUiThread for every page callback.
                                                    cordova.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Log.v(LOG_TAG, "jsonABORTEDData:");
                                                            webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "','" + finalError + "')");
                                                        }
                                                    });

                                                } catch (IOException io) {
                                                    Log.e(LOG_TAG, "WA " + "IOError" + io.getMessage());
                                                    io.printStackTrace();
                                                    cordova.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Log.v(LOG_TAG, "jsonABORTEDData:");
                                                            webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                                                        }
                                                    });
                                                }

                                            } else {
                                                gtReadThreadisRunning = false;
                                            }
                                        }
                                        Log.v(LOG_TAG, "Thread Reader GT Response closed");

                                    } catch (Exception e) {
                                        gtReadThreadisRunning = false;
                                        // Both branches load the same setOutcomeData call; the
                                        // "autenticate" branch only skips the error log and stack
                                        // trace.
                                        if (e.getMessage().contains("autenticate")) {
                                            cordova.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Log.v(LOG_TAG, "jsonABORTEDData:");
                                                    webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                                                }
                                            });
                                        } else {
                                            Log.e(LOG_TAG, "Error" + e.getMessage());
                                            e.printStackTrace();
                                            cordova.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Log.v(LOG_TAG, "jsonABORTEDData:");
                                                    webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            // The handshake returns here and releases the lock while the reader
                            // goes on in the background.
                            threadGTServerReader.start();

                        } else {
                            // Without an ACK, "getDLL" gets setDLLOutcomeData(null, 999) and every
                            // other operation gets the usual abort outcome.
                            Log.v(LOG_TAG, "LineUp  KO!");
                            if (gtCurrentOperation != null && gtCurrentOperation.equals("getDLL")) {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.v(LOG_TAG, "Errore LineUP subito prima della getDLL");
                                        webView.loadUrl("javascript:setDLLOutcomeData(null, 999)");
                                    }
                                });
                            } else {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.v(LOG_TAG, "jsonABORTEDData:");
                                        webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                                    }
                                });
                            }
                        }
                    } else {
                        // A missing token with "getDLL" gets the same 999 DLL outcome as a refused
                        // LINE_UP.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.v(LOG_TAG, "Errore token OpenAM");
                                webView.loadUrl("javascript:setDLLOutcomeData(null, 999)");
                            }
                        });

                    }
                } catch (Exception e) {
                    // Any failure in the handshake, such as an HTTP error or an unparsable reply,
                    // clears the reader flag and reports an abort.
                    gtReadThreadisRunning = false;
                    Log.e(LOG_TAG, "Proxy Error:" + e.getMessage());
                    e.printStackTrace();
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.v(LOG_TAG, "jsonABORTEDData:");
                            webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                        }
                    });

                }


            } else {

                Log.i(LOG_TAG, "NO Network connection");
                gtReadThreadisRunning = false;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.v(LOG_TAG, "jsonABORTEDData:");
                        webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                    }

                });
            }
        }
    }


    // Runs on onLineClosed: sends LINE_DOWN, stops the reader and logs out. A token that is null,
    // empty or "NO" skips all of it, so a line that never authenticated sends nothing.
    private void closeServerConnection() {
        Log.v(LOG_TAG, "closeServerConnection");
        synchronized (mTcpSync) {
            if (isNetworkAvailable()) {
                if (openAMtoken != null && !openAMtoken.isEmpty() && !openAMtoken.equalsIgnoreCase("NO")) {
                    APIWAbileManager apiwAbileManager;
                    apiwAbileManager = new APIWAbileManager(APIWAbileManager.APIWAbile_DEST.GT, APIWAbileManager.APIWAbile_OPERATION.LINE_DOWN, null);
                    try {
                        HttpUtils htUtils = new HttpUtils(PROXY_HOST + "/" + "wallete" + "/" + "forward", "POST");
                        Log.v(LOG_TAG, byteArrayToHexString(apiwAbileManager.getPacket()));
                        htUtils.sendRequest("&deviceID=" + deviceId + "&" + "packet=" + Utils.bytes2hex(apiwAbileManager.getPacket()), openAMtoken);

                        Log.v(LOG_TAG, "Connection with server is closed");
                        // Cleared only after the LINE_DOWN request returns; a reader blocked in
                        // its own request exits once that returns.
                        gtReadThreadisRunning = false;
                        HttpUtils openAMlogout = new HttpUtils(PROXY_HOST + "/" + "openam" + "/" + "identity" + "/" + "logout", "GET");
                        // The logout reply is only logged.
                        String logoutresponse = openAMlogout.sendRequest("", openAMtoken);
                        Log.v(LOG_TAG, "LogOut " + logoutresponse);


                    } catch (Exception e) {
                        // Errors here are only logged, with no page callback.
                        gtReadThreadisRunning = false;
                        Log.e(LOG_TAG, "Proxy Error:" + e.getMessage());
                    }
                }
            } else {
                // With no network the page gets an abort even when no token exists.
                Log.i(LOG_TAG, "NO Network connection");
                gtReadThreadisRunning = false;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.v(LOG_TAG, "jsonABORTEDData:");
                        webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                    }
                });
            }

        }

    }


    // Wraps pinpad bytes in a PASSTHROUGH packet and posts it to the forward endpoint; the reply
    // is not read. The lock makes it wait for a running LINE_UP handshake.
    private void sendServerData(PinpadController controller, byte[] data) {

        synchronized (mTcpSync) {
            if (isNetworkAvailable()) {
                Log.v(LOG_TAG, "RAW data bytes sent to server(" + data.length + "): " + byteArrayToHexString(data));
                APIWAbileManager apiwAbileManager;
                apiwAbileManager = new APIWAbileManager(APIWAbileManager.APIWAbile_DEST.GT, APIWAbileManager.APIWAbile_OPERATION.PASSTHROUGH, data);
                try {

                    HttpUtils htUtils = new HttpUtils(PROXY_HOST + "/" + "wallete" + "/" + "forward", "POST");
                    htUtils.sendRequest("&deviceID=" + deviceId + "&" + "packet=" + Utils.bytes2hex(apiwAbileManager.getPacket()), openAMtoken);


                } catch (Exception e) {
                    // A failed forward stops the reader and reports an abort to the page.
                    gtReadThreadisRunning = false;
                    Log.e(LOG_TAG, "Proxy Error:" + e.getMessage());
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.v(LOG_TAG, "jsonABORTEDData:");
                            webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                        }
                    });
                }


            } else {
                Log.i(LOG_TAG, "NO Network connection");
                gtReadThreadisRunning = false;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.v(LOG_TAG, "jsonABORTEDData:");
                        webView.loadUrl("javascript:setOutcomeData('X','false','" + gtCurrentOperation + "')");
                    }
                });
            }

        }
    }


    /* **********************************************************************************************
     * Listener methods
     * **********************************************************************************************/
    @Override
    public void onOperationOutcome(PinpadController cnt, PinpadOutcomeData pod) {
        // Logs the outcome and any totals, then hands it on to the listener.
        Log.v(LOG_TAG, "onOperationOutcome");
        Log.i(LOG_TAG, "isThereTotals = " + pod.isThereTotals());
        System.out.println(pod.toString());

        if (pod.isThereTotals()) {
            for (PinpadTotalData ptd : pod.getTotals()) {
                System.out.println(ptd.toString());
            }
        }

        if (mConnectionListener != null) {
            mConnectionListener.onPinpadResponse(pod);
        }
    }

    // Runs the whole gateway handshake synchronously on the calling thread, blocking it until
    // LINE_UP is answered.
    @Override
    public void onLineActivate(PinpadController cnt) throws PinpadException, IOException {
        Log.v(LOG_TAG, "onLineActivate");
        establishServerConnection(cnt);
    }

    @Override
    public void onLineClosed(PinpadController cnt) throws IOException {
        Log.v(LOG_TAG, "onLineClosed");
        closeServerConnection();
    }

    // Service events from the controller are ignored.
    @Override
    public void onServiceEvent(PinpadController cnt, byte[] bytes) {

    }

    // Clearing the legacy flag and interrupting make run() leave its wait loop, then release the
    // controller and close the socket.
    @Override
    public void onReleased() {
        Log.v(LOG_TAG, "onReleased");
        isConnectedOldVer = false;
        interrupt();
    }

    // Pinpad-to-gateway direction; the gateway-to-pinpad direction is the reader thread's
    // passThrough call.
    @Override
    public void onPassThrough(PinpadController cnt, byte[] bytes) {
        Log.v(LOG_TAG, "WA --> GT");
        sendServerData(cnt, bytes);
    }

    // Posts to the main looper because the callback may arrive on another thread; it closes the
    // page's waiting modal.
    @Override
    public void onPinpadSettingsMenuClosed(){        
        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: closeWaitingModal();");
            }
        };
        mainHandler.post(myRunnable);
    }
    
    // Shows the page's waiting modal, whose text the page looks up as lingue[lan].posmenu.
    @Override
    public void onPinpadSettingsMenuOpened(){
        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: makeWaitingModal('Wallet-ABILE', lingue[lan].posmenu);");
            }
        };
        mainHandler.post(myRunnable);
    }
}
