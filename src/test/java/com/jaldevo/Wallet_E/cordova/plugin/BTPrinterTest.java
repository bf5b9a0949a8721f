/*
 * Runs the BTPrinter plugin's print action against a printer placed in BluetoothAir. It checks the
 * lines the printer received and the error codes returned when it cannot print.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.BluetoothAir;
import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BTPrinterTest {

    /**
     * Tags such as {center}, {b} and {br} shape the layout, and <%eur%> stands for the euro sign.
     * The printed lines carry only the text.
     */
    static final String RECEIPT = "[\"{center}{b}NEGOZIO{/b}{br}{left}IMPORTO <%eur%> 12,50{br}GRAZIE{br}\"]";
    AppHost app;
    PrinterStandIn printer = new PrinterStandIn(line -> { });

    @Before
    public void start() {
        app = new AppHost(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void printsTheReceiptOnTheBondedPrinter() throws Exception {
        BluetoothAir.put(PrinterStandIn.ADDRESS, printer, true);
        app.exec("BTPrinter", "print", RECEIPT);
        // A successful print answers later, so it is awaited. The refusals below answer during
        // exec.
        assertEquals("BTPrinter.print OK OK", app.await("BTPrinter.print", 3000).toString());
        assertEquals(Arrays.asList("NEGOZIO", "IMPORTO \u20AC 12,50", "GRAZIE"), printer.printed);
    }

    @Test
    public void answersWhyItCannotPrint() throws Exception {
        // With no printer bonded the code is 10001. With a bonded printer but the adapter off, it
        // is 10003.
        assertEquals("[BTPrinter.print ERROR {\"code\":10001}]", app.exec("BTPrinter", "print", RECEIPT).toString());
        BluetoothAir.put(PrinterStandIn.ADDRESS, printer, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("[BTPrinter.print ERROR {\"code\":10003}]", app.exec("BTPrinter", "print", RECEIPT).toString());
    }
}
