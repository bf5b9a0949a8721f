/*
 * Runs payments, reversals, totals, closings and parameter downloads end to end. Page calls go to
 * BTController, the pinpad object in BluetoothAir serves them, and a GtProxyStandIn on port 18080
 * answers the host traffic. Outcomes reach the page as setOutcome calls, and outcome() pulls out
 * their JSON argument. The last two tests start the app with a request from another app and check
 * the answer sent back.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import host.BluetoothAir;
import stubs.GtProxyStandIn;
import stubs.PinpadStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    AppHost app;
    /**
     * Built with the test, so changes made before start, such as clearing terminalId, reach the
     * pinpad that start puts in BluetoothAir.
     */
    PinpadStandIn pinpad = new PinpadStandIn(line -> { });
    GtProxyStandIn proxy;

    /**
     * The proxy is up before the host starts, and the method returns only once the pinpad session
     * is up, so each test begins connected.
     */
    void start(Intent intent) throws Exception {
        proxy = new GtProxyStandIn(18080, line -> { });
        app = new AppHost(intent);
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        app.exec("BTController", "PinpadConnect", "[\"" + PinpadStandIn.ADDRESS + "\"]");
        assertNotNull(app.awaitJs("disabilitaNavPagamento", 5000));
    }

    @After
    public void stop() {
        proxy.stop();
        app.close();
    }

    /** The JSON argument of the page call that starts with prefix. */
    JSONObject outcome(String prefix) throws Exception {
        String js = app.awaitJs(prefix, 8000);
        assertNotNull(prefix, js);
        // indexOf("','{") + 3 lands on the opening brace and lastIndexOf("}") + 1 keeps the
        // closing one, so setOutcomeData('P','true','{"status":"1"}') yields {"status":"1"}.
        return new JSONObject(js.substring(js.indexOf("','{") + 3, js.lastIndexOf("}") + 1));
    }

    @Test
    public void downloadsParametersAndUpdatesThroughTheProxy() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        app.exec("BTController", "getDLL", "[]");
        assertNotNull(app.awaitJs("setDLLOutcomeData('I','1')", 8000));
        app.exec("BTController", "update", "[]");
        assertNotNull(app.awaitJs("setDLLOutcomeData('U','1')", 8000));
    }

    @Test
    public void aRefusedSignInEndsTheDownload() throws Exception {
        // With no terminal id the sign-in is refused, and the download ends with
        // setDLLOutcomeData(null, 999).
        pinpad.terminalId = ""; // fresh from the factory
        start(new Intent(Intent.ACTION_MAIN));
        app.exec("BTController", "getDLL", "[]");
        assertNotNull(app.awaitJs("setDLLOutcomeData(null, 999)", 8000));
    }

    @Test
    public void paysReversesAndKeepsTheTotalsUntilTheClosing() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // The amount goes in cents as a string: 1250 comes back as 12,50 EUR.
        app.exec("BTController", "setAmount", "[\"1250\"]");
        JSONObject paid = outcome("setOutcomeData('P','true'");
        assertEquals("1", paid.getString("status"));
        assertEquals("12,50 EUR", paid.getJSONObject("billData").getString("amountCurrency"));
        // Cleared so the next wait for the same prefix does not return this payment.
        AppHost.JS.clear();
        // This amount is declined, with status 0 and action code 116.
        app.exec("BTController", "setAmount", "[\"250000\"]");
        JSONObject declined = outcome("setOutcomeData('P','true'");
        assertEquals("0", declined.getString("status"));
        assertEquals("116", declined.getJSONObject("billData").getString("actionCode"));
        app.exec("BTController", "setAmount", "[\"700\"]");
        // Waiting on the third transaction's reference makes sure this payment is done before the
        // reversal starts.
        app.awaitJs("\"status\":\"1\",\"refTransaction\":\"10000042000003\"", 8000);
        // startReversal takes no arguments; here it reverses the last payment, 7,00 EUR.
        app.exec("BTController", "startReversal", "[]");
        JSONObject reversed = outcome("setOutcomeData('C','true'");
        assertEquals("1", reversed.getString("status"));
        assertEquals("7,00 EUR", reversed.getJSONObject("billData").getString("amountCurrency"));

        app.exec("BTController", "getTotali", "[]");
        JSONObject totals = outcome("setOutcomeDataTotali('T'");
        JSONObject cartasi = totals.getJSONObject("acquirersDataList").getJSONArray("acquirersData").getJSONObject(0);
        // Payments total 1250 + 700 = 1950, leaving out the declined one. totalsPos is 1950 - 700
        // = 1250 after the reversal.
        assertEquals("1950", cartasi.getString("totalPayments"));
        assertEquals("700", cartasi.getString("totalReversals"));
        assertEquals("1250", totals.getString("totalsPos"));

        app.exec("BTController", "getChiusura", "[]");
        JSONObject closing = outcome("setOutcomeDataChiusura('E'");
        // The closing reports a host total of 1250, matching the POS total.
        assertEquals("1250", closing.getString("totalsHost"));
        assertEquals(false, closing.getBoolean("isTotalReceipt"));
        AppHost.JS.clear();
        app.exec("BTController", "getTotali", "[]");
        // After the closing, the totals start again with no acquirer entries.
        assertEquals(0, outcome("setOutcomeDataTotali('T'").getJSONObject("acquirersDataList").getJSONArray("acquirersData").length());
    }

    @Test
    public void withTheProxyUnreachableThePaymentIsAborted() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // With the proxy gone, the payment ends in an X outcome naming setAmount.
        proxy.stop();
        app.exec("BTController", "setAmount", "[\"700\"]");
        assertNotNull(app.awaitJs("setOutcomeData('X','false','setAmount')", 8000));
    }

    @Test
    public void answersThePaymentRequestOfAnotherApp() throws Exception {
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("walletabile://pay?amount=12,5&key=ORDER-17&merchant=0987654321&email=anna@example.com&url=com.example.PAID")));
        app.exec("BTController", "startPayment", "[]");
        // The amount 12,5 is shown as 12.50, and setMidScheme gets the merchant, the email and the
        // key in that order.
        assertNotNull(app.awaitJs("html(\"12.50\");setMidScheme(\"0987654321\",\"anna@example.com\",\"ORDER-17\")", 100));
        app.exec("BTController", "setEmailFromUrl", "[]");
        assertNotNull(app.awaitJs("$('#emailfirma').val(\"anna@example.com\")", 100));
        app.exec("BTController", "sendSchemeResponse", "[\"{\\\"status\\\":\\\"1\\\"}\"]");
        // The answer starts the activity named by the url parameter, with the transaction JSON and
        // the key as extras.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.PAID", back.getAction());
        assertEquals("{\"status\":\"1\"}", back.getStringExtra("transaction"));
        assertEquals("ORDER-17", back.getStringExtra("key"));
        // Once answered, the request is used up, so startPayment now fails.
        assertEquals("[BTController.startPayment ERROR Error]", app.exec("BTController", "startPayment", "[]").toString());
    }

    @Test
    public void withNoAppForTheActionTheAnswerGoesAsAView() throws Exception {
        // Here the request comes as extras on a MAIN intent rather than as a URI.
        start(new Intent(Intent.ACTION_MAIN).putExtra("amount", "5.00").putExtra("key", "K9").putExtra("url", "shop"));
        // checkActivities makes starting an intent that no activity matches fail, so the shop
        // action cannot be delivered as it is. Only the VIEW intent registered below resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("shop://?transaction=T1&key=K9"));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "shop";
        info.activityInfo.name = "Shop";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
        app.exec("BTController", "sendSchemeResponse", "[\"T1\"]");
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertTrue(back.getData().toString(), back.getData().toString().equals("shop://?transaction=T1&key=K9"));
    }
}
