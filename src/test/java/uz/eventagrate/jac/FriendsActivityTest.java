package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.FriendsActivity;
import uz.eventagrate.jac.helpers.Utils;

/**
 * The contacts screen, with the same four lists and counts as the Chat tab.
 */
public class FriendsActivityTest extends ServerTest {

	/** Name and second line of the list's row, as drawn. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The text is built from the row's name and second line, for example "Ann x: 12:30".
		return ((TextView) row.findViewById(R.id.tvName)).getText() + ": " + ((TextView) row.findViewById(R.id.tvDistance)).getText();
	}

	/** Taps the row and returns the screen it opened with its "id" extra. */
	private static String tap(FriendsActivity contacts, ListView list, int position) {
		list.performItemClick(null, position, 0);
		Intent intent = nextStarted(contacts);
		// The short class name is relative to the package, for example
		// ".activities.UserInfoActivity" followed by the id.
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("id");
	}

	@Test
	public void theContactsScreenListsFavouritesFriendsRequestsAndChatsOpensThemAndHidesAChat() throws Exception {
		String favourite = newUser(true, ""), friend = newUser(true, ""), requester = newUser(true, ""), writer = newUser(true, "");
		String me = newUser(true, "\"Friends\":[\"" + userId(friend) + "\"]");
		String myId = userId(me), friendId = userId(friend), writerId = userId(writer);
		rest("PUT", "/users/" + friendId, "{\"Friends\":[\"" + myId + "\"]}");
		create("FriendRequestsSent", "{\"fromUser\":" + pointer("_User", userId(requester)) + ",\"toUser\":" + pointer("_User", myId)
				+ ",\"fromUserObjectId\":\"" + userId(requester) + "\"}");
		String room = Utils.getChatRoom(myId, writerId);
		create("ChatRooms", "{\"room\":\"" + room + "\"}");
		// The message goes from writer to me in the room named for us, so the chat list shows
		// writer.
		create("Chat", "{\"room\":\"" + room + "\",\"text\":\"hi\",\"user\":" + pointer("_User", writerId) + ",\"toUser\":" + pointer("_User", myId) + "}");
		logIn(me);
		Utils.addRemoveUserFavorite(RuntimeEnvironment.getApplication(), userId(favourite));

		final FriendsActivity contacts = start(FriendsActivity.class, intent(FriendsActivity.class));
		// The latest dialog is the loading one, and the lists are filled once it closes.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1 1 1 1", text(contacts, R.id.tvFavoritesCount) + " " + text(contacts, R.id.tvFriendsCount) + " "
				+ text(contacts, R.id.tvRequestsCount) + " " + text(contacts, R.id.tvChatCount));
		ListView favourites = (ListView) contacts.findViewById(R.id.lvFavorites), list = (ListView) contacts.findViewById(R.id.lvFriends);
		assertEquals("Ann " + favourite + ": ", row(favourites, 0));
		assertEquals(".activities.UserInfoActivity " + userId(favourite), tap(contacts, favourites, 0));
		assertEquals("Ann " + friend + ": ", row(list, 0));
		assertEquals(".activities.UserInfoActivity " + friendId, tap(contacts, list, 0));

		contacts.findViewById(R.id.llRequests).performClick();
		assertEquals("Ann " + requester + ": ", row(list, 0));
		assertEquals(".activities.UserInfoActivity " + userId(requester), tap(contacts, list, 0));

		contacts.findViewById(R.id.llChat).performClick();
		// A chat row's second line is the last message's time as HH:MM.
		assertTrue(row(list, 0).matches("Ann " + writer + ": \\d\\d:\\d\\d"));
		list.performItemClick(null, 0, 0);
		Intent chat = nextStarted(contacts);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(room, chat.getStringExtra("chat_room"));

		// a long press on the row offers hiding it and opens no chat
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View first = list.getChildAt(0);
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, first.getTop() + 10, 0));
		// Holding past twice the long-press timeout makes the press a long click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, first.getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The release after a long press must not also count as a tap.
		assertNull(nextStarted(contacts));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming hides the only chat, so the list and its count drop to zero.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0", text(contacts, R.id.tvChatCount));
	}
}
