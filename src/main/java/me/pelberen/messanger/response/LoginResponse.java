package me.pelberen.messanger.response;

/**
 * Gson fills fields by name, not through accessors. So this field reads the key "hashstring",
 * while SignupResponse reads "hashstr".
 */
public class LoginResponse extends BasicResponse {
	private static final long serialVersionUID = 1L;
	private String hashstring;
	private String kfz;
	private String nickname;
	private Integer user_id;

	public String getHashstr() {
		return hashstring;
	}

	public void setHashstr(String hashstr) {
		this.hashstring = hashstr;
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
