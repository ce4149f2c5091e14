/*
 * POST parameter names shared by requests; getDefaultSendParams in PelberenWS fills hashstr,
 * sender and lang from these.
 */
package me.pelberen.messanger.restful;

public interface IDefaultSendParams {
	public static final String HASH_PARAM="hashstr";
	public static final String SENDER_PARAM="sender";
	public static final String KFZ_PARAM="kfz";
	public static final String LANG_PARAM="lang";
	public static final String NICKNAME_PARAM="nickname";
}
