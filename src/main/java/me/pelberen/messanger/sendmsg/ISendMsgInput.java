/*
 * Length limits and request parameter names for the message-sending form. SendMsgValidator checks
 * the recipient and message fields against these limits and uses the names as keys of its
 * parameter map.
 */
package me.pelberen.messanger.sendmsg;

/**
 * Constants for validating the input of the Message Box
 *
 */
public interface ISendMsgInput {

	public static final int MSG_MIN_LENGTH = 1;
	public static final int MSG_MAX_LENGTH = 100000;
	public static final boolean MSG_NULLABLE = false;

	public static final int RECEPIENT_MIN_LENGTH = 3;
	public static final int RECEPIENT_MAX_LENGTH = 50;
	public static final boolean RECEPIENT_NULLABLE = false;
	
	public static final String MSG_PARAM = "message";
	public static final String HASH_PARAM = "hashstr";
	public static final String RECEPIENT_PARAM = "kfz_recepient";
	public static final String SENDER_PARAM = "sender";
	public static final String LANG_PARAM = "lang";

}
