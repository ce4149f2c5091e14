/*
 * Base for screens that require a login. It redirects to LoginActivity when no hashstr is stored
 * and keeps an inbox badge in the action bar up to date. checkNewsMsgs sends a check-new request
 * built from getDefaultSendParams. On success the count is stored in newMsgs and the menu is
 * invalidated, so onPrepareOptionsMenu redraws the badge. The check runs once in onCreate and
 * again on every broadcast caught by a receiver. That receiver is registered in onResume and
 * unregistered in onPause, so it only listens while the screen is in the foreground.
 */
package me.pelberen.messanger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.response.CheckNewResponse;
import me.pelberen.messanger.restful.PelberenApp;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;

public abstract class BaseLoggedActivity extends BaseActivity {

	protected Menu m;
	protected Integer newMsgs = 0;
	/**
	 * Any broadcast matching the filter set up in onResume triggers a fresh count from the server;
	 * the intent's contents are not read.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNewsMsgs();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		PelberenApp.activityPaused();
		// This must pair with the registerReceiver in onResume; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/**
		 * Redirects to login screen if not logged in
		 */
		super.onCreate(savedInstanceState);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String hashstr = settings.getString(getString(R.string.pref_hashstr),
				"");
		if (hashstr.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		// The first badge count is requested at creation; later counts come only from broadcasts
		// received while resumed.
		checkNewsMsgs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logged, menu);
		m = menu;

		final MenuItem item = menu.findItem(R.id.inbox);

		// The inbox item's custom action view takes the tap, so it is forwarded through the stored
		// menu to onOptionsItemSelected.
		item.getActionView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m.performIdentifierAction(item.getItemId(), 0);

			}
		});
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PelberenApp.activityResumed();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.google.android.c2dm.intent.RECEIVE");
		// Registering here and unregistering in onPause limits the receiver to the foreground
		// period.
		registerReceiver(mMessageReceiver, filter);
	}

	private void checkNewsMsgs() {
		RequestQueue rq = PelberenQueue.getRequestQueue();
		GsonRequest<CheckNewResponse> gReq = PelberenWS.checkNewMsg(
				checknewSuccessListener(this), checknewErrorListener(),
				getDefaultSendParams());
		rq.add(gReq);
	}

	private Response.Listener<CheckNewResponse> checknewSuccessListener(
			final Activity activity) {
		return new Response.Listener<CheckNewResponse>() {
			@Override
			public void onResponse(CheckNewResponse response) {
				// Only result 0 updates the count. invalidateOptionsMenu leads to
				// onPrepareOptionsMenu, which reads newMsgs, so the badge changes without other
				// code. Any other result shows the server's error text instead.
				if (response.getResult() == 0) {
					newMsgs = response.getNewMsg();
					activity.invalidateOptionsMenu();
				} else {
					Toast.makeText(getApplicationContext(),
							response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener checknewErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), error.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		};
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		TextView msgNumber = (TextView) menu.findItem(R.id.inbox)
				.getActionView().findViewById(R.id.actionbar_inbox_textview);
		ImageView imgView = (ImageView) menu.findItem(R.id.inbox)
				.getActionView().findViewById(R.id.actionbar_inbox_img);
		// For example, 5 new messages shows "5" beside ic_inbox_new, and 0 hides the number and
		// shows ic_inbox.
		if (this.newMsgs > 0) {
			msgNumber.setText(String.valueOf(this.newMsgs));
			msgNumber.setVisibility(View.VISIBLE);
			imgView.setImageResource(R.drawable.ic_inbox_new);

		} else {
			msgNumber.setVisibility(View.INVISIBLE);
			imgView.setImageResource(R.drawable.ic_inbox);
		}
		return true;
	}


	protected Map<String, String> getDefaultSendParams() {
		// A fresh map is built on each call, so subclasses can add fields. Missing preferences
		// give hashstr "", sender "-1" and lang "de".
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		params.put("hashstr", prefs.getString(
				getString(R.string.pref_hashstr), ""));
		params.put("sender", String.valueOf(prefs.getInt(
				getString(R.string.pref_user_id), -1)));
		params.put("lang", prefs.getString("language_pref", "de"));
		return params;
	}
}
