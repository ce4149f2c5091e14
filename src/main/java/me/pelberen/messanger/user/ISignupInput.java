/*
 * Length limits, nullability flags and request parameter names for the signup form.
 * SignupValidator passes each set of limits to its field checks and uses the names as keys of the
 * map it builds.
 */
package me.pelberen.messanger.user;

/**
 * Constants for validating the input of the SignUp process
 *
 */
public interface ISignupInput {

	public static final int NICKNAME_MIN_LENGTH = 3;
	public static final int NICKNAME_MAX_LENGTH = 50;
	/**
	 * Nullable here means an empty field passes the minimum-length check, so nickname and licence
	 * plate may be left blank, while email and password may not.
	 */
	public static final boolean NICKNAME_NULLABLE = true;

	public static final int LICENCE_PLATES_MIN_LENGTH = 3;
	public static final int LICENCE_PLATES_MAX_LENGTH = 50;
	public static final boolean LICENCE_PLATES_NULLABLE = true;

	public static final int EMAIL_MIN_LENGTH = 3;
	public static final int EMAIL_MAX_LENGTH = 50;
	public static final boolean EMAIL_NULLABLE = false;
	
	public static final int PASSWORD_MIN_LENGTH = 8;
	public static final int PASSWORD_MAX_LENGTH = 50;
	public static final boolean PASSWORD_NULLABLE = false;
	
	public static final String NICKNAME_PARAM = "nickname";
	public static final String LICENCE_PLATES_PARAM = "kfz";
	public static final String EMAIL_PARAM = "email";
	public static final String PASSWORD_PARAM = "pass";
	public static final String FBUSER_PARAM = "fb_user";
	public static final String LANG_PARAM = "lang";

}
