/*
 * Drives the BTController plugin through AppHost.exec with the action names and JSON arguments the
 * page sends, and checks both the callback results and the JavaScript the plugin pushes to the
 * page. A PinpadStandIn placed in BluetoothAir makes the pinpad reachable and, if asked, bonded.
 * connect() is the shared setup for every test that needs a live pinpad session. Tests that wait
 * twice for the same page call clear AppHost.JS in between, so an earlier match cannot satisfy the
 * later wait.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.FileOutputStream;
import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import host.BluetoothAir;
import stubs.PinpadStandIn;
import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BTControllerTest {

    /**
     * JSON argument array holding only the pinpad's address, the form taken by PinpadConnect,
     * pairBT, isPaired and unPairBT.
     */
    static final String PINPAD = "[\"" + PinpadStandIn.ADDRESS + "\"]";
    AppHost app;
    PinpadStandIn pinpad;

    @Before
    public void start() {
        // The line handler does nothing, and every test builds its own pinpad, so values one test
        // writes to it, such as gtCode or terminalId, do not carry into the next.
        pinpad = new PinpadStandIn(line -> { });
        // ACTION_MAIN starts the app as from the launcher, with no payment request from another
        // app.
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        // Every test opens its own host in start(), and JUnit runs this even when the test fails.
        app.close();
    }

    /**
     * Returns the results answered by the time exec returns, rendered by AppHost as a bracketed
     * list such as [BTController.getBattery OK 87]. Actions that answer later are read with
     * app.await instead.
     */
    String call(String action, String args) throws Exception {
        return app.exec("BTController", action, args).toString();
    }

    void connect() throws Exception {
        // true puts the pinpad in range already bonded. Tests that go through pairBT pass false,
        // and then isPaired answers NO.
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        call("PinpadConnect", PINPAD);
        // disabilitaNavPagamento is the page call these tests take as the sign that the pinpad
        // session is up. The 5 s limit allows for the connection to be made.
        assertNotNull(app.awaitJs("disabilitaNavPagamento", 5000));
    }

    /** The connected pinpad goes out of reach, and the page is told to wait. */
    void connectAndGoAway() throws Exception {
        connect();
        // The device leaves BluetoothAir before goAway, so the plugin's retries find nothing until
        // a test puts it back, as the last two tests do.
        BluetoothAir.remove(PinpadStandIn.ADDRESS);
        pinpad.goAway();
        // The waiting modal is how the page learns that the link was lost.
        assertNotNull(app.awaitJs("lingue[lan].modalwaiting", 4000));
    }

    @Test
    public void switchesBluetoothAndListsBondedDevices() throws Exception {
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        // Its result is not checked. The call is here to start the pinpad thread.
        call("isBTEnabled", "[]");
        app.pump(200); // PinpadManager's thread has turned Bluetooth on
        assertEquals("[BTController.disableBT OK true]", call("disableBT", "[]"));
        assertEquals("[BTController.isBTEnabled OK false]", call("isBTEnabled", "[]"));
        // Discovery fails outright while the adapter is off.
        assertEquals("[BTController.BTDiscover ERROR Error]", call("BTDiscover", "[]"));
        assertEquals("[BTController.enableBT OK true]", call("enableBT", "[]"));
        // The bonded list uses a spaced layout with the class as a string, unlike BTDiscover's
        // compact JSON, where the class is a number.
        assertEquals("[BTController.listBoundDevices OK [  { \"name\" : \"PP0100042\" ,\"address\" : \"68:AA:D2:01:00:42\" ,\"class\" : \"7936\" }] ]",
                call("listBoundDevices", "[]"));
    }

    @Test
    public void discoveryReportsThePinpadsFound() throws Exception {
        // false leaves the pinpad in range but unbonded, and discovery still lists it.
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, false);
        assertEquals("[BTController.BTDiscover OK [{\"name\":\"PP0100042\",\"address\":\"68:AA:D2:01:00:42\",\"class\":7936}]]",
                call("BTDiscover", "[]"));
        assertEquals("[BTController.stopDiscovering OK true]", call("stopDiscovering", "[]"));
    }

    @Test
    public void discoveryAnswersItsOwnCallerWhenThePageCallsMeanwhile() throws Exception {
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, false);
        CordovaWebView appView = ReflectionHelpers.getField(app.activity, "appView");
        // This receiver fires while BTDiscover is running and makes a second plugin call under its
        // own callback id, meanwhile.
        app.activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                appView.getPluginManager().exec("BTController", "isBTEnabled", "meanwhile", "[]");
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Both results arrive, each under its own id: the call made in between must not take over
        // BTDiscover's callback.
        assertEquals("[meanwhile OK true, BTController.BTDiscover OK [{\"name\":\"PP0100042\",\"address\":\"68:AA:D2:01:00:42\",\"class\":7936}]]",
                call("BTDiscover", "[]"));
    }

    @Test
    public void pairsConnectsAndUnpairs() throws Exception {
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, false);
        // Before pairing isPaired answers NO; after pairing it answers the device name.
        assertEquals("[BTController.isPaired OK NO]", call("isPaired", PINPAD));
        assertEquals("[BTController.pairBT OK true]", call("pairBT", PINPAD));
        // A completed pair leads the page to be asked to run executeFirmwareUpdate with 10803, the
        // same value getWAFirmwareVersion returns in readsAndSetsThePinpad.
        assertNotNull(app.awaitJs("executeFirmwareUpdate(10803)", 5000));
        assertEquals("[BTController.isPaired OK PP0100042]", call("isPaired", PINPAD));
        assertEquals("[BTController.isBound OK YES]", call("isBound", "[]"));
        assertEquals("[BTController.unPairBT OK true]", call("unPairBT", PINPAD));
        // After unPairBT no bonded device remains.
        assertEquals("[BTController.listBoundDevices OK [ ] ]", call("listBoundDevices", "[]"));
    }

    @Test
    public void aBondThatIsNotMadeEndsTheWaitForIt() throws Exception {
        // the pinpad is out of reach, so the bond fails
        assertEquals("[BTController.pairBT OK false]", call("pairBT", PINPAD));
        // The failed bond answers pairBT with false during exec and sends the page back to its
        // connect prompt.
        assertNotNull(app.awaitJs("lingue[lan].connectwallet", 2000));
    }

    @Test
    public void readsAndSetsThePinpad() throws Exception {
        connect();
        // The serial, 0100042, is the device name without its leading PP.
        assertEquals("[BTController.getSerialNumber OK 0100042]", call("getSerialNumber", "[]"));
        assertEquals("[BTController.getBattery OK 87]", call("getBattery", "[]"));
        assertEquals("[BTController.getWAFirmwareVersion OK 10803]", call("getWAFirmwareVersion", "[]"));
        // 60 is accepted and echoed. 5 is refused, and the refused value leaves 60 in place, as
        // getAutoOffWhenIdle then shows.
        assertEquals("[BTController.setAutoOffWhenIdle OK 60]", call("setAutoOffWhenIdle", "[\"60\"]"));
        assertEquals("[BTController.setAutoOffWhenIdle ERROR Error]", call("setAutoOffWhenIdle", "[\"5\"]"));
        assertEquals("[BTController.getAutoOffWhenIdle OK 60]", call("getAutoOffWhenIdle", "[]"));
        assertTrue(call("setLanguage", "[]").startsWith("[BTController.setLanguage OK "));
        assertEquals("[BTController.getLanguage OK ITA]", call("getLanguage", "[]"));
        assertEquals("[BTController.setPinpadMode OK setPinpadMode]", call("setPinpadMode", "[]"));
        assertEquals("[BTController.setFullPosMode OK OK]", call("setFullPosMode", "[]"));
        assertEquals("[BTController.setTransactionEnabled OK OK]", call("setTransactionEnabled", "[]"));
        assertEquals("[BTController.setTerminalID OK 20000042]", call("setTerminalID", "[\"20000042\"]"));
        // setGTcode echoes the value as given, while the pinpad receives it zero-padded to six
        // digits: 77 becomes 000077.
        assertEquals("[BTController.setGTcode OK 77]", call("setGTcode", "[\"77\"]"));
        assertEquals("[BTController.getTerminalID OK 20000042]", call("getTerminalID", "[]"));
        assertEquals("000077", pinpad.gtCode);
        // The MID list is a JSON array serialized into a single string argument.
        assertEquals("[BTController.setMIDList OK true]",
                call("setMIDList", "[\"[{\\\"desc\\\":\\\"MC\\\",\\\"mid\\\":\\\"0987654321\\\",\\\"tid\\\":\\\"20000042\\\",\\\"acqid\\\":\\\"1\\\"}]\"]"));
        assertEquals("[BTController.PinpadIsConnect OK false]", call("PinpadIsConnect", "[]"));
        assertEquals("[BTController.PinpadDisconnect OK OK]", call("PinpadDisconnect", "[]"));
    }

    @Test
    public void afterOtaGivesThePinpadItsIdsAndStartsTheDownload() throws Exception {
        // afterOTA is called before any pinpad is connected. The ids it takes are written only
        // once connect() brings the session up, as the terminalId and gtCode read back from the
        // pinpad show.
        call("afterOTA", "[\"30000042\",\"123\"]");
        connect();
        // Once the ids are written, the plugin triggers the page's download button, which starts
        // the download.
        assertNotNull(app.awaitJs("$('#imgnuovadll').trigger('tap')", 1000));
        assertEquals("30000042", pinpad.terminalId);
        // 123 reaches the pinpad padded to six digits.
        assertEquals("000123", pinpad.gtCode);
    }

    @Test
    public void sendsTheDownloadedFirmwareOnlyWhenItsSizeMatches() throws Exception {
        connect();
        // A 300-byte file of zeros, passed by its file: URI as a download would be.
        File image = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[300]);
        }
        String url = "[\"" + image.toURI() + "\",";
        // A size that is not a number is refused synchronously, before any transfer.
        assertEquals("[BTController.performWAFirmwareUpdate ERROR Error]", call("performWAFirmwareUpdate", url + "\"300 bytes\"]"));
        // A numeric size that differs from the file's (299 against 300) is answered later, so the
        // result is taken with await rather than from exec.
        app.exec("BTController", "performWAFirmwareUpdate", url + "\"299\"]");
        assertEquals("BTController.performWAFirmwareUpdate ERROR Error", app.await("BTController.performWAFirmwareUpdate", 5000).toString());
        app.exec("BTController", "performWAFirmwareUpdate", url + "\"300\"]");
        assertEquals("BTController.performWAFirmwareUpdate OK OK", app.await("BTController.performWAFirmwareUpdate", 5000).toString());
        assertEquals(384, pinpad.firmware.length);
        // two tries in a session
        assertEquals("[BTController.performWAFirmwareUpdate ERROR Error]", call("performWAFirmwareUpdate", url + "\"300\"]"));
    }

    @Test
    public void theSettingsMenuHoldsTheWaitingModalAndBlocksCommands() throws Exception {
        connect();
        // Opening the pinpad's settings menu raises the page's waiting modal with the posmenu
        // text, and plugin commands fail until the menu closes.
        pinpad.settingsMenu(true);
        assertNotNull(app.awaitJs("lingue[lan].posmenu", 2000));
        assertEquals("[BTController.getBattery ERROR Error]", call("getBattery", "[]"));
        pinpad.settingsMenu(false);
        assertNotNull(app.awaitJs("javascript: closeWaitingModal();", 2000));
        assertEquals("[BTController.getBattery OK 87]", call("getBattery", "[]"));
    }

    @Test
    public void aPinpadThatGoesAwayBringsTheWaitingModalAndPairingRestartsTheThread() throws Exception {
        connectAndGoAway();
        // With the link gone, isBound answers NO even though the device was bonded.
        assertEquals("[BTController.isBound OK NO]", call("isBound", "[]"));
        assertEquals("[BTController.closeBTThread OK OK]", call("closeBTThread", "[]"));

        // pairing again starts a new pinpad thread, which reports to the page too
        AppHost.JS.clear();
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        // Its result is not checked. The wait that follows is for the new thread's report to the
        // page.
        call("pairBT", PINPAD);
        assertNotNull(app.awaitJs("disabilitaNavPagamento", 5000));
        // The menu event shows that the new thread's listener reaches the page, not only its
        // connection.
        pinpad.settingsMenu(true);
        assertNotNull(app.awaitJs("lingue[lan].posmenu", 2000));
    }

    @Test
    public void anotherDevicesLinkHoldsNoPinpadConnectionThatIsGone() throws Exception {
        connectAndGoAway();
        // An ACL_CONNECTED broadcast for a different device must not make the plugin treat its
        // lost pinpad link as back. The pump lets the broadcast be handled.
        BluetoothDevice printer = BluetoothAir.put(PrinterStandIn.ADDRESS, new PrinterStandIn(line -> { }), true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.pump(500);

        AppHost.JS.clear();
        // No plugin call is made: the pinpad coming back in range is enough to bring a new session
        // up.
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        assertNotNull(app.awaitJs("disabilitaNavPagamento", 5000));
        // getBattery answering shows that commands go over the new link.
        assertEquals("[BTController.getBattery OK 87]", call("getBattery", "[]"));
    }

    @Test
    public void noPinpadWithinFiftyTriesEndsInErrconnpinpad() throws Exception {
        // Starts the pinpad thread with nothing in range. The 10 s wait lets its connection
        // attempts run out.
        call("isBTEnabled", "[]");
        assertNotNull(app.awaitJs("lingue[lan].errconnpinpad", 10000));
    }
}
