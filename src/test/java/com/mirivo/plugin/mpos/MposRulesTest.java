/*
 * Tests the wrapper types around the SDK's pinpad outcomes with plain JUnit and no Robolectric
 * runner: result codes, amounts, card types, technologies, receipt layout, and the bank host read
 * from the pinpad. outcome() builds a PinpadOutcomeData from tag and value pairs the way the
 * pinpad's TLV event would. hostFromStash runs a PinpadController over a BluetoothAir link to a
 * pinpad object.
 */
package com.mirivo.plugin.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mirivo.sdk.mpos.MposBankHost.HostConnectionType;
import com.mirivo.sdk.mpos.MposServiceOperationReceipt.OperationType;
import com.mirivo.sdk.mpos.result.MposPayment.CardTypeCode;
import com.mirivo.sdk.mpos.result.MposTransactionResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult.TechnologyTypeCode;
import com.mirivo.sdk.mpos.result.MposTransactionResult.TransactionResultCode;
import com.mirivo.sdk.tlv.BerTlv;
import com.mirivo.sdk.wallete.pinpad.PinpadController;
import com.mirivo.sdk.wallete.pinpad.PinpadListener;
import com.mirivo.sdk.wallete.pinpad.PinpadOutcomeData;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import host.BluetoothAir;
import stubs.PinpadStandIn;

public class MposRulesTest {

    /** Outcome data as the pinpad's TLV event gives it: tags and values in turn. */
    static PinpadOutcomeData outcome(Object... tagsAndValues) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Pairs are read two at a time, so the arguments must alternate an Integer tag and a
        // String value.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            int tag = (Integer) tagsAndValues[i];
            // ISO-8859-1 maps each character to one byte, so the length written matches the text.
            byte[] value = ((String) tagsAndValues[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            // Tags above 0xFF are written as two bytes, high byte first: 0xDF02 gives DF 02, while
            // 0xC0 stays one byte.
            if (tag > 0xFF) {
                b.write(tag >> 8);
            }
            b.write(tag & 0xFF);
            // The length is a single byte, so values must stay under 256 bytes; 12,50 EUR gives 09
            // followed by its nine bytes.
            b.write(value.length);
            b.write(value, 0, value.length);
        }
        // The constructor that takes the parsed TLV list is not public, so it is opened by
        // reflection.
        Constructor<PinpadOutcomeData> c = PinpadOutcomeData.class.getDeclaredConstructor(List.class);
        c.setAccessible(true);
        return c.newInstance(BerTlv.createList(b.toByteArray()));
    }

    static TransactionResultCode code(String result) throws Exception {
        // Wraps a bare payment outcome with the given C0 result and C1 P, and returns only the
        // mapped code.
        return PosWrappedOutcomeData.createFrom(outcome(0xC0, result, 0xC1, "P"), OperationType.OPERATION_TYPE_PAYMENT, new HashMap<String, String>())
                .getTransactionResultCode();
    }

