/*
 * Drives the main screen's Chat tab under Robolectric against a live Parse server, along with the
 * pushes that badge the tabs. Each test seeds users, ChatRooms rows and messages over REST, logs
 * one user in, opens MainPageActivity on a tab, and reads back list rows, counters and tab badges.
 * Pushes are simulated by broadcasting the Parse RECEIVE intent with a JSON payload and draining
 * the main looper, so the app's receiver has run before the next assertion. Server-backed loads
 * are awaited with waitUntil on combined conditions, usually including "no progress dialog
 * showing", so rows are read only after the list has settled.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.Date;

import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.MyDealsActivity;
import uz.eventagrate.jac.activities.OfferInfoActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.helpers.Utils;

/** The Chat tab of the main screen, and the pushes that reach the tabs. */
public class ChatPageFragmentTest extends ServerTest {

	/** The room as the first user's app names it, with its ChatRooms row. */
	private static String room(String from, String to) throws Exception {
		// The row's room field is the same string this method returns, so cr(room) pushes and the
		// chat_room extra can be compared with it directly. The from/to order is passed to
		// getChatRoom unchanged in both calls.
		create("ChatRooms", "{\"room\":\"" + Utils.getChatRoom(from, to) + "\"}");
		return Utils.getChatRoom(from, to);
	}

