/*
 * Robolectric tests that drive ChatActivity against the backend reached through ServerTest's rest
 * calls. Each test creates users, seeds rows, logs in, opens the activity with a room and the
 * other user's id, and polls with waitUntil for asynchronous loads and saves. The small helpers
 * read rows through the header-wrapped adapter, so an adapter index is one lower than the same
 * row's ListView position. The cases cover paging of history, deleting, sending text, pictures and
 * locations, the refresh across pause and resume, and the rules that stop writing to some users.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.ImageDialogActivity;
import uz.eventagrate.jac.activities.MapChatActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.adapters.ChatMessagesAdapter;
import uz.eventagrate.jac.helpers.Utils;

/** A conversation: its messages, sending text, a picture and a location, and who can be written to. */
public class ChatActivityTest extends ServerTest {

	/** The rows of the class in the room, oldest first. */
	private static JSONArray rows(String className, String room) throws Exception {
		// Filters on the room column with a URL-encoded where clause and sorts by createdAt
		// ascending; e.g. room "a3b7" sends where={"room":"a3b7"} in encoded form.
		return rest("GET", "/classes/" + className + "?order=createdAt&where="
				+ URLEncoder.encode("{\"room\":\"" + room + "\"}", "UTF-8"), null).getJSONArray("results");
	}

	/** The conversation with the friend as a row of the chat list opens it, once it has loaded. */
	private static ChatActivity open(String me, String friend) throws Exception {
		// The extras are the shared room from getChatRoom and the other user's id.
		ChatActivity chat = start(ChatActivity.class, intent(ChatActivity.class)
				.putExtra("chat_room", Utils.getChatRoom(me, friend)).putExtra("id", friend));
		// Ends when no progress dialog shows, or sooner when an alert appears, which is how the
		// blocked cases below stop.
		waitUntil(() -> !loading() || alert() != null);
		return chat;
	}

