/*
 * One inbox thread as delivered by inbox.php: id, type, new_messages value, starter text and its
 * list of Message, each filled from the JSON key of the same name. It implements Serializable, so
 * for Java serialization of the whole object every Message in the list must be serializable too.
 */
package me.pelberen.messanger.response.inbox;

import java.io.Serializable;
import java.util.List;

public class Conversation implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A Long, so thread ids beyond the int limit of 2147483647 still parse.
	 */
	private Long thread_id;
	private String thread_type;
	private Integer new_messages;
	private String thread_starter;
	private List<Message> messages;

	public Long getThreadId() {
		return thread_id;
	}

	public void setThreadId(Long thread_id) {
		this.thread_id = thread_id;
	}

	public String getThreadType() {
		return thread_type;
	}

	public void setThreadType(String thread_type) {
		this.thread_type = thread_type;
	}

	public Integer getNewMessages() {
		return new_messages;
	}

	public void setNewMessages(Integer new_messages) {
		this.new_messages = new_messages;
	}

	public String getThreadStarter() {
		return thread_starter;
	}

	public void setThreadStarter(String thread_starter) {
		this.thread_starter = thread_starter;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

}