	/** Delivers a push as Android does: a RECEIVE broadcast with the payload JSON. */
	private static void deliver(String payload) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast inside this app, and com.parse.Data is the extra key the
		// Parse push receiver reads the payload from.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", payload));
		// Idling runs the receiver and anything it posts to the main thread. That is why tests can
		// assert on a tab badge right after push() without waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void push(String title, String alert, String fields) {
		// Parts are concatenated without escaping, so none may contain a double quote. For
		// example, push("New Message", "hi", cr("r1")) delivers {"title":"New
		// Message","alert":"hi","cr":"r1"}.
		deliver("{\"title\":\"" + title + "\",\"alert\":\"" + alert + "\"," + fields + "}");
	}

	private static String cr(String room) {
		// Returns a bare JSON member rather than an object, so it can be spliced into push()'s
		// fields.
		return "\"cr\":\"" + room + "\"";
	}

	/** The main screen on the given tab. */
	private static ActivityController<MainPageActivity> main(int tab) {
		// setup() takes the activity through create, start and resume, so the tab host exists
		// before a tab is chosen.
		ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class, intent(MainPageActivity.class)).setup();
		((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Idling lets the chosen tab's fragment attach and begin loading before the caller looks
		// up its views.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row on each call, so a row read
		// after a refresh shows current data. The index must be below the adapter's count.
		return list.getAdapter().getView(i, null, list);
	}

	/** The text shown by the view, "" when hidden. */
	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Because a hidden TextView reads as "", an absent badge or counter can be asserted with
		// equals("").
		return shown(text) ? text.getText().toString() : "";
	}

	private static String badge(MainPageActivity main, int tab) {
		// The badge TextView sits inside the tab's indicator view, not inside the fragment, so it
		// is found through the TabWidget child at that index.
		return text(((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab), R.id.tvBadge);
	}

	private static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs that were later dismissed, so isShowing() is what
			// decides whether a spinner is still up.
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The screen that the notification opens. */
	private static Intent opens(int notification) {
		Intent[] intents = shadowOf(notifications().getNotification(notification).contentIntent).getSavedIntents();
		// When a PendingIntent wraps several intents, the last one is the screen shown on top.
		// With a single intent, that intent is the one returned.
		return intents[intents.length - 1];
	}

	@Test
	public void conversationsShowNewestFirstWithUnreadCountsAndFavouritesOnTop() throws Exception {
		// Passing true creates a user who can log in; LoginPageActivityTest shows that a false
		// user is refused.
		String meName = newUser(true, ""), aName = newUser(true, ""), bName = newUser(true, ""), fName = newUser(true, "");
		String me = userId(meName), a = userId(aName), b = userId(bName), f = userId(fName);
		String roomA = room(a, me);
		room(me, b);
		room(f, me);
		// Messages are sent in this order, so a's message is newer than the one to b. That puts a
		// above b in the list.
		say(me, b, "to b");
		String fromA = say(a, me, "from a");
		say(f, me, "from f");
		logIn(meName);
		// Two pushes for roomA before the screen opens give a's row the unread count 2. b gets no
		// push, so b's row shows no badge.
		push("New Message", "hi", cr(roomA));
		push("New Message", "hi", cr(roomA));
		// f is made a local favourite, which moves it to the favourites list and leaves the chat
		// count at 2 (a and b).
		Utils.addRemoveUserFavorite(RuntimeEnvironment.getApplication(), f);
		MainPageActivity main = main(0).get();
		ListView chats = list(main, R.id.lvFriends), favourites = list(main, R.id.lvFavorites);
		// Both counters and the spinner are checked together, because the two lists fill
		// independently.
		waitUntil(() -> text(main, R.id.tvChatCount).equals("2") && text(main, R.id.tvFavoritesCount).equals("1") && !loading());
		assertEquals(aName, text(row(chats, 0), R.id.tvName));
		assertEquals("2", text(row(chats, 0), R.id.tvBadge));
		// the time of that message, which need not be this minute
		Date sent = Date.from(java.time.Instant.parse(rest("GET", "/classes/Chat/" + fromA, null).getString("createdAt")));
		// The server's createdAt is parsed as an ISO instant and formatted with the same helper
		// the row uses, so the match holds at any clock time.
		assertEquals(Utils.getFormatedHumanDate(sent), text(row(chats, 0), R.id.tvDistance));
		assertEquals(bName, text(row(chats, 1), R.id.tvName));
		assertEquals("", text(row(chats, 1), R.id.tvBadge));
		assertEquals(fName, text(row(favourites, 0), R.id.tvName));
		// The chat button is hidden on favourite rows.
		assertFalse(shown(row(favourites, 0).findViewById(R.id.btnChat)));

		chats.performItemClick(null, 0, 0);
		// Tapping a's row starts ChatActivity with the room name and a's id as extras.
		Intent chat = nextStarted(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(roomA, chat.getStringExtra("chat_room"));
		assertEquals(a, chat.getStringExtra("id"));
	}

	@Test
	public void aLongPressHidesAConversationUntilANewerMessageComes() throws Exception {
		String meName = newUser(true, ""), aName = newUser(true, "");
		String me = userId(meName), a = userId(aName);
		String room = room(a, me);
		say(a, me, "first");
		logIn(meName);
		push("New Message", "hi", cr(room));
		push("New Message", "hi", cr(room));
		ActivityController<MainPageActivity> controller = main(0);
		MainPageActivity main = controller.get();
		ListView chats = list(main, R.id.lvFriends);
		waitUntil(() -> text(main, R.id.tvChatCount).equals("1") && !loading());

		// The long-click listener is called directly with a null view, since only the position
		// matters to it.
		chats.getOnItemLongClickListener().onItemLongClick(chats, null, 0, 0);
		assertEquals("Are you sure you want to delete this conversation?", alertText());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Hiding the only conversation drops the count to 0 and also clears the tab-0 badge that
		// the earlier pushes set.
		waitUntil(() -> text(main, R.id.tvChatCount).equals("0") && !loading());
		assertEquals("", badge(main, 0));
		// The hide is stored as a HiddenChatRoom row matching both this room and this user, and
		// exactly one such row exists.
		assertEquals(1, rest("GET", "/classes/HiddenChatRoom?where=" + URLEncoder.encode("{\"chatroom\":\"" + room
				+ "\",\"user\":" + pointer("_User", me) + "}", "UTF-8"), null).getJSONArray("results").length());

		say(a, me, "again");
		// Pausing and resuming reloads the list. The message sent after the hide brings the room
		// back.
		controller.pause().resume();
		waitUntil(() -> text(main, R.id.tvChatCount).equals("1") && !loading());
		assertEquals(aName, text(row(chats, 0), R.id.tvName));
	}

	@Test
	public void friendsAndRequestsModesListThemAndARequestsChatButtonOpensItsRoom() throws Exception {
		String gName = newUser(true, ""), rName = newUser(true, "");
		String g = userId(gName), r = userId(rName);
		// Friendship is written on both sides, me listing g and g listing me, before me logs in.
		String meName = newUser(true, "\"Friends\":[\"" + g + "\"]");
		String me = userId(meName);
		rest("PUT", "/users/" + g, "{\"Friends\":[\"" + me + "\"]}");
		// A pending request from r to me. fromUserObjectId repeats r's id beside the pointer.
		create("FriendRequestsSent", "{\"fromUser\":" + pointer("_User", r) + ",\"toUser\":" + pointer("_User", me)
				+ ",\"fromUserObjectId\":\"" + r + "\"}");
		logIn(meName);
		MainPageActivity main = main(0).get();
		ListView rows = list(main, R.id.lvFriends);

		// The friends mode reuses lvFriends. A tap there opens the friend's profile instead of a
		// chat.
		main.findViewById(R.id.llFriends).performClick();
		waitUntil(() -> rows.getCount() == 1 && text(main, R.id.tvFriendsCount).equals("1"));
		assertEquals(gName, text(row(rows, 0), R.id.tvName));
		rows.performItemClick(null, 0, 0);
		Intent profile = nextStarted(main);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(g, profile.getStringExtra("id"));

		main.findViewById(R.id.llRequests).performClick();
		waitUntil(() -> rows.getCount() == 1 && text(row(rows, 0), R.id.tvName).equals(rName));
		assertEquals("1", text(main, R.id.tvRequestsCount));
		// In requests mode, the row's chat button opens the room named by getChatRoom(r, me).
		row(rows, 0).findViewById(R.id.btnChat).performClick();
		Intent chat = nextStarted(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(Utils.getChatRoom(r, me), chat.getStringExtra("chat_room"));
		assertEquals(r, chat.getStringExtra("id"));
	}

	@Test
	public void aNewUserWithNoConversationGetsTheListClosedAndTheFavourites() throws Exception {
		String fName = newUser(true, ""), meName = newUser(true, "");
		Utils.addRemoveUserFavorite(RuntimeEnvironment.getApplication(), userId(fName));
		logIn(meName);
		MainPageActivity main = main(0).get();
		// Even with no conversations, the favourites list still loads and its count reaches 1.
		waitUntil(() -> text(main, R.id.tvFavoritesCount).equals("1") && !loading());
		assertEquals(fName, text(row(list(main, R.id.lvFavorites), 0), R.id.tvName));
	}

	@Test
	public void aNewMessagePushCountsOnTheTabRefreshesTheListAndOpensTheConversation() throws Exception {
		String meName = newUser(true, ""), aName = newUser(true, ""), bName = newUser(true, "");
		String me = userId(meName), a = userId(aName), b = userId(bName);
		String roomA = room(a, me);
		say(a, me, "from a");
		logIn(meName);
		MainPageActivity main = main(0).get();
		ListView chats = list(main, R.id.lvFriends);
		waitUntil(() -> text(main, R.id.tvChatCount).equals("1") && !loading());
		// A push for a room already in the list sets the tab badge at once and then the row's own
		// badge.
		push("New Message", "hi", cr(roomA));
		assertEquals("1", badge(main, 0));
		waitUntil(() -> text(row(chats, 0), R.id.tvBadge).equals("1") && !loading());

		String roomB = room(b, me);
		say(b, me, "from b");
		// A push for a room not yet in the list makes the list reload, with b's newer room on top.
		push("New Message", "hi", cr(roomB));
		waitUntil(() -> text(main, R.id.tvChatCount).equals("2") && text(row(chats, 0), R.id.tvName).equals(bName));
		push("New Message", "from b", cr(roomB));
		// The tab badge sums unread pushes across rooms: 1 for roomA plus 2 for roomB gives 3.
		assertEquals("3", badge(main, 0));
		waitUntil(() -> text(row(chats, 0), R.id.tvBadge).equals("2") && !loading());
		assertEquals("1", text(row(chats, 1), R.id.tvBadge));

		// Message notifications use id 4321, and the latest push's alert becomes the text.
		assertEquals("from b", shadowOf(notifications().getNotification(4321)).getContentText().toString());
		ChatActivity chat = start(ChatActivity.class, opens(4321));
		waitUntil(() -> !loading());
		assertEquals(bName, chat.getActionBar().getTitle().toString());
		assertEquals(2, ((ListView) chat.findViewById(R.id.lvMessages)).getCount());
		// Opening roomB from the notification clears its 2 unread, leaving roomA's 1 on the tab.
		assertEquals("1", badge(main, 0));

		// the rooms' last messages are cached now; a newer one in the older room moves it up
		say(a, me, "again");
		push("New Message", "again", cr(roomA));
		waitUntil(() -> text(row(chats, 0), R.id.tvName).equals(aName) && !loading());
		assertEquals("2", text(main, R.id.tvChatCount));
	}

	@Test
	public void aMessageSentInTheChatIsPushedToTheOtherUsersPhoneAndBadgesItsChatTab() throws Exception {
		String aName = newUser(true, ""), bName = newUser(true, "");
		String a = userId(aName), b = userId(bName), room = Utils.getChatRoom(b, a);
		logIn(aName);
		MainPageActivity main = main(0).get();
		// This device's installation id, read while a is logged in. The next line waits until the
		// server links that installation to a.
		String phone = ParseInstallation.getCurrentInstallation().getInstallationId();
		waitUntil(() -> find("/installations", "{\"user\":" + pointer("_User", a) + "}") != null);

		// b logs in on the same device, so b's message is pushed to the installation recorded for
		// a.
		ParseUser.logOut();
		logIn(bName);
		ActivityController<ChatActivity> sender = Robolectric.buildActivity(ChatActivity.class,
				intent(ChatActivity.class).putExtra("chat_room", room).putExtra("id", a)).setup();
		ChatActivity chat = sender.get();
		waitUntil(() -> !loading());
		((EditText) chat.findViewById(R.id.etMessage)).setText("hello");
		chat.findViewById(R.id.btnSend).performClick();
		// Waits until a push addressed to a's installation has been recorded.
		waitUntil(() -> pushedTo(phone) != null);
		// b's conversation is on another phone: closed, it no longer clears the room from the badge
		sender.pause().stop().destroy();
		JSONObject pushed = pushedTo(phone);
		assertEquals("New Message", pushed.getString("title"));
		assertEquals("hello", pushed.getString("alert"));
		assertEquals(room, pushed.getString("cr"));
		// The recorded payload is delivered back to this device's receiver, as the push would
		// arrive on a's phone.
		deliver(pushed.toString());
		assertEquals("1", badge(main, 0));
	}

	@Test
	public void requestNewsAndDealPushesCountAndOpenTheirScreens() throws Exception {
		String rName = newUser(true, "\"Friends\":[]"), meName = newUser(true, "");
		String place = create("Place", "{\"Name\":\"Plov House\",\"Location\":" + geo(41.3, 69.2) + "}");
		String offer = create("Offer", "{\"Title\":\"Half price\",\"Discount\":50,\"place\":" + pointer("Place", place) + "}");
		logIn(meName);
		MainPageActivity main = main(0).get();
		// A friend-request push carries cr as a _User pointer object rather than a room string,
		// and it badges tab 0.
		push("New friend request", "hi", "\"cr\":" + pointer("_User", userId(rName)));
		assertEquals("1", badge(main, 0));
		// A News push badges tab 4.
		push("News", "hi", cr("news1"));
		assertEquals("1", badge(main, 4));
		// Only one notification exists after these two pushes.
		assertEquals(1, notifications().size());
		push("Hot deal", "hi", "\"Offer\":\"" + offer + "\"");
		// Deal notifications use id 43212. They open OfferInfoActivity with the whole payload in
		// the com.parse.Data extra.
		assertEquals(OfferInfoActivity.class.getName(), opens(43212).getComponent().getClassName());
		assertEquals(offer, new JSONObject(opens(43212).getStringExtra("com.parse.Data")).getString("Offer"));

		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The deal push also counts on the deals tab's own badge.
		assertEquals("1", text(main, R.id.tvDealBadge));
		MyDealsActivity deals = start(MyDealsActivity.class, intent(MyDealsActivity.class));
		waitUntil(() -> list(deals, R.id.lvMyDeals).getCount() == 1);
		assertEquals("Half price", text(row(list(deals, R.id.lvMyDeals), 0), R.id.tvTitle));

		// Friend-request notifications use id 1234. Opening the profile they point to clears the
		// tab-0 badge.
		UserInfoActivity profile = start(UserInfoActivity.class, opens(1234));
		assertEquals("", badge(main, 0));
		waitUntil(() -> rName.equals(String.valueOf(profile.getActionBar().getTitle())));
	}

	@Test
	public void anAcceptedRequestOrAPushMissingItsIdChangesNoBadge() throws Exception {
		String rName = newUser(true, ""), meName = newUser(true, "");
		logIn(meName);
		MainPageActivity main = main(0).get();
		// An accepted-request push posts a notification but adds no badge.
		push("Your friend request", rName + " accepted your request", "\"cr\":" + pointer("_User", userId(rName)));
		assertEquals("", badge(main, 0));
		assertEquals(1, notifications().size());
		// Pushes with neither cr nor Offer change no badge, leave the deal count at 0, and post no
		// notification.
		push("New Message", "hi", "\"x\":1");
		push("Hot deal", "hi", "\"x\":1");
		assertEquals("", badge(main, 0));
		assertEquals(0, Utils.getDealCount(main));
		assertEquals(1, notifications().size());
	}
}
