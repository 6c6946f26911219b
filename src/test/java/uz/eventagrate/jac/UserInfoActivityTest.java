/*
 * Drives the user profile screen against a live backend through the helpers inherited from
 * ServerTest. Each test creates fresh users, logs in as one of them and opens another's profile
 * with `profile`. It then taps buttons with `tap`, which waits for the toast that answers each
 * tap. Button state is read back by comparing background colours, and side effects are checked
 * through REST queries, pushes to linked installations and the main page's tabs. The friend and
 * block tests switch users with `ParseUser.logOut` followed by `logIn`, so every later profile is
 * seen by the newly logged-in user.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.LocateMapPage;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class UserInfoActivityTest extends ServerTest {

	/**
	 * JSON fragment setting a user's Location to 35.68, 139.65. It is appended to the other fields
	 * passed to newUser, and the map test checks the marker's 35.68 latitude against it.
	 */
	static final String TOKYO = "\"Location\":" + geo(35.68, 139.65);

	/** The user's profile as the logged-in user sees it, once its buttons are set up. */
	static UserInfoActivity profile(String username) throws Exception {
		final UserInfoActivity a = start(UserInfoActivity.class, intent(UserInfoActivity.class).putExtra("id", userId(username)));
		// The name filled in and the latest dialog closed mean the load has finished; idling the
		// main looper then runs the work the load posted.
		waitUntil(() -> text(a, R.id.tvName).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Whether the drawable is the one of that resource (the app's are plain shapes of distinct colours). */
	static boolean is(Drawable drawable, int res) {
		// Both sides are cast to GradientDrawable, so any other drawable throws ClassCastException
		// instead of returning false.
		return ((GradientDrawable) drawable).getColor().equals(((GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(res)).getColor());
	}

	static boolean button(UserInfoActivity a, int id, int res) {
		// Compares the view's background, not its image, with the resource.
		return is(a.findViewById(id).getBackground(), res);
	}

	/** Taps the view and waits for the toast that answers it. */
	static void tap(UserInfoActivity a, int id, String toast) throws Exception {
		// Clearing toasts first keeps an earlier toast with the same text from ending the wait at
		// once.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String friendRequests(String a, String b) throws Exception {
		// Matches FriendRequestsSent rows whose fromUserObjectId is either user, so one query
		// covers both directions. It returns the results array as text, which is "[]" when no
		// request is left.
		return rest("GET", "/classes/FriendRequestsSent?where=" + URLEncoder.encode("{\"fromUserObjectId\":{\"$in\":[\"" + a + "\",\"" + b
				+ "\"]}}", "UTF-8"), null).getJSONArray("results").toString();
	}

	static <T extends android.support.v4.app.Fragment> T tab(MainPageActivity main, String tag) {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Idling lets the tab host attach the fragment before it is looked up by the same tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Waits until the profile tab counts that many friends. */
	static void profileTabCounts(String friends) throws Exception {
		// Starts a fresh MainPageActivity, so the count comes from a new load rather than a screen
		// that may be stale.
		final View home = tab(start(MainPageActivity.class, intent(MainPageActivity.class)), "home").getView();
		waitUntil(() -> ((TextView) home.findViewById(R.id.tvFriendsCount)).getText().toString().equals(friends));
	}

	/** A phone of the user's: an installation linked to the user, as MainPageActivity links one; returns its id. */
	static String phone(String userId) throws Exception {
		// A random installation id keeps each test's phone apart, so pushedTo reads only pushes
		// meant for this user.
		String id = UUID.randomUUID().toString();
		rest("POST", "/installations", "{\"installationId\":\"" + id + "\",\"deviceType\":\"android\",\"user\":" + pointer("_User", userId) + "}");
		return id;
	}

	/** The warning dialog on screen, or null. */
	static AlertDialog warning() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Progress dialogs are skipped; the first other dialog still showing is taken to be
			// the warning and cast to AlertDialog.
			if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void aProfileShowsTheUserAndTheWeatherCityAndTimeOfItsPlace() throws Exception {
		String b = newUser(true, TOKYO + ",\"Status\":\"Over the Pacific\"");
		logIn(newUser(true, ""));
		final UserInfoActivity a = profile(b);
		assertEquals(b, text(a, R.id.tvName));
		assertEquals("Over the Pacific", text(a, R.id.tvStatus));
		assertEquals("Purser", text(a, R.id.tvPosition));
		assertTrue(shown(a.findViewById(R.id.llWeather)));
		// City and temperature arrive after the profile itself, so they are waited for rather than
		// asserted.
		waitUntil(() -> text(a, R.id.tvCity).equals("Tokyo") && text(a, R.id.tvDegree).equals("19\u00B0"));
		SimpleDateFormat time = new SimpleDateFormat("h:mm a");
		time.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// Formats the current time in Tokyo's zone with the screen's pattern, and waits so a
		// minute that ticks over between render and check does not fail the test.
		waitUntil(() -> text(a, R.id.tvTime).equals(time.format(new Date())));
		// Nobody has made this user a favourite yet, so the star is the normal one.
		assertTrue(is(((ImageView) a.findViewById(R.id.ivStar)).getDrawable(), R.drawable.star_normal));
	}

	@Test
	public void aProfileOfAUserWhoIsGoneShowsTheErrorAndTurnsChatAndLocateOff() throws Exception {
		String gone = userId(newUser(true, TOKYO));
		// Deletes the user through REST, so the profile's lookup of that id must fail.
		rest("DELETE", "/users/" + gone, null);
		logIn(newUser(true, ""));
		UserInfoActivity a = start(UserInfoActivity.class, intent(UserInfoActivity.class).putExtra("id", gone));
		// Waits for the error warning and for every progress dialog to close, so the buttons are
		// checked after loading has ended.
		waitUntil(() -> warning() != null && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertFalse(a.findViewById(R.id.btnChat).isEnabled());
		assertFalse(a.findViewById(R.id.btnLocate).isEnabled());
	}

	@Test
	public void friendsRequestAcceptAndRemove() throws Exception {
		String a = newUser(true, ""), b = newUser(true, "");
		String aId = userId(a), bId = userId(b);
		String aPhone = phone(aId), bPhone = phone(bId);
		logIn(a);
		UserInfoActivity profile = profile(b);
		assertTrue(button(profile, R.id.btnAddRemove, R.drawable.add_friend_btn));
		// Sending a request turns the button into a disabled "request sent" state.
		tap(profile, R.id.btnAddRemove, "Friend Request has been sent");
		assertTrue(button(profile, R.id.btnAddRemove, R.drawable.request_sent_btn));
		assertFalse(profile.findViewById(R.id.btnAddRemove).isEnabled());
		// The request row and the push both land asynchronously, so each is polled.
		waitUntil(() -> friendRequests(aId, bId).contains(bId));
		waitUntil(() -> pushedTo(bPhone) != null);
		assertEquals("New friend request", pushedTo(bPhone).getString("title"));
		// The push payload carries the sender's id under "cr".
		assertEquals(aId, pushedTo(bPhone).getJSONObject("cr").getString("objectId"));

		ParseUser.logOut();
		logIn(b);
		final View chat = tab(start(MainPageActivity.class, intent(MainPageActivity.class)), "chat").getView();
		// b's chat tab shows one pending request before b opens a's profile.
		waitUntil(() -> ((TextView) chat.findViewById(R.id.tvRequestsCount)).getText().toString().equals("1"));
		profile = profile(a);
		assertTrue(button(profile, R.id.btnAddRemove, R.drawable.accept_friend_btn));
		// Accepting removes every request row between the two users and pushes a notice back to
		// a's phone.
		tap(profile, R.id.btnAddRemove, "Friend Request has been accepted");
		assertTrue(button(profile, R.id.btnAddRemove, R.drawable.remove_friend_btn));
		waitUntil(() -> friendRequests(aId, bId).equals("[]"));
		waitUntil(() -> pushedTo(aPhone) != null);
		assertTrue(pushedTo(aPhone).getString("alert").contains("accepted"));
		// Reopening the profile shows that the friendship persists beyond the button state.
		assertTrue(button(profile(a), R.id.btnAddRemove, R.drawable.remove_friend_btn));
		profileTabCounts("1");

		ParseUser.logOut();
		logIn(a);
		profile = profile(b);
		assertTrue(button(profile, R.id.btnAddRemove, R.drawable.remove_friend_btn));
		profileTabCounts("1");
		// Removing from a's side must reset the button for both users, as the reopened profiles of
		// b and then a show.
		tap(profile, R.id.btnAddRemove, "User has been deleted from your Friends");
		assertTrue(button(profile(b), R.id.btnAddRemove, R.drawable.add_friend_btn));
		ParseUser.logOut();
		logIn(b);
		assertTrue(button(profile(a), R.id.btnAddRemove, R.drawable.add_friend_btn));
	}

	@Test
	public void aBlockedUserCannotOpenAChatWithTheBlockerUntilUnblocked() throws Exception {
		String a = newUser(true, ""), b = newUser(true, "");
		logIn(a);
		UserInfoActivity profile = profile(b);
		tap(profile, R.id.btnBlock, "User has been blocked");
		assertTrue(button(profile, R.id.btnBlock, R.drawable.unblock_btn));
		// Blocking is stored on the blocker's own record in its BlockedUsers array.
		assertTrue(rest("GET", "/users/" + userId(a), null).getJSONArray("BlockedUsers").toString().contains(userId(b)));

		ParseUser.logOut();
		logIn(b);
		profile = profile(a);
		// As the blocked user, opening the blocker's profile gives a warning whose Ok closes the
		// screen, and chat is refused too.
		assertEquals("This user is not available right now.", okWarning());
		assertTrue(profile.isFinishing());
		assertEquals("This user is not available right now", chatWith(a));

		ParseUser.logOut();
		logIn(a);
		profile = profile(b);
		// Unblocking reverts the button, after which chatWith returns null because no warning
		// appears.
		tap(profile, R.id.btnBlock, "User has been unblocked");
		assertTrue(button(profile, R.id.btnBlock, R.drawable.block_btn));
		ParseUser.logOut();
		logIn(b);
		assertNull(chatWith(a));
	}

	/** Taps "Ok" on the warning on screen, which closes its screen; returns its message, or null. */
	static String okWarning() {
		AlertDialog dialog = warning();
		if (dialog == null) {
			return null;
		}
		// Clicks the positive button first; the message is read afterwards from the same dialog
		// object.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Opens ChatActivity with that user; returns the warning of its availability check, or null. */
	static String chatWith(String username) throws Exception {
		String other = userId(username);
		// The room name is built from the current user's id first and the other user's second, the
		// same call the profile's chat intent is checked against.
		start(ChatActivity.class, intent(ChatActivity.class)
				.putExtra("chat_room", Utils.getChatRoom(ParseUser.getCurrentUser().getObjectId(), other)).putExtra("id", other));
		// Ends either when the loading dialog has closed (the chat opened) or when a warning
		// appears (the chat was refused).
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || warning() != null);
		return okWarning();
	}

	@Test
	public void theStarTogglesAFavouriteThatTheChatTabLists() throws Exception {
		String b = newUser(true, "");
		String me = newUser(true, "");
		logIn(me);
		String room = Utils.getChatRoom(userId(me), userId(b));
		// A room with one message from b to me is created first, so the chat tab has a
		// conversation to list b from.
		create("ChatRooms", "{\"room\":\"" + room + "\"}");
		create("Chat", "{\"room\":\"" + room + "\",\"text\":\"hi\",\"user\":" + pointer("_User", userId(b)) + ",\"toUser\":" + pointer("_User", userId(me)) + "}");
		UserInfoActivity profile = profile(b);
		// The favourite toggle is checked right after the click with no wait, so the star and
		// button change synchronously.
		profile.findViewById(R.id.btnAddToFavourite).performClick();
		assertTrue(is(((ImageView) profile.findViewById(R.id.ivStar)).getDrawable(), R.drawable.star_pressed));
		assertTrue(button(profile, R.id.btnAddToFavourite, R.drawable.remove_favourite_btn));
		final ListView favourites = (ListView) tab(start(MainPageActivity.class, intent(MainPageActivity.class)), "chat").getView().findViewById(R.id.lvFavorites);
		// The chat tab's favourites list loads asynchronously, so its count is polled until b
		// appears.
		waitUntil(() -> favourites.getAdapter().getCount() == 1);
		assertEquals(b, ((UserItem) favourites.getAdapter().getItem(0)).name);

		profile = profile(b);
		assertTrue(is(((ImageView) profile.findViewById(R.id.ivStar)).getDrawable(), R.drawable.star_pressed));
		// A second click on a reopened profile reverts the star, and Utils then reports no
		// favourite users.
		profile.findViewById(R.id.btnAddToFavourite).performClick();
		assertTrue(is(((ImageView) profile.findViewById(R.id.ivStar)).getDrawable(), R.drawable.star_normal));
		assertTrue(Utils.getFavoriteUsers(profile).isEmpty());
	}

	@Test
	public void chatOpensTheRoomOfBothAndLocateShowsTheUserOnTheMap() throws Exception {
		String b = newUser(true, TOKYO);
		// b set no allowed airline or position, so anyone may write.
		rest("PUT", "/users/" + userId(b), "{\"AllowedAirline\":{\"__op\":\"Delete\"},\"AllowedPosition\":{\"__op\":\"Delete\"}}");
		logIn(newUser(true, ""));
		UserInfoActivity profile = profile(b);
		profile.findViewById(R.id.btnChat).performClick();
		Intent chat = nextStarted(profile);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(userId(b), chat.getStringExtra("id"));
		assertEquals(Utils.getChatRoom(ParseUser.getCurrentUser().getObjectId(), userId(b)), chat.getStringExtra("chat_room"));

		profile.findViewById(R.id.btnLocate).performClick();
		Intent locate = nextStarted(profile);
		// map_type 1 is the value this profile's locate intent carries; starting LocateMapPage
		// with it must place b's marker.
		assertEquals(1, locate.getIntExtra("map_type", 0));
		final LocateMapPage map = start(LocateMapPage.class, locate);
		waitUntil(() -> !((MapFragment) map.getFragmentManager().findFragmentById(R.id.fMap)).getMap().getMarkers().isEmpty());
		Marker marker = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.fMap)).getMap().getMarkers().get(0);
		assertEquals(b, marker.getTitle());
		assertEquals(35.68, marker.getPosition().latitude, 1e-9);
	}

	@Test
	public void locateIsOffAndChatRefusedForAUserWhoHidesLocationAndAllowsOnlyAnotherAirline() throws Exception {
		// b hides its location and allows contact only from an airline the new user does not
		// belong to.
		String b = newUser(true, TOKYO + ",\"AllowsLocation\":false,\"AllowedAirline\":" + pointer("Airline", seeded("Airline", "Aeroflot")));
		logIn(newUser(true, ""));
		UserInfoActivity profile = profile(b);
		assertFalse(profile.findViewById(R.id.btnLocate).isEnabled());
		assertFalse(shown(profile.findViewById(R.id.llWeather)));
		profile.findViewById(R.id.btnChat).performClick();
		// The refusal comes as a toast, and nextStarted returning null shows that no chat activity
		// was launched.
		assertEquals("This user has specific airlines that can contact him", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(profile));
	}
}
