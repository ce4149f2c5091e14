/*
 * Validates signup fields in two modes that share the same field state. Built with a field and
 * limits, it acts as a TextWatcher that rechecks that field on every edit. Built with only the
 * activity, it checks all form fields on demand: each helper first loads editText, nullable,
 * minLength and maxLength, then calls the shared single-field checks, which read those fields.
 * After validateSignup succeeds, getParams returns the request values keyed by the ISignupInput
 * names.
 */
package me.pelberen.messanger.user;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.R;
import me.pelberen.messanger.lang.ELang;

public class SignupValidator implements TextWatcher{

	/**
	 * editText receives the error messages; pwd is the other password field that validatePassword
	 * compares against.
	 */
	private EditText editText, pwd;
	private Activity activity;
	private Map<String, String> params;
	private boolean nullable;
	private int minLength;
	private int maxLength;
	private ESignupValidatorType type;
	
	public SignupValidator(Activity activity) {
		// Only this constructor creates the params map, so validateSignup and getParams are meant
		// for instances built this way.
		this.params = new HashMap<String, String>();
		this.activity = activity;
	}
	
	public SignupValidator(Activity activity, EditText editText, boolean nullable, int minLength, int maxLength, ESignupValidatorType type) {
		this.activity = activity;
		this.editText = editText;
		this.nullable = nullable;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.type = type;
	}

	public SignupValidator(Activity activity, EditText editText, EditText pwd, boolean nullable, int minLength, int maxLength, ESignupValidatorType type) {
		this(activity, editText, nullable, minLength, maxLength, type);
		this.pwd = pwd;
	}

	@Override
	public void afterTextChanged(Editable txt) { }

	@Override
	public void beforeTextChanged(CharSequence txt, int start, int count,
			int after) { }

	@Override
	public void onTextChanged(CharSequence txt, int start, int before, int count) {
		// The type-specific check runs first, and a later failing length check replaces its
		// message, because setError shows only the most recent error.
		if (type == ESignupValidatorType.PASSWORD) this.validatePassword(txt);
		if (type == ESignupValidatorType.EMAIL) this.validateEmail(txt);
		this.validateMinLength(txt);
		this.validateMaxLength(txt);
	}

	/**
	 * 
	 * @param txt the text to check
	 * @return true if the text does not exceed the maximal length, false if not
	 */
	private boolean validateMaxLength(CharSequence txt) {
		boolean isValid = false;
		// Example: with a maximum of 50, a 51-character text fails; neither length check clears an
		// earlier error when the text passes.
		if (txt.length() > this.maxLength) {
			this.editText.setError(this.activity.getString(R.string.validator_max_char, this.maxLength));
		} else {
			isValid = true;
		}
		return isValid;
	}
	
	private boolean validateMinLength(CharSequence txt) {
		boolean isValid = true;
		// The check is skipped only for an empty text in a nullable field. For example, an empty
		// nickname passes, while "ab" against a minimum of 3 fails with the minimum-length error.
		if (txt.length() != 0 || !this.nullable) {
			if (txt.length() < this.minLength) {
				this.editText.setError(this.activity.getString(R.string.validator_min_char, this.minLength));
				isValid = false;
			}
		}
		return isValid;
	}
	
	/**
	 * 
	 * @param txt the EditText
	 * @param nullable can the Text be null or an empty string
	 * @param minLength the minimal length
	 * @param maxLength the maximal length
	 * @return true if everything is fine, false if not
	 */
	private boolean validateEmail(EditText txt, boolean nullable, int minLength, int maxLength) {
		this.editText = txt;
		this.nullable = nullable;
		this.minLength = minLength;
		this.maxLength = maxLength;
		
		boolean success = true;
		
		success &= this.validateEmail(txt.getText());
		success &= this.validateMinLength(txt.getText());
		success &= this.validateMaxLength(txt.getText());
		
		return success;
	}
	
