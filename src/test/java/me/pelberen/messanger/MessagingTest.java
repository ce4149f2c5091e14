/*
 * Covers sending to a plate, the unread badge, the inbox list, a conversation's bubbles, deleting
 * and replying. Each test uses two fresh accounts. Messages from the other side are posted
 * straight to the server with as(), and the server's view is read back the same way.
 * openConversation builds the common case: a thread anna started on bert's plate, answered by bert
 * and opened from his inbox.
 */
package me.pelberen.messanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import me.pelberen.messanger.adapters.ConversationAdapter;
import me.pelberen.messanger.preferences.PrefsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class MessagingTest extends AppTestBase {

	private Map<String, Object> anna, bert;

	@Before
	public void twoAccounts() throws Exception {
		// A fresh nickname and plate per test keep other tests' threads out of these inboxes.
		anna = signup(unique("anna"), unique("A-"));
		bert = signup(unique("bert"), unique("B-"));
	}

	private static int number(Map<String, Object> answer, String key) {
		// Gson hands JSON numbers over as Double.
		return ((Double) answer.get(key)).intValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> threads(Map<String, Object> inbox, String type) {
		// As the assertions below show, the plate owner sees a thread under "kfz" and its starter
		// sees it under "nonkfz".
		return (List<Map<String, Object>>) inbox.get(type);
	}

	private static TextView row(ListView list, int position, int id) {
		// getChildAt counts visible rows, which match adapter positions as long as the list is not
		// scrolled.
		return (TextView) list.getChildAt(position).findViewById(id);
	}

	@Test
	public void sendsMessageToPlate() throws Exception {
		logIn(anna);
		SendMsgActivity a = start(SendMsgActivity.class, null);
		((EditText) a.findViewById(R.id.recepient)).setText((String) bert.get("kfz"));
		((EditText) a.findViewById(R.id.msg)).setText("Your lights are on");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) a.findViewById(R.id.msg)).getText().toString());
		// checknew on bert's account confirms that the message reached the plate's owner.
		assertEquals(1, number(as(bert, "checknew"), "new_msg"));
	}

	@Test
	public void sendShowsFieldErrorsAndTheServersRefusal() throws Exception {
		logIn(anna);
		SendMsgActivity a = start(SendMsgActivity.class, null);
		EditText recepient = (EditText) a.findViewById(R.id.recepient);
		EditText msg = (EditText) a.findViewById(R.id.msg);
		recepient.setText("AB");
		a.findViewById(R.id.send).performClick();
		// "AB" has 2 characters, below the minimum of 3, and the empty message is below the
		// minimum of 1.
		assertEquals(a.getString(R.string.validator_min_char, 3), recepient.getError().toString());
		assertEquals(a.getString(R.string.validator_min_char, 1), msg.getError().toString());

		recepient.setText(unique("XX-"));
		msg.setText("Hello");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> "This licence plate is not registered".equals(ShadowToast.getTextOfLatestToast()));
		// A refused message keeps its text for another try.
		assertEquals("Hello", msg.getText().toString());
	}

	private static String badge(android.app.Activity a) {
		// Builds and prepares the menu as the action bar would. The count view is hidden when
		// nothing is unread, and that reads as an empty string here.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		TextView count = (TextView) menu.findItem(R.id.inbox).getActionView().findViewById(R.id.actionbar_inbox_textview);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void badgeCountsUnreadAndRefreshesOnPush() throws Exception {
		logIn(bert);
		final SendMsgActivity a = start(SendMsgActivity.class, null);
		// Started before anna writes, so nothing is unread yet.
		assertEquals("", badge(a));
		as(anna, "sendmsg", "kfz_recepient", (String) bert.get("kfz"), "message", "Hi");
		// A new screen loads the count afresh and sees the first message.
		final SendMsgActivity b = start(SendMsgActivity.class, null);
		waitFor(() -> "1".equals(badge(b)));
		as(anna, "sendmsg", "kfz_recepient", (String) bert.get("kfz"), "message", "Are you there?");
		// No new screen starts here, so the push broadcast alone must make b refresh its count to
		// 2.
		b.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		waitFor(() -> "2".equals(badge(b)));

		final KfzListActivity inbox = start(KfzListActivity.class, null);
		waitFor(() -> "2".equals(badge(inbox)));
	}

	@Test
	public void menuOpensWhatItNames() throws Exception {
		logIn(anna);
		SendMsgActivity a = start(SendMsgActivity.class, null);
		shadowOf(a).clickMenuItem(R.id.send_msg);
		// Each nextStarted consumes one intent, so the assertions follow the order of the clicks.
		assertEquals(SendMsgActivity.class, nextStarted(a));
		shadowOf(a).clickMenuItem(R.id.inbox);
		assertEquals(KfzListActivity.class, nextStarted(a));
		shadowOf(a).clickMenuItem(R.id.settings);
		assertEquals(PrefsActivity.class, nextStarted(a));
		shadowOf(a).clickMenuItem(R.id.log_out);
		assertEquals(LoginActivity.class, nextStarted(a));
	}

	@Test
	public void inboxListsConversationsWithStarterTitleShortTextAndUnreadCount() throws Exception {
		// Bert starts a thread on anna's plate first, then anna starts one on bert's, so anna's
		// thread is the newer one.
		as(bert, "sendmsg", "kfz_recepient", (String) anna.get("kfz"), "message", "Sorry");
		as(anna, "sendmsg", "kfz_recepient", (String) bert.get("kfz"), "message", "Your car is parked in front of my garage door");
		logIn(bert);
		KfzListActivity a = start(KfzListActivity.class, null);
		final ListView list = (ListView) a.findViewById(R.id.conversation_list);
		// Row titles can arrive after the rows themselves, so the wait also covers row 1's title.
		waitFor(() -> list.getChildCount() == 2 && row(list, 1, R.id.conversation_row_title).getText().equals(anna.get("kfz")));
		// newest first: the conversation anna started, whose plate bert holds
		assertEquals(anna.get("nickname"), row(list, 0, R.id.conversation_row_title).getText());
		// The 45-character text shows as its first 33 characters plus "...".
		assertEquals("Your car is parked in front of my...", row(list, 0, R.id.conversation_row_description).getText());
		assertEquals("1", row(list, 0, R.id.conversation_row_msg_num).getText());
		// Bert's own thread holds no unread message, so its counter is invisible.
		assertEquals(View.INVISIBLE, row(list, 1, R.id.conversation_row_msg_num).getVisibility());
		// The row shows the first message's server date, "yyyy-MM-dd HH:mm:ss", reformatted as
		// day, short month and time.
		assertEquals(new SimpleDateFormat("dd.MMM HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
				(String) ((Map<?, ?>) ((List<?>) threads(as(bert, "inbox"), "nonkfz").get(0).get("messages")).get(0)).get("date"))),
				row(list, 1, R.id.conversation_row_date).getText());

		// a row bound to another conversation before its starter answer arrives keeps the new title
		ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
		View recycled = adapter.getView(0, null, list);
		// Waits up to five seconds until the main looper holds a pending task, the answer for row
		// 0, that has not run yet.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Rebinding the same view to conversation 1 before that answer runs mimics list recycling.
		adapter.getView(1, recycled, list);
		// Runs exactly that pending task. Afterwards the title must still show conversation 1's
		// starter.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(adapter.getItem(1).getThreadStarter(), ((TextView) recycled.findViewById(R.id.conversation_row_title)).getText());
	}

	/** Anna writes to bert's plate, bert answers; bert opens the conversation from his inbox. */
	private KfzDetailActivity openConversation() throws Exception {
		as(anna, "sendmsg", "kfz_recepient", (String) bert.get("kfz"), "message", "Hi");
		Object threadId = threads(as(bert, "inbox"), "kfz").get(0).get("thread_id");
		// Thread ids come back as Double, so 17.0 is sent as "17".
		as(bert, "replymsg", "t_id", String.valueOf(((Double) threadId).longValue()), "t_type", "kfz", "message", "Hello");
		logIn(bert);
		KfzListActivity inbox = start(KfzListActivity.class, null);
		final ListView rows = (ListView) inbox.findViewById(R.id.conversation_list);
		waitFor(() -> rows.getChildCount() == 1);
		// The real row click builds the intent carrying the item id, and that intent then starts
		// the detail screen.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		KfzDetailActivity a = start(KfzDetailActivity.class, shadowOf(inbox).getNextStartedActivity());
		final ListView list = (ListView) a.findViewById(R.id.message_list);
		// Two rows: anna's "Hi" and bert's "Hello".
		waitFor(() -> list.getChildCount() == 2);
		return a;
	}

	@Test
	public void conversationShowsBubblesAndStarterAndMarksUnreadAsRead() throws Exception {
		final KfzDetailActivity a = openConversation();
		ListView list = (ListView) a.findViewById(R.id.message_list);
		assertEquals(anna.get("nickname"), ((TextView) a.findViewById(R.id.starter)).getText());
		TextView other = row(list, 0, R.id.comment), own = row(list, 1, R.id.comment);
		assertEquals("Hi", other.getText());
		// The mask drops the vertical gravity bits, so only left or right is compared.
		assertEquals(Gravity.LEFT, ((LinearLayout) list.getChildAt(0).findViewById(R.id.front)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.bubble_yellow, shadowOf(other.getBackground()).getCreatedFromResId());
		assertEquals(Gravity.RIGHT, ((LinearLayout) list.getChildAt(1).findViewById(R.id.front)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.bubble_green, shadowOf(own.getBackground()).getCreatedFromResId());
		// Opening the conversation marks it read, both on screen and on the server.
		waitFor(() -> a.newMsgs == 0);
		assertEquals(0, number(as(bert, "checknew"), "new_msg"));
	}

	@Test
	public void deletesOwnMessageButNotTheOthers() throws Exception {
		KfzDetailActivity a = openConversation();
		final ListView list = (ListView) a.findViewById(R.id.message_list);
		// The delete action leaves anna's message in place and removes bert's own reply.
		list.getChildAt(0).findViewById(R.id.example_row_b_action_3).performClick();
		list.getChildAt(1).findViewById(R.id.example_row_b_action_3).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Hi", row(list, 0, R.id.comment).getText());
		assertEquals(1, ((List<?>) threads(as(anna, "inbox"), "nonkfz").get(0).get("messages")).size());
	}

	@Test
	public void replyReachesTheOtherSideAndFailedReplyIsMarked() throws Exception {
		KfzDetailActivity a = openConversation();
		final ListView list = (ListView) a.findViewById(R.id.message_list);
		((EditText) a.findViewById(R.id.reply_msg)).setText("On my way");
		a.findViewById(R.id.reply).performClick();
		// A successful reply reloads the thread, so it now shows three messages.
		waitFor(() -> list.getAdapter().getCount() == 3);
		List<?> messages = (List<?>) threads(as(anna, "inbox"), "nonkfz").get(0).get("messages");
		assertEquals("On my way", ((Map<?, ?>) messages.get(2)).get("body"));

		// The first reply emptied the field, so this click sends an empty message. It fails and is
		// added locally as the fourth, unsent entry.
		a.findViewById(R.id.reply).performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);
		View failed = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.error_field).getVisibility());
		assertEquals("Sending failed", ((TextView) failed.findViewById(R.id.error_field)).getText());
		assertEquals(View.GONE, row(list, 2, R.id.error_field).getVisibility());
		// Reusing the failed row's view for a sent message must hide the error field again.
		assertEquals(View.GONE, list.getAdapter().getView(2, failed, list).findViewById(R.id.error_field).getVisibility());
	}

	@Test
	public void deletesWholeConversation() throws Exception {
		KfzDetailActivity a = openConversation();
		a.findViewById(R.id.del_conversation).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(KfzListActivity.class, nextStarted(a));
		// The conversation is gone for both sides.
		assertEquals(0, threads(as(anna, "inbox"), "nonkfz").size());
		assertEquals(0, threads(as(bert, "inbox"), "kfz").size());
	}
}
