/*
 * Builds Volley POST requests for each endpoint of the messenger API and, through loadInbox, runs
 * the inbox fetch end to end. The static factories pair an endpoint path under BASE_URL with its
 * response class and the caller's listeners and params; they neither enqueue nor touch the
 * Activity. The instance side holds an Activity for preferences, strings and toasts: loadInbox
 * builds default params from stored preferences, enqueues the request on PelberenQueue's queue,
 * and on success merges both thread lists into Conversations, refreshes the adapter and optionally
 * shows a thread starter.
 */
package me.pelberen.messanger.restful;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.INotifyAdapter;
import me.pelberen.messanger.R;
import me.pelberen.messanger.conversation.Conversations;
import me.pelberen.messanger.response.AgbResponse;
import me.pelberen.messanger.response.CheckNewResponse;
import me.pelberen.messanger.response.DelConversationResponse;
import me.pelberen.messanger.response.DelMsgResponse;
import me.pelberen.messanger.response.GcmRegisterResponse;
import me.pelberen.messanger.response.InboxResponse;
import me.pelberen.messanger.response.LoginResponse;
import me.pelberen.messanger.response.NicknameLicencePlateResponse;
import me.pelberen.messanger.response.NicknameRegResponse;
import me.pelberen.messanger.response.ReadMsgResponse;
import me.pelberen.messanger.response.ReplyResponse;
import me.pelberen.messanger.response.SendMsgResponse;
import me.pelberen.messanger.response.SignupResponse;
import me.pelberen.messanger.response.StarterResponse;

/**
 * Holds no per-request state beyond the Activity, so one instance can serve several loadInbox
 * calls.
 */
public class PelberenWS {

	// The API base URL; the system property "pelberen.api" points it at another server.
	private static final String BASE_URL = System.getProperty("pelberen.api", "https://www.plate-chat.example/kfz/api/");

	/**
	 * Used as the Context for SharedPreferences, string resources and toasts; the inbox listeners
	 * reach it through this instance.
	 */
	private Activity activity;

