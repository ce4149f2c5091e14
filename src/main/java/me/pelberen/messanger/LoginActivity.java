/*
 * Logs a user in with email and password. login posts both fields plus the stored language through
 * the shared Volley queue while a progress dialog shows, and both listeners dismiss that dialog.
 * On success the account data goes into the default preferences before SendMsgActivity starts.
 */
package me.pelberen.messanger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.response.LoginResponse;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.user.ISignupInput;

/**
 * Login screen: email and password, the Facebook login fragment, and the way to the signup
 * screen.
 */
public class LoginActivity extends FragmentActivity {

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_dialog_text));
	}

	public void login(View view) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put(ISignupInput.EMAIL_PARAM, ((EditText) findViewById(R.id.email)).getText().toString());
		params.put(ISignupInput.PASSWORD_PARAM, ((EditText) findViewById(R.id.password)).getText().toString());
		// Falls back to "de" when no language has been stored yet.
		params.put(ISignupInput.LANG_PARAM, settings.getString("language_pref", "de"));

		progress.show();
		RequestQueue rq = PelberenQueue.getRequestQueue();
		GsonRequest<LoginResponse> gReq = PelberenWS.login(loginSuccessListener(), loginErrorListener(), params);
		rq.add(gReq);
	}

	public void openRegister(View view) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	private Response.Listener<LoginResponse> loginSuccessListener() {
		return new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				progress.dismiss();
				// Result 0 is success. Any other result shows the server's text and stores
				// nothing.
				if (response.getResult() == 0) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(getString(R.string.pref_user_id), response.getUserId());
					editor.putString(getString(R.string.pref_hashstr), response.getHashstr());
					editor.putString(getString(R.string.pref_nickname), response.getNickname());
					editor.putString(getString(R.string.pref_licence_plates), response.getKfz());
					// "0" marks a plain email login. A Facebook login stores the Facebook user id
					// here instead, and log out behaves differently for it.
					editor.putString(getString(R.string.pref_fb_user), "0");
					// commit writes synchronously, so the next screen, which reads the login from
					// these preferences, already sees it.
					editor.commit();

					// This screen is not finished, so Back from the start screen returns here.
					startActivity(new Intent(LoginActivity.this, SendMsgActivity.class));
				} else {
					Toast.makeText(LoginActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener loginErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progress.dismiss();
				// Network and parse failures land here, and Volley's message is the only feedback.
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		};
	}
}
