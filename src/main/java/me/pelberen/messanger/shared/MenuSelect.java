/*
 * Routes option-menu selections of any hosting activity to the send, inbox and settings screens,
 * and handles logout. Without a stored Facebook user id, logout removes the stored hash and user
 * id and opens the login screen. With one, a background task closes any active Facebook session
 * and also removes that id, while a progress dialog stays visible until the task finishes.
 */
package me.pelberen.messanger.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.facebook.Session;

import me.pelberen.messanger.KfzListActivity;
import me.pelberen.messanger.LoginActivity;
import me.pelberen.messanger.R;
import me.pelberen.messanger.SendMsgActivity;
import me.pelberen.messanger.preferences.PrefsActivity;

public class MenuSelect {

	private Activity activity;
	private ProgressDialog progress;
	
	/**
	 * The dialog is built once here for this activity and reused by every logout started from the
	 * menu.
	 */
	public MenuSelect(Activity activity) {
		this.activity = activity;
		this.progress = MenuSelect.createProgressDialog(this.activity);
	}
	
	public static ProgressDialog createProgressDialog(Activity activity) {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.progress_dialog_text));
		return progress;
	}
	/**
	 * Handle selections of the option menu
	 * @param item the selected menu item
	 * @return true if the item was handled
	 */
	public boolean onOptionsItemSelected(final MenuItem item) throws Exception {
		// Any id not listed throws a bare Exception instead of returning false, so callers must
		// catch it to fall back to default menu handling.
		switch (item.getItemId()) {
			case R.id.send_msg:
				this.activity.startActivity(new Intent(this.activity, SendMsgActivity.class));
				break;
			case R.id.inbox:
				this.activity.startActivity(new Intent(this.activity, KfzListActivity.class));
				break;
			case R.id.log_out:
				MenuSelect.logOut(this.activity, this.progress);
				break;
			case R.id.settings:
				this.activity.startActivity(new Intent(this.activity, PrefsActivity.class));
				break;
			default:
				throw new Exception();
		}
		return true;
	}

	public static void logOut(final Activity activity) {
		logOut(activity, createProgressDialog(activity));
	}
	
	public static void logOut(final Activity activity, final ProgressDialog progress) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);	
		// Both the default "0" and an empty string mean no Facebook account, so only a real id
		// takes the asynchronous path.
		String fbId = settings.getString(activity.getString(R.string.pref_fb_user), "0");
		if (!fbId.isEmpty() && !fbId.equals("0")) {
			disconnectFacebookAccount(activity, progress);
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(activity.getString(R.string.pref_hashstr));
			editor.remove(activity.getString(R.string.pref_user_id));
			// commit writes before returning, so the keys are already removed when the login
			// screen starts.
			editor.commit();
			activity.startActivity(new Intent(activity, LoginActivity.class));
		}
	}
	
	public static void disconnectFacebookAccount(final Activity activity, final ProgressDialog progress) {
		progress.show();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the UI thread; the session is cleared only if one is active, but the
				// preference keys are removed either way.
				if (Session.getActiveSession() != null) {
                    // clear the facebook session and its token
					Session.getActiveSession().closeAndClearTokenInformation();
                    
                }
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);	
				SharedPreferences.Editor editor = settings.edit();
				editor.remove(activity.getString(R.string.pref_hashstr));
				editor.remove(activity.getString(R.string.pref_user_id));
				editor.remove(activity.getString(R.string.pref_fb_user));
				editor.commit();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread after the preferences are committed, which
				// is why the dialog is dismissed and the login screen started here.
				progress.dismiss();
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		}.execute();
	}
	
}
