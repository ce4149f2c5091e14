/*
 * Reply body of sendmsg.php, with only the inherited response fields.
 */
package me.pelberen.messanger.response;

public class SendMsgResponse extends BasicResponse {

	private static final long serialVersionUID = 1L;
}
