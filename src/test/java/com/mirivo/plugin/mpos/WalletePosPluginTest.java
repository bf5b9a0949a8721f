package com.mirivo.plugin.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.mirivo.sdk.mpos.MposBankHost;
import com.mirivo.sdk.mpos.MposPlugin.ConnectionErrorCode;
import com.mirivo.sdk.mpos.MposPosStatus.PosStatusCode;
import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt.OperationType;
import com.mirivo.sdk.mpos.result.MposPaymentResult;
import com.mirivo.sdk.mpos.result.MposPosSoftwareUpdateResult.PosSoftwareUpdateResultCode;
import com.mirivo.sdk.mpos.result.MposTransactionResult.TransactionResultCode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.BluetoothAir;
import host.MposExample.CallerBankHost;
import stubs.BankHostStandIn;
import stubs.PinpadStandIn;

@RunWith(RobolectricTestRunner.class)
public class WalletePosPluginTest {

    final WalleteDeviceIdentifier id = new WalleteDeviceIdentifier(PinpadStandIn.NAME, PinpadStandIn.ADDRESS);
    final PinpadStandIn pinpad = new PinpadStandIn(line -> { });
    BankHostStandIn bank;
    WalletePosPlugin plugin;

    @Before
    public void start() throws Exception {
        bank = new BankHostStandIn();
        pinpad.stash = bank.stash();
        // The adapter must be on before connecting; saysWhyItCannotConnect turns it off to get
        // CONNECTION_ERROR_INTERFACE_NOT_ENABLED.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        plugin = id.createPosPlugin();
        plugin.init();
    }

    @After
    public void stop() throws Exception {
        plugin.disconnectPos();
        bank.stop();
        BluetoothAir.clear();
    }

