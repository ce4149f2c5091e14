/*
 * Feeds a hand-written inbox through Gson into the Conversations singleton and checks how
 * addThreads merges kfz and nonkfz threads. The null entry and the kfz thread without messages are
 * dropped, leaving two threads. Messages are ordered by id, and threads are ordered newest first
 * by their last message.
 */
package me.pelberen.messanger.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import me.pelberen.messanger.response.InboxResponse;
import me.pelberen.messanger.response.inbox.Conversation;

import org.junit.Test;

import java.util.List;

public class ConversationsTest {

	@Test
	public void addThreadsDropsEmptyThreadsSortsMessagesByIdAndThreadsNewestFirst() {
		InboxResponse inbox = new Gson().fromJson("{kfz: [null, {thread_id: 1, thread_type: 'kfz'},"
				+ " {thread_id: 2, thread_type: 'kfz', messages: [{id: 5, date: '2014-05-01 10:00:00'}, {id: 3, date: '2014-05-03 10:00:00'}]}],"
				+ " nonkfz: [{thread_id: 2, thread_type: 'nonkfz', messages: [{id: 4, date: '2014-05-02 10:00:00'}]}]}", InboxResponse.class);
		Conversations.INSTANCE.addThreads(inbox.getKfz(), inbox.getNonkfz());
		List<Conversation> threads = Conversations.INSTANCE.getConversations();
		assertEquals(2, threads.size());
		// the kfz thread's last message is id 5, from May 1: older than the nonkfz thread's
		assertEquals("nonkfz", threads.get(0).getThreadType());
		// After sorting, id 3 comes before id 5, so id 5 is the second message.
		assertEquals(Long.valueOf(5), threads.get(1).getMessages().get(1).getId());
		// Both threads have id 2, so only the type in the map key tells them apart.
		assertSame(threads.get(1), Conversations.INSTANCE.getConversationsMap().get("2kfz"));
	}
}
