/*
 * Lists all conversations from the shared Conversations store and opens one in KfzDetailActivity
 * when its row is tapped. onCreate starts the inbox load through PelberenWS. notifyAdapter then
 * installs a fresh adapter and recomputes the unread total shown in the menu.
 */
package me.pelberen.messanger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import me.pelberen.messanger.adapters.ConversationAdapter;
import me.pelberen.messanger.conversation.Conversations;
import me.pelberen.messanger.response.inbox.Conversation;
import me.pelberen.messanger.restful.PelberenWS;

/**
 * Inbox: the conversations, newest first. A row opens the conversation.
 */
public class KfzListActivity extends BaseFragmentActivity implements INotifyAdapter {

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kfz_list);
		list = (ListView) findViewById(R.id.conversation_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation c = (Conversation) parent.getItemAtPosition(position);
				Intent intent = new Intent(KfzListActivity.this, KfzDetailActivity.class);
				// The thread id followed by the type, so 42 and "kfz" give "42kfz".
				// KfzDetailActivity looks the conversation up by exactly this key.
				intent.putExtra("item_id", c.getThreadId().toString().concat(c.getThreadType()));
				startActivity(intent);
			}
		});
		checkNewMessages();
	}

	@Override
	public void checkNewMessages() {
		new PelberenWS(this).loadInbox(this);
	}

	@Override
	public void notifyAdapter() {
		List<Conversation> conversations = Conversations.INSTANCE.getConversations();
		list.setAdapter(new ConversationAdapter(this, this, conversations));
		// Null counts are skipped, so 1, null and 1 total 2.
		newMsgs = 0;
		for (Conversation c : conversations) {
			if (c.getNewMessages() != null) {
				newMsgs += c.getNewMessages();
			}
		}
		invalidateOptionsMenu();
	}
}
