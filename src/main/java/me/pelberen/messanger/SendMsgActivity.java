/*
 * Sends a message to a licence plate and, for a logged-in user, registers the device for push.
 * sendMsg lets SendMsgValidator check the form and build the params, then posts them through the
 * shared Volley queue; a progress dialog shows until one of the listeners dismisses it.
 * registerPush gets a push id off the main thread and posts it to the server together with the
 * default send params.
 */
package me.pelberen.messanger;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;

import me.pelberen.messanger.response.GcmRegisterResponse;
import me.pelberen.messanger.response.SendMsgResponse;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.sendmsg.SendMsgValidator;

/**
 * Start screen: writes a message to a licence plate. Logged in, it registers the device for push
 * messages.
 */
public class SendMsgActivity extends BaseLoggedActivity {

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_msg);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_dialog_text));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty hashstr in the preferences means a user is logged in. Without one, no push
		// id is requested.
		if (!settings.getString(getString(R.string.pref_hashstr), "").isEmpty()) {
			registerPush();
		}
	}

	public void sendMsg(View view) {
		SendMsgValidator validator = new SendMsgValidator(this);
		// An invalid form sends nothing and shows no dialog; the validator marks the faulty fields
		// itself.
		if (validator.validate()) {
			progress.show();
			RequestQueue rq = PelberenQueue.getRequestQueue();
			GsonRequest<SendMsgResponse> gReq = PelberenWS.sendMsg(sendSuccessListener(), errorListener(), validator.getParams());
			rq.add(gReq);
		}
	}

	private Response.Listener<SendMsgResponse> sendSuccessListener() {
		return new Response.Listener<SendMsgResponse>() {
			@Override
			public void onResponse(SendMsgResponse response) {
				progress.dismiss();
				if (response.getResult() == 0) {
					((EditText) findViewById(R.id.msg)).setText("");
					Toast.makeText(SendMsgActivity.this, R.string.msg_sent, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SendMsgActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progress.dismiss();
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * The push service must not be asked on the main thread; its id then goes to the server.
	 */
	private void registerPush() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(getApplicationContext()).register(getString(R.string.gcm_sender_id));
				} catch (IOException e) {
					// An IOException yields null, and then onPostExecute sends nothing.
					// Registration is tried again the next time this screen is created.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String regId) {
				if (regId != null) {
					Map<String, String> params = getDefaultSendParams();
					params.put("regid", regId);
					GsonRequest<GcmRegisterResponse> gReq = PelberenWS.gcmRegister(new Response.Listener<GcmRegisterResponse>() {
						@Override
						public void onResponse(GcmRegisterResponse response) {
							// Success is silent; only a refusal by the server is shown.
							if (response.getResult() != 0) {
								Toast.makeText(SendMsgActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
							}
						}
					}, errorListener(), params);
					PelberenQueue.getRequestQueue().add(gReq);
				}
			}
		}.execute();
	}
}
