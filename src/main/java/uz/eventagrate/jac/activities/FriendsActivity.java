/*
 * Builds the current Parse user's contacts screen: a favourites list plus one shared list that
 * switches between mutual friends, incoming friend requests and chat rooms. Each onResume clears
 * every list and starts four background loads (favourites, friends, requests, chat rooms), and
 * each load bumps refreshCount once when it finishes, whether it succeeds or fails. The chat load
 * fans out into one latest-message query per room and counts as finished only after every room has
 * replied. When refreshCount reaches four, onLoadComplete drops hidden chats, refreshes the
 * adapters and shows the friends tab. The tab handlers copy one source list into data, which backs
 * the shared list view, and record the shown tab in type.
 */
package uz.eventagrate.jac.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.UsersAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class FriendsActivity extends FragmentActivity implements OnClickListener {
	/**
	 * favoritesAdapter always shows favouritesData, while friendsAdapter shows data, whose
	 * contents the show methods replace with whichever tab is selected.
	 */
	private UsersAdapter favoritesAdapter, friendsAdapter;
	private ProgressDialog progressDialog;

	//Constants
	private static final int FRIENDS = 1, REQUESTS = 2, CHAT = 3;

	private ParseUser myUser;
	private TextView tvFavoritesCount, tvFriendsCount, tvRequestsCount,
			tvChatCount;
	private TextView tvFavoritesTitle, tvFriendsTitle, tvRequestsTitle,
			tvChatTitle;
	private ListView lvFavorites, lvFriends;
	private LinearLayout llFriends, llRequests, llChat;
	/**
	 * Tab shown in the shared list: FRIENDS, REQUESTS or CHAT, or zero until the first show method
	 * runs; click and long-click handling depends on it.
	 */
	private int type;
	// Number of finished loads; the lists are shown once all four are done
	private int refreshCount = 0;

	//Lists
	private ArrayList<UserItem> chatData = new ArrayList<UserItem>();
	private ArrayList<UserItem> friendsData = new ArrayList<UserItem>();
	private ArrayList<UserItem> requestsData = new ArrayList<UserItem>();
	/**
	 * Distinct room names found for this user; its size is the number of per-room replies
	 * getListItemData waits for.
	 */
	private ArrayList<String> roomList = new ArrayList<String>();
	private ArrayList<UserItem> favouritesData = new ArrayList<UserItem>();
	/**
	 * Backing list for friendsAdapter, refilled wholesale from friendsData, requestsData or
	 * chatData.
	 */
	private ArrayList<UserItem> data = new ArrayList<UserItem>();
	/**
	 * Raw badge string read from preferences, or null when none is stored; rooms are matched
	 * against it by substring, not by parsing.
	 */
	private String chatRoomsArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_layout);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the contacts screen clears both message and friend request notifications.
		mNotificationManager.cancel(Constants.MESSAGE_RECEIVE_NOTIFICATION);
		mNotificationManager.cancel(Constants.FRIEND_REQUEST_NOTIFICATION);

		myUser = ParseUser.getCurrentUser();

		final FontsHelper fontsHelper = new FontsHelper(this);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.my_contacts));

		llFriends = (LinearLayout) findViewById(R.id.llFriends);
		llRequests = (LinearLayout) findViewById(R.id.llRequests);
		llChat = (LinearLayout) findViewById(R.id.llChat);

		tvFavoritesCount = (TextView) findViewById(R.id.tvFavoritesCount);
		tvFriendsCount = (TextView) findViewById(R.id.tvFriendsCount);
		tvRequestsCount = (TextView) findViewById(R.id.tvRequestsCount);
		tvChatCount = (TextView) findViewById(R.id.tvChatCount);
		tvFavoritesTitle = (TextView) findViewById(R.id.tvFavoritesTitle);
		tvFriendsTitle = (TextView) findViewById(R.id.tvFriendsTitle);
		tvRequestsTitle = (TextView) findViewById(R.id.tvRequestsTitle);
		tvChatTitle = (TextView) findViewById(R.id.tvChatTitle);

		lvFavorites = (ListView) findViewById(R.id.lvFavorites);
		lvFriends = (ListView) findViewById(R.id.lvFriends);

		tvFavoritesCount.setTypeface(fontsHelper.getLight());
		tvFriendsCount.setTypeface(fontsHelper.getLight());
		tvRequestsCount.setTypeface(fontsHelper.getLight());
		tvChatCount.setTypeface(fontsHelper.getLight());
		tvFavoritesTitle.setTypeface(fontsHelper.getLight());
		tvFriendsTitle.setTypeface(fontsHelper.getLight());
		tvRequestsTitle.setTypeface(fontsHelper.getLight());
		tvChatTitle.setTypeface(fontsHelper.getLight());

		llFriends.setOnClickListener(this);
		llRequests.setOnClickListener(this);
		llChat.setOnClickListener(this);

		favoritesAdapter = new UsersAdapter(this, favouritesData);
		lvFavorites.setAdapter(favoritesAdapter);

		// A tap on a favourite opens that user's profile, passing the user's objectId as the "id"
		// extra.
		lvFavorites.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String objId = favoritesAdapter.getItemObjectId(position);
				Intent intent = new Intent(FriendsActivity.this,
						UserInfoActivity.class);
				intent.putExtra("id", objId);
				startActivity(intent);
			}
		});

		friendsAdapter = new UsersAdapter(this, data);
		lvFriends.setAdapter(friendsAdapter);

		lvFriends.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// On the chat tab a tap opens ChatActivity with the room name built by
				// Utils.getChatRoom from both ids; on the other tabs it opens the profile.
				if (type != CHAT) {
					String objId = friendsAdapter.getItemObjectId(position);
					Intent intent = new Intent(FriendsActivity.this,
							UserInfoActivity.class);
					intent.putExtra("id", objId);
					startActivity(intent);
				} else {
					Intent intent = new Intent(FriendsActivity.this,
							ChatActivity.class);
					String objId = friendsAdapter.getItemObjectId(position);
					String myId = ParseUser.getCurrentUser().getObjectId();
					String chatRoom = Utils.getChatRoom(myId, objId);
					intent.putExtra("chat_room", chatRoom);
					intent.putExtra("id", objId);
					startActivity(intent);
				}
			}
		});

		lvFriends.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long-press only offers hiding while the chat tab is shown, and then consumes the
				// press so that the normal click does not also open the chat. Elsewhere returning
				// false still lets a normal click fire.
				if(type==CHAT){
					showDeleteDialog(friendsAdapter.getItem(position).room);
					return true;
				}
				return false;
			}

		});
	}

	/**
	 * Only the Yes button hides the room; Cancel or a back press dismisses the dialog and leaves
	 * chatData unchanged.
	 */
	protected void showDeleteDialog(final String room) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("A you sure you want to hide this conversation?")
				.setCancelable(true)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								hideChatRoom(room);
								dialog.dismiss();
							}
						});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores a hidden date for the room through Utils, then filters chatData again in memory;
	 * removeHiddenFromChat also switches the list to the chat tab through showChat.
	 */
	protected void hideChatRoom(String room) {
		Utils.setHiddenDate(this, room);
		removeHiddenFromChat();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs every time the screen returns, so every list and the counter are reset;
		// otherwise old items would remain and refreshCount would pass four without ever equalling
		// it.
		favouritesData.clear();
		roomList.clear();
		friendsData.clear();
		requestsData.clear();
		chatData.clear();
		data.clear();
		refreshCount = 0;
		// rooms with unread messages, as the chat badge keeps them
		chatRoomsArray = getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString(Constants.BADGE_CHAT_ARRAY, null);
		// Any earlier dialog is dismissed first so that repeated resumes do not stack progress
		// dialogs.
		Utils.dismissProgressDialog(progressDialog);
		progressDialog = Utils.showProgressDialog(FriendsActivity.this);

		ArrayList<String> favouritesList = Utils.getFavoriteUsers(this);
		Log.i("JAC", favouritesList.toString());
		// The count comes from the stored ids, not from the query result, so stored ids that match
		// no user are still counted.
		tvFavoritesCount.setText(String.valueOf(favouritesList.size()));

		final ParseQuery<ParseUser> fQuery = new ParseQuery<ParseUser>("_User");
		fQuery.whereContainedIn("objectId", favouritesList);
		fQuery.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> feedList, ParseException e) {
				if (e == null) {
					for (final ParseUser friend : feedList) {
						final UserItem item = new UserItem();
						item.id = friend.getObjectId();
						item.name = friend.getString("FirstName") + " "
								+ friend.getString("LastName");
						item.picture = friend.getParseFile("ProfilePic");
						item.location=friend.getParseGeoPoint("Location");
						// contains relies on UserItem's equals, which keeps the same user from
						// being added twice.
						if (!favouritesData.contains(item)) {
							favouritesData.add(item);
						}
					}
				}
				// Counted on error as well, so one failed load cannot stop onLoadComplete from
				// running.
				refreshCount++;
				if (refreshCount == 4) {
					onLoadComplete();
				}
			}
		});

		final Gson gson = new Gson();

		final JSONArray myUserList = myUser.getJSONArray("Friends");
		String[] myFriendsArr = {};
		if (myUserList != null) {
			// Gson turns the Friends JSON array into a String array; when the field is missing the
			// array stays empty, so both queries below receive an empty list.
			myFriendsArr = gson.fromJson(myUserList.toString(), String[].class);
		}

		final ParseQuery<ParseUser> query = new ParseQuery<ParseUser>("_User");
		query.whereContainedIn("objectId", Arrays.asList(myFriendsArr));
		// Together with the line above, this keeps only mutual friends: users in my Friends array
		// whose own Friends array holds my objectId.
		query.whereEqualTo("Friends", myUser.getObjectId());
		query.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> feedList, ParseException e) {
				if (e == null) {
					// The friends count is set only on success; after an error the view keeps its
					// previous text.
					tvFriendsCount.setText(String.valueOf(feedList.size()));
					for (final ParseUser friend : feedList) {
						final UserItem item = new UserItem();
						item.id = friend.getObjectId();
						item.name = friend.getString("FirstName") + " "
								+ friend.getString("LastName");
						item.picture = friend.getParseFile("ProfilePic");
						item.location=friend.getParseGeoPoint("Location");
						if (!friendsData.contains(item)) {
							friendsData.add(item);
						}
					}
				}
				refreshCount++;
				if (refreshCount == 4) {
					onLoadComplete();
				}
			}
		});

		final ParseQuery<ParseObject> requestsQuery = new ParseQuery<ParseObject>(
				"FriendRequestsSent");
		requestsQuery.whereEqualTo("toUser", myUser);
		// Requests from users already in my Friends array are left out of the requests tab.
		requestsQuery.whereNotContainedIn("fromUserObjectId",
				Arrays.asList(myFriendsArr));
		// include fetches the fromUser pointer along with each request, so its name, picture and
		// location can be read in the callback without another fetch.
		requestsQuery.include("fromUser");
		requestsQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> feedList, ParseException e) {
				if (e == null) {
					for (final ParseObject object : feedList) {
						final UserItem item = new UserItem();

						final ParseUser user = object.getParseUser("fromUser");
						item.id = user.getObjectId();
						item.name = user.getString("FirstName") + " "
								+ user.getString("LastName");
						item.picture = user.getParseFile("ProfilePic");
						item.location=user.getParseGeoPoint("Location");

						if (!requestsData.contains(item)) {
							requestsData.add(item);
						}
					}
					tvRequestsCount.setText(String.valueOf(requestsData.size()));
				}
				refreshCount++;
				if (refreshCount == 4) {
					onLoadComplete();
				}
			}
		});

		final ParseQuery<ParseObject> chatQuery = new ParseQuery<ParseObject>(
				"ChatRooms");
		chatQuery.addDescendingOrder("createdAt");
		// whereContains is a substring match, so this finds every room whose name contains my
		// objectId, newest rooms first.
		chatQuery.whereContains("room", ParseUser.getCurrentUser()
				.getObjectId());
		chatQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> listObjects,
					ParseException e) {
				if (e == null) {
					for (final ParseObject object : listObjects) {
						final String chatRoom = object.getString("room");
						if (!roomList.contains(chatRoom)) {
							roomList.add(chatRoom);
						}
					}

					// With no rooms, getListItemData would start no queries and nothing would
					// count the chat load, so it is counted here and the method returns.
					if (roomList.size() == 0) {
						refreshCount++;
						if (refreshCount == 4) {
							onLoadComplete();
						}
						return;
					}
					getListItemData();
				} else {
					refreshCount++;
					if (refreshCount == 4) {
						onLoadComplete();
					}
				}
			}
		});
	}

	/**
	 * Starts one query per room in roomList for the newest message this user can still see, and
	 * fills one UserItem per room into chatData; the last reply to arrive counts the whole chat
	 * load toward refreshCount.
	 */
	protected void getListItemData() {
		for (final String room : roomList) {
			final UserItem item = new UserItem();
			item.room=room;
			ParseQuery<ParseObject> toQuery = new ParseQuery<ParseObject>(
					"Chat");
			toQuery.whereEqualTo("room", room);
			toQuery.whereEqualTo("toUser", myUser);
			// Messages this user received are skipped if the receiver deleted them, and messages
			// this user sent are skipped if the sender deleted them; the two queries are then
			// ORed.
			toQuery.whereNotEqualTo("deletedByReceiver", true);

			ParseQuery<ParseObject> fromQuery = new ParseQuery<ParseObject>(
					"Chat");
			fromQuery.whereEqualTo("room", room);
			fromQuery.whereEqualTo("user", myUser);
			fromQuery.whereNotEqualTo("deletedBySender", true);

			List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
			queries.add(toQuery);
			queries.add(fromQuery);
			ParseQuery<ParseObject> chatQuery = ParseQuery.or(queries);
			// Newest first, so getFirstInBackground returns the latest visible message, and its
			// createdAt becomes the item's date.
			chatQuery.addDescendingOrder("createdAt");
			
			chatQuery.include("toUser");
			chatQuery.include("user");
			chatQuery.getFirstInBackground(
					new GetCallback<ParseObject>() {

						@Override
						public void done(ParseObject object, ParseException e) {
							if (e == null) {
								item.id =  getFriendUserId(object
										.getString("room"));
								// Substring test against the stored badge string, which is false
								// when nothing is stored.
								if(chatRoomsArray!=null&&chatRoomsArray.contains(item.id)){
									item.isNew=true;
								}else{
									item.isNew=false;
								}
								item.date = object.getCreatedAt();
								ParseUser toUser = object
										.getParseUser("toUser");
								ParseUser fromUser = object.getParseUser("user");
								if (toUser.getObjectId().equals(
										ParseUser.getCurrentUser()
												.getObjectId())) {
									item.name = fromUser
											.getString("FirstName")
											+ " "
											+ fromUser.getString("LastName");
									item.picture = fromUser
											.getParseFile("ProfilePic");
								} else {
									item.name = toUser.getString("FirstName")
											+ " " + toUser.getString("LastName");
									item.picture = toUser
											.getParseFile("ProfilePic");
								}
								// A duplicate item is replaced by a null placeholder so that
								// chatData still grows by one per room; for three rooms where two
								// items are equal this gives [a, null, c], size 3, and
								// onLoadComplete strips the null.
								if (!chatData.contains(item)) {
									chatData.add(item);
								} else {
									chatData.add(null);
								}
								// Only the reply that brings chatData up to roomList's size bumps
								// refreshCount, so the chat load counts once however many rooms it
								// has.
								if (chatData.size() == roomList.size()) {
									refreshCount++;
								}
								if (refreshCount == 4) {
									onLoadComplete();
								}
							} else {
								// Error code 101 from getFirst means no matching message, for
								// example when every message in the room is marked deleted for
								// this user. Like any other error, the room still has to be
								// counted, or the chat count never completes and onLoadComplete
								// never runs.
								chatData.add(null);
								if (chatData.size() == roomList.size()) {
									refreshCount++;
								}
								if (refreshCount == 4) {
									onLoadComplete();
								}
							}
						}
					});

		}
	}

	/**
	 * Strips my objectId out of the room name, so a room "abcXYZ" with my id "abc" gives "XYZ";
	 * every occurrence is removed, not only the first.
	 */
	private String getFriendUserId(String chatRoom) {
		return chatRoom.replace(
				ParseUser.getCurrentUser().getObjectId(), "");
	}

	/**
	 * Keeps a chat unless its room has a hidden date at or after its latest message, then shows
	 * the chat tab with the result.
	 */
	private void removeHiddenFromChat() {
		ArrayList<UserItem> items=new ArrayList<UserItem>();
		for (UserItem item : chatData){
			Long hiddenDate=Utils.getHiddenDate(this, item.room);
			// Hidden at 1000 ms with a last message at 900 ms drops the room; a new message at
			// 1100 ms makes it appear again. Items without a hidden date are always kept.
			if(hiddenDate!=null&&hiddenDate>=item.date.getTime()){
				
			}else{
				items.add(item);
			}
		}
		chatData.clear();
		chatData.addAll(items);
		showChat();
	}

	protected void onLoadComplete() {
		// Nulls must go before filtering, because removeHiddenFromChat reads item.room and
		// item.date from every element.
		chatData.removeAll(Collections.singleton(null));
		removeHiddenFromChat();

		favoritesAdapter.notifyDataSetChanged();
		Utils.dismissProgressDialog(progressDialog);

		tvChatCount.setText(String.valueOf(chatData.size()));
		// removeHiddenFromChat has just switched to the chat tab, so this call is what leaves the
		// friends tab shown once loading finishes.
		showFriends();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onClick(View v) {
		// A tab is rebuilt only when it differs from the one shown, so repeated taps do nothing.
		switch (v.getId()) {
		case R.id.llChat:
			if(type!=CHAT){
				showChat();
			}
			break;
		case R.id.llFriends:
			if(type!=FRIENDS){
				showFriends();
			}
			break;
		case R.id.llRequests:
			if(type!=REQUESTS){
				showRequests();
			}	
			break;
		default:
			break;
		}
	}

	/**
	 * Opening chat also clears the chat notification. Requests clears the request one, and
	 * onCreate clears both.
	 */
	private void showChat() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.MESSAGE_RECEIVE_NOTIFICATION);
		// Sorted on each show, which puts rooms with the most recent message at the top.
		Collections.sort(chatData, new ByDateComparator());
		tvChatCount.setText(String.valueOf(chatData.size()));
		data.clear();
		data.addAll(chatData);
		friendsAdapter.notifyDataSetChanged();
		type = CHAT;

		llFriends.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		llRequests.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		llChat.setBackgroundColor(getResources().getColor(R.color.white));
	}

	private void showRequests() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.FRIEND_REQUEST_NOTIFICATION);

		data.clear();
		data.addAll(requestsData);
		friendsAdapter.notifyDataSetChanged();
		type = REQUESTS;

		llFriends.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		llRequests.setBackgroundColor(getResources().getColor(R.color.white));
		llChat.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));

	}

	private void showFriends() {

		data.clear();
		data.addAll(friendsData);
		friendsAdapter.notifyDataSetChanged();
		type = FRIENDS;

		llFriends.setBackgroundColor(getResources().getColor(R.color.white));
		llRequests.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		llChat.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
	}

	/**
	 * Orders items so that those with no date come first, followed by dated items from newest to
	 * oldest.
	 */
	class ByDateComparator implements Comparator<UserItem> {
		@Override
		public int compare(final UserItem objA, final UserItem objB) {
			// Two null dates compare equal; for dates 5 and 9 it returns a positive value, so 9
			// sorts ahead of 5.
			return (objA.date == null && objB.date == null) ? 0
					: (objA.date == null) ? -1 : (objB.date == null) ? 1
							: objB.date.compareTo(objA.date);
		}
	}
}
