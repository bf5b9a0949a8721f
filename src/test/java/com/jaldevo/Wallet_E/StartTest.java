package com.jaldevo.Wallet_E;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jaldevo.Wallet_E.utils.UrlData;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    AppHost app;

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void showsTheIndexPageAndAnswersThePageThroughTheBridge() throws Exception {
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        app.exec("DBManager", "setPinValue", "[\"1234\"]");
        assertEquals("[DBManager.getPinValue OK 1234]", app.exec("DBManager", "getPinValue", "[]").toString());
    }

    @Test
    public void keepsTheScreenOnUntil150sWithoutATouch() {
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.screenKeptOn());
        app.activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(149));
        app.activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(149));
        assertTrue(app.screenKeptOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(app.screenKeptOn());
    }

    @Test
    public void turnsBluetoothOnAndAsksForTheLocationPermission() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(COARSE, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void explainsWhyBeforeAskingWhenAndroidWantsIt() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attenzione", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COARSE, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void asksNothingWhenThePermissionIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "it-rIT") // a decimal comma
    public void keepsThePaymentRequestOfAUriOrExtrasAndReplacesIt() throws Exception {
        app = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.parse("walletabile://pay?amount=12,5&key=K1&url=shop&email=a@b.it")));
        assertEquals("12.50", UrlData.getInstance().getIncomingAmount());
        assertEquals("K1", UrlData.getInstance().getKey());
        assertEquals("shop", UrlData.getInstance().getUrlToResponse());
        assertEquals("a@b.it", UrlData.getInstance().getCardHolderEmail());
        assertTrue(app.awaitJs("urlnotvalid", 0) == null);

        app.deliver(new Intent(Intent.ACTION_MAIN).putExtra("amount", "3.00").putExtra("key", "K2"));
        assertEquals("3.00", UrlData.getInstance().getIncomingAmount());
        assertEquals("K2", UrlData.getInstance().getKey());
    }

    @Test
    public void aRequestWithAnEmptyParameterOrNoKeyIsNotValid() throws Exception {
        app = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.parse("walletabile://pay?amount=&key=K1")));
        assertNotNull(app.awaitJs("lingue[lan].urlnotvalid", 0));
        assertNull(UrlData.getInstance().getIncomingAmount());
        AppHost.JS.clear();
        app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("walletabile://pay?amount=5")));
        assertNotNull(app.awaitJs("lingue[lan].urlnotvalid", 0));
    }

    @Test
    public void theConsoleLogsThePagesLineUnderJavaScript() throws Exception {
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertEquals("[WAConsole.log NO_RESULT No result]", app.exec("WAConsole", "log", "[\"page ready\"]").toString());
        assertEquals("page ready", ShadowLog.getLogsForTag("JavaScript").get(0).msg);
        assertEquals("[WAConsole.log OK ]", app.exec("WAConsole", "log", "[]").toString());
    }
}
