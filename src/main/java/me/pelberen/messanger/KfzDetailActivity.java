/*
 * Shows one conversation from the shared Conversations store and lets the user reply to it or
 * delete it. onCreate reads the item id and asks PelberenWS to load the inbox. notifyAdapter then
 * rebuilds the unread total and the message list from Conversations, so it must run after that
 * store holds this conversation. reply and delConversation post forms through the shared Volley
 * queue, using the thread looked up by the same item id.
 */
package me.pelberen.messanger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import me.pelberen.messanger.adapters.MessageAdapter;
import me.pelberen.messanger.conversation.Conversations;
import me.pelberen.messanger.response.DelConversationResponse;
import me.pelberen.messanger.response.ReplyResponse;
import me.pelberen.messanger.response.inbox.Conversation;
import me.pelberen.messanger.response.inbox.Message;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;

/**
 * One conversation, named by "item_id" (thread id followed by thread type): its messages, a reply
 * field and deleting the whole conversation.
 */
public class KfzDetailActivity extends BaseFragmentActivity implements INotifyAdapter {

	/**
	 * Key into the Conversations map: thread 42 of type "kfz" arrives as "42kfz". Every lookup in
	 * this class uses it.
	 */
	private String itemId;
	private TextView starter;
	private SwipeListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kfz_detail);
		itemId = getIntent().getStringExtra("item_id");
		starter = (TextView) findViewById(R.id.starter);
		list = (SwipeListView) findViewById(R.id.message_list);
		checkNewMessages();
	}

	@Override
	public void checkNewMessages() {
		new PelberenWS(this).loadInbox(this, starter, itemId);
	}

	@Override
	public void notifyAdapter() {
		// Resetting before summing keeps repeated loads from adding up. Counts 2, null and 1 give
		// 3, because null counts are skipped.
		newMsgs = 0;
		for (Conversation c : Conversations.INSTANCE.getConversations()) {
			if (c.getNewMessages() != null) {
				newMsgs += c.getNewMessages();
			}
		}
		// Rebuilds the options menu so the inbox badge shows the new total.
		invalidateOptionsMenu();
		Conversation conversation = Conversations.INSTANCE.getConversationsMap().get(itemId);
		// A fresh adapter over the conversation's live message list, so replyFailed can append to
		// that list and only needs to notify.
		list.setAdapter(new MessageAdapter(this, this, conversation.getMessages(), conversation.getThreadType()));
	}

	/**
	 * Default send params plus this conversation's t_id and t_type. Both reply and delConversation
	 * name the thread this way.
	 */
	private Map<String, String> threadParams() {
		Conversation conversation = Conversations.INSTANCE.getConversationsMap().get(itemId);
		Map<String, String> params = getDefaultSendParams();
		params.put("t_id", String.valueOf(conversation.getThreadId()));
		params.put("t_type", conversation.getThreadType());
		return params;
	}

	public void reply(View view) {
		EditText field = (EditText) findViewById(R.id.reply_msg);
		// The text is kept in a final local before the field is cleared, so both failure paths can
		// still show it as unsent.
		final String message = field.getText().toString();
		Map<String, String> params = threadParams();
		params.put("message", message);
		field.setText("");

		RequestQueue rq = PelberenQueue.getRequestQueue();
		GsonRequest<ReplyResponse> gReq = PelberenWS.reply(new Response.Listener<ReplyResponse>() {
			@Override
			public void onResponse(ReplyResponse response) {
				// Result 0 is success. Reloading then brings the sent reply back from the server
				// instead of adding it locally.
				if (response.getResult() == 0) {
					checkNewMessages();
				} else {
					Toast.makeText(KfzDetailActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
					replyFailed(message);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				replyFailed(message);
			}
		}, params);
		rq.add(gReq);
	}

	/**
	 * Shows the reply in the conversation, marked as not sent.
	 */
	private void replyFailed(String message) {
		// Same pattern as the server's message dates, so the local entry formats like the others.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The Message constructor marks the entry unsent, and the list shows it as failed. The
		// cast below relies on notifyAdapter having already installed a BaseAdapter.
		Conversations.INSTANCE.getConversationsMap().get(itemId).getMessages().add(new Message(message, now));
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
	}

	public void delConversation(View view) {
		RequestQueue rq = PelberenQueue.getRequestQueue();
		GsonRequest<DelConversationResponse> gReq = PelberenWS.delConversation(new Response.Listener<DelConversationResponse>() {
			@Override
			public void onResponse(DelConversationResponse response) {
				if (response.getResult() == 0) {
					// The inbox is started and this screen finished, so Back cannot return to the
					// deleted conversation.
					startActivity(new Intent(KfzDetailActivity.this, KfzListActivity.class));
					finish();
				} else {
					Toast.makeText(KfzDetailActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(KfzDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		}, threadParams());
		rq.add(gReq);
	}
}
