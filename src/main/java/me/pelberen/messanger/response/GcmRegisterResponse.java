/*
 * Reply body of register_gcm.php, with only the inherited response fields.
 */
package me.pelberen.messanger.response;

public class GcmRegisterResponse extends BasicResponse {

	private static final long serialVersionUID = 1L;
}
