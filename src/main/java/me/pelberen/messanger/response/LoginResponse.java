/*
 * Reply body of both loginusr.php and fb_login.php, holding the hashstr, kfz, nickname and user_id
 * values of the account.
 */
package me.pelberen.messanger.response;

/**
 * Gson fills fields by name, not through accessors. Like SignupResponse, this reads the key
 * "hashstr".
 */
public class LoginResponse extends BasicResponse {
	private static final long serialVersionUID = 1L;
	private String hashstr;
	private String kfz;
	private String nickname;
	/**
	 * Read from the JSON key user_id, though exposed as getUserId and setUserId; it is null when
	 * the key is missing.
	 */
	private Integer user_id;

	public String getHashstr() {
		return hashstr;
	}

	public void setHashstr(String hashstr) {
		this.hashstr = hashstr;
	}

	public Integer getUserId() {
		return user_id;
	}

	public void setUserId(Integer user_id) {
		this.user_id = user_id;
	}

	public String getKfz() {
		return kfz;
	}

	public void setKfz(String kfz) {
		this.kfz = kfz;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
