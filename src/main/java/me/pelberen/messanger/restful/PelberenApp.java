/*
 * Sets up process-wide state before any activity runs: the request queue every screen uses and the
 * default language.
 */
package me.pelberen.messanger.restful;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.pelberen.messanger.lang.ELang;

/**
 * Starts the request queue and stores the default language when none is stored yet. Activities
 * report whether one of them is shown.
 */
public class PelberenApp extends Application {

	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because activities fetch the queue with PelberenQueue.getRequestQueue.
		PelberenQueue.init(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Written only when absent, so a language already stored survives restarts.
		if (!prefs.contains("language_pref")) {
			prefs.edit().putString("language_pref", ELang.getDefaultLang()).commit();
		}
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
