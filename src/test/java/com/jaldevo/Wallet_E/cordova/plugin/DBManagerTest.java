/*
 * Exercises the DBManager plugin's transaction table and its settings through AppHost.exec,
 * reading each answer as OK value or ERROR Error. The restart test closes the host and opens a new
 * one to show that the settings are kept. The terminal id test shows that a stored id must be
 * reset before it can be replaced.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    AppHost app;

    @Before
    public void start() {
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        app.close();
    }

    String db(String action, String args) throws Exception {
        // Strips the callback wrapper so that only status and value remain: [DBManager.getPinValue
        // OK 0000] becomes OK 0000. It assumes one answer per call.
        return app.exec("DBManager", action, args).toString().replace("[DBManager." + action + " ", "").replaceAll("]$", "");
    }

    @Test
    public void storesReadsUpdatesAndDeletesTransactions() throws Exception {
        // On an empty table the last id and the count are both 0, not errors.
        assertEquals("OK 0", db("getLastTransactionID", "[]"));
        assertEquals("OK 0", db("getTransactionCount", "[]"));
        // Each setTransaction stores a JSON string with an operation letter and answers the new
        // id, starting from 1.
        assertEquals("OK 1", db("setTransaction", "[\"{\\\"status\\\":\\\"1\\\"}\",\"P\"]"));
        assertEquals("OK 2", db("setTransaction", "[\"{\\\"status\\\":\\\"0\\\"}\",\"C\"]"));
        assertEquals("OK {\"status\":\"1\"}", db("getJSONbyID", "[\"1\"]"));
        assertEquals("OK C", db("getOPERbyID", "[\"2\"]"));
        assertEquals("OK 2", db("getTransactionCount", "[]"));
        assertEquals("OK 1", db("getFirstTransactionID", "[]"));
        assertEquals("OK 2", db("getLastTransactionID", "[]"));
        // Only the JSON is replaced; the operation letter stays C.
        assertEquals("OK updated!", db("updateTransactionData", "[\"2\",\"{}\"]"));
        assertEquals("OK {}", db("getJSONbyID", "[\"2\"]"));
        assertEquals("OK C", db("getOPERbyID", "[\"2\"]"));
        // Updating a missing id is not an error; it answers with the Italian no-update message.
        assertEquals("OK nessun aggiornamento!", db("updateTransactionData", "[\"9\",\"{}\"]"));
        assertEquals("OK OK", db("deleteTransactionID", "[\"1\"]"));
        // Deleting an id that is already gone is an error.
        assertEquals("ERROR Error", db("deleteTransactionID", "[\"1\"]"));
        assertEquals("OK 2", db("getFirstTransactionID", "[]"));
        // After id 1 is deleted, the next id is 3, one above the highest id left.
        assertEquals("OK 3", db("setTransaction", "[\"{}\",\"P\"]"));
    }

    @Test
    public void keepsTheSettingsWithTheirDefaultsAcrossARestart() throws Exception {
        // Defaults before anything is set: PIN 0000, status 0, an app bean with pinpad mode on, an
        // empty pinpad mode and no bound pinpad.
        assertEquals("OK 0000", db("getPinValue", "[]"));
        assertEquals("OK 0", db("getPinStatus", "[]"));
        assertTrue(db("getAppBean", "[]").startsWith("OK {\"readAppBean\":{\"isPinPadMode\":\"true\""));
        assertEquals("ERROR Error", db("getBoundPPMac", "[]"));
        assertEquals("ERROR Error", db("getBoundPP", "[]"));
        assertEquals("OK ", db("getPinpadMode", "[]"));
        assertEquals("OK Android", db("getPlatform", "[]"));

        assertEquals("OK true", db("setPinValue", "[\"4321\"]"));
        assertEquals("OK true", db("setPinStatus", "[1]"));
        assertEquals("OK true", db("setAppBean", "[\"{}\"]"));
        assertEquals("OK 3331234567", db("setPhoneID", "[\"3331234567\"]"));
        assertEquals("OK true", db("setBoundPPMac", "[\"68:AA:D2:01:00:42\"]"));
        assertEquals("OK true", db("setBoundPP", "[\"PP0100042\"]"));
        assertEquals("OK true", db("setPinpadMode", "[\"PINPAD\"]"));
        // An empty format stores today's date as dd-MM-yyyy followed by more fields. A format of
        // yyyy stores the year only.
        assertEquals("OK true", db("setVerifyMerchantDate", "[\"\"]"));
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertTrue(db("getVerifyMerchantDate", "[]").startsWith("OK " + today + " "));
        assertEquals("OK true", db("setVerifyMerchantDate", "[\"yyyy\"]"));
        // substring(6) skips the six characters dd-MM- and leaves the year.
        assertEquals("OK " + today.substring(6), db("getVerifyMerchantDate", "[]"));

        // A new host must read back every value set above.
        app.close();
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertEquals("OK 4321", db("getPinValue", "[]"));
        assertEquals("OK 1", db("getPinStatus", "[]"));
        assertEquals("OK {}", db("getAppBean", "[]"));
        assertEquals("OK 3331234567", db("getPhoneID", "[]"));
        assertEquals("OK 68:AA:D2:01:00:42", db("getBoundPPMac", "[]"));
        assertEquals("OK PP0100042", db("getBoundPP", "[]"));
        assertEquals("OK PINPAD", db("getPinpadMode", "[]"));
    }

    @Test
    public void refusesANewTerminalIdUntilTheOldIsReset() throws Exception {
        // A stored terminal id blocks a different one. Setting NO or an empty string resets it, so
        // the next set succeeds.
        assertEquals("OK true", db("setTerminalID", "[\"10000042\"]"));
        assertEquals("ERROR Error", db("setTerminalID", "[\"20000042\"]"));
        assertEquals("OK 10000042", db("getTerminalID", "[]"));
        assertEquals("OK true", db("setTerminalID", "[\"NO\"]"));
        assertEquals("OK true", db("setTerminalID", "[\"20000042\"]"));
        assertEquals("OK true", db("setTerminalID", "[\"\"]"));
        assertEquals("OK true", db("setTerminalID", "[\"30000042\"]"));
        assertEquals("OK 30000042", db("getTerminalID", "[]"));
    }
}
