package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 graph request (sign-in service, not rebuilt here). The "me"
 * request answers the user signed in to Session's stand-in, or null, on the main thread.
 */
public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Sends no Graph API call, unlike the SDK; the answer is Session's static user, or null when
	 * the session is closed.
	 */
	public void executeAsync() {
		final Map<String, Object> user = session.isOpened() ? Session.signedInUser() : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user == null ? null : new GraphUser() {
					@Override
					public String getId() {
						return (String) user.get("id");
					}

					@Override
					public Map<String, Object> asMap() {
						return new HashMap<String, Object>(user);
					}
				}, new Response());
			}
		});
	}
}
