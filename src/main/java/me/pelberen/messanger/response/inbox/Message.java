/*
 * Holds one message, either parsed from the inbox answer or built locally when a reply fails.
 */
package me.pelberen.messanger.response.inbox;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One message of a thread. Date is "yyyy-MM-dd HH:mm:ss", seen and can_be_deleted are 0 or 1, and
 * "float" is "p1" for one's own messages.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long id;
	private String body;
	private String date;
	private int seen;
	private int can_be_deleted;
	@SerializedName("float")
	private String floatField;
	/**
	 * Transient, so Gson and Java serialization skip it. Parsed messages therefore keep false and
	 * count as sent; only the local constructor sets it.
	 */
	private transient boolean unsent;

	/**
	 * One's own message that did not reach the server.
	 */
	public Message(String body, String date) {
		this.body = body;
		this.date = date;
		// A local failed reply counts as seen and as one's own message.
		this.seen = 1;
		this.floatField = "p1";
		this.unsent = true;
	}

	public Long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public String getDate() {
		return date;
	}

	public int isSeen() {
		return seen;
	}

	public int isCanBeDeleted() {
		return can_be_deleted;
	}

	public String getFloatField() {
		return floatField;
	}

	public boolean isSent() {
		return !unsent;
	}
}