	public PelberenWS(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each factory only builds the request. The caller must add it to PelberenQueue's queue, and the
	 * params map is sent as the POST body.
	 */
	public static GsonRequest<StarterResponse> getStarter(
			Response.Listener<StarterResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		// Every factory has this shape; only the path and the response class differ, and the class
		// given decides which fields the reply JSON can fill.
		return new GsonRequest<StarterResponse>(Method.POST, BASE_URL + "t_starter.php",
				StarterResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<AgbResponse> getAgbs(
			Response.Listener<AgbResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<AgbResponse>(Method.POST, BASE_URL + "agb.php",
				AgbResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<NicknameLicencePlateResponse> nicknameLicencePlate(
			Response.Listener<NicknameLicencePlateResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<NicknameLicencePlateResponse>(Method.POST,
				BASE_URL + "kfznick.php", NicknameLicencePlateResponse.class,
				listener, errorListener, params);
	}

	public static GsonRequest<SignupResponse> signup(
			Response.Listener<SignupResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<SignupResponse>(Method.POST, BASE_URL
				+ "signup.php", SignupResponse.class, listener, errorListener,
				params);
	}

	public static GsonRequest<LoginResponse> login(
			Response.Listener<LoginResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<LoginResponse>(Method.POST, BASE_URL
				+ "loginusr.php", LoginResponse.class, listener, errorListener,
				params);
	}

	/**
	 * Parsed into LoginResponse like login, so the same hashstr, kfz, nickname and user_id keys
	 * are read from either endpoint.
	 */
	public static GsonRequest<LoginResponse> facebookLogin(
			Response.Listener<LoginResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<LoginResponse>(Method.POST, BASE_URL
				+ "fb_login.php", LoginResponse.class, listener, errorListener,
				params);
	}

	public static GsonRequest<SendMsgResponse> sendMsg(
			Response.Listener<SendMsgResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<SendMsgResponse>(Method.POST, BASE_URL
				+ "sendmsg.php", SendMsgResponse.class, listener,
				errorListener, params);
	}

    public static GsonRequest<CheckNewResponse> checkNewMsg(
            Response.Listener<CheckNewResponse> listener,
            Response.ErrorListener errorListener, Map<String, String> params) {
        return new GsonRequest<CheckNewResponse>(Method.POST, BASE_URL
                + "checknew.php", CheckNewResponse.class, listener,
                errorListener, params);
    }


	public static GsonRequest<NicknameRegResponse> nicknameRegister(
			Response.Listener<NicknameRegResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<NicknameRegResponse>(Method.POST, BASE_URL
				+ "nicknamereg.php", NicknameRegResponse.class, listener,
				errorListener, params);
	}

	public static GsonRequest<InboxResponse> getInbox(Response.Listener<InboxResponse> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		// Diamond inference takes InboxResponse from the declared return type.
		return new GsonRequest<>(Method.POST, BASE_URL + "inbox.php", InboxResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<GcmRegisterResponse> gcmRegister(Response.Listener<GcmRegisterResponse> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<>(Method.POST, BASE_URL + "register_gcm.php", GcmRegisterResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<ReplyResponse> reply(Response.Listener<ReplyResponse> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<>(Method.POST, BASE_URL + "replymsg.php", ReplyResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<DelMsgResponse> delMsg(Response.Listener<DelMsgResponse> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<>(Method.POST, BASE_URL + "delmsg.php", DelMsgResponse.class, listener, errorListener, params);
	}

	public static GsonRequest<DelConversationResponse> delConversation(
			Response.Listener<DelConversationResponse> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<DelConversationResponse>(Method.POST, BASE_URL
				+ "delall.php", DelConversationResponse.class, listener,
				errorListener, params);
	}

	public static GsonRequest<ReadMsgResponse> readMsg(Response.Listener<ReadMsgResponse> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		return new GsonRequest<>(Method.POST, BASE_URL + "readmsg.php", ReadMsgResponse.class, listener, errorListener, params);
	}

	public void loadInbox(INotifyAdapter adapter) {
		// Passes no TextView and no thread id, so the success path skips the thread starter
		// lookup.
		this.loadInbox(adapter, null, null);
	}

	/**
	 * Requires PelberenQueue.init to have run, otherwise getRequestQueue throws
	 * IllegalStateException.
	 */
	public void loadInbox(INotifyAdapter adapter, TextView cStarter, String threadId) {
		// Fetched first, so an uninitialized queue throws before any preferences are read or a
		// request is built.
		final RequestQueue rq = PelberenQueue.getRequestQueue();

		// Params are read from stored preferences on every call, so a changed hashstr or user id
		// takes effect on the next load.
		GsonRequest<InboxResponse> gReq = PelberenWS.getInbox(
					inboxSuccessListener(adapter, cStarter, threadId),
					inboxErrorListener(), getDefaultSendParams());

			// Volley runs the request asynchronously and calls one of the two listeners later;
			// loadInbox returns without waiting.
			rq.add(gReq);
	}

	private Response.Listener<InboxResponse> inboxSuccessListener(final INotifyAdapter adapter, final TextView cStarter, final String threadId) {
		return new Response.Listener<InboxResponse>() {
			@Override
			public void onResponse(InboxResponse response) {
				// A result of 0 counts as success here; any other value shows the server's error
				// message as a long toast.
				if (response.getResult() == 0) {
					// Both lists go into the shared Conversations singleton before the adapter is
					// notified, so the adapter sees the merged threads.
					Conversations.INSTANCE.addThreads(response.getKfz(), response.getNonkfz());
					adapter.notifyAdapter();
					if (cStarter != null) {
						// Relies on threadId being a key of the map that addThreads has just
						// updated; that thread's starter text replaces the TextView's text.
						cStarter.setText(Conversations.INSTANCE.getConversationsMap().get(threadId).getThreadStarter());
					}
				}
				else {
					Toast.makeText(activity, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener inboxErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures reported by Volley arrive here; the error's message is shown in a short
				// toast, unlike the long toast used for a nonzero result.
				Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Builds a fresh HashMap on each call, holding only hashstr, sender and lang.
	 */
	protected Map<String, String> getDefaultSendParams(){
		Map<String, String> params = new HashMap<>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing stored hash is sent as an empty string rather than omitted.
		params.put(IDefaultSendParams.HASH_PARAM, prefs.getString(activity.getString(R.string.pref_hashstr), ""));
		// The stored int user id is sent as text: 42 becomes "42", and a missing id becomes "-1".
		params.put(IDefaultSendParams.SENDER_PARAM, String.valueOf(prefs.getInt(activity.getString(R.string.pref_user_id), -1)));
		// Language comes from the literal key language_pref, unlike the other two keys taken from
		// string resources, and falls back to de.
		params.put(IDefaultSendParams.LANG_PARAM, prefs.getString("language_pref", "de"));
		return params;
	}
}
