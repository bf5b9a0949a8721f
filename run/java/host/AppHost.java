package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.jaldevo.Wallet_E.Wallet_Abile;
import com.jaldevo.Wallet_E.cordova.plugin.BTController;
import com.jaldevo.Wallet_E.utils.UrlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs Wallet_Abile in Robolectric and plays the page's part: plug-in calls go through Cordova's own
 * bridge as cordova.js sends them, and their results come back from its message queue.
 */
public class AppHost {

	/** Every javascript: URL that the native code loads into the web view, in order. */
	public static final List<String> JS = new CopyOnWriteArrayList<String>();

	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url) {
			if (url.startsWith("javascript:")) {
				JS.add(url);
			}
			super.loadUrl(url);
		}
	}

	/** SystemClock.sleep really sleeps, a twentieth of the time asked, so that threads keep their order. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms / 20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One result of a plug-in call. */
	public static final class Result {
		public final String call, status, message;
		public final boolean keep;

		Result(String call, String status, boolean keep, String message) {
			this.call = call;
			this.status = status;
			this.keep = keep;
			this.message = message;
		}

		@Override
		public String toString() {
			return call + " " + status + (keep ? " (keep)" : "") + (message == null ? "" : " " + message);
		}
	}

	public final ActivityController<Wallet_Abile> controller;
	public final Wallet_Abile activity;
	public final WebView webView;
	private final ExposedJsApi api;
	private final int secret;
	private final Map<String, String> calls = new HashMap<String, String>();
	/** Results that await has not given yet, in order. */
	private final List<Result> unclaimed = new CopyOnWriteArrayList<Result>();
	private int next;

	public AppHost(Intent intent) {
		// A new process: the app's static state starts afresh.
		UrlData.setInstance(null);
		ReflectionHelpers.setStaticField(BTController.class, "btadapter", BluetoothAdapter.getDefaultAdapter());
		ReflectionHelpers.setStaticField(BTController.class, "isAfterOta", false);
		JS.clear();
		controller = Robolectric.buildActivity(Wallet_Abile.class, intent).setup();
		activity = controller.get();
		Object appView = ReflectionHelpers.getField(activity, "appView");
		webView = (WebView) ReflectionHelpers.callInstanceMethod(appView, "getView");
		JsPromptResult prompt = new JsPromptResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
	}

	/** The app ends, as when the user leaves it: its plug-ins let go of the pinpad; no device stays in range. */
	public void close() {
		controller.pause().stop().destroy();
		BluetoothAir.clear();
	}

	/** The page calls service.action with the JSON array of arguments; returns what came back at once. */
	public List<Result> exec(String service, String action, String args) throws Exception {
		String id = service + (++next);
		calls.put(id, service + "." + action);
		List<Result> results = new ArrayList<Result>();
		decode(api.exec(secret, service, action, id, args), results);
		results.addAll(pump(0));
		return results;
	}

	/** Runs the UI thread for ms milliseconds of real time; returns the results that came meanwhile. */
	public List<Result> pump(long ms) throws Exception {
		List<Result> results = new ArrayList<Result>();
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			String messages;
			while ((messages = api.retrieveJsMessages(secret, false)) != null) {
				decode(messages, results);
			}
			if (ms > 0) {
				Thread.sleep(10);
			}
		} while (System.currentTimeMillis() < end);
		return results;
	}

	/** Pumps until a result of the call comes, or ms have passed; each result is given once. */
	public Result await(String call, long ms) throws Exception {
		return until(ms, () -> {
			for (Result r : unclaimed) {
				if (r.call.equals(call)) {
					unclaimed.remove(r);
					return r;
				}
			}
			return null;
		});
	}

	/** Pumps until a javascript: call that contains text is loaded, or ms have passed. */
	public String awaitJs(String text, long ms) throws Exception {
		return until(ms, () -> JS.stream().filter(js -> js.contains(text)).findFirst().orElse(null));
	}

	/** Pumps until found gives something, or ms have passed (then null). */
	private <T> T until(long ms, Supplier<T> found) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			T t = found.get();
			if (t != null || System.currentTimeMillis() > end) {
				return t;
			}
			pump(20);
		}
	}

	/** Another app sends a new request while the activity runs. */
	public void deliver(Intent intent) {
		controller.pause();
		controller.newIntent(intent);
		controller.resume();
	}

	public boolean screenKeptOn() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Cordova's packed messages: "LEN MESSAGE" each; a message is S|F, keep flag, status, id, payload. */
	private void decode(String packed, List<Result> out) {
		int i = 0;
		while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
			int space = packed.indexOf(' ', i);
			int len = Integer.parseInt(packed.substring(i, space));
			String m = packed.substring(space + 1, space + 1 + len);
			i = space + 1 + len;
			if (m.charAt(0) == 'J') {
				continue;
			}
			boolean keep = m.charAt(1) == '1';
			int s1 = m.indexOf(' '), s2 = m.indexOf(' ', s1 + 1);
			int status = Integer.parseInt(m.substring(2, s1));
			String id = m.substring(s1 + 1, s2);
			String payload = m.substring(s2 + 1);
			char type = payload.isEmpty() ? 'N' : payload.charAt(0);
			String message = type == 's' || type == 'n' ? payload.substring(1)
					: type == 't' ? "true" : type == 'f' ? "false" : type == 'N' ? null : payload;
			Result r = new Result(calls.getOrDefault(id, id), PluginResult.Status.values()[status].name(), keep, message);
			out.add(r);
			unclaimed.add(r);
		}
	}

	/** Log lines written under the tag since index from. */
	public static List<String> logs(String tag, int from) {
		List<String> lines = new ArrayList<String>();
		List<ShadowLog.LogItem> all = ShadowLog.getLogsForTag(tag);
		for (int i = from; i < all.size(); i++) {
			lines.add(all.get(i).msg);
		}
		return lines;
	}
}
