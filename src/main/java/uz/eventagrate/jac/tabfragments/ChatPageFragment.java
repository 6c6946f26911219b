/*
 * Shows the current user's conversations, friends and incoming friend requests in one shared list,
 * with a separate favourites list beside it, all loaded through Parse queries. Loading the chat
 * list is a chain: refreshChat shows a progress dialog, refreshHiddenRoom loads the user's
 * hidden-room records, getChatRooms collects distinct room keys, and getListItemData sends one
 * latest-message query per room; once the number of answers equals the number of rooms,
 * onChatLoadComplete filters, sorts and publishes the result and starts loading favourites.
 * Friends and requests load into their own lists and are copied into the shared data list only
 * when the type field says their tab is showing. Long-pressing a conversation can hide it by
 * saving a HiddenChatRoom record stamped with the current time.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import uz.eventagrate.jac.MainPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.adapters.ChatListAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class ChatPageFragment extends Fragment implements OnClickListener {
	/**
	 * Selects which tab the shared list shows (CHAT, FRIENDS or REQUESTS); each async completion
	 * checks it before copying its results into data.
	 */
	private int type = 1;
	private LinearLayout llFriends, llRequests, llChat;
	private TextView tvFavoritesCount,tvFriendsCount, tvRequestsCount, tvChatCount;
	private TextView tvFriendsTitle, tvRequestsTitle, tvChatTitle, tvFavoritesTitle;
	private ListView lvFavorites,lvFriends;

	private ChatListAdapter favoritesAdapter;
	private ChatListAdapter friendsAdapter;
	private ChatListAdapter chatAdapter;
	
	private ParseUser myUser;
	private int refreshCount = 0;
	/**
	 * Non-null while a chat load is running; refreshChat creates one only when none is held, and
	 * the chat-loading paths replace it with the return value of Utils.dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Gets one slot per room during a load, with null marking a skipped room, so that its size can
	 * be compared with roomList.size() to detect completion; the nulls are stripped in
	 * onChatLoadComplete.
	 */
	private ArrayList<UserItem> chatData = new ArrayList<UserItem>();
	private ArrayList<UserItem> friendsData = new ArrayList<UserItem>();
	private ArrayList<UserItem> requestsData = new ArrayList<UserItem>();
	private ArrayList<String> roomList = new ArrayList<String>();
	/**
	 * Favourite user ids, read in onResume; isUserFavorite and addFavoritUsers iterate it, so they
	 * depend on onResume having run first.
	 */
	private ArrayList<String> favouritesList;
	private ArrayList<UserItem> favouritesData = new ArrayList<UserItem>();
	/**
	 * The list behind friendsAdapter and lvFriends; its contents are replaced with chatData,
	 * friendsData or requestsData depending on type, so one ListView serves all three tabs.
	 */
	private ArrayList<UserItem> data = new ArrayList<UserItem>();
	/**
	 * The current user's HiddenChatRoom records; getHiddenDate reads them to drop rooms whose
	 * latest message is older than the hide time.
	 */
	private ArrayList<ParseObject> hiddenRooms = new ArrayList<ParseObject>();
	private static final int CHAT = 1;
	private static final int FRIENDS = 2;
	private static final int REQUESTS = 3;
	/**
	 * Set by the long-click handlers; because they return false, a tap event can still follow a
	 * long press, and this flag tells the click handler to skip opening the chat once.
	 */
	private boolean isLongClick = false;
	private OnSharedPreferenceChangeListener listener;
	private boolean isFirst = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.friends_layout, container, false);
		getActivity().getActionBar().setTitle("CHAT");
		type = CHAT;
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both notification kinds are cleared here because this screen shows both messages and
		// requests.
		mNotificationManager.cancel(Constants.MESSAGE_RECEIVE_NOTIFICATION);
		mNotificationManager.cancel(Constants.FRIEND_REQUEST_NOTIFICATION);
		myUser = ParseUser.getCurrentUser();
		FontsHelper fontsHelper = new FontsHelper(getActivity());
		llFriends = (LinearLayout)view.findViewById(R.id.llFriends);
		llRequests = (LinearLayout)view.findViewById(R.id.llRequests);
		llChat = (LinearLayout)view.findViewById(R.id.llChat);
		tvFavoritesCount = (TextView)view.findViewById(R.id.tvFavoritesCount);
		tvFriendsCount = (TextView)view.findViewById(R.id.tvFriendsCount);
		tvRequestsCount = (TextView)view.findViewById(R.id.tvRequestsCount);
		tvChatCount = (TextView)view.findViewById(R.id.tvChatCount);
		tvFavoritesTitle = (TextView)view.findViewById(R.id.tvFavoritesTitle);
		tvFriendsTitle = (TextView)view.findViewById(R.id.tvFriendsTitle);
		tvRequestsTitle = (TextView)view.findViewById(R.id.tvRequestsTitle);
		tvChatTitle = (TextView)view.findViewById(R.id.tvChatTitle);
		lvFavorites = (ListView)view.findViewById(R.id.lvFavorites);
		lvFriends = (ListView)view.findViewById(R.id.lvFriends);
		
		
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
		
		// The adapter is given favouritesData itself, so changing that list and calling
		// notifyDataSetChanged updates the view.
		favoritesAdapter = new ChatListAdapter(getActivity(), favouritesData);
		favoritesAdapter.isFavorite = true;
		lvFavorites.setAdapter(favoritesAdapter);	
		
				lvFavorites.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int pos, long arg3) {
						// A click that follows a long press only consumes the flag, so the delete
						// dialog is not covered by a chat screen.
						if (isLongClick) {
							isLongClick = false;
						} else {
							String id = favoritesAdapter.getItemObjectId(pos);
							Intent intent = new Intent(getActivity(), ChatActivity.class);
							intent.putExtra("id", id);
							intent.putExtra("chat_room",favoritesAdapter.getItem(pos).room);
							startActivity(intent);	
							isLongClick = false;
						}
					}
				});

		friendsAdapter = new ChatListAdapter(getActivity(), data);
		lvFriends.setAdapter(friendsAdapter);			
		lvFriends.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int pos, long arg3) {
				// In the FRIENDS and REQUESTS tabs a tap opens the user's profile; in CHAT it
				// opens the conversation, unless the tap came from a long press.
				if(type != CHAT){
					String id = friendsAdapter.getItemObjectId(pos);
					Intent intent = new Intent(getActivity(), UserInfoActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);	
				} else {
					if (isLongClick) {
						isLongClick = false;
					}else{							
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						String id = friendsAdapter.getItemObjectId(pos);
						// The room key is built from both users' ids.
						String myId = ParseUser.getCurrentUser().getObjectId();
						String room = Utils.getChatRoom(myId, id);
						intent.putExtra("chat_room",room);
						intent.putExtra("id", id);
						startActivity(intent);		
					}
				}	
				// Cleared on every path so that the next tap behaves normally.
				isLongClick = false;					
			}
		});	
		
		lvFriends.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				if (type == CHAT) {
					isLongClick = true;
					showDeleteDialog(friendsAdapter.getItem(pos).room);
				}
				// Returning false leaves the event unconsumed, which is why the click handler may
				// also run and needs isLongClick.
				return false;
			}
		});
		
		lvFavorites.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Unlike the main list, favourites offer hiding in every tab.
				isLongClick = true;
				showDeleteDialog(favoritesAdapter.getItem(pos).room);
				return false;
			}
		});
		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		    	  // A badge change only redraws the badges; need_to_refresh_chat triggers a full
		    	  // reload through showChat, which also switches to the CHAT tab. The getActivity
		    	  // check covers the listener firing while the fragment is detached.
		    	  if (key.equals("badge_chat_count")) {
		    		  favoritesAdapter.updateBadges();
		    		  friendsAdapter.updateBadges();
		    	  } else if(key.equals("need_to_refresh_chat")){
						if (getActivity() != null) {
							showChat();
						}
		    	  }
		      }
		};
		// Registered on every view creation and unregistered when the view is destroyed.
		getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
		
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Loads friend requests addressed to the current user, leaving out senders already in the
	 * user's Friends array. That array is converted to String[] with Gson; if the field is
	 * missing, an empty array is used, so the exclusion filter excludes no one. With
	 * CACHE_THEN_NETWORK the callback can run twice (cached results, then network results);
	 * clearing requestsData first keeps the two runs from piling up. The count label changes only
	 * on success, but onRequestsLoadComplete runs either way and publishes whatever requestsData
	 * holds.
	 */
	private void refreshRequests() {
		Gson gson = new Gson();		
		JSONArray myUserList = myUser.getJSONArray("Friends");
		String[] myFriendsArr = new String[0];
		if(myUserList != null){
			myFriendsArr = gson.fromJson(myUserList.toString(), String[].class);
		}
		
		ParseQuery<ParseObject> requestsQuery = new ParseQuery<ParseObject>(
				"FriendRequestsSent");
		requestsQuery.setCachePolicy(CachePolicy.CACHE_THEN_NETWORK);
		requestsQuery.whereEqualTo("toUser", myUser);		
		requestsQuery.whereNotContainedIn("fromUserObjectId",Arrays.asList(myFriendsArr));
		requestsQuery.include("fromUser");
		requestsQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					requestsData.clear();
					for (ParseObject obj : list) {
						UserItem item = new UserItem();
						ParseUser user = obj.getParseUser("fromUser");
						item.id = user.getObjectId();
						item.room = Utils.getChatRoom(myUser.getObjectId(), item.id);
						item.name = user.getString("username");
						item.picture = user.getParseFile("ProfilePic");
						item.location = user.getParseGeoPoint("Location");	
						// Duplicate senders are dropped using UserItem's equality.
						if (!requestsData.contains(item)) {
							requestsData.add(item);
						}
					}
					tvRequestsCount.setText(String.valueOf(requestsData.size()));
				}
				onRequestsLoadComplete();
			}
		});
	}

	/**
	 * Publishes requests only if the REQUESTS tab is still selected when the query answers.
	 */
	private void onRequestsLoadComplete() {
		if (type == REQUESTS) {
			data.clear();
			data.addAll(requestsData);
			friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Friendship must be mutual: the user's id must be in the current user's Friends array, and
	 * whereEqualTo on the Friends array field requires the current user's id to be in the other
	 * user's array. Users whose Blocked flag is true are excluded. As in refreshRequests, the
	 * cache-then-network callback may run twice and rebuilds friendsData each time.
	 */
	private void refreshFriends() {

		Gson gson = new Gson();		
		JSONArray myUserList = myUser.getJSONArray("Friends");
		String[] myFriendsArr = new String[0];
		if(myUserList != null){
			myFriendsArr = gson.fromJson(myUserList.toString(), String[].class);
		}
		
		ParseQuery<ParseUser> query = new ParseQuery<ParseUser>("_User");
		query.setCachePolicy(CachePolicy.CACHE_THEN_NETWORK);			
		query.whereContainedIn("objectId",Arrays.asList(myFriendsArr));
		query.whereEqualTo("Friends", myUser.getObjectId());
		query.whereNotEqualTo("Blocked", true);		
		query.findInBackground(new FindCallback<ParseUser>() {
			public void done(List<ParseUser> list, ParseException e) {
				if (e == null) {								
					// The label counts the raw query rows, before the duplicate check below.
					tvFriendsCount.setText(String.valueOf(list.size()));
					friendsData.clear();
					for (ParseUser obj : list) {
						UserItem item = new UserItem();
						item.id = obj.getObjectId();
						item.name = obj.getString("username");
						item.picture = obj.getParseFile("ProfilePic");
						item.room = Utils.getChatRoom(ParseUser.getCurrentUser().getObjectId(), obj.getObjectId());
						item.location = obj.getParseGeoPoint("Location");
						if (!friendsData.contains(item)) {
							friendsData.add(item);
						}
					}
				}
				onFriendsLoadComplete();
			}
		});
	}

	/**
	 * Publishes friends only while the FRIENDS tab is selected.
	 */
	private void onFriendsLoadComplete() {
		if (type == FRIENDS) {
			data.clear();
			data.addAll(friendsData);
			friendsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Confirming hides the conversation through hideChatRoom rather than deleting messages; both
	 * buttons clear isLongClick.
	 */
	protected void showDeleteDialog(final String room) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to delete this conversation?")
		.setCancelable(true)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();	
				isLongClick = false;
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				hideChatRoom(room);
				dialog.dismiss();		
				isLongClick = false;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The first step of the chat load; getChatRooms starts only after hiddenRooms is filled, so
	 * that getHiddenDate has data during the per-room filtering.
	 */
	private void refreshHiddenRoom(){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("HiddenChatRoom");
		query.whereEqualTo("user", myUser);	
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {	
					hiddenRooms.clear();
					hiddenRooms.addAll(list);
					getChatRooms();
				} else {
					progressDialog = Utils.dismissProgressDialog(progressDialog);
					Utils.showErrorDialog(getActivity(), "Problem with internet connection. Try to reload page");
				}
			}
		});
	}
	
	/**
	 * Works as an upsert: it reuses the existing record for this room and user, or creates one,
	 * and then stamps hiddenDate with the current time. Messages up to that moment are hidden, and
	 * a newer message makes the room appear again. After a successful save, the chat list reloads
	 * and the room's badge is cleared.
	 */
	private void hideChatRoom(final String room){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("HiddenChatRoom");
		query.whereEqualTo("chatroom", room);	
		query.whereEqualTo("user", myUser);	
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {	
					ParseObject hiddenRoomObj;
					if(list.size()>0){
						hiddenRoomObj = list.get(0);
					} else {
						hiddenRoomObj = new ParseObject("HiddenChatRoom");						
					}					
					hiddenRoomObj.put("chatroom", room);
					// The user is stored as a pointer built from the id alone, with no fetch
					// needed.
					hiddenRoomObj.put("user", ParseObject.createWithoutData("_User",myUser.getObjectId()));
					hiddenRoomObj.put("hiddenDate", new Date());
					hiddenRoomObj.saveInBackground(new SaveCallback() {						
						@Override
						public void done(ParseException saveError) {
							if (saveError == null) {
								refreshChat();
								Utils.removeChatFromBadge(getActivity(), room);
							} else {
								Utils.showErrorDialog(getActivity(), "Problem with internet connection. Try to reload page");
							}
						}
					});
				} else {
					e.printStackTrace();
					Utils.showErrorDialog(getActivity(), "Problem with internet connection. Try to reload page");
				}
			}
		});
	}

	/**
	 * Removes the friend behind this room from the stored favourites, re-reads the id list, and
	 * drops the first matching row; the loop breaks right after remove, so the shifted indices are
	 * never visited.
	 */
	private void removeFromFavorite(String room) {
		Utils.removeUserFavorite(getActivity(), getFriendUserId(room));
		favouritesList = Utils.getFavoriteUsers(getActivity());
		
		for(int i = 0; i < favouritesData.size(); i++){
			if(favouritesData.get(i).room.equals(room)){
				favouritesData.remove(i);	
				favoritesAdapter.notifyDataSetChanged();
				tvFavoritesCount.setText(String.valueOf(favouritesData.size()));
				break;
			}
				
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The favourite ids are refreshed before the chat load because that load sorts rooms into
		// favourites using favouritesList.
		favouritesList = Utils.getFavoriteUsers(getActivity());
		tvFavoritesCount.setText(String.valueOf(favouritesData.size()));
		// showChat also resets the tab highlight and cancels the message notification; other tabs
		// still get chatData refreshed in the background for the count label.
		if(type == CHAT){
			showChat();
		} else {
			refreshChat();
		}
		refreshFriends();
		refreshRequests();
	}
	
	/**
	 * The dialog guard keeps overlapping loads (for example onResume followed by a preference
	 * trigger) from stacking dialogs.
	 */
	private void refreshChat() {
		if(progressDialog == null){
			progressDialog = Utils.showProgressDialog(getActivity());
		}
		refreshHiddenRoom();
	}
	
	
	/**
	 * Uses a substring match of the current user's id against the room key, newest rooms first;
	 * only the first occurrence of each key is kept, so roomList keeps that newest-first order.
	 */
	private void getChatRooms() {		
		ParseQuery<ParseObject> chatQuery = new ParseQuery<ParseObject>("ChatRooms");	
		chatQuery.addDescendingOrder("createdAt");
	    chatQuery.whereContains("room", ParseUser.getCurrentUser().getObjectId());
	    chatQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {						
					roomList.clear();
					for(ParseObject obj: list){						
						String chatRoom = obj.getString("room");
						if(!roomList.contains(chatRoom)){
							roomList.add(chatRoom);
						}
					}
					// With no rooms there is nothing to load: the list completes empty at once, which
					// closes the progress dialog and loads the favourites.
					if(roomList.size() != 0){
						getListItemData();
					} else {
						onChatLoadComplete();
					}
				} else {
					progressDialog = Utils.dismissProgressDialog(progressDialog);
					Utils.showErrorDialog(getActivity(), "Problem with internet connection. Try to reload page");
				}
			}
		});
	}
	
	
	/**
	 * Starts one query per room for the newest message the current user can still see: one sent to
	 * them and not deleted by the receiver, or one sent by them and not deleted by the sender.
	 * Each answer appends exactly one entry (an item or null) to chatData, in arrival order. With
	 * three rooms, the third answer makes the size 3 == roomList.size() and triggers
	 * onChatLoadComplete.
	 */
	protected void getListItemData() {
		chatData.clear();
		favouritesData.clear();
		for (final String room : roomList) {
			final UserItem item = new UserItem();
			item.room = room;
			item.badgeCount = Utils.getChatBadgeCountByRoom(getActivity(), room);
			getHiddenDate(room);			
			ParseQuery<ParseObject> toQuery = new ParseQuery<ParseObject>("Chat");
			toQuery.whereEqualTo("room", room);
			toQuery.whereEqualTo("toUser", myUser);
			toQuery.whereNotEqualTo("deletedByReceiver", true);
			ParseQuery<ParseObject> fromQuery = new ParseQuery<ParseObject>("Chat");
			fromQuery.whereEqualTo("room", room);
			fromQuery.whereEqualTo("user", myUser);
			fromQuery.whereNotEqualTo("deletedBySender", true);
			List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
			queries.add(toQuery);
			queries.add(fromQuery);
			ParseQuery<ParseObject> chatQuery = ParseQuery.or(queries);
			// The cache is read only when the network fails, so each room answers exactly once.
			chatQuery.setCachePolicy(CachePolicy.NETWORK_ELSE_CACHE);
			chatQuery.addDescendingOrder("createdAt");
			chatQuery.include("toUser");
			chatQuery.include("user");
			chatQuery.getFirstInBackground(new GetCallback<ParseObject>() {
				public void done(ParseObject obj, ParseException e) {
					if (e == null) {
						// The friend's id is the room key with the current user's id removed (see
						// getFriendUserId).
						String id = getFriendUserId(obj.getString("room"));
						item.id = id;
						item.date = obj.getCreatedAt();
						ParseUser  toUser = obj.getParseUser("toUser");
						ParseUser  fromUser = obj.getParseUser("user");
						if(toUser != null && fromUser != null){
							// The other participant is the side that is not the current user; the
							// name and thumbnail come from that side.
							if(toUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
									item.name = fromUser.getString("username");	
									item.picture = fromUser.getParseFile("thumb");
							} else {
								item.name = toUser.getString("username");	
								item.picture = toUser.getParseFile("thumb");	
							}
																				
							// skip users that are already in the chat list
							if (isUserExist(item)) {
								chatData.add(null);
							} else if(isUserFavorite(item)){								
								chatData.add(null);
													
								if(!isFavoriteExist(item)){
									favouritesData.add(0, item);		
									favoritesAdapter.notifyDataSetChanged();
									tvFavoritesCount.setText(String.valueOf(favouritesData.size()));
								}
							} else if(fromUser.getBoolean("Blocked") 
									|| toUser.getBoolean("Blocked")
									|| (getHiddenDate(room) != null && getHiddenDate(room) > item.date.getTime())){
								chatData.add(null);
							} else {
								chatData.add(item);	
							}
							if(chatData.size() == roomList.size()){
								onChatLoadComplete();
							}
						} else {
							// A message missing either user pointer counts as a skipped room.
							chatData.add(null);
							if(chatData.size() == roomList.size()){
								onChatLoadComplete();
							}						
						}
					} else if(e.getCode() == ParseException.OBJECT_NOT_FOUND){
						chatData.add(null);
						if(chatData.size() == roomList.size()){
							onChatLoadComplete();
						}
					} else {
						// Other errors only close the dialog and append nothing, so this load's
						// count stays short and onChatLoadComplete is not reached from it.
						progressDialog = Utils.dismissProgressDialog(progressDialog);
						
					}				
				}
			});
		}
	}
	
	/**
	 * Matches by friend id among non-null entries, so a second room that resolves to the same
	 * friend is skipped.
	 */
	private boolean isUserExist(UserItem item) {
		for(UserItem user : chatData){
			if(user != null && user.id.equals(item.id)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan of the stored favourite ids; favouritesList must already be loaded.
	 */
	private boolean isUserFavorite(UserItem item) {
		for(String id : favouritesList){
			if(id.equals(item.id)){
				return true;
			}
		}
		return false;
	}
	
	private boolean isFavoriteExist(UserItem item) {
		for(UserItem user : favouritesData){
			if(user != null && user.id.equals(item.id)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Order matters: nulls are removed first so the filtering and sorting below never meet one,
	 * the dialog is closed, the favourites query is started (it completes later), and
	 * removeHiddenFromChat filters by hide date once more. Only then is the list sorted and
	 * published if CHAT is showing. The chat count is updated whichever tab is active.
	 */
	private void onChatLoadComplete() {
		chatData.removeAll(Collections.singleton(null));
		progressDialog = Utils.dismissProgressDialog(progressDialog);
		addFavoritUsers();
		removeHiddenFromChat();	
		if (type == CHAT) {		
			// removeHiddenFromChat has already copied the unsorted list into data, so data is
			// refilled after sorting.
			Collections.sort(chatData, new ByDateComparator());
			data.clear();
			data.addAll(chatData);		
		}
		tvChatCount.setText(String.valueOf(chatData.size()));
		friendsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads every favourite user and appends those not already in favouritesData. This makes
	 * favourites without a conversation appear too; they have no date, so the sort puts them last.
	 * On error a dialog is shown, but the list is still sorted and refreshed.
	 */
	private void addFavoritUsers() {		
		ArrayList<String> chatUsers = new ArrayList<String>();
		for(UserItem item : chatData){
			if(item != null){
				chatUsers.add(item.id);
			}			
		}		
		ParseQuery<ParseUser> fQuery = new ParseQuery<ParseUser>("_User");
		fQuery.whereContainedIn("objectId", favouritesList);
		fQuery.findInBackground(new FindCallback<ParseUser>() {
			public void done(List<ParseUser> list, ParseException e) {
				if (e == null) {	
					for (ParseUser obj : list) {
						UserItem item = new UserItem();
						item.id= obj.getObjectId();
						String room = Utils.getChatRoom(ParseUser.getCurrentUser().getObjectId(), item.id);
						item.room =room ;	
						item.badgeCount = Utils.getChatBadgeCountByRoom(getActivity(), room);
						item.name = obj.getString("username");
						item.picture = obj.getParseFile("ProfilePic");
						item.location = obj.getParseGeoPoint("Location");								
						if (!isFavoriteExist(item)) {
							favouritesData.add(item);
						}
					}
				} else {					
					Utils.showErrorDialog(getActivity(), e);
				}
				onFavoriteLoadComplete();
			}
		});
	}
	
	private void onFavoriteLoadComplete() {
		Collections.sort(favouritesData, new ByDateComparator());
		favoritesAdapter.notifyDataSetChanged();
		tvFavoritesCount.setText(String.valueOf(favouritesData.size()));
	}
	
	/**
	 * Every occurrence of the current user's id is removed from the key; with a key "A1B2" and
	 * current id "A1", the result is "B2".
	 */
	private String getFriendUserId(String chatRoom) {		
		return chatRoom.replace(ParseUser.getCurrentUser().getObjectId(), "");
	}

	/**
	 * Keeps an item only if its room has no hide date or its newest message is strictly newer;
	 * with a hide time of 1000 ms, a message at exactly 1000 ms is dropped.
	 */
	private void removeHiddenFromChat() {
		chatData.removeAll(Collections.singleton(null));		
		ArrayList<UserItem> items = new ArrayList<UserItem>();
		for(UserItem item : chatData){
			Long hiddenDate = getHiddenDate(item.room);
			if(hiddenDate == null || hiddenDate < item.date.getTime()){
				items.add(item);
			}
		}
		chatData.clear();
		chatData.addAll(items);
		if (type == CHAT) {
			data.clear();
			data.addAll(chatData);			
		}
		friendsAdapter.notifyDataSetChanged();
		tvChatCount.setText(String.valueOf(chatData.size()));
	}
	
	/**
	 * Returns the hide time in milliseconds from the first record matching the room, or null if
	 * the room was never hidden; hideChatRoom always sets both fields read here.
	 */
	private Long getHiddenDate(String room) {
		for(ParseObject obj : hiddenRooms){
			if(obj.getString("chatroom").equals(room)){
				return obj.getDate("hiddenDate").getTime();			
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Tapping the tab that is already active does nothing, so it does not reload.
		switch (v.getId()) {
		case R.id.llChat:
			if(type != CHAT)
				showChat();
			break;
		case R.id.llFriends:
			if(type != FRIENDS)
				showFriends();
			break;
		case R.id.llRequests:
			if(type != REQUESTS)
				showRequests();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * type is set before refreshChat so the load's completion publishes into data.
	 */
	private void showChat() { 
		type = CHAT;
		llFriends.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		llRequests.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		llChat.setBackgroundColor(getResources().getColor(R.color.white));
		refreshChat();
		if (getActivity() != null) {
			NotificationManager mNotificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Constants.MESSAGE_RECEIVE_NOTIFICATION);
		}
	}  

	/**
	 * The query callback runs after this method returns, by which time type is REQUESTS; until
	 * then, the previous tab's rows stay in data.
	 */
	private void showRequests() {
		refreshRequests();
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.FRIEND_REQUEST_NOTIFICATION);
		type = REQUESTS;
		llFriends.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		llRequests.setBackgroundColor(getResources().getColor(R.color.white));
		llChat.setBackgroundColor(getResources().getColor(android.R.color.transparent));	
	}

	private void showFriends() { 
		refreshFriends();
		type = FRIENDS;
		llFriends.setBackgroundColor(getResources().getColor(R.color.white));
		llRequests.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		llChat.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	} 

	/**
	 * Newest first, with null dates last: dates of 5 and 9 give 9 then 5, and an item with no date
	 * sorts after both.
	 */
	class ByDateComparator implements  Comparator<UserItem>{
		@Override
		public int compare(UserItem objA, UserItem objB) {
		      return objA.date == null && objB.date == null ? 0
		              : objA.date == null ? 1
		              : objB.date == null ? -1
		              : objB.date.compareTo(objA.date);
		}
	}
	
	/**
	 * Hides the banner if an ad fails to load; the request comes from the hosting activity, so
	 * this fragment must be hosted in MainPageActivity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final AdView mAdView = (AdView) getView().findViewById(R.id.adView);
		mAdView.setAdListener(new AdListener() {
			  @Override
			  public void onAdFailedToLoad(int errorCode) {
				  mAdView.setVisibility(View.GONE);
			    super.onAdFailedToLoad(errorCode);
			  }
			}); 
		AdRequest adRequest = ((MainPageActivity)getActivity()).getBannerInstance();
		mAdView.loadAd(adRequest);
	}
}
