package com.facebook;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt here). Nobody is
 * signed in to it unless a test's own call signs a user in with setSignedInUser.
 */
public class Session {

	private static Session activeSession;
	private static Map<String, Object> signedInUser;

	/**
	 * Starts OPENED, unlike the SDK, where a new session starts CREATED and opens only after the
	 * login flow.
	 */
	private SessionState state = SessionState.OPENED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Opens a new active session and tells the callback, as the sign-in dialog does.
	 */
	public static Session openActiveSession(StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	/**
	 * Signs a user in to the service (null signs out); the next "me" request answers that user.
	 */
	public static void setSignedInUser(String id, String email) {
		signedInUser = null;
		if (id != null) {
			signedInUser = new HashMap<String, Object>();
			signedInUser.put("id", id);
			signedInUser.put("email", email);
		}
	}

	static Map<String, Object> signedInUser() {
		return signedInUser;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