    @Test
    public void mapsThePinpadsResultCodes() throws Exception {
        // 0 is denied, 1 performed, 2 a POS error and 3 aborted by the user. Any other value, such
        // as X, is also a POS error.
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_DENIED, code("0"));
        assertEquals(TransactionResultCode.RESULT_TRANSACTION_PERFORMED, code("1"));
        assertEquals(TransactionResultCode.RESULT_POS_ERROR, code("2"));
        assertEquals(TransactionResultCode.RESULT_ABORTED_BY_USER, code("3"));
        assertEquals(TransactionResultCode.RESULT_POS_ERROR, code("X"));
        // An error result built with no outcome has an empty STAN and no receipt.
        MposTransactionResult error = PosWrappedOutcomeData.createWithError(OperationType.OPERATION_TYPE_DLL,
                TransactionResultCode.RESULT_POS_BUSY, new HashMap<String, String>());
        assertEquals(TransactionResultCode.RESULT_POS_BUSY, error.getTransactionResultCode());
        assertEquals("", error.getSTAN());
        assertNull(error.getReceipt());
    }

    @Test
    public void readsAmountsCardsAndTechnologies() throws Exception {
        // DF02 carries the amount text, DF03 the card's application id and CF the technology.
        PinpadOutcomeData paid = outcome(0xC0, "1", 0xC1, "P", 0xDF02, "12,50 EUR", 0xDF03, "A0000001410001", 0xCF, "MAG");
        WalletePaymentResult payment = new WalletePaymentResult(PosWrappedOutcomeData.createFrom(paid, OperationType.OPERATION_TYPE_PAYMENT,
                new HashMap<String, String>()), paid);
        // 12,50 EUR is read as 1250 cents.
        assertEquals(1250, payment.getAmount());
        assertEquals(CardTypeCode.CARD_TYPE_PAGOBANCOMAT, payment.getCardType());
        assertEquals(TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE, payment.getTechnologyType());

        PinpadOutcomeData reversed = outcome(0xC0, "1", 0xC1, "C", 0xDF02, "7,00 EUR", 0xDF03, "A0000000031010", 0xCF, "CLESS");
        WalleteReversalResult reversal = new WalleteReversalResult(PosWrappedOutcomeData.createFrom(reversed,
                OperationType.OPERATION_TYPE_REVERSAL, new HashMap<String, String>()), reversed);
        assertEquals(700, reversal.getAmount());
        assertEquals(CardTypeCode.CARD_TYPE_CREDIT, reversal.getCardType());
        assertEquals(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP, reversal.getTechnologyType());

        // With no amount, card or technology tags, the values fall back to 0 and UNKNOWN.
        PinpadOutcomeData bare = outcome(0xC0, "0", 0xC1, "P");
        WalletePaymentResult none = new WalletePaymentResult(PosWrappedOutcomeData.createFrom(bare, OperationType.OPERATION_TYPE_PAYMENT,
                new HashMap<String, String>()), bare);
        assertEquals(0, none.getAmount());
        assertEquals(CardTypeCode.CARD_TYPE_UNKNOWN, none.getCardType());
        assertEquals(TechnologyTypeCode.TECHNOLOGY_TYPE_UNKNOWN, none.getTechnologyType());
        try {
            // The amount is read from the raw outcome even with no wrapped result, and a dot in
            // place of the comma fails to parse.
            new WalletePaymentResult(null, outcome(0xC0, "1", 0xC1, "P", 0xDF02, "12.50 EUR")).getAmount();
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void laysOutReceiptsInRowsOfAtLeast24() throws Exception {
        PinpadOutcomeData paid = outcome(0xC0, "1", 0xC1, "P", 0xDF0F, "true", 0xCF, "MAG", 0xDF04, "000", 0xDF02, "12,50 EUR", 0xDF0C, "12", 0xDF01, "A1B2C3");
        // This outcome requires a signature, so the receipt ends with a FIRMA line.
        WalleteReceipt receipt = new WalleteReceipt(paid, OperationType.OPERATION_TYPE_PAYMENT, TransactionResultCode.RESULT_TRANSACTION_PERFORMED);
        assertEquals(true, receipt.isSignatureRequired());
        String text = receipt.toString();
        // Each row is padded to 24 characters between > and <, and centered titles are padded on
        // both sides.
        assertEquals(true, text.contains(">        ACQUISTO        <"));
        assertEquals(true, text.contains(">A.C 000                 <"));
        // OPER and AUT share a row, filled from DF0C and DF01.
        assertEquals(true, text.contains(">OPER: 12  AUT: A1B2C3   <"));
        assertEquals(true, text.contains(">         FIRMA          <"));
        assertEquals(false, text.contains("A.ID"));

        WalleteReceipt declined = new WalleteReceipt(paid, OperationType.OPERATION_TYPE_PAYMENT, TransactionResultCode.RESULT_TRANSACTION_DENIED);
        // With the same outcome, a denied result prints TRANSAZIONE NEGATA and no signature line.
        assertEquals(true, declined.toString().contains("TRANSAZIONE NEGATA"));
        assertEquals(false, declined.toString().contains("FIRMA"));

        PinpadOutcomeData totals = outcome(0xC0, "1", 0xC1, "T", 0xDF11, "1250", 0xDF10, "1250");
        // Totals take no result code. 1250 cents prints as 12,50 with a no-break space before the
        // euro sign.
        String total = new WalleteReceipt(totals, OperationType.OPERATION_TYPE_TOTALS, null).toString();
        assertEquals(true, total.startsWith(">      TOTALI HOST       <"));
        assertEquals(true, total.contains(">TOTALE HOST: 12,50\u00A0\u20AC    <"));

        // With no outcome the receipt has no rows.
        assertEquals(0, new WalleteReceipt(null, null, null).getNumReceiptRows());
    }

    /**
     * A listener that ignores every event, so the controller can be driven with no side effects.
     */
    static final PinpadListener QUIET = new PinpadListener() {
        public void onOperationOutcome(PinpadController master, PinpadOutcomeData result) { }
        public void onServiceEvent(PinpadController master, byte[] data) { }
        public void onPassThrough(PinpadController master, byte[] data) { }
        public void onPinpadSettingsMenuOpened() { }
        public void onPinpadSettingsMenuClosed() { }
        public void onLineActivate(PinpadController master) { }
        public void onLineClosed(PinpadController master) { }
        public void onReleased() { }
    };

    static PinpadBankHost hostFromStash(String stash) throws Exception {
        PinpadStandIn pinpad = new PinpadStandIn(line -> { });
        pinpad.stash = stash;
        // The Link gives the controller the pinpad's input and output streams.
        BluetoothAir.Link link = new BluetoothAir.Link(pinpad);
        PinpadController controller = new PinpadController(link.in, link.out, QUIET);
        try {
            // The PinpadBankHost constructor reads the stash through the controller. release runs
            // in finally, so the controller stops even when the constructor throws.
            return new PinpadBankHost(controller);
        } finally {
            controller.release();
        }
    }

    @Test
    public void readsTheBankHostFromThePinpadsStash() throws Exception {
        // The stash is host:port:flag, with flag 1 for SSL and 0 for TCP.
        PinpadBankHost ssl = hostFromStash("bank.example:4000:1");
        assertEquals("bank.example", ssl.getIpAddress());
        assertEquals(4000, ssl.getTcpPort());
        assertEquals("000042", ssl.getGTID());
        assertEquals(HostConnectionType.SSL, ssl.getHostConnectionType());
        assertEquals(HostConnectionType.TCP, hostFromStash("127.0.0.1:9000:0").getHostConnectionType());
        // An empty stash, or one without the flag, is refused with IllegalArgumentException.
        for (String bad : new String[] {"", "host:4000"}) {
            try {
                hostFromStash(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
