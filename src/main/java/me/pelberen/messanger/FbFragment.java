/*
 * Fragment that drives a Facebook login and turns it into an app session. The login button's
 * status callback reacts once an open session appears. It then fetches the Facebook user and posts
 * email, user id and language to the facebookLogin endpoint. On result 0 the returned user id,
 * hashstr, nickname and licence plate are stored and the next screen opens: FbAdditionalActivity
 * when both profile fields are missing, otherwise SendMsgActivity. A rejected or failed login
 * calls disconnectFacebookAccount, which closes the session and removes the stored hashstr and
 * user id. The logged-in base activities check those values, so the user counts as logged out
 * afterwards.
 */
package me.pelberen.messanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.response.LoginResponse;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;

public class FbFragment extends Fragment {

	private static final String TAG = "FACEBOOK";
	private Activity mActivity;
	private ProgressDialog progress;
	private boolean openSessionTreshold = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach runs before onCreate, so this dialog replaces the one made in onAttach and is
		// the one the later callbacks show and dismiss.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.progress_dialog_text));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		progress = new ProgressDialog(mActivity);
		progress.setMessage(getString(R.string.progress_dialog_text));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fb_login, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LoginButton authButton = (LoginButton) getView().findViewById(
				R.id.authButton);
		// Email is requested because it is sent to the server as a login field.
		authButton.setReadPermissions(Arrays.asList("basic_info", "email"));

		authButton.setSessionStatusCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// The callback fires on every session state change. Hiding the button right away
				// makes later calls for the same open session fail this check, so the login
				// request goes out only once per visible button.
				if (session.isOpened()
						&& mActivity.findViewById(R.id.authButton)
								.getVisibility() == View.VISIBLE) {
					openSessionTreshold = true;
					progress.show();
					mActivity.findViewById(R.id.authButton).setVisibility(
							View.INVISIBLE);
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								private String fbUserId;

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// With no user returned, the button comes back and the dialog
									// closes, so the user can try again.
									if (user != null) {
										Log.i(TAG, "User ID " + user.getId());
										RequestQueue rq = PelberenQueue
												.getRequestQueue();

										SharedPreferences settings = PreferenceManager
												.getDefaultSharedPreferences(mActivity);

										Map<String, String> params = new HashMap<String, String>();
										params.put("email", user.asMap()
												.get("email").toString());
										params.put("fb_user", user.getId());
										params.put("lang", settings.getString(
												"language_pref", "de"));

										// Kept in the callback object so the success listener can
										// store the Facebook id next to the server's data.
										fbUserId = user.getId();
										GsonRequest<LoginResponse> gReq = PelberenWS
												.facebookLogin(
														loginSuccessListener(),
														loginErrorListener(),
														params);
										rq.add(gReq);

									} else {
										mActivity.findViewById(R.id.authButton)
												.setVisibility(View.VISIBLE);
										progress.dismiss();
									}

								}

								private com.android.volley.Response.Listener<LoginResponse> loginSuccessListener() {
									return new com.android.volley.Response.Listener<LoginResponse>() {
										@Override
										public void onResponse(
												LoginResponse response) {
											progress.dismiss();
											// Every field the server returns is saved, even null
											// profile values, before the next screen is chosen.
											if (response.getResult() == 0) {
												// save data, user is logged,
												// switch to send activity
												SharedPreferences settings = PreferenceManager
														.getDefaultSharedPreferences(mActivity);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putInt(
														getString(R.string.pref_user_id),
														response.getUserId());
												editor.putString(
														getString(R.string.pref_hashstr),
														response.getHashstr());
												editor.putString(
														getString(R.string.pref_nickname),
														response.getNickname());
												editor.putString(
														getString(R.string.pref_licence_plates),
														response.getKfz());
												editor.putString(
														getString(R.string.pref_fb_user),
														fbUserId);
												editor.commit();
												
												// SendMsgActivity is the default target; it is
												// swapped only when both nickname and licence plate
												// are null, so one present value is enough to skip
												// the extra form.
												Intent intent = new Intent(
														mActivity,
														SendMsgActivity.class);
												// if its first signup, additional data are missing
												if (response.getNickname() == null	&& response.getKfz() == null){
													intent = new Intent(
															mActivity,
															FbAdditionalActivity.class);
												}
												startActivity(intent);
											} else {
												// A rejected login also drops the Facebook session
												// and stored credentials, so no half-finished login
												// is left behind.
												disconnectFacebookAccount();
												Toast.makeText(
														mActivity,
														response.getErrorMsg(),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									};
								}

								private com.android.volley.Response.ErrorListener loginErrorListener() {
									return new com.android.volley.Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError error) {
											progress.dismiss();
											// The dialog dismissed just above is shown again by
											// disconnectFacebookAccount until its background work
											// ends.
											disconnectFacebookAccount();
											Toast.makeText(mActivity,
													error.getMessage(),
													Toast.LENGTH_LONG).show();
										}
									};
								}

							}).executeAsync();
				}
			}
		});
	}

	/**
	 * Closes the active Facebook session and removes the stored login data
	 */
	public void disconnectFacebookAccount() {
		// The dialog stays up until onPostExecute, which runs on the main thread after the session
		// is closed and the preferences are written.
		progress.show();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// With no active session, only the stored credentials are cleared.
				if (Session.getActiveSession() != null)
					Session.getActiveSession()
							.closeAndClearTokenInformation();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(mActivity);
				SharedPreferences.Editor editor = settings.edit();
				// Only hashstr and user id are removed; nickname, licence plate and Facebook id
				// stay in the preferences. An absent hashstr is what sends the logged-in screens
				// back to LoginActivity.
				editor.remove(mActivity.getString(R.string.pref_hashstr));
				editor.remove(mActivity.getString(R.string.pref_user_id));
				editor.commit();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progress.dismiss();
			}

		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still showing is cancelled so it does not outlive the fragment.
		if (progress != null && progress.isShowing())
			progress.cancel();
	}
}
