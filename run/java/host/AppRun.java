package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GtProxyStandIn;
import stubs.PinpadStandIn;
import stubs.PrinterStandIn;

/**
 * The app's start (see the README): launches Wallet_Abile with the payment request of run.uri or
 * run.extras, then plays the page's plug-in calls and the host's directives of the run.calls file,
 * and prints each plug-in result, each javascript: call and what the stand-ins report.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	private AppHost app;
	private PinpadStandIn pinpad;
	private PrinterStandIn printer;
	private GtProxyStandIn proxy;
	private int jsShown, logShown;

	private static void say(String line) {
		System.out.println(line);
		System.out.flush();
	}

	@Test
	public void run() throws Exception {
		String permission = System.getProperty("run.permission", "ask");
		if (permission.equals("granted")) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		} else if (permission.equals("rationale")) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
		}
		if (System.getProperty("run.bluetooth", "on").equals("off")) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		}
		proxy = new GtProxyStandIn(18080, line -> say("proxy: " + line));
		pinpad = new PinpadStandIn(line -> say("pinpad: " + line));
		printer = new PrinterStandIn(line -> say("printer: " + line));
		try {
			app = new AppHost(intent(System.getProperty("run.uri", ""), System.getProperty("run.extras", "")));
			say("started: " + shadowOf(app.webView).getLastLoadedUrl());
			say("bluetooth on: " + BluetoothAdapter.getDefaultAdapter().isEnabled());
			say("screen kept on: " + app.screenKeptOn());
			String asked = shadowOf(app.activity).getLastRequestedPermission() == null ? null
					: String.join(",", shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				say("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
				say("the user presses " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				asked = String.join(",", shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
			}
			say("permission asked: " + asked);
			show(app.pump(300));
			String calls = System.getProperty("run.calls", "");
			if (!calls.isEmpty()) {
				for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					if (line.startsWith("@")) {
						directive(line.substring(1).trim().split("\\s+"));
					} else {
						String[] p = line.split("\\s+", 3);
						say("> " + p[0] + "." + p[1] + " " + (p.length > 2 ? p[2] : "[]"));
						show(app.exec(p[0], p[1], p.length > 2 ? p[2] : "[]"));
						show(app.pump(200));
					}
				}
			}
			show(app.pump(Long.parseLong(System.getProperty("run.wait", "1000"))));
		} finally {
			proxy.stop();
			if (app != null) {
				app.close();
			}
		}
	}

	private static Intent intent(String uri, String extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (!uri.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		} else if (!extras.isEmpty()) {
			for (String pair : extras.split("&")) {
				int eq = pair.indexOf('=');
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return intent;
	}

	private void directive(String[] d) throws Exception {
		say("@ " + String.join(" ", d));
		switch (d[0]) {
			case "wait": show(app.pump(Long.parseLong(d[1]))); break;
			case "pinpad":
				String what = d.length > 1 ? d[1] : "";
				if (what.equals("away")) {
					BluetoothAir.remove(PinpadStandIn.ADDRESS);
					pinpad.goAway();
				} else if (what.equals("menu")) {
					pinpad.settingsMenu(d[2].equals("open"));
				} else {
					if (what.equals("new")) { // a pinpad fresh from the factory
						pinpad.terminalId = "";
						pinpad.configured = false;
					}
					BluetoothAir.put(PinpadStandIn.ADDRESS, pinpad, what.equals("bonded"));
				}
				break;
			case "printer": BluetoothAir.put(PrinterStandIn.ADDRESS, printer, true); break;
			case "proxy": proxy.stop(); break;
			case "bluetooth": shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(d[1].equals("on")); break;
			case "file":
				try (FileOutputStream out = new FileOutputStream(d[1])) {
					byte[] image = new byte[Integer.parseInt(d[2])];
					for (int i = 0; i < image.length; i++) {
						image[i] = (byte) i;
					}
					out.write(image);
				}
				break;
			case "intent":
				app.deliver(d[1].contains("://") ? intent(d[1], "") : intent("", d[1]));
				show(app.pump(0));
				break;
			case "touch": app.activity.onUserInteraction(); say("screen kept on: " + app.screenKeptOn()); break;
			case "idle":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(d[1])));
				say("screen kept on: " + app.screenKeptOn());
				break;
			default: say("unknown directive"); break;
		}
	}

	private void show(List<AppHost.Result> results) {
		for (AppHost.Result r : results) {
			say("< " + r);
		}
		for (; jsShown < AppHost.JS.size(); jsShown++) {
			say("js: " + AppHost.JS.get(jsShown));
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			say("activity started: " + started + " " + started.getExtras());
		}
		List<String> logs = AppHost.logs("JavaScript", logShown);
		logShown += logs.size();
		for (String log : logs) {
			say("log JavaScript: " + log);
		}
	}
}
