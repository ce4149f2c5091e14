/*
 * Drives account sign-up. onCreate attaches a SignupValidator to each input field.
 * openRegisterMask validates the form, sets the register flag, fetches the AGB page and shows the
 * agb_overlay. register hides the overlay, validates again and posts the signup request. Both
 * requests go through the shared PelberenQueue behind one progress dialog, and a successful signup
 * stores the returned user id and hash string with the typed nickname and licence plate in default
 * shared preferences, then opens SendMsgActivity.
 */
package me.pelberen.messanger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.response.AgbResponse;
import me.pelberen.messanger.response.SignupResponse;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.user.ESignupValidatorType;
import me.pelberen.messanger.user.SignupValidator;

public class RegisterActivity extends BaseActivity {

	/**
	 * Created once in onCreate and used for both the signup and the AGB request; each listener
	 * dismisses it.
	 */
	private ProgressDialog progress;
	/**
	 * Copied from the form when the signup is sent, so the success listener stores the submitted
	 * values even if the fields change while the request is pending.
	 */
	private String nickname;
	private String kfz;
	/**
	 * Looked up and shown in openRegisterMask, then hidden again by closeDialog.
	 */
	private LinearLayout agbOverlay;
	/**
	 * Set only after the form passes validation in openRegisterMask; chooseActivity does nothing
	 * while it is false.
	 */
	private boolean register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		register = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		EditText email = (EditText) findViewById(R.id.email);
		EditText password = (EditText) findViewById(R.id.password);
		EditText passwordRepeat = (EditText) findViewById(R.id.password_repeat);
		EditText nickname = (EditText) findViewById(R.id.nickname);
		EditText licence_plate = (EditText) findViewById(R.id.licence_plate);
		// Each field gets its own validator listener; the password and repeat listeners are each
		// also given the other field.
		email.addTextChangedListener(new SignupValidator(this, email, false, 3, 50,
				ESignupValidatorType.EMAIL));
		password.addTextChangedListener(new SignupValidator(this, password,
				passwordRepeat, false, 8, 50, ESignupValidatorType.PASSWORD));
		passwordRepeat.addTextChangedListener(new SignupValidator(this,
				passwordRepeat, password, false, 8, 50,
				ESignupValidatorType.PASSWORD));
		nickname.addTextChangedListener(new SignupValidator(this, nickname, true, 3, 50,
				ESignupValidatorType.TEXT));
		licence_plate.addTextChangedListener(new SignupValidator(this, licence_plate, true, 3, 50,
				ESignupValidatorType.TEXT));

		// Only the message is set, so the dialog shows the same text for signup and for loading
		// the AGB page.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_dialog_text));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Click handler: hides the overlay first, then validates the whole form with a fresh
	 * SignupValidator; only a valid form is sent, using that validator's params as the request
	 * parameters.
	 */
	public void register(View view){

        closeDialog(view);

		SignupValidator validator = new SignupValidator(this);
		if (validator.validateSignup()) {
			progress.show();
			nickname = ((EditText) findViewById(R.id.nickname)).getText().toString();
			kfz = ((EditText) findViewById(R.id.licence_plate)).getText().toString();
			RequestQueue rq = PelberenQueue.getRequestQueue();
			GsonRequest<SignupResponse> gReq = PelberenWS.signup(signupSuccessListener(), signupErrorListener(), validator.getParams());
			rq.add(gReq);
		} else {
			Toast.makeText(this, "Form is not valid", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks for the AGB link in the language stored under language_pref, or "de" when none is
	 * stored; failures go to the signup error listener, which also dismisses the dialog and shows
	 * a toast.
	 */
	private void loadAGBs(){
		progress.show();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Map<String, String> params = new HashMap<String, String>();
		params.put("getagb", "agb");
		params.put("lang", settings.getString("language_pref", "de"));
		
		RequestQueue rq = PelberenQueue.getRequestQueue();
		GsonRequest<AgbResponse> gReq = PelberenWS.getAgbs(agbSuccessListener(), signupErrorListener(), params);
		rq.add(gReq);
	}
	private Response.Listener<AgbResponse> agbSuccessListener() {
		return new Response.Listener<AgbResponse>() {
			public void onResponse(AgbResponse response) {
				// A result of 0 counts as success; any other result shows the server's error
				// message instead of loading the page.
				if (response.getResult() == 0) {
					WebView wv = (WebView) findViewById(R.id.agbs);
					// Zoom controls, a wide viewport, overview mode and an initial scale of 70
					// percent let the page width fit the overlay; the scroll bar stays visible
					// outside the content.
					wv.getSettings().setBuiltInZoomControls(true);
					wv.setInitialScale(70);
					wv.getSettings().setUseWideViewPort(true);
					wv.getSettings().setLoadWithOverviewMode(true);
					wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					wv.setScrollBarStyle(android.widget.ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
					wv.setScrollbarFadingEnabled(false); 
					wv.loadUrl(response.getAgblink());
				} else {
					Toast.makeText(RegisterActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
				// Dismissed after either branch so the dialog does not stay up once the answer has
				// arrived.
				progress.dismiss();
			};
		};
	}
	private Response.Listener<SignupResponse> signupSuccessListener() {
		return new Response.Listener<SignupResponse>() {
			public void onResponse(SignupResponse response) {
				// Dismissed before branching, so neither the next screen nor the error toast
				// appears under the dialog.
				progress.dismiss();
				if (response.getResult() == 0) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(getString(R.string.pref_user_id), response.getUserId());
					editor.putString(getString(R.string.pref_hashstr), response.getHashstr());
					editor.putString(getString(R.string.pref_nickname), nickname);
					editor.putString(getString(R.string.pref_licence_plates), kfz);
					// Accounts created through this form get "0" in the fb_user preference.
					editor.putString(getString(R.string.pref_fb_user), "0");
					// commit writes synchronously, so the stored id and hash string are saved
					// before SendMsgActivity starts and reads them.
					editor.commit();
					
					Intent intent = new Intent(RegisterActivity.this, SendMsgActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(RegisterActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			};
		};
	}

	/**
	 * Shared by the signup and AGB requests for transport errors; it uses the application context
	 * for the toast.
	 */
	private Response.ErrorListener signupErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				progress.dismiss();
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}

		};
	}
	
	/**
	 * Click handler that runs the same validation as register, and only for a valid form loads the
	 * AGB page and opens the overlay.
	 */
	public void openRegisterMask(View v){
		SignupValidator validator = new SignupValidator(this);
		if(validator.validateSignup()){
			loadAGBs();
			
			register = true;
			
			agbOverlay = (LinearLayout) findViewById(R.id.agb_overlay);
			agbOverlay.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, "Form is not valid", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Hides the overlay found in openRegisterMask; register calls this before validating.
     */
    public void closeDialog(View v){
        agbOverlay.setVisibility(View.GONE);
    }

	/**
	 * Click handler that starts a new RegisterActivity, but only once openRegisterMask has set
	 * register to true.
	 */
	public void chooseActivity(View v){
		if(register){
			Intent intent = new Intent(RegisterActivity.this, RegisterActivity.class);
			startActivity(intent);			
		}
	}
	
}
