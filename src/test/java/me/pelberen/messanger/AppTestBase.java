/*
 * Shared base for the Robolectric tests. The static initializer starts one ApiServer on a free
 * port for the whole run and puts its URL in the pelberen.api system property before any activity
 * is built. The helpers post forms to that server directly, seed or read the app's default
 * preferences, and drive activities.
 */
package me.pelberen.messanger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Starts the API stand-in once and points the app at it; helpers to wait for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static ApiServer server;
	private static int counter;

	static {
		try {
			// Port 0 lets the system choose a free port.
			server = ApiServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("pelberen.api", server.baseUrl());
	}

	/** A name no other test uses. */
	static String unique(String prefix) {
		// The last five digits of nanoTime plus a rising counter. With nanoTime ending in 12345
		// and the counter reaching 7, unique("B-") gives "B-123457".
		return prefix + System.nanoTime() % 100000 + (++counter);
	}

	/** Runs the main looper until the condition holds (Volley answers arrive from its threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			// Idling on the fake clock runs callbacks already posted to the main looper, and the
			// real sleep gives Volley's threads time to answer. 500 rounds of 20 ms allow about
			// ten seconds before the test fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static String pref(String key) {
		// Returns null for a missing key, so tests can assert that nothing was stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** Posts a form straight to the API stand-in, as another device would. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> post(String endpoint, String... keyValues) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint + ".php").openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			// keyValues alternate key and value, and only values are URL-encoded. The pair "a", "b
			// c" becomes "a=b+c".
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// Gson reads JSON numbers into a raw Map as Double, which is why callers cast ids and
		// counts to Double.
		return new Gson().fromJson(new InputStreamReader(c.getInputStream(), "UTF-8"), Map.class);
	}

	/** Posts a form as a logged-in account. */
	static Map<String, Object> as(Map<String, Object> account, String endpoint, String... keyValues) throws Exception {
		String[] all = new String[keyValues.length + 6];
		// Prepends three pairs, so the array grows by six. A user_id of 12.0 from Gson is sent as
		// "12".
		System.arraycopy(new String[] {"hashstr", (String) account.get("hashstr"), "sender",
				String.valueOf(((Double) account.get("user_id")).intValue()), "lang", "en"}, 0, all, 0, 6);
		System.arraycopy(keyValues, 0, all, 6, keyValues.length);
		return post(endpoint, all);
	}

	/** Signs up a new account with the stand-in; its answer, with "email" added. */
	static Map<String, Object> signup(String nickname, String kfz) throws Exception {
		String email = unique("user") + "@example.org";
		// Every account gets the password "password1", which the tests use to log in later.
		Map<String, Object> account = post("signup", "email", email, "pass", "password1", "nickname", nickname, "kfz", kfz, "fb_user", "0", "lang", "de");
		account.put("email", email);
		return account;
	}

	/** Stores an account's login in the preferences, as a login does. */
	static void logIn(Map<String, Object> account) {
		Context app = RuntimeEnvironment.getApplication();
		// Writes the same keys the login screen writes after a successful email login.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_user_id), ((Double) account.get("user_id")).intValue())
				.putString(app.getString(R.string.pref_hashstr), (String) account.get("hashstr"))
				.putString(app.getString(R.string.pref_nickname), (String) account.get("nickname"))
				.putString(app.getString(R.string.pref_licence_plates), (String) account.get("kfz"))
				.putString(app.getString(R.string.pref_fb_user), "0").commit();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume, so the requests made in
		// onCreate are already queued.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static Class<?> nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// screen that was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			return Class.forName(next.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