	private static boolean loading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The isShowing check skips dialogs that were shown earlier and have since been
			// dismissed.
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	private static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.lvMessages);
	}

	private static ChatMessagesAdapter messages(ChatActivity chat) {
		// The ListView's adapter wraps the message adapter to add the header, so unwrapping gives
		// indices without it.
		return (ChatMessagesAdapter) ((HeaderViewListAdapter) list(chat).getAdapter()).getWrappedAdapter();
	}

	private static View row(ChatActivity chat, int i) {
		// Builds a fresh row without a recycled view, so the checks read what getView binds now.
		return messages(chat).getView(i, null, list(chat));
	}

	private static String message(ChatActivity chat, int i) {
		return ((TextView) row(chat, i).findViewById(R.id.tvMessage)).getText().toString();
	}

	/** Waits until the refresh has brought back the one message sent. */
	private static View sentRow(ChatActivity chat) throws Exception {
		// The local "Sending..." item carries the id "placeholder"; waiting for a different id
		// makes sure the saved copy from the refresh is shown.
		waitUntil(() -> messages(chat).getCount() == 1 && !"placeholder".equals(messages(chat).getItem(0).getId()));
		return row(chat, 0);
	}

	private static void share(ChatActivity chat, int button) {
		// Opens the share chooser; the button picks the option (positive for the location and
		// neutral for the gallery in the tests below), and idling the main looper runs whatever
		// the click posted.
		chat.findViewById(R.id.btnPicture).performClick();
		assertEquals("Share my...", alertText());
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aConversationShowsTheLast20InOrderLoadsEarlierOnesAndDeletesForMeOnly() throws Exception {
		String meName = newUser(true, ""), fName = newUser(true, "");
		String me = userId(meName), f = userId(fName);
		String[] ids = new String[22];
		// The 22 messages alternate sender: even ones go from the friend to me and odd ones from
		// me, so m0 is received and m21 sent.
		for (int i = 0; i < 22; i++) {
			ids[i] = i % 2 == 0 ? say(f, me, "m" + i) : say(me, f, "m" + i);
		}
		logIn(meName);
		ChatActivity chat = open(me, f);
		ChatMessagesAdapter messages = messages(chat);
		// Only the last 20 load at first, so m0 and m1 are held back until the header is clicked.
		assertEquals(20, messages.getCount());
		assertEquals(fName, chat.getActionBar().getTitle().toString());
		assertEquals("m2", message(chat, 0));
		assertEquals("m21", message(chat, 19));
		// MESSAGE_TO marks a received row and MESSAGE_FROM a sent one, matching the even and odd
		// senders of m2 and m21.
		assertEquals(ChatMessagesAdapter.RowType.MESSAGE_TO.ordinal(), messages.getItemViewType(0));
		assertEquals(ChatMessagesAdapter.RowType.MESSAGE_FROM.ordinal(), messages.getItemViewType(19));

		// Position 0 of the ListView's own adapter is the header, whose click loads the earlier
		// messages.
		View header = list(chat).getAdapter().getView(0, null, list(chat));
		header.performClick();
		waitUntil(() -> messages.getCount() == 22 && !loading());
		assertEquals("m0", message(chat, 0));
		header.performClick();
		// A second click finds nothing older, so only the header's text changes.
		waitUntil(() -> ((TextView) header.findViewById(R.id.tvEarly)).getText().toString().equals("No older messages"));

		// List position 22 is the 22nd message, m21, because the header sits at 0; it was sent by
		// me, so deleting it sets only deletedBySender on the saved row.
		list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), null, 22, 22);
		assertEquals("Are you sure you want to delete this message?", alertText());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> messages.getCount() == 21);
		assertEquals("m20", message(chat, 20));
		JSONObject deleted = rest("GET", "/classes/Chat/" + ids[21], null);
		assertTrue(deleted.getBoolean("deletedBySender"));
		assertFalse(deleted.has("deletedByReceiver"));

		// The user menu item opens the friend's profile with the friend's id.
		shadowOf(chat).clickMenuItem(R.id.user);
		Intent profile = nextStarted(chat);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(f, profile.getStringExtra("id"));
	}

	@Test
	public void aSentTextShowsSendingIsSavedAndTheRefreshBringsTheReplyButNotWhilePaused() throws Exception {
		String meName = newUser(true, ""), fName = newUser(true, "");
		String me = userId(meName), f = userId(fName);
		String room = Utils.getChatRoom(me, f);
		logIn(meName);
		ChatActivity chat = open(me, f);
		EditText text = (EditText) chat.findViewById(R.id.etMessage);
		// With the field empty, sending adds nothing to the list.
		chat.findViewById(R.id.btnSend).performClick();
		assertEquals(0, messages(chat).getCount());

		text.setText("hello");
		chat.findViewById(R.id.btnSend).performClick();
		// The field clears at once and a local row shows "Sending..." before the save finishes.
		assertEquals("", text.getText().toString());
		assertEquals("Sending...", message(chat, 0));
		// Sending writes a Chat row and a ChatRooms row for the room.
		waitUntil(() -> rows("Chat", room).length() == 1 && rows("ChatRooms", room).length() == 1);
		JSONObject sent = rows("Chat", room).getJSONObject(0);
		assertEquals("hello", sent.getString("text"));
		assertEquals(me, sent.getJSONObject("user").getString("objectId"));
		assertEquals(f, sent.getJSONObject("toUser").getString("objectId"));

		// A reply written straight to the backend appears through the periodic refresh, after the
		// sent one.
		say(f, me, "hi back");
		waitUntil(() -> messages(chat).getCount() == 2 && message(chat, 1).equals("hi back"));
		assertEquals("hello", message(chat, 0));

		// paused, a new message's badge does not restart the refresh; resumed, the refresh comes back
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(chat);
		say(f, me, "while away");
		Utils.addChatToBadge(chat, room);
		// Polls for two seconds of wall time, so any refresh has had time to run before the check
		// that nothing arrived.
		long later = System.currentTimeMillis() + 2000;
		waitUntil(() -> System.currentTimeMillis() > later);
		assertEquals(2, messages(chat).getCount());
		host.callActivityOnResume(chat);
		// After the resume, the waiting message arrives without a new badge.
		waitUntil(() -> messages(chat).getCount() == 3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUnreadablePictureIsNotSentAndAGalleryPictureIsScaledSentToBothAndOpensLarge() throws Exception {
		String meName = newUser(true, ""), fName = newUser(true, "");
		String me = userId(meName), f = userId(fName);
		logIn(meName);
		ChatActivity chat = open(me, f);
		share(chat, DialogInterface.BUTTON_NEUTRAL);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// picked.jpg does not exist yet, so the first result points at a missing file; the
		// activity shows the toast, no progress dialog and no row.
		File picked = new File(chat.getCacheDir(), "picked.jpg");
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't send this photo"));
		assertFalse(loading());
		assertEquals(0, messages(chat).getCount());
		share(chat, DialogInterface.BUTTON_NEUTRAL);
		pick = shadowOf(chat).getNextStartedActivityForResult();
		// A 1600x1200 JPEG written to the same path; the uploaded copy must be 800x600, half on
		// each side, which keeps the 4:3 ratio.
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitUntil(() -> rows("Chat", Utils.getChatRoom(me, f)).length() == 1);
		String url = rows("Chat", Utils.getChatRoom(me, f)).getJSONObject(0).getJSONObject("Content").getString("url");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Decodes only the bounds of the uploaded file, read from its URL.
		try (InputStream in = new URL(url).openStream()) {
			BitmapFactory.decodeStream(in, null, size);
		}
		assertEquals(800, size.outWidth);
		assertEquals(600, size.outHeight);
		View sent = sentRow(chat);
		assertTrue(shown(sent.findViewById(R.id.llContent)));
		assertFalse(shown(sent.findViewById(R.id.tvMessage)));

		// On the friend's side the same row is received (MESSAGE_TO), and a tap on the picture
		// opens the image viewer with the same URL.
		ParseUser.logOut();
		logIn(fName);
		ChatActivity other = open(f, me);
		View received = sentRow(other);
		assertEquals(ChatMessagesAdapter.RowType.MESSAGE_TO.ordinal(), messages(other).getItemViewType(0));
		assertTrue(shown(received.findViewById(R.id.llContent)));
		received.findViewById(R.id.ivContent).performClick();
		Intent image = nextStarted(other);
		assertEquals(ImageDialogActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(url, image.getStringExtra("image_url"));
	}

	@Test
	public void myLocationIsSentAndOpensTheMapOrTheCodesMessageShows() throws Exception {
		String meName = newUser(true, ""), fName = newUser(true, "");
		String me = userId(meName), f = userId(fName);
		String room = Utils.getChatRoom(me, f);
		logIn(meName);
		ChatActivity chat = open(me, f);
		share(chat, DialogInterface.BUTTON_POSITIVE);
		// With no permission and no cached fix, sharing the location shows the toast and writes no
		// Chat row.
		assertEquals("Can't detect your location. Try to turn On GPS and restart application", ShadowToast.getTextOfLatestToast());
		assertFalse(loading());
		assertEquals(0, rows("Chat", room).length());

		// Granting ACCESS_FINE_LOCATION and seeding a cached GPS fix lets the next share find
		// 41.3, 69.25.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.3);
		fix.setLongitude(69.25);
		shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		share(chat, DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> rows("Chat", room).length() == 1);
		JSONObject sent = rows("Chat", room).getJSONObject(0);
		assertEquals("(Click to view my location)", sent.getString("text"));
		// The saved Location is a geo point, and its longitude is compared within 1e-9.
		assertEquals(69.25, sent.getJSONObject("Location").getDouble("longitude"), 1e-9);

		View row = sentRow(chat);
		assertTrue(shown(row.findViewById(R.id.llContent)));
		row.findViewById(R.id.ivContent).performClick();
		Intent map = nextStarted(chat);
		assertEquals(MapChatActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the point as "lat,lng" and the sender's id.
		assertEquals("41.3,69.25", map.getStringExtra("Location"));
		assertEquals(me, map.getStringExtra("id"));
	}

	@Test
	public void whoBlockedMeOrAllowsOnlyOtherCrewCannotBeWrittenToUnlessAFriendButWhoSetNoneCan() throws Exception {
		String turkish = pointer("Airline", seeded("Airline", "Turkish Airlines"));
		String captain = pointer("Position", seeded("Position", "Captain"));
		// The friend allows only one airline and position, but each of the two users lists the
		// other in Friends.
		String friend = userId(newUser(true, "\"AllowedAirline\":" + turkish + ",\"AllowedPosition\":" + captain));
		String meName = newUser(true, "\"Friends\":[\"" + friend + "\"]");
		String me = userId(meName);
		rest("PUT", "/users/" + friend, "{\"Friends\":[\"" + me + "\"]}");
		String blocking = userId(newUser(true, "\"BlockedUsers\":[\"" + me + "\"]"));
		String airlineOnly = userId(newUser(true, "\"AllowedAirline\":" + turkish));
		// This user allows the captain position but at another airline, and the check expects the
		// positions message rather than the airlines one.
		String positionOnly = userId(newUser(true, "\"AllowedAirline\":" + pointer("Airline", seeded("Airline", "Emirates"))
				+ ",\"AllowedPosition\":" + captain));
		String unset = userId(newUser(true, ""));
		// Delete ops clear both fields, so this user sets no restriction at all.
		rest("PUT", "/users/" + unset, "{\"AllowedAirline\":{\"__op\":\"Delete\"},\"AllowedPosition\":{\"__op\":\"Delete\"}}");
		logIn(meName);

		ChatActivity chat = open(me, blocking);
		assertEquals("This user is not available right now", alertText());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the OK click's work, after which the blocked conversation is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.isFinishing());
		open(me, airlineOnly);
		assertEquals("This user has specific airlines that can contact him", alertText());
		open(me, positionOnly);
		assertEquals("This user has specific crew positions that can contact him", alertText());
		// Clears Robolectric's record of shown dialogs, so the earlier alerts no longer count for
		// the null checks below.
		ShadowDialog.reset();
		assertFalse(open(me, friend).isFinishing());
		assertNull(alert());
		assertFalse(open(me, unset).isFinishing());
		assertNull(alert());
	}
}
