/*
 * Reply body of inbox.php: two lists of Conversation, read from the keys kfz and nonkfz, which
 * PelberenWS hands together to Conversations.addThreads. Either list stays null when its key is
 * absent.
 */
package me.pelberen.messanger.response;

import java.util.List;

import me.pelberen.messanger.response.inbox.Conversation;

public class InboxResponse extends BasicResponse {
	private static final long serialVersionUID = 1L;
	private List<Conversation> kfz;
	private List<Conversation> nonkfz;

	public List<Conversation> getKfz() {
		return kfz;
	}

	public void setKfz(List<Conversation> kfz) {
		this.kfz = kfz;
	}

	public List<Conversation> getNonkfz() {
		return nonkfz;
	}

	public void setNonkfz(List<Conversation> nonkfz) {
		this.nonkfz = nonkfz;
	}

}
