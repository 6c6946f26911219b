/*
 * Runs a one-to-one chat screen on top of Parse. It loads the friend's user record and checks
 * whether the current user may write to them, using the block list, allowed airline and position,
 * and mutual friendship. It then reads any hide cutoff, loads the 20 newest messages of the room
 * and polls for newer ones every five seconds while the screen is visible. The message list data
 * is shared by the adapter, the polling refresh, the older-page loader and the send path. After
 * each load it is sorted oldest first, with a local "Sending..." placeholder row appended while a
 * send is pending. Text, locations and uploaded photos are each saved as a Chat object pointing at
 * both users, and a deletion hides a message only for the side that deletes it.
 */
package uz.eventagrate.jac.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.ChatMessagesAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.ImageHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.ChatMessageFrom;
import uz.eventagrate.jac.list_objects.ChatMessageTo;
import uz.eventagrate.jac.list_objects.ChatMessagesInterface;

/**
 * Takes button clicks through onClick and the sent-sound load result through the three-argument
 * onLoadComplete; the no-argument onLoadComplete further down belongs to message loading and is a
 * separate method.
 */
public class ChatActivity extends FragmentActivity implements View.OnClickListener, SoundPool.OnLoadCompleteListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each must
     * stay distinct.
     */
    private static final int REQUEST_FROM_GALLERY = 1;
    private static final int REQUEST_FROM_CAMERA = 2;
    private static final int REQUEST_CROP = 3;

    private Button btnSend;
    private Button btnPicture;
    private EditText etMessage;
    /**
     * Scratch image file made before each picture pick; its path is kept across activity
     * recreation by onSaveInstanceState.
     */
    private File tempFile;
    /**
     * File the camera app writes the full photo to through EXTRA_OUTPUT; onActivityResult reads it
     * back for REQUEST_FROM_CAMERA.
     */
    private File contentPhotoFile;

    private ParseUser myUser;
    /**
     * Null until the user query in onCreate succeeds; checkIfAvailable, sendMessage, getToUserItem
     * and openUserInfoPage all read it.
     */
    private ParseUser friendUser;

    /**
     * Room id shared by both users; it filters every Chat query and keys the ChatRooms and
     * HiddenChatRoom lookups.
     */
    private String chatRoom;
    private String friendId;

    private ListView lvMessages;
    private ChatMessagesAdapter adapter;
    /**
     * Delay in milliseconds between two runs of refreshRunnable.
     */
    protected static final long REFRESH_PERIOD = 5000;

    private int refreshCount = 0;
    /**
     * Backing list of the adapter, touched by loads, refreshes, sends and deletes; after each load
     * it is sorted oldest first.
     */
    private ArrayList<ChatMessagesInterface> data = new ArrayList<ChatMessagesInterface>();
    /**
     * Set when a load ends with no messages; the next sendMessage then makes sure a ChatRooms row
     * exists for the room.
     */
    private boolean isFirstMessage = false;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private Handler refreshHandler = new Handler();
    private Runnable refreshRunnable;
    /**
     * True only when the last query returned at least one message; onLoadComplete notifies the
     * adapter and scrolls only then.
     */
    private boolean isRefreshed = false;
    private View header;
    private boolean isNowRefreshing = false;
    private ProgressDialog progressDialog;
    /**
     * Becomes true after the first load, so onResume never starts polling before the initial
     * messages are in.
     */
    private boolean isLoaded = false;
    /**
     * Makes onLoadComplete start the polling loop exactly once; later starts come from onResume.
     */
    private boolean firstLoad = true;
    /**
     * Tracks whether the "Sending..." row is in data, so a second send before a refresh adds no
     * second placeholder.
     */
    private boolean isPlaceholder = false;
    /**
     * When set, every message query returns only messages created after this date.
     */
    private Date hiddenDate = null;
    /**
     * True between onResume and onPause; it gates badge clearing and the preference-triggered
     * refresh.
     */
    private boolean isOpened = false;
    /**
     * Cleared when an older-page request returns nothing; header clicks then stop requesting.
     */
    private boolean isEarly = true;
    /**
     * False while a refresh query is in flight, so a timer tick or preference change cannot start
     * an overlapping one.
     */
    private boolean isLastRequestEnd = true;
    private SoundPool soundPool;
    private int sentSoundId;
    /**
     * Set by the SoundPool callback; sendMessage plays the sent sound only after the sample has
     * loaded.
     */
    private boolean isSoundLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_layout);

        // One stream is enough for the single short sound; loading runs asynchronously and reports
        // to onLoadComplete(SoundPool, int, int).
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        soundPool.setOnLoadCompleteListener(this);
        sentSoundId = soundPool.load(this, R.raw.message_sent, 1);

        progressDialog = Utils.showProgressDialog(this);

        Intent intent = getIntent();

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat is about to be on screen, so a pending new-message notification is cleared.
        mNotificationManager.cancel(Constants.MESSAGE_RECEIVE_NOTIFICATION);

        myUser = ParseUser.getCurrentUser();

        // fetchIfNeeded runs synchronously here so that checkIfAvailable can read the Name of my
        // airline and position later; a failure is only logged.
        try {
            ParseObject meAirline = myUser.getParseObject("Airline");

            if (meAirline != null) {
                meAirline.fetchIfNeeded();
            }

            ParseObject mePosition = myUser.getParseObject("Position");

            if (mePosition != null) {
                mePosition.fetchIfNeeded();
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.chat));

        // Intent extras give the room and friend first; a push payload, when present, overrides
        // them.
        chatRoom = intent.getStringExtra("chat_room");
        friendId = intent.getStringExtra("id");
        String mData = intent.getStringExtra("com.parse.Data");

        // The push JSON's "cr" key replaces the room only when non-empty; the friend id is derived
        // from the room afterwards, so this order must stay.
        if (null != mData) {
            String cr = getChatRoomFromPush(mData);
            if (!cr.isEmpty()) {
                chatRoom = cr;
            }

            String fId = getFriendIdFromPush();
            if (null != fId && !fId.isEmpty()) {
                friendId = fId;
            }

        }

        // Removes this room from the unread-chat badge.
        Utils.removeChatFromBadge(this, chatRoom);

        etMessage = (EditText) findViewById(R.id.etMessage);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        btnPicture = (Button) findViewById(R.id.btnPicture);
        btnPicture.setOnClickListener(this);

        FontsHelper fontsHelper = new FontsHelper(this);

        lvMessages = (ListView) findViewById(R.id.lvMessages);
        lvMessages.setClickable(true);

        // Header row that loads older messages on click, but only while isEarly still says older
        // ones may exist.
        header = getLayoutInflater().inflate(R.layout.chat_item_early, null);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEarly) {
                    requestEarlyMessages();
                }
            }
        });

        ((TextView)header.findViewById(R.id.tvEarly)).setTypeface(fontsHelper.getLight());
        btnSend.setTypeface(fontsHelper.getLight());

        // Added before setAdapter, which older ListView versions require; the header takes list
        // position 0, which is why the long-click handler subtracts one.
        lvMessages.addHeaderView(header, null, true);

        adapter = new ChatMessagesAdapter(this, data);

        lvMessages.setAdapter(adapter);

        // Fetches the friend together with the allowed airline and position objects, so
        // checkIfAvailable can read their names without another fetch; on failure the progress
        // goes and an error dialog shows.
        ParseQuery<ParseObject> userQuery = new ParseQuery<ParseObject>("_User");
        userQuery.include("AllowedAirline");
        userQuery.include("AllowedPosition");
        userQuery.getInBackground(friendId, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException ex) {
                if (ex == null) {
                    friendUser = (ParseUser) object;

                    String name = object.getString("username");

                    getActionBar().setTitle(name);

                    refreshCount++;
                    checkIfAvailable();

                } else {
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showErrorDialog(ChatActivity.this, ex);
                }
            }
        });


        // Each run reposts itself, so one post starts a loop every REFRESH_PERIOD until
        // removeCallbacks is called in onPause or in the preference listener.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                refreshChat();
                refreshHandler.postDelayed(this, REFRESH_PERIOD);
            }
        };

        lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // Maps the list position to an adapter index past the header; returning false
                // leaves the long press unconsumed.
                showDeleteDialog(adapter.getItem(position - 1));

                return false;
            }
        });


        // A change to badge_chat_count while the chat is visible triggers an immediate refresh;
        // removing the pending callback before posting keeps a single polling loop rather than
        // starting a second one.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("badge_chat_count".equals(key) && isOpened) {
                    refreshHandler.removeCallbacks(refreshRunnable);
                    refreshHandler.post(refreshRunnable);
                }
            }
        };

        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        // SharedPreferences holds listeners weakly, so the field listener is what keeps this one
        // alive.
        preferences.registerOnSharedPreferenceChangeListener(listener);

        // Scrolls to the last row 400 ms after the finger lifts from the input; returning false
        // lets the EditText still handle the touch.
        etMessage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (MotionEvent.ACTION_UP == me.getAction()) {
                    lvMessages.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            lvMessages.setSelection(adapter.getCount());
                        }
                    }, 400);
                }
                return false;
            }
        });
    }

    /**
     * Asks before deleting; only Yes calls deleteMessage, and Cancel just closes the dialog.
     */
    protected void showDeleteDialog(final ChatMessagesInterface message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete this message?")
        .setCancelable(true)
        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }
        )
        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                deleteMessage(message);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void deleteMessage(final ChatMessagesInterface message) {
        progressDialog = Utils.showProgressDialog(this);

        String id = message.getId();

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Chat");
        query.getInBackground(id, new GetCallback<ParseObject>() {

            @Override
            public void done(final ParseObject object, ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {
                    if (message instanceof ChatMessageFrom) {
                        object.put("deletedBySender", true);
                    } else {
                        object.put("deletedByReceiver", true);
                    }

                    object.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(ParseException ex) {
                            if (ex == null) {
                                removeFromChat(message);
                            }
                            Utils.dismissProgressDialog(progressDialog);
                        }
                    });

                } else {
                    Utils.dismissProgressDialog(progressDialog);
                }
            }
        });
    }

    protected void removeFromChat(ChatMessagesInterface message) {
        // List.remove matches by equals, so this removes the row object handed out by the adapter.
        data.remove(message);
        adapter.notifyDataSetChanged();
    }

    /**
     * Decides whether the chat may open, in this order: the block list applies even to friends,
     * then the allowed airline, then the allowed position, where mutual friendship lifts only the
     * last two. Any failure shows a warning that closes the screen; passing all three continues
     * with checkHiddenDate.
     */
    protected void checkIfAvailable() {
        JSONArray blockedUsers = friendUser.getJSONArray("BlockedUsers");
        JSONArray myFriends = myUser.getJSONArray("Friends");
        JSONArray friendFriends = friendUser.getJSONArray("Friends");
        boolean isFriend = false;

        // Friendship must be mutual: each Friends array's JSON text has to contain the other
        // user's id as a plain substring.
        if (null != myFriends && null != friendFriends
                && (friendFriends.toString().contains(myUser.getObjectId())
                        && myFriends.toString().contains(friendUser.getObjectId()))) {
            isFriend = true;
        }

        ParseObject meAirline = myUser.getParseObject("Airline");
        // Without an airline object my airline is compared as the text "null". Example: the friend
        // allows "Alpha" and mine is "Beta"; non-friends get the airline warning, while mutual
        // friends go on to the position check.
        String myAirline = "null";

        if (null != meAirline) {
            myAirline = meAirline.getString("Name");
        }

        ParseObject mePosition = myUser.getParseObject("Position");
        String myPosition = "null";

        if (null != mePosition) {
            myPosition = mePosition.getString("Name");
        }

        // A friend with no allowed airline or position set can be written to by anyone.
        ParseObject friendAirline = friendUser.getParseObject("AllowedAirline");
        String allowedAirline = null != friendAirline ? friendAirline.getString("Name") : "ALL";
        ParseObject friendPosition = friendUser.getParseObject("AllowedPosition");
        String allowedPosition = null != friendPosition ? friendPosition.getString("Name") : "ALL";

        // Example: my id "ab" blocks me if BlockedUsers is ["ab"] but not if it is ["abc"], since
        // isContains matches the quoted id.
        if (isContains(blockedUsers, myUser.getObjectId())) {
            showWarningDialog("This user is not available right now");
        } else if (!allowedAirline.equals("ALL") && !allowedAirline.equals(myAirline) && !isFriend) {
            showWarningDialog("This user has specific airlines that can contact him");
        } else if (!allowedPosition.equals("ALL") && !allowedPosition.equals(myPosition) && !isFriend) {
            showWarningDialog("This user has specific crew positions that can contact him");
        } else {
            checkHiddenDate();
        }
    }

    /**
     * Reads my HiddenChatRoom row for this room; the first row's hiddenDate becomes the cutoff.
     * With no row or a failed query the cutoff stays null and the full history is loaded, and
     * requestMessages(null) runs in every case.
     */
    private void checkHiddenDate() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("HiddenChatRoom");
        query.whereEqualTo("chatroom", chatRoom);
        query.whereEqualTo("user", myUser);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException ex) {
                if (ex == null) {
                    if (list.size() > 0) {
                        hiddenDate = list.get(0).getDate("hiddenDate");
                    }
                }

                requestMessages(null);
            }
        });
    }

    /**
     * The dialog cannot be cancelled and Ok finishes the activity, so a refused chat cannot be
     * used.
     */
    protected void showWarningDialog(String text) {
        Utils.dismissProgressDialog(progressDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setMessage(text)
        .setTitle("Warning");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // The room id contains both user ids; removing mine leaves the friend's.
    private String getFriendIdFromPush() {
        String myId = ParseUser.getCurrentUser().getObjectId();
        String friendid = chatRoom.replace(myId, "");

        return friendid;
    }

    /**
     * Returns an empty string when the "cr" key is absent, so the caller keeps the room from the
     * intent extras.
     */
    private String getChatRoomFromPush(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String chatRoom = "";
        try {
            chatRoom = json.getString("cr");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatRoom;
    }

    /**
     * Asks only for messages newer than the newest row shown; with an empty adapter lastDate stays
     * null and the 20 newest are reloaded instead. The gate reopens in onLoadComplete.
     */
    protected void refreshChat() {
        if (isLastRequestEnd) {
            isLastRequestEnd = false;
            isNowRefreshing = true;
            Date lastDate = null;

            if (adapter.getCount() > 0) {
                lastDate = adapter.getLastMessageDate();
            }

            requestMessages(lastDate);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while hidden; isOpened false also stops badge clearing and the
        // preference-triggered refresh.
        refreshHandler.removeCallbacks(refreshRunnable);
        isOpened = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isOpened = true;

        // Resumes polling only after the first load; before that, onLoadComplete starts it.
        if (isLoaded) {
            refreshHandler.postDelayed(refreshRunnable, REFRESH_PERIOD);
        }
    }

    /**
     * Combines with OR messages sent to me and not deleted by me as receiver, and messages sent by
     * me and not deleted by me as sender, both after hiddenDate when set, newest first.
     */
    protected void requestMessages(final Date lastDate) {
        ParseQuery<ParseObject> toQuery = ParseQuery.getQuery("Chat");
        toQuery.whereEqualTo("room", chatRoom);
        toQuery.whereEqualTo("toUser", myUser);

        if (null != hiddenDate) {
            toQuery.whereGreaterThan("createdAt", hiddenDate);
        }

        toQuery.whereNotEqualTo("deletedByReceiver", true);

        ParseQuery<ParseObject> fromQuery = ParseQuery.getQuery("Chat");
        fromQuery.whereEqualTo("room", chatRoom);
        fromQuery.whereEqualTo("user", myUser);

        if (null != hiddenDate) {
            fromQuery.whereGreaterThan("createdAt", hiddenDate);
        }

        fromQuery.whereNotEqualTo("deletedBySender", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(toQuery);
        queries.add(fromQuery);

        ParseQuery<ParseObject> query = ParseQuery.or(queries);
        query.addDescendingOrder("createdAt");

        // A refresh takes every message newer than lastDate with no limit; the initial load takes
        // the 20 newest.
        if (null != lastDate) {
            query.whereGreaterThan("createdAt", lastDate);
        } else {
            query.setLimit(20);
        }

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException ex) {
                if (ex == null) {

                    // The badge is cleared only while the screen is visible, so messages fetched
                    // in the background stay counted.
                    if (isOpened) {
                        Utils.removeChatFromBadge(ChatActivity.this, chatRoom);
                    }

                    // The placeholder row is dropped as soon as any message arrives, including my
                    // own saved message.
                    for (ParseObject message: list) {
                        isRefreshed = true;
                        removePlaceholder();

                        ParseUser userFrom = message.getParseUser("user");
                        ChatMessagesInterface cm;

                        // The sender's id decides whether the row is drawn as mine or as the
                        // friend's.
                        if (userFrom.getObjectId().equals(myUser.getObjectId())) {
                            cm = getFromUserItem(message);
                        } else {
                            cm = getToUserItem(message);
                        }

                        // Initial load results arrive newest first, and inserting each at index 0
                        // reverses them: [m3, m2, m1] becomes [m1, m2, m3].
                        if (null == lastDate) {
                            data.add(0, cm);
                        } else {
                            // On refresh a message whose createdAt equals the last row's is
                            // skipped; new rows are appended, and the sort in onLoadComplete puts
                            // them back in ascending order.
                            if (data.size() > 0) {
                                ChatMessagesInterface lastMsgInBd = data.get(data.size() - 1);
                                Date lastMsgDate = lastMsgInBd.getCreatedAtDate();

                                if (lastMsgDate.getTime() == cm.getCreatedAtDate().getTime()) {
                                    continue;
                                }
                            }

                            data.add(cm);
                        }
                    }
                }

                // Runs on error too, so the flags reset and polling goes on.
                onLoadComplete();
            }
        });
    }

    /**
     * Uses the same filters as requestMessages and skips as many rows as are loaded. Example: with
     * 20 rows loaded it asks for rows 21 to 40 counted from the newest.
     */
    private void requestEarlyMessages() {
        progressDialog = Utils.showProgressDialog(this);

        ParseQuery<ParseObject> toQuery = ParseQuery.getQuery("Chat");
        toQuery.whereEqualTo("room", chatRoom);
        toQuery.whereEqualTo("toUser", myUser);

        if (null != hiddenDate) {
            toQuery.whereGreaterThan("createdAt", hiddenDate);
        }

        toQuery.whereNotEqualTo("deletedByReceiver", true);

        ParseQuery<ParseObject> fromQuery = ParseQuery.getQuery("Chat");
        fromQuery.whereEqualTo("room", chatRoom);
        fromQuery.whereEqualTo("user", myUser);

        if (null != hiddenDate) {
            fromQuery.whereGreaterThan("createdAt", hiddenDate);
        }

        fromQuery.whereNotEqualTo("deletedBySender", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(toQuery);
        queries.add(fromQuery);

        ParseQuery<ParseObject> query = ParseQuery.or(queries);
        query.addDescendingOrder("createdAt");
        query.setLimit(20);
        query.setSkip(data.size());
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException ex) {
                if (ex == null) {

                    // An empty page means no older messages: the header text changes and later
                    // header clicks do nothing.
                    if (0 == list.size()) {
                        isEarly = false;
                        onEarlyLoadComplete();
                    }

                    ArrayList<ChatMessagesInterface> earlyList = new ArrayList<ChatMessagesInterface>();


                    for (ParseObject message: list) {
                        isRefreshed = true;

                        ParseUser userFrom = message.getParseUser("user");
                        ChatMessagesInterface cm;

                        if (userFrom.getObjectId().equals(myUser.getObjectId())) {
                            cm = getFromUserItem(message);
                        } else {
                            cm = getToUserItem(message);
                        }

                        // The page comes newest first, so adding at index 0 builds it oldest first
                        // before it is put in front of the current oldest row.
                        earlyList.add(0, cm);
                    }

                    data.addAll(0, earlyList);
                }

                onEarlyLoadComplete();
            }

        });
    }

    protected ChatMessagesInterface getFromUserItem(ParseObject message) {
        ChatMessageFrom cm = new ChatMessageFrom();

        cm.id = message.getObjectId();
        cm.user = myUser;
        cm.message = message.getString("text");
        cm.date = new Date();
        if (null != message.getCreatedAt()) {
            cm.date = message.getCreatedAt();
        }
        cm.content = message.getParseFile("Content");
        cm.location = message.getParseGeoPoint("Location");

        return cm;
    }

    /**
     * Builds a row for a message from the friend, attributed to friendUser, with the same date
     * fallback.
     */
    protected ChatMessagesInterface getToUserItem(ParseObject message) {
        ChatMessageTo cm = new ChatMessageTo();

        cm.id = message.getObjectId();
        cm.user = friendUser;
        cm.message = message.getString("text");
        cm.date = new Date();
        if (null != message.getCreatedAt()) {
            cm.date = message.getCreatedAt();
        }
        cm.content = message.getParseFile("Content");
        cm.location = message.getParseGeoPoint("Location");

        return cm;
    }

    /**
     * Marks the end of the history, flags an empty room for chat-room creation and shows the
     * prepended page.
     */
    protected void onEarlyLoadComplete() {
        if (!isEarly) {
            TextView tvEarly = ((TextView)header.findViewById(R.id.tvEarly));
            tvEarly.setText("No older messages");
        }

        if (data.size() == 0) {
            isFirstMessage = true;
        }

        Utils.dismissProgressDialog(progressDialog);

        adapter.notifyDataSetChanged();

        lvMessages.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Position 0 is the header, so 1 puts the oldest message at the top; the 100 ms
                // delay lets the list take the new rows first.
                lvMessages.setSelection(1);
            }
        }, 100);

        isRefreshed = false;
    }

    protected void onLoadComplete() {
        // Starts polling once, after the first load and not before.
        if (firstLoad) {
            refreshHandler.postDelayed(refreshRunnable, REFRESH_PERIOD);
            firstLoad = false;
        }

        if (data.size() == 0) {
            isFirstMessage = true;
        }

        // Oldest first, so the newest message is last, where setSelection(getCount()) scrolls to.
        Collections.sort(data, new ByDateComparator());
        Utils.dismissProgressDialog(progressDialog);

        if (isRefreshed) {
            adapter.notifyDataSetChanged();

            lvMessages.postDelayed(new Runnable() {

                @Override
                public void run() {
                    lvMessages.setSelection(adapter.getCount());
                }
            }, 100);
        }

        isRefreshed = false;
        isLoaded = true;
        isNowRefreshing = false;
        // Reopens the gate so the next timer tick may start a refresh.
        isLastRequestEnd = true;
    }

    /**
     * Orders rows by creation date, oldest first; Collections.sort is stable, so rows with equal
     * dates keep their order.
     */
    class ByDateComparator implements Comparator<ChatMessagesInterface> {
        @Override
        public int compare(ChatMessagesInterface objA, ChatMessagesInterface objB) {
            return objA.getCreatedAtDate().compareTo(objB.getCreatedAtDate());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnSend:
            String message = etMessage.getText().toString();
            // Empty text is not sent, but the field is cleared either way.
            if (!message.isEmpty()) {
                sendMessage(message, null, null);
            }

            etMessage.setText("");
            break;

        case R.id.btnPicture:
            showChoseDialog();
            break;
        }
    }

    /**
     * Offers three ways to share: a gallery picture, a camera picture or the current location.
     */
    private void showChoseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Share my...")
        .setCancelable(true)
        .setNeutralButton("Gallery picture", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                takePictureFromGallery();
                dialog.dismiss();
            }
        })
        .setNegativeButton("Camera picture", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                takePictureFromCamera();
                dialog.dismiss();
            }
        })
        .setPositiveButton("Location", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                shareLocation();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prefers the device's current position and falls back to the Location stored on my user; the
     * progress closes in sendMessage's save callback or here when neither exists.
     */
    protected void shareLocation() {
        progressDialog = Utils.showProgressDialog(this);

        ParseGeoPoint location = Utils.getCurrentGeoPoint(this);

        if (null == location) {
            location = ParseUser.getCurrentUser().getParseGeoPoint("Location");
        }

        if (null != location) {
            String message = "(Click to view my location)";

            sendMessage(message, null, location);
        } else {
            Utils.dismissProgressDialog(progressDialog);
            Toast.makeText(this, "Can't detect your location." +
                    " Try to turn On GPS and restart application", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows progress before the picker opens; onActivityResult closes it on cancel, and a failure
     * creating tempFile aborts before any picker starts.
     */
    protected void takePictureFromGallery() {
        progressDialog = Utils.showProgressDialog(this);
        try {
            tempFile = Utils.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.dismissProgressDialog(progressDialog);
            Toast.makeText(this, "Can't send this photo\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_FROM_GALLERY);
    }

    /**
     * Does nothing when no camera app can handle the intent; the full photo is written to
     * contentPhotoFile.
     */
    protected void takePictureFromCamera() {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                contentPhotoFile = Utils.createImageFile();
                tempFile = Utils.createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(this, "Can't send this photo\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            if (contentPhotoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(contentPhotoFile));
                startActivityForResult(takePictureIntent, REQUEST_FROM_CAMERA);
            }
        }
    }

    /**
     * Points at both users by id only. The placeholder appears right after the save starts; on
     * failure a toast shows and it is removed, and on success it stays until a refresh brings back
     * messages.
     */
    private void sendMessage(String message, ParseFile content, ParseGeoPoint location) {
        // The first message in an empty room also makes sure a ChatRooms row exists.
        if (isFirstMessage) {
            createNewChatRoom();
        }

        ParseObject mUser = ParseObject.createWithoutData("_User", myUser.getObjectId());
        ParseObject fUser = ParseObject.createWithoutData("_User", friendUser.getObjectId());

        ParseObject chat =	new ParseObject("Chat");
        chat.put("room", chatRoom);
        chat.put("text", message);
        chat.put("user", mUser);
        chat.put("toUser", fUser);

        if (null != location) {
            chat.put("Location", location);
        }

        if (null != content) {
            chat.put("Content", content);
        }

        chat.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);

                if (ex != null) {
                    Toast.makeText(ChatActivity.this, "Can't send message\n" + ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                    removePlaceholder();
                }
            }
        });

        addPlaceholder();

        if (isSoundLoaded) {
            soundPool.play(sentSoundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Looks only at the last row, relying on the placeholder being appended last and found by its
     * "placeholder" id.
     */
    private void removePlaceholder() {
        if (data.size() > 0) {
            if (data.get(data.size()-1).getId()
                    .equals("placeholder")) {
                data.remove(data.size()-1);
                isPlaceholder = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds at most one pending row, marked by the id removePlaceholder looks for, and scrolls to
     * it after 100 ms.
     */
    private void addPlaceholder() {
        if (!isPlaceholder) {
            ChatMessageFrom cm = new ChatMessageFrom();
            cm.id = "placeholder";
            cm.user = myUser;
            cm.message = "Sending...";
            cm.date = new Date();

            data.add(cm);
            adapter.notifyDataSetChanged();

            lvMessages.postDelayed(new Runnable() {

                @Override
                public void run() {
                    lvMessages.setSelection(adapter.getCount());
                }
            }, 100);
            isPlaceholder = true;
        }
    }


    /**
     * Clears the flag before querying so a quick second send does not repeat the lookup; a failed
     * query sets it again so the next send retries, and an existing row is left as it is.
     */
    private void createNewChatRoom() {
        isFirstMessage = false;
        ParseQuery<ParseObject> chatRoomsQuery = new ParseQuery<ParseObject>("ChatRooms");
        chatRoomsQuery.whereEqualTo("room", chatRoom);

        chatRoomsQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException ex) {
                if (ex == null) {
                    if (list.size() <= 0) {
                        ParseObject chatRooms = new ParseObject("ChatRooms");
                        chatRooms.put("room", chatRoom);
                        chatRooms.saveInBackground();
                    }
                } else {
                    isFirstMessage = true;
                }
            }
        });
    }

    /**
     * Here data is the result intent, not the message list field. The placeholder shows before the
     * image is read, and every read or upload failure goes through photoFailed to remove it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            addPlaceholder();

            if (requestCode == REQUEST_FROM_GALLERY) {
                final Uri selectedImageUri = data.getData();
                Uri.fromFile(tempFile);

                String selectedImagePath = null;
                try {
                    selectedImagePath = Utils.getPath(ChatActivity.this, selectedImageUri);
                    byte[] mBytes = Utils.readFileToByteArray(selectedImagePath);

                    saveScaledPhoto(selectedImagePath, mBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    photoFailed(e);
                }

            } else if (requestCode == REQUEST_CROP) {
                // The crop result is read back from tempFile.
                final Uri tempUri = Uri.fromFile(tempFile);
                String selectedImagePath = Utils.getPath(ChatActivity.this, tempUri);
                byte[] mBytes;
                try {
                    mBytes = Utils.readFileToByteArray(selectedImagePath);
                    saveScaledPhoto(selectedImagePath, mBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    photoFailed(e);
                }
            } else if (requestCode == REQUEST_FROM_CAMERA) {
                // The camera result is read back from contentPhotoFile, the file given to the
                // camera app.
                final Uri selectedImageUri = Uri.fromFile(contentPhotoFile);
                Uri.fromFile(tempFile);

                String selectedImagePath = null;
                try {
                    selectedImagePath = Utils.getPath(ChatActivity.this, selectedImageUri);
                    byte[] mBytes = Utils.readFileToByteArray(selectedImagePath);

                    saveScaledPhoto(selectedImagePath, mBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    photoFailed(e);
                }
            }
        } else {
            // A cancelled or failed pick only closes the progress dialog.
            Utils.dismissProgressDialog(progressDialog);
        }
    }

    /** A photo that can't be read or uploaded is not sent: the progress and placeholder go, and a toast says why. */
    private void photoFailed(Exception e) {
        Toast.makeText(this, "Can't send this photo\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        Utils.dismissProgressDialog(progressDialog);
        removePlaceholder();
    }

    /**
     * Decodes through ImageHelper with 800 as the size argument, recompresses as JPEG at quality
     * 100 and refuses results at or above the size limit. It returns the ParseFile before the
     * upload finishes, or null when too large; once uploaded the photo is sent as a message with
     * empty text.
     */
    private ParseFile saveScaledPhoto(String selectedImagePath, byte[] mBytes) {
        Bitmap bitmap = ImageHelper.decodeSampledChatCropedBitmapFromByteArray(mBytes, 800);

        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] scaledBytes = bos.toByteArray();

        // Upload the scaled photo, then send it as a chat message
        ParseFile photoFile = null;
        if (scaledBytes.length >= Constants.FILE_SIZE_LIMIT) {
            Toast.makeText(this, "File size more than 1Mb . Please choose another file", Toast.LENGTH_SHORT).show();
            Utils.dismissProgressDialog(progressDialog);
            removePlaceholder();
        } else {
            photoFile = new ParseFile("photo.jpg", scaledBytes);
            final ParseFile file = photoFile;
            photoFile.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e("JAC", e.getMessage(), e);
                        photoFailed(e);
                    } else {
                        sendMessage("", file, null);
                    }
                }
            });
        }

        return photoFile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    /**
     * Home acts as Back and the user item opens the friend's profile; both return true as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.user:
            openUserInfoPage();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Needs friendUser, which is set only after the user query in onCreate succeeds.
     */
    private void openUserInfoPage() {
        String objId = friendUser.getObjectId();

        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("id", objId);
        startActivity(intent);
    }

    /**
     * Wrapping the id in quotes makes it match a whole string element of the array's JSON text; a
     * null array counts as not found.
     */
    private boolean isContains(JSONArray array, String idToFind) {
        if (array == null) {
            return false;
        } else {
            return array.toString().contains("\"" + idToFind + "\"");
        }
    }

    /**
     * Saves both file paths so onActivityResult can still find the images if the activity is
     * recreated while the camera or gallery is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != contentPhotoFile) {
            outState.putString("cameraImagePath", contentPhotoFile.getAbsolutePath());
        }

        if (null != tempFile) {
            outState.putString("cameratempImagePath", tempFile.getAbsolutePath());
        }
    }

    /**
     * Restores the paths saved in onSaveInstanceState; each is set only if it was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("cameraImagePath")) {
            contentPhotoFile = new File(savedInstanceState.getString("cameraImagePath"));
        }

        if (savedInstanceState.containsKey("cameratempImagePath")) {
            tempFile = new File(savedInstanceState.getString("cameratempImagePath"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound pool when the activity is destroyed.
        soundPool.release();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // A status of 0 means the sample loaded; only the sent sound's id is tracked.
        if (sampleId == sentSoundId && status == 0) {
            isSoundLoaded = true;
        }
    }
}
