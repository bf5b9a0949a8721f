package com.jaldevo.Wallet_E;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void showsTheIndexPageAndAnswersThePageThroughTheBridge() throws Exception {
        AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN));
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        app.exec("DBManager", "setPinValue", "[\"1234\"]");
        assertEquals("[DBManager.getPinValue OK 1234]", app.exec("DBManager", "getPinValue", "[]").toString());
    }
}
