package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.mirivo.plugin.mpos.WalleteDeviceIdentifier;
import com.mirivo.plugin.mpos.WalletePosPlugin;
import com.mirivo.sdk.mpos.MposBankHost;
import com.mirivo.sdk.mpos.MposReceipt;
import com.mirivo.sdk.mpos.result.MposCloseSessionResult;
import com.mirivo.sdk.mpos.result.MposPaymentResult;
import com.mirivo.sdk.mpos.result.MposTransactionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BankHostStandIn;
import stubs.PinpadStandIn;

/**
 * The mPOS library as another app uses it (see the README): connects to the stand-in pinpad and
 * pays mpos.amount cents, then runs the operations of mpos.then, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class MposExample {

	/** The caller's own bank host settings, for Dll. */
	public static class CallerBankHost extends MposBankHost {
		private final HostTransportProtocol transport;

		public CallerBankHost(HostTransportProtocol transport) {
			this.transport = transport;
		}

		@Override
		public HostTransportProtocol getHostTransportProtocol() {
			return transport;
		}

		@Override
		public HostConnectionType getHostConnectionType() {
			return HostConnectionType.TCP;
		}
	}

	@Test
	public void run() throws Exception {
		BankHostStandIn bank = new BankHostStandIn();
		PinpadStandIn pinpad = new PinpadStandIn(line -> System.out.println("pinpad: " + line));
		pinpad.stash = bank.stash();
		String setup = System.getProperty("mpos.pinpad", "");
		pinpad.configured = !setup.contains("unconfigured");
		BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, !setup.contains("unbonded"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!setup.contains("bluetooth-off"));
		try {
			WalletePosPlugin plugin = new WalleteDeviceIdentifier(PinpadStandIn.NAME, PinpadStandIn.ADDRESS).createPosPlugin();
			plugin.init();
			boolean connected = plugin.connectPos(new WalleteDeviceIdentifier(PinpadStandIn.NAME, PinpadStandIn.ADDRESS));
			System.out.println("connectPos: " + connected + " status " + plugin.getPosStatus().getPosStatusCode()
					+ " error " + plugin.getConnectionErrorCode());
			if (!connected) {
				return;
			}
			System.out.println("terminal " + plugin.getTerminalID() + " pos " + plugin.getPosID() + " software "
					+ plugin.getPosSoftwareVersion() + " contactless " + plugin.getPosInfo().isClessEnabled());
			int amount = Integer.parseInt(System.getProperty("mpos.amount", "1250"));
			MposPaymentResult paid = plugin.payment(amount, "ORDER-1", true);
			System.out.println("payment: " + paid.getTransactionResultCode() + " amount " + paid.getAmount() + " PAN " + paid.getPan()
					+ " card " + paid.getCardType() + " technology " + paid.getTechnologyType() + " STAN " + paid.getSTAN()
					+ " terminal " + paid.getTerminalID());
			print(paid.getReceipt());
			for (String op : System.getProperty("mpos.then", "").split(",")) {
				MposTransactionResult r = null;
				switch (op.split(":")[0]) {
					case "last": r = plugin.getLastTransactionResult(); break;
					case "reverse": r = plugin.reversePayment(paid.getTransactionID(), paid.getTransactionID()); break;
					case "info": r = plugin.reverseInfoPayment(); break;
					case "close":
						r = plugin.closeSession();
						System.out.println("remote totals: " + ((MposCloseSessionResult) r).getRemoteTotals());
						break;
					case "totals":
						plugin.localTotal();
						System.out.println("service receipt: " + plugin.isServiceOperationReceiptPresent());
						print(plugin.getServiceOperationReceipt().getReceipt());
						break;
					case "dll":
					case "dll-bt": {
						MposBankHost host = new CallerBankHost(op.equals("dll") ? MposBankHost.HostTransportProtocol.IP_HEADER : MposBankHost.HostTransportProtocol.BT);
						host.setIpAddress("127.0.0.1").setTcpPort(bank.port()).setGTID("000042");
						r = plugin.Dll("10000043", host, "MSG-1");
						break;
					}
					case "update": System.out.println("posSoftwareUpdate: " + plugin.posSoftwareUpdate(op.substring(7)).getResult()); break;
					case "check": System.out.println("checkSoftwareUpdate: " + plugin.checkSoftwareUpdate().getResult()); break;
					case "disconnect": plugin.disconnectPos(); System.out.println("status " + plugin.getPosStatus().getPosStatusCode()); break;
					default: break;
				}
				if (r != null) {
					System.out.println(op + ": " + r.getOperationType() + " " + r.getTransactionResultCode() + " STAN " + r.getSTAN()
							+ " terminal " + r.getTerminalID());
					print(r.getReceipt());
				}
			}
		} finally {
			bank.stop();
			BluetoothAir.clear();
		}
	}

	private static void print(MposReceipt receipt) {
		for (int i = 0; receipt != null && i < receipt.getNumReceiptRows(); i++) {
			System.out.println("  |" + receipt.getReceiptRowByNumber(i).getText() + "|");
		}
	}
}
