/*
 * Reply body of kfznick.php, adding nothing to the inherited response fields.
 */
package me.pelberen.messanger.response;

public class NicknameLicencePlateResponse extends BasicResponse {

	private static final long serialVersionUID = 1L;

}
