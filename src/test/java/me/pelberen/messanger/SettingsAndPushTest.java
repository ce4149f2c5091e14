/*
 * Runs the settings screen and push handling end to end under Robolectric. The first test edits
 * plate and nickname through the preference widgets. A free value must reach both the server and
 * the stored preferences, while a taken one is refused with a toast and changes neither. It then
 * switches language and logs out last, because the earlier edits need the stored login. The second
 * test waits for the app to register a push id, then drives the receiver and intent service by
 * hand and checks where each notification leads.
 */
package me.pelberen.messanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import me.pelberen.messanger.preferences.PrefsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SettingsAndPushTest extends AppTestBase {

	/**
	 * Opens settings the way a user does, through the send screen's settings menu item, then
	 * starts the intent that click queued; the fragment returned is the one placed in the
	 * activity's content view.
	 */
	private static PrefsActivity.PrefsFragment openSettings() {
		SendMsgActivity send = start(SendMsgActivity.class, null);
		shadowOf(send).clickMenuItem(R.id.settings);
		PrefsActivity a = start(PrefsActivity.class, shadowOf(send).getNextStartedActivity());
		return (PrefsActivity.PrefsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsChangeNicknamePlateLanguageAndLogOut() throws Exception {
		Map<String, Object> anna = signup(unique("anna"), unique("A-"));
		// bert exists only to hold a nickname and plate that anna's changes must collide with.
		Map<String, Object> bert = signup(unique("bert"), unique("B-"));
		logIn(anna);
		final PrefsActivity.PrefsFragment f = openSettings();
		final String kfz = unique("K-");
		((EditTextPreference) f.findPreference("licence_plates")).setText(kfz);
		waitFor(() -> kfz.equals(f.findPreference("licence_plates").getTitle()));
		// A fresh login with anna's password returns the account's kfz, which proves the server
		// stored the new plate and not only the preference.
		assertEquals(kfz, post("loginusr", "email", (String) anna.get("email"), "pass", "password1").get("kfz"));
		((EditTextPreference) f.findPreference("licence_plates")).setText((String) bert.get("kfz"));
		// The refusal arrives as a toast with the server's error text, and the stored plate stays
		// the one set just before.
		waitFor(() -> "This licence plate is already registered".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(kfz, pref("licence_plates"));

		final String nickname = unique("nick");
		((EditTextPreference) f.findPreference("nickname")).setText(nickname);
		waitFor(() -> nickname.equals(f.findPreference("nickname").getTitle()));
		assertEquals(nickname, pref("nickname"));

		((EditTextPreference) f.findPreference("nickname")).setText((String) bert.get("nickname"));
		waitFor(() -> "This nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(nickname, f.findPreference("nickname").getTitle());
		assertEquals(nickname, pref("nickname"));

		((ListPreference) f.findPreference("language_pref")).setValue("de");
		// Picking German finishes the screen and queues its restart; the German title on the
		// restarted screen shows the new language is applied.
		assertTrue(f.getActivity().isFinishing());
		PrefsActivity restarted = start(PrefsActivity.class, shadowOf(f.getActivity()).getNextStartedActivity());
		assertEquals("Sprache", ((PrefsActivity.PrefsFragment) restarted.getFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference("language_pref").getTitle());

		Preference logout = f.findPreference("logout");
		// The logout entry's listener is called directly; it must clear the stored hashstr and
		// start the login screen.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		assertNull(pref("hashstr"));
		assertEquals(LoginActivity.class, nextStarted(f.getActivity()));
		// logged out, the screen opens without the logged-in entries
		assertNull(((PrefsActivity.PrefsFragment) start(PrefsActivity.class, null).getFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference("logout"));
	}

	@Test
	public void registersForPushAndNotifiesIncomingMessages() throws Exception {
		final Map<String, Object> anna = signup(unique("anna"), unique("A-"));
		logIn(anna);
		start(SendMsgActivity.class, null);
		// Nothing here asks for push registration, so starting the send screen while logged in
		// must do it. user_id is a Double, as Gson reads numbers in an untyped map, so it is
		// narrowed for the lookup.
		waitFor(() -> server.pushId(((Double) anna.get("user_id")).intValue()) != null);

		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("thread_id", "12")
				.putExtra("thread_type", "kfz").putExtra("message", "Your lights are on");
		app.sendBroadcast(push);
		// Idling the main looper lets the receiver handle the broadcast. Robolectric only records
		// the service it starts, so the test runs GcmIntentService with that intent itself.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf((android.app.Application) app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(KfzDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail screen's item id joins thread id and thread type, so 12 and kfz give 12kfz.
		assertEquals("12kfz", open.getStringExtra("item_id"));

		// A send_error message built from the same push posts under the same notification id, and
		// that notification leads to the send screen instead.
		Intent error = new Intent(push).putExtra("message_type", "send_error");
		Robolectric.buildIntentService(GcmIntentService.class, error).create().handleIntent();
		n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(SendMsgActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
