package com.mirivo.sdk.wallete.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import host.BluetoothAir;
import stubs.PinpadStandIn;

public class PinpadControllerTest {

    final CountDownLatch menuOpened = new CountDownLatch(1);
    final List<Integer> serviceEvents = new CopyOnWriteArrayList<Integer>();
    PinpadController controller;

    final PinpadListener listener = new PinpadListener() {
        public void onOperationOutcome(PinpadController master, PinpadOutcomeData result) { }
        public void onServiceEvent(PinpadController master, byte[] data) {
            // Only the first byte is kept: in the test below, opening the menu gives 2 and closing
            // it gives 3.
            serviceEvents.add((int) data[0]);
        }
        public void onPassThrough(PinpadController master, byte[] data) { }
        public void onPinpadSettingsMenuOpened() { menuOpened.countDown(); }
        public void onPinpadSettingsMenuClosed() { }
        public void onLineActivate(PinpadController master) { }
        public void onLineClosed(PinpadController master) { }
        public void onReleased() { }
    };

    /** A controller joined to the pinpad stand-in through two pipes. */
    PinpadStandIn connect() throws IOException {
        PinpadStandIn pinpad = new PinpadStandIn(line -> { });
        BluetoothAir.Link link = new BluetoothAir.Link(pinpad);
        controller = new PinpadController(link.in, link.out, listener);
        return pinpad;
    }

    @After
    public void release() {
        if (controller != null) {
            controller.release();
        }
    }

    @Test
    public void framesACommandWithItsLengthAndXorChecksum() throws Exception {
        PipedInputStream sent = new PipedInputStream(4096);
        PipedOutputStream device = new PipedOutputStream();
        controller = new PinpadController(new PipedInputStream(device), new PipedOutputStream(sent), listener);
        // setCurrency blocks until an answer arrives, so it runs on its own thread while the test
        // reads the frame.
        Thread t = new Thread(() -> {
            try {
                controller.setCurrency(978);
            } catch (IOException e) {
                // no answer comes
            }
        });
        t.start();
        byte[] frame = new byte[9];
        for (int off = 0; off < frame.length; ) {
            off += sent.read(frame, off, frame.length - off);
        }
        // 978 is 0x03D2, the last two bytes before the checksum; the checksum is the XOR of every
        // preceding byte, and the zero bytes drop out of it.
        assertArrayEquals(new byte[] {22, 0, 0, 4, 0, 0, 3, (byte) 0xD2, (byte) (22 ^ 4 ^ 3 ^ 0xD2)}, frame);
        // the device answers, and the command returns
        device.write(new byte[] {0, 0, 0, 0, 0});
        // Without this answer setCurrency would not return and join() would wait forever.
        device.flush();
        t.join();
    }

    @Test
    public void anErrorStatusBecomesAPinpadExceptionWithItsMessage() throws Exception {
        connect();
        try { // a new pinpad has no last transaction
            controller.getLastTransaction();
            fail();
        } catch (PinpadException e) {
            assertEquals(PinpadController.ERROR_GENERAL, e.getErrorCode());
            assertEquals("General error", e.getMessage());
        }
        // A code with no known text gets a generic message that includes the number.
        assertEquals("Error code 9", new PinpadException(9).getMessage());
    }

    @Test
    public void refusesEveryCommandWhileTheSettingsMenuIsOpen() throws Exception {
        PinpadStandIn pinpad = connect();
        pinpad.settingsMenu(true);
        assertTrue(menuOpened.await(2, TimeUnit.SECONDS));
        // The latch opens inside the listener callback; the pause leaves time to finish handling
        // the event before the command is tried.
        Thread.sleep(50);
        try {
            controller.getSerialNumber();
            fail();
        } catch (IOException e) {
            assertEquals("Command cannot be performed while Pinpad is busy", e.getMessage());
        }
    }

    @Test
    public void handsTheEventsToTheListenerInTheOrderTheyCame() throws Exception {
        PinpadStandIn pinpad = connect();
        StringBuilder sent = new StringBuilder();
        // 50 open/close pairs give 100 events, expected as 2, 3 repeated.
        for (int i = 0; i < 50; i++) {
            pinpad.settingsMenu(true);
            pinpad.settingsMenu(false);
            sent.append(", 2, 3");
        }
        // Polls for up to 3000 ms until all 100 events have arrived.
        for (int waited = 0; serviceEvents.size() < 100 && waited < 3000; waited += 10) {
            Thread.sleep(10);
        }
        Thread.sleep(100); // the last event is handled
        // substring(2) drops the leading ", " so the string matches List.toString().
        assertEquals("[" + sent.substring(2) + "]", serviceEvents.toString());
        // The controller still answers commands after the burst of events.
        assertEquals("0100042", controller.getSerialNumber());
    }

    @Test
    public void padsShortGtCodesAndChecksTheLengthOfIds() throws Exception {
        PinpadStandIn pinpad = connect();
        // A short code is zero-padded on the left to six characters: "42" becomes "000042".
        controller.setGtCode("42");
        assertEquals("000042", pinpad.gtCode);
        controller.setGtCode("ABCDEF");
        assertEquals("ABCDEF", controller.getGtCode());
        try {
            controller.setGtCode("1234567");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A code that is not hexadecimal fails while it is parsed, with NumberFormatException.
            controller.setGtCode("X");
            fail();
        } catch (NumberFormatException expected) {
        }
        controller.setTerminalID("87654321");
        assertEquals("87654321", controller.getTerminalID());
        try {
            controller.setTerminalID("1234567");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Both failed calls left the stored code as it was.
        assertEquals("ABCDEF", pinpad.gtCode);
    }

    @Test
    public void takesOnlyTheAllowedAutoOffTimes() throws Exception {
        connect();
        // The only values tried and accepted are 0, 1, 2, 15 and 60 minutes; 3, 30 and -1 are
        // refused with a message naming the value.
        for (int minutes : new int[] {0, 1, 2, 15, 60}) {
            controller.setAutoOffWhenIdle(minutes);
            assertEquals(minutes, controller.getAutoOffWhenIdle());
        }
        for (int minutes : new int[] {3, 30, -1}) {
            try {
                controller.setAutoOffWhenIdle(minutes);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Timeout of '" + minutes + "' not allowed", e.getMessage());
            }
        }
    }
}
