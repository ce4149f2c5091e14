/*
 * Checks the recipient and message fields of the hosting activity against the ISendMsgInput length
 * limits. When both pass, it fills a parameter map with their text plus the stored hash, user id
 * and language. validate must run first, and getParams then returns that map. A failed call leaves
 * the map as the last successful call filled it, and the next successful call overwrites the same
 * keys.
 */
package me.pelberen.messanger.sendmsg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.R;

public class SendMsgValidator {
	
	private Activity activity;
	private Map<String, String> params;
	
	public SendMsgValidator(Activity activity) {
		this.activity = activity;
		this.params = new HashMap<String, String>();
	}

	/**
	 * Marks the field with an error and returns false when its length is outside 1 to 100000, so
	 * an empty message gets the minimum-length error.
	 */
	private boolean validateMsg(EditText txt) {
		boolean isValid = false;
		if (txt.getText().length() < ISendMsgInput.MSG_MIN_LENGTH) {
			txt.setError(activity.getString(R.string.validator_min_char, ISendMsgInput.MSG_MIN_LENGTH));
		} else if (txt.getText().length() > ISendMsgInput.MSG_MAX_LENGTH) {
			txt.setError(activity.getString(R.string.validator_max_char, ISendMsgInput.MSG_MAX_LENGTH));
		} else {
			isValid = true;
		}
		return isValid;
	}
	
	private boolean validateRecepient(EditText txt) {
		boolean isValid = false;
		if (txt.getText().length() < ISendMsgInput.RECEPIENT_MIN_LENGTH) {
			txt.setError(activity.getString(R.string.validator_min_char, ISendMsgInput.RECEPIENT_MIN_LENGTH));
		} else if (txt.getText().length() > ISendMsgInput.RECEPIENT_MAX_LENGTH) {
			txt.setError(activity.getString(R.string.validator_max_char, ISendMsgInput.RECEPIENT_MAX_LENGTH));
		} else {
			isValid = true;
		}
		return isValid;
	}
	
	public boolean validate() {
		boolean success = true;
        
        // retrieve input fields from resource
        final EditText recepientField = (EditText) this.activity.findViewById(R.id.recepient);
        final EditText msgField = (EditText) this.activity.findViewById(R.id.msg);
        
        // The non-short-circuit &= runs both checks even if the first fails, so both fields show
        // their errors at once.
        success &= this.validateRecepient(recepientField);
        success &= this.validateMsg(msgField);
        
		if (success) {			
			// get shared preferences
  		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

			// create parameters array
			this.params.put(ISendMsgInput.RECEPIENT_PARAM, recepientField.getText().toString());
			this.params.put(ISendMsgInput.MSG_PARAM, msgField.getText().toString());
			this.params.put(ISendMsgInput.HASH_PARAM, prefs.getString(this.activity.getString(R.string.pref_hashstr), "") );
			// The user id is stored as an int, so when it is absent the default -1 is sent as the
			// string "-1".
			this.params.put(ISendMsgInput.SENDER_PARAM, String.valueOf(prefs.getInt(this.activity.getString(R.string.pref_user_id), -1)) );
			this.params.put(ISendMsgInput.LANG_PARAM, prefs.getString("language_pref", "de"));
		}		
		return success;
	}

	public Map<String, String> getParams() {
		return this.params;
	}
	
}