	private boolean validateEmail(CharSequence txt) {
		boolean isValid = true;
		// The whole text must match Android's email address pattern, so an empty text fails here
		// whatever nullable says.
		if (!Patterns.EMAIL_ADDRESS.matcher(txt).matches()) {
			this.editText.setError(this.activity.getString(R.string.validator_email_invalid));
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * 
	 * @param txt the EditText
	 * @param pwdRepeat the EditText repeat the password
	 * @param nullable can the Text be null or an empty string
	 * @param minLength the minimal length
	 * @param maxLength the maximal length
	 * @return true if everything is fine, false if not
	 */
	private boolean validatePassword(EditText txt, EditText pwdRepeat, boolean nullable, int minLength, int maxLength) {
		// editText is pointed at the repeat field so the mismatch check compares it to pwd and its
		// length errors land on the repeat field.
		this.editText = pwdRepeat;
		this.pwd = txt;
		this.nullable = nullable;
		this.minLength = minLength;
		this.maxLength = maxLength;
		
		boolean success = true;
		
		success &= this.validatePassword(pwdRepeat.getText());
		success &= this.validateMinLength(pwdRepeat.getText());
		success &= this.validateMaxLength(pwdRepeat.getText());

		// validate current txt field also
		this.editText = txt;
		success &= this.validateMinLength(txt.getText());
		success &= this.validateMaxLength(txt.getText());
		
		return success;
	}
	
	private boolean validatePassword(CharSequence txt) {
		boolean isValid = true;
		// A mismatch is reported only once the other field has text, so typing into one field
		// before the other is filled raises no error. When the texts match, both errors are
		// cleared, including any earlier length error.
		if (this.pwd != null && this.pwd.getText().length() > 0 && !txt.toString().equals(this.pwd.getText().toString())) {
			this.editText.setError(this.activity.getString(R.string.validator_pwds_not_equal));
			this.pwd.setError(this.activity.getString(R.string.validator_pwds_not_equal));
			isValid = false;
		} else {
			if (this.pwd != null && txt.toString().equals(this.pwd.getText().toString())) {
				this.editText.setError(null);
				this.pwd.setError(null);
			}
		}
		return isValid;
	}
	
	/**
	 * 
	 * @param txt the EditText
	 * @param nullable can the Text be null or an empty string
	 * @param minLength the minimal length
	 * @param maxLength the maximal length
	 * @return true if everything is fine, false if not
	 */
	private boolean validateText(EditText txt, boolean nullable, int minLength, int maxLength) {
		this.editText = txt;
		this.nullable = nullable;
		this.minLength = minLength;
		this.maxLength = maxLength;
		
		boolean success = true;
		
		// Example: a nickname "ab" with a minimum of 3 fails, while an empty one passes because
		// nicknames are nullable.
		success &= this.validateMinLength(txt.getText());
		success &= this.validateMaxLength(txt.getText());
		
		return success;
	}
	
	public boolean validateNicknameAndLicencePlate() {
		EditText nicknameField = (EditText) this.activity.findViewById(R.id.nickname);
		EditText licencePlateField = (EditText) this.activity.findViewById(R.id.licence_plate);
				
		boolean success = true;
		
		// &= without short-circuit checks both fields even when the first fails, so each field
		// shows its own error.
		success &= this.validateText(nicknameField, ISignupInput.NICKNAME_NULLABLE, ISignupInput.NICKNAME_MIN_LENGTH, ISignupInput.NICKNAME_MAX_LENGTH);
		success &= this.validateText(licencePlateField, ISignupInput.LICENCE_PLATES_NULLABLE, ISignupInput.LICENCE_PLATES_MIN_LENGTH, ISignupInput.LICENCE_PLATES_MAX_LENGTH);

		return success;
	}
	
	public boolean validateSignup() {
		EditText emailField = (EditText) this.activity.findViewById(R.id.email);
		EditText passwordField = (EditText) this.activity.findViewById(R.id.password);
		EditText passwordRepeatField = (EditText) this.activity.findViewById(R.id.password_repeat);
		EditText nicknameField = (EditText) this.activity.findViewById(R.id.nickname);
		EditText licencePlateField = (EditText) this.activity.findViewById(R.id.licence_plate);
		
		boolean success = true;

		// All four checks run, and each overwrites the shared limit fields before using them, so
		// their order does not change which limits apply.
		success &= this.validateEmail(emailField, ISignupInput.EMAIL_NULLABLE, ISignupInput.EMAIL_MIN_LENGTH, ISignupInput.EMAIL_MAX_LENGTH);
		success &= this.validatePassword(passwordField, passwordRepeatField, ISignupInput.PASSWORD_NULLABLE, ISignupInput.PASSWORD_MIN_LENGTH, ISignupInput.PASSWORD_MAX_LENGTH);
		success &= this.validateText(nicknameField, ISignupInput.NICKNAME_NULLABLE, ISignupInput.NICKNAME_MIN_LENGTH, ISignupInput.NICKNAME_MAX_LENGTH);
		success &= this.validateText(licencePlateField, ISignupInput.LICENCE_PLATES_NULLABLE, ISignupInput.LICENCE_PLATES_MIN_LENGTH, ISignupInput.LICENCE_PLATES_MAX_LENGTH);

		// create parameters array
		if (success) {
			this.params.put(ISignupInput.EMAIL_PARAM, emailField.getText().toString());
			this.params.put(ISignupInput.PASSWORD_PARAM, passwordField.getText().toString());
			this.params.put(ISignupInput.NICKNAME_PARAM, nicknameField.getText().toString());
			this.params.put(ISignupInput.LICENCE_PLATES_PARAM, licencePlateField.getText().toString());
			// This path always sends "0" as the Facebook user value.
			this.params.put(ISignupInput.FBUSER_PARAM, "0");
			
			String lang = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("language_pref", "de");
			// The stored language must equal an ELang constant name exactly, otherwise valueOf
			// throws IllegalArgumentException; a missing preference falls back to "de".
			this.params.put(ISignupInput.LANG_PARAM, ELang.valueOf(lang).name());
		}
		
		return success;
	}

	public Map<String, String> getParams() {
		return this.params;
	}
	
}
