/*
 * Takes one message from first delivery to removal, against the stub server. One user sends it,
 * then the receiver sees it in the inbox, opens the conversation, replies and deletes the reply by
 * long press. The receiver then befriends the sender and removes the friend again. The three
 * helpers read the text of a list row, open a conversation and wait for its first rows, and send a
 * reply and wait for the list to grow. Each step that needs the server is followed by waitFor,
 * since lists and toasts change only after the replies arrive.
 */
package com.allavel.user.message;

import static com.allavel.vodapp.Start.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.user.UserService;

@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a child on screen, so it works
	 * for rows that are not laid out; the view with the given id must be a TextView or the cast
	 * throws.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Returns only once the conversation has at least one row, so callers can count rows right
	 * away; the same intent can be passed again to reopen it.
	 */
	private static UserMessageDetailActivity chat(Intent open) throws Exception {
		final UserMessageDetailActivity chat = Robolectric.buildActivity(UserMessageDetailActivity.class, open).setup().get();
		waitFor(() -> chat.getListAdapter().getCount() > 0);
		return chat;
	}

	/**
	 * Counts rows before the click and waits until the list is longer, so a reply counts as sent
	 * only once it shows in the list.
	 */
	private static void send(final UserMessageDetailActivity chat, String text) throws Exception {
		final int before = chat.getListAdapter().getCount();
		((EditText) chat.findViewById(R.id.sendcontent)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> chat.getListAdapter().getCount() > before);
	}

	@Test
	public void aMessageIsReadRepliedDeletedAndItsSenderBefriended() throws Exception {
		UserService users = UserService.getInstance();
		// The other user logs in first and sends tester one message through doReplyMsg, so
		// tester's inbox has a new entry.
		assertEquals("ok", users.doLogin(RuntimeEnvironment.getApplication(), "小明", "xiaoming"));
		assertEquals("ok", UserMessageService.getInstance().doReplyMsg("小明", "tester", "0", "你好", "0",
				RuntimeEnvironment.getApplication()));

		// Logging in again switches the UserService singleton to tester, so the inbox built next
		// loads tester's messages.
		assertEquals("ok", users.doLogin(RuntimeEnvironment.getApplication(), "tester", "123456"));
		final UserMessageListActivity inbox = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
		final ListView rows = inbox.getListView();
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("小明", row(rows, 1, R.id.fromusername));
		// The count reads unread/total: clicking the row marks its one message read, so (1/1)
		// becomes (0/1) at once, before the conversation is built.
		assertEquals("(1/1)", row(rows, 1, R.id.msgcount));
		rows.performItemClick(null, 1, 1);
		assertEquals("(0/1)", row(rows, 1, R.id.msgcount));
		// The click also starts the conversation screen; its intent names the sender in fromUser
		// and is reused to build that activity.
		Intent open = Shadows.shadowOf(inbox).getNextStartedActivity();
		assertEquals("小明", open.getStringExtra("fromUser"));

		UserMessageDetailActivity chat = chat(open);
		send(chat, "收到");
		// Two rows: the received message plus the reply just sent.
		assertEquals(2, chat.getListAdapter().getCount());
		ListView messages = chat.getListView();
		// Long-pressing layout1 of row 1, the reply, opens a dialog whose item 0 deletes it.
		messages.getAdapter().getView(1, null, messages).findViewById(R.id.layout1).performLongClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> messages.getAdapter().getCount() == 1);
		// Reopening from the same intent shows one row, so the delete reached the server and was
		// not only taken out of the adapter.
		assertEquals(1, chat(open).getListAdapter().getCount());

		// The inbox long-press listener is called directly; item 0 of its dialog adds the sender
		// as a friend, which shows only in the toast text.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "好友添加成功".equals(ShadowToast.getTextOfLatestToast()));
		// The menu item only records the started intent under Robolectric, so the friend list is
		// built from that intent by hand.
		Shadows.shadowOf(inbox).clickMenuItem(R.id.friends);
		final UserFriendListActivity friends = Robolectric.buildActivity(UserFriendListActivity.class,
				Shadows.shadowOf(inbox).getNextStartedActivity()).setup().get();
		final ListView list = friends.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("小明", row(list, 0, R.id.friendsname));
		// Item 0 of the friend's long-press dialog removes the friend; the list is also waited on,
		// because the toast alone does not show that the list has refreshed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> "好友删除成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
	}
}
