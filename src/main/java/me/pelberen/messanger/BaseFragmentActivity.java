/*
 * Base for fragment-hosting screens that need a stored login. In onCreate it redirects to
 * LoginActivity when no hashstr preference exists. It also wires the menu's inbox action view,
 * which draws its badge from newMsgs whenever the menu is prepared. Menu selections go through
 * MenuSelect, and resume and pause are reported to PelberenApp. getDefaultSendParams builds the
 * common request fields from the same preferences, and onRestart relaunches the activity from its
 * own intent.
 */
package me.pelberen.messanger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.restful.PelberenApp;
import me.pelberen.messanger.shared.MenuSelect;

public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Count shown on the inbox badge by onPrepareOptionsMenu; a value of 0 or less hides the
	 * number.
	 */
	protected Integer newMsgs = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Redirects to login screen if not logged in
		 */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String hashstr = settings.getString(getString(R.string.pref_hashstr), "");
		// A missing preference comes back as the "" default, so an absent login and an empty hash
		// both count as logged out.
		if (hashstr.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PelberenApp.activityPaused();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.logged, menu);
		final Menu m = menu;

		final MenuItem item = menu.findItem(R.id.inbox);
		
		// An item with its own action view swallows taps itself, so the listener forwards the tap
		// as a menu action. It then reaches onOptionsItemSelected like any other item.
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
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    TextView msgNumber = (TextView) menu.findItem(R.id.inbox).getActionView().findViewById(R.id.actionbar_inbox_textview);
	    ImageView imgView = (ImageView) menu.findItem(R.id.inbox).getActionView().findViewById(R.id.actionbar_inbox_img);
	    // For example, newMsgs = 3 shows "3" next to the ic_inbox_new icon, while 0 hides the text
	    // but keeps its space and shows ic_inbox.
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		MenuSelect ms = new MenuSelect(this);
		try {
			 result = ms.onOptionsItemSelected(item);
		} catch (Exception e) {
			result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	protected Map<String, String> getDefaultSendParams() {
		// A new map is built on each call, so callers can add their own keys. If nothing is
		// stored, hashstr is "", sender is "-1" and lang is "de".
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
	
	/**
	 * Restart activity
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    Intent intent = getIntent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    startActivity(intent);
	}
}
