/*
 * Shared base for the app's plain activities: every resume and pause is reported to PelberenApp,
 * and menu selections go first to a MenuSelect bound to this activity. If that throws, the
 * platform's default handling is used. Coming back from the stopped state rebuilds the activity
 * from its launch intent.
 */
package me.pelberen.messanger;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import me.pelberen.messanger.restful.PelberenApp;
import me.pelberen.messanger.shared.MenuSelect;

public abstract class BaseActivity extends Activity {
	

	@Override
	protected void onResume() {
		super.onResume();
		PelberenApp.activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PelberenApp.activityPaused();	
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
	
	/**
	 * Restart activity
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    Intent intent = getIntent();
	    // Finishing and then relaunching the same intent gives a fresh instance; the no-animation
	    // flag keeps the swap from showing a transition.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    startActivity(intent);
	}
}
