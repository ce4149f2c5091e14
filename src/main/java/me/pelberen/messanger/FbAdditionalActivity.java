/*
 * Collects a nickname and licence plate to finish a signup, opening as a logged-in screen. next
 * checks the form with SignupValidator and then sends both values with the default session fields
 * to the nickname/licence-plate endpoint, showing a progress dialog meanwhile. On result 0 the
 * values are saved to the preferences and SendMsgActivity opens; any other result, or a request
 * failure, closes the dialog and shows a toast.
 */
package me.pelberen.messanger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import me.pelberen.messanger.response.NicknameLicencePlateResponse;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.user.SignupValidator;

public class FbAdditionalActivity extends BaseLoggedActivity {
	
	private ProgressDialog progress;
	/**
	 * These hold exactly what was sent, so the success listener saves the same values the server
	 * accepted rather than reading the fields again.
	 */
	private String nickname;
	private String kfz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_additional);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_dialog_text));

	}
	
	/**
	 * Takes a View so it can be bound as a click handler. Nothing is sent unless the validator
	 * passes.
	 */
	public void next (View view){
		SignupValidator validator = new SignupValidator(this);
		if (validator.validateNicknameAndLicencePlate()){
			progress.show();
			nickname = ((EditText) findViewById(R.id.nickname)).getText().toString();
			kfz = ((EditText) findViewById(R.id.licence_plate)).getText().toString();
			// Starts from the shared hashstr, sender and lang fields and adds the two form values.
			Map<String, String> params = this.getDefaultSendParams();
			params.put("nickname", nickname);
			params.put("kfz", kfz);
			RequestQueue rq = PelberenQueue.getRequestQueue();
			GsonRequest<NicknameLicencePlateResponse> gReq = PelberenWS.nicknameLicencePlate(successListener(), errorListener(), params);
			rq.add(gReq);
		} else {
			Toast.makeText(this, "Form is not valid", Toast.LENGTH_SHORT).show();
		}
	}
	
	private Response.Listener<NicknameLicencePlateResponse> successListener() {
		return new Response.Listener<NicknameLicencePlateResponse>() {
			@Override
			public void onResponse(NicknameLicencePlateResponse response) {
				progress.dismiss();
				// The dialog is dismissed before branching, so it closes on both the accepted and
				// the rejected path.
				if (response.getResult() == 0) {
					// save data, user is logged, switch to send activity
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getString(R.string.pref_nickname), nickname);
					editor.putString(getString(R.string.pref_licence_plates), kfz);
					editor.commit();
					
					Intent intent = new Intent(getApplicationContext(), SendMsgActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), response.getErrorMsg(), Toast.LENGTH_LONG).show();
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
}
