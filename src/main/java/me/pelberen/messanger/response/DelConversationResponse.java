/*
 * Reply body of delall.php, adding nothing to the inherited response fields.
 */
package me.pelberen.messanger.response;

public class DelConversationResponse extends BasicResponse {

	private static final long serialVersionUID = 1L;

}