    void connect() {
        // The last argument marks the device as paired; with false the connection fails as
        // CONNECTION_ERROR_DEVICE_NOT_PAIRED.
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, true);
        assertTrue(plugin.connectPos(id));
    }

    /**
     * Trims each row so that assertions compare receipt text without its padding.
     */
    static List<String> rows(MposReceipt receipt) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < receipt.getNumReceiptRows(); i++) {
            rows.add(receipt.getReceiptRowByNumber(i).getText().trim());
        }
        return rows;
    }

    @Test
    public void connectsAndDescribesThePos() {
        connect();
        assertEquals(PosStatusCode.POS_STATUS_OPERATIVE, plugin.getPosStatus().getPosStatusCode());
        assertEquals("10000042", plugin.getTerminalID());
        assertEquals("0100042", plugin.getPosID());
        assertEquals("8.0.3", plugin.getPosSoftwareVersion());
        assertTrue(plugin.getPosInfo().isClessEnabled());
        plugin.disconnectPos();
        assertEquals(PosStatusCode.POS_STATUS_DISCONNECTED, plugin.getPosStatus().getPosStatusCode());
    }

    @Test
    public void saysWhyItCannotConnect() {
        // In range but not paired: the first failure reason is the pairing, checked before the
        // adapter is turned off.
        BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, false);
        assertFalse(plugin.connectPos(id));
        assertEquals(ConnectionErrorCode.CONNECTION_ERROR_DEVICE_NOT_PAIRED, plugin.getConnectionErrorCode());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(plugin.connectPos(id));
        assertEquals(ConnectionErrorCode.CONNECTION_ERROR_INTERFACE_NOT_ENABLED, plugin.getConnectionErrorCode());
    }

    @Test
    public void anUnconfiguredPinpadIsToConfigureAndTakesNoPayment() {
        pinpad.configured = false;
        connect();
        assertEquals(PosStatusCode.POS_STATUS_TO_CONFIGURE, plugin.getPosStatus().getPosStatusCode());
        // A pinpad still to configure refuses the payment as a POS error rather than a denial.
        assertEquals(TransactionResultCode.RESULT_POS_ERROR, plugin.payment(100, "T", true).getTransactionResultCode());
    }

    @Test
    public void paysThroughTheBankHostAndReportsTheLastTransaction() {
        connect();
        MposPaymentResult paid = plugin.payment(1250, "ORDER-1", true);
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_PERFORMED, paid.getTransactionResultCode());
        assertEquals(1250, paid.getAmount());
        assertEquals("541333******0019", paid.getPan());
        assertTrue(rows(paid.getReceipt()).contains("TRANSAZIONE ESEGUITA"));
        // 250000 cents is above the 100000-cent credit limit, so the host answers action 116 and
        // the payment is denied.
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_DENIED, plugin.payment(250000, "ORDER-2", true).getTransactionResultCode());
        // The denied payment still counts as a transaction, so the last STAN is the second one.
        assertEquals("000002", plugin.getLastTransactionResult().getSTAN());
    }

    @Test
    public void reversesAPayment() {
        connect();
        MposPaymentResult paid = plugin.payment(700, "ORDER-1", true);
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_PERFORMED,
                plugin.reversePayment(paid.getTransactionID(), paid.getTransactionID()).getTransactionResultCode());
        assertEquals(OperationType.OPERATION_TYPE_REVERSAL, plugin.reverseInfoPayment().getOperationType());
        // The host removed the open reference on the first reversal, so reversing it again finds
        // nothing (action 914) and is denied.
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_DENIED,
                plugin.reversePayment(paid.getTransactionID(), paid.getTransactionID()).getTransactionResultCode());
    }

    @Test
    public void closesTheSessionWithTheHostsTotals() {
        connect();
        plugin.payment(1250, "ORDER-1", true);
        com.mirivo.sdk.mpos.result.MposCloseSessionResult closed = plugin.closeSession();
        // Closing takes the terminal's running total, here the single 1250-cent payment, and
        // resets it on the host.
        assertEquals("1250", closed.getRemoteTotals());
        assertEquals("CHIUSURA", rows(closed.getReceipt()).get(0));
    }

    @Test
    public void givesTheLocalTotalsAsAServiceReceipt() {
        connect();
        plugin.payment(1250, "ORDER-1", true);
        plugin.localTotal();
        assertTrue(plugin.isServiceOperationReceiptPresent());
        List<String> rows = rows(plugin.getServiceOperationReceipt().getReceipt());
        assertEquals("TOTALI HOST", rows.get(0));
        // 1250 cents is shown as "12,50" followed by a no-break space and the euro sign.
        assertTrue(rows.toString(), rows.contains("CARTASI") && rows.contains("12,50\u00A0\u20AC"));
    }

    @Test
    public void downloadsParametersOnlyOverAnIpHeaderHost() {
        connect();
        CallerBankHost host = new CallerBankHost(MposBankHost.HostTransportProtocol.IP_HEADER);
        // Directs the download at the same loopback bank host through the IP_HEADER transport.
        host.setIpAddress("127.0.0.1").setTcpPort(bank.port()).setGTID("000042");
        // The new terminal ID has 8 characters; the host answers any other length with action 908.
        com.mirivo.sdk.mpos.result.MposDLLResult dll = plugin.Dll("10000043", host, "M1");
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_PERFORMED, dll.getTransactionResultCode());
        assertEquals("10000043", plugin.getTerminalID());
        List<String> rows = rows(dll.getReceipt());
        int acquiring = rows.indexOf("Par.acquiring:");
        // The host's answer lists acquirers 0001 and 0002 and CA keys 01, 02 and 03, and each
        // shows up as a receipt row.
        assertEquals("0001(311) OK", rows.get(acquiring + 1));
        assertEquals("0002(311) OK", rows.get(acquiring + 2));
        assertEquals("01(866) OK", rows.get(rows.indexOf("Chiavi CA") + 1));
        // The same download over a BT-transport host is refused as a POS error.
        assertEquals(TransactionResultCode.RESULT_POS_ERROR,
                plugin.Dll("10000043", new CallerBankHost(MposBankHost.HostTransportProtocol.BT), "M2").getTransactionResultCode());
    }

    @Test
    public void updatesThePosSoftwareFromAnImageFile() throws Exception {
        connect();
        File image = File.createTempFile("image", ".bin");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // 1000 zero bytes are enough for an image; the content is not checked here.
            out.write(new byte[1000]);
        }
        assertEquals(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_PERFORMED, plugin.posSoftwareUpdate(image.getPath()).getResult());
        assertNotNull(pinpad.firmware);
        // The ".none" path was never created, so the update fails.
        assertEquals(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED, plugin.posSoftwareUpdate(image.getPath() + ".none").getResult());
    }
}
