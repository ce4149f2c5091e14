/*
 * Exercises signup, email login, Facebook login, the extra-data screen and log out against the
 * local ApiServer. Each test checks the toasts and fields on screen and also what ends up in the
 * default preferences and on the server. Server state is read back by posting forms with the base
 * class helpers, and every email, plate and nickname is made unique so tests do not collide.
 */
package me.pelberen.messanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;

import me.pelberen.messanger.user.SignupValidator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class AccountTest extends AppTestBase {

	/**
	 * Session.setSignedInUser is static state, so it is reset after each test.
	 */
	@After
	public void signOutOfFacebook() {
		Session.setSignedInUser(null, null);
	}

	/**
	 * Setting the text is enough to trigger the field validation that the tests then read through
	 * getError.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * A valid form: two equal nine-character passwords and a fresh nickname, with email and plate
	 * from the caller.
	 */
	private static void fillSignup(RegisterActivity a, String email, String kfz) {
		type(a, R.id.email, email);
		type(a, R.id.password, "password1");
		type(a, R.id.password_repeat, "password1");
		type(a, R.id.nickname, unique("nick"));
		type(a, R.id.licence_plate, kfz);
	}

	@Test
	public void signUpShowsTermsStoresLoginAndRefusesTakenEmail() throws Exception {
		final RegisterActivity a = start(RegisterActivity.class, null);
		type(a, R.id.email, "abc");
		// The email is checked as it is typed, so the error is there without any click.
		assertEquals(a.getString(R.string.validator_email_invalid), ((EditText) a.findViewById(R.id.email)).getError().toString());
		type(a, R.id.password, "password1");
		type(a, R.id.password_repeat, "password2");
		assertEquals(a.getString(R.string.validator_pwds_not_equal), ((EditText) a.findViewById(R.id.password_repeat)).getError().toString());

		a.findViewById(R.id.open_terms).performClick();
		// With an invalid form the terms are not opened; only this toast appears.
		assertEquals("Form is not valid", ShadowToast.getTextOfLatestToast());

		String email = unique("reg") + "@example.org";
		String kfz = unique("B-");
		fillSignup(a, email, kfz);
		a.findViewById(R.id.open_terms).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.agb_overlay).getVisibility());
		final WebView terms = (WebView) a.findViewById(R.id.agbs);
		waitFor(() -> shadowOf(terms).getLastLoadedUrl() != null);
		// The terms page sits next to the API: its URL is the base URL with "api/" replaced by
		// "agb_en.html".
		assertEquals(server.baseUrl().replace("api/", "agb_en.html"), shadowOf(terms).getLastLoadedUrl());

		a.findViewById(R.id.register).performClick();
		waitFor(() -> pref("hashstr") != null);
		assertEquals(kfz, pref("licence_plates"));
		assertEquals("0", pref("fb_user"));
		assertEquals(SendMsgActivity.class, nextStarted(a));
		// Logging in directly with the same email shows that the account exists on the server.
		assertEquals(0, ((Double) post("loginusr", "email", email, "pass", "password1").get("result")).intValue());

		// the same email again: the server refuses it and nothing is stored
		a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().remove("hashstr").commit();
		final RegisterActivity again = start(RegisterActivity.class, null);
		fillSignup(again, email, unique("B-"));
		again.findViewById(R.id.open_terms).performClick();
		again.findViewById(R.id.register).performClick();
		waitFor(() -> "This email address is already registered".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(pref("hashstr"));
	}

	@Test
	public void signupFormRules() {
		RegisterActivity a = start(RegisterActivity.class, null);
		fillSignup(a, "rules@example.org", "");
		type(a, R.id.nickname, "");
		// Nickname and plate are optional. A non-empty nickname needs at least 3 characters and
		// the password at least 8, so "ab" and "short" both fail.
		assertTrue("nickname and plate may stay empty", new SignupValidator(a).validateSignup());
		type(a, R.id.nickname, "ab");
		type(a, R.id.password, "short");
		type(a, R.id.password_repeat, "short");
		assertFalse(new SignupValidator(a).validateSignup());
		assertEquals(a.getString(R.string.validator_min_char, 3), ((EditText) a.findViewById(R.id.nickname)).getError().toString());
		assertEquals(a.getString(R.string.validator_min_char, 8), ((EditText) a.findViewById(R.id.password)).getError().toString());
	}

	@Test
	public void emailLoginStoresAccountOrToastsWrongPassword() throws Exception {
		Map<String, Object> account = signup("anna", unique("HH-"));
		LoginActivity a = start(LoginActivity.class, null);
		type(a, R.id.email, (String) account.get("email"));
		type(a, R.id.password, "wrong-password");
		a.findViewById(R.id.login).performClick();
		// A wrong password leaves the preferences untouched; only the server's text is shown.
		waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(pref("hashstr"));

		type(a, R.id.password, "password1");
		a.findViewById(R.id.login).performClick();
		waitFor(() -> pref("hashstr") != null);
		assertEquals(account.get("hashstr"), pref("hashstr"));
		assertEquals(account.get("kfz"), pref("licence_plates"));
		assertEquals("anna", pref("nickname"));
		assertEquals(SendMsgActivity.class, nextStarted(a));
	}

	@Test
	public void facebookLoginOpensExtraDataScreenForNewUserAndSendScreenForKnownOne() throws Exception {
		LoginActivity a = start(LoginActivity.class, null);
		a.findViewById(R.id.authButton).performClick();
		// Runs pending main-thread tasks so that any reaction to the click has happened. With no
		// signed-in user the button stays and no screen starts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.authButton).getVisibility());
		assertNull(nextStarted(a));

		String fbId = unique("fb");
		Session.setSignedInUser(fbId, fbId + "@example.org");
		final LoginActivity first = start(LoginActivity.class, null);
		first.findViewById(R.id.authButton).performClick();
		waitFor(() -> pref("hashstr") != null);
		// An unknown Facebook user gets a new account. fb_user then holds the Facebook id, and the
		// extra-data screen follows.
		assertEquals(fbId, pref("fb_user"));
		assertEquals(FbAdditionalActivity.class, nextStarted(first));

		Map<String, Object> known = signup("bert", unique("M-"));
		// A new Facebook id with a known email lands in the existing account, shown by the
		// identical hashstr and nickname.
		Session.setSignedInUser(unique("fb"), (String) known.get("email"));
		LoginActivity second = start(LoginActivity.class, null);
		second.findViewById(R.id.authButton).performClick();
		waitFor(() -> known.get("hashstr").equals(pref("hashstr")));
		assertEquals("bert", pref("nickname"));
		assertEquals(SendMsgActivity.class, nextStarted(second));
	}

	@Test
	public void extraDataGoesToServerAndPreferences() throws Exception {
		Map<String, Object> account = signup("", "");
		logIn(account);
		FbAdditionalActivity a = start(FbAdditionalActivity.class, null);
		String kfz = unique("K-");
		type(a, R.id.nickname, "carla");
		type(a, R.id.licence_plate, kfz);
		a.findViewById(R.id.next).performClick();
		waitFor(() -> kfz.equals(pref("licence_plates")));
		assertEquals("carla", pref("nickname"));
		assertEquals(SendMsgActivity.class, nextStarted(a));
		// A fresh login returns the plate, so it was saved on the server.
		assertEquals(kfz, post("loginusr", "email", (String) account.get("email"), "pass", "password1").get("kfz"));
	}

	@Test
	public void logOutPlainAndFacebook() throws Exception {
		logIn(signup("dora", unique("D-")));
		SendMsgActivity a = start(SendMsgActivity.class, null);
		// A plain logout clears the login at once, so no waiting is needed.
		shadowOf(a).clickMenuItem(R.id.log_out);
		assertNull(pref("hashstr"));
		assertEquals(LoginActivity.class, nextStarted(a));

		logIn(signup("emil", unique("E-")));
		// An fb_user other than "0" marks a Facebook login. Its logout also closes the open
		// session and finishes asynchronously.
		a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().putString("fb_user", "4711").commit();
		Session.openActiveSession((session, state, e) -> { });
		final SendMsgActivity fb = start(SendMsgActivity.class, null);
		shadowOf(fb).clickMenuItem(R.id.log_out);
		waitFor(() -> pref("fb_user") == null && pref("hashstr") == null);
		assertFalse(Session.getActiveSession().isOpened());
		// peek waits without consuming the intent, so nextStarted can still check it.
		waitFor(() -> shadowOf(fb).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class, nextStarted(fb));
	}
}
