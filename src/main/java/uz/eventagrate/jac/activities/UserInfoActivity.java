/*
 * Shows the profile of the user whose object id comes in the "id" extra, or in a push payload, and
 * lets the signed-in user chat with, locate, favourite, befriend or block them. onCreate starts
 * two background Parse queries, one for the signed-in user and one for the viewed user, and a
 * shared counter makes whichever finishes second call onLoadComplete. onLoadComplete fills the
 * views, checks whether the viewed user has blocked the viewer, and then resolves the friendship
 * state. That state is kept in friendStatus, is derived from FriendRequestsSent rows and both
 * users' Friends arrays, and decides what the add/remove button does. The viewed user's location
 * drives three AQuery web lookups, whose callbacks are found by method name and fill in weather,
 * local time and city.
 */
package uz.eventagrate.jac.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.helpers.Weather;

/**
 * Implements View.OnClickListener so all five action buttons share one onClick that dispatches on
 * the view id.
 */
public class UserInfoActivity extends FragmentActivity implements View.OnClickListener {

    private TextView tvName, tvDate, tvTime, tvCity, tvStatus, tvStatusTitle, tvDegree, tvPosition;
    private ImageView ivIcon, ivWeather, ivStar;
    /**
     * Object id of the viewed user. It comes from the "id" extra and is replaced by the push
     * payload's id when one can be read. Every query, favourite, block and friend operation uses
     * it.
     */
    private String id;
    private CircularImageView ivPicture;
    private Button btnChat, btnAddRemove, btnLocate, btnBlock, btnAddToFavourite;
    /**
     * user is the viewed profile and myUser the fetched signed-in user with Airline and Position
     * included. Each stays null if its query fails. Several methods declare a local myUser that
     * shadows this field.
     */
    private ParseUser user, myUser;
    /**
     * Reused for the initial load and for every block and friend save, so each operation
     * overwrites the reference before it dismisses it.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog friendProgressDialog;
    /**
     * Counts the finished user queries. onLoadComplete runs exactly when the second one finishes,
     * whether it succeeded or not.
     */
    private int refreshCount = 0;
    private String userName;
    private LinearLayout llWeather;

    /**
     * True when the signed-in user's own BlockedUsers array names id. It chooses between block and
     * unblock when the button is clicked.
     */
    private boolean isBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_layout);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.users));

        // Includes the Airline and Position pointers so onClick can read their Name fields without
        // another fetch.
        ParseQuery<ParseObject> myQuery = new ParseQuery<ParseObject>("_User");
        myQuery.include("Airline");
        myQuery.include("Position");

        llWeather = (LinearLayout) findViewById(R.id.llWeather);

        // This dialog is dismissed in onLoadComplete on both its success and its failure path.
        progressDialog = Utils.showProgressDialog(UserInfoActivity.this);
        // ParseUser.getCurrentUser() is dereferenced without a check, so a signed-in user is a
        // precondition of this screen.
        myQuery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException ex) {
                // On error myUser stays null but the counter still advances, so onLoadComplete
                // still runs and takes its early-return branch.
                if (ex == null) {
                    myUser = (ParseUser) object;
                } else {
                    Utils.showErrorDialog(UserInfoActivity.this, ex);
                }
                // both user queries have to finish before the screen is filled
                refreshCount++;
                if (refreshCount == 2) {
                    onLoadComplete();
                }
            }
        });

        ivStar = (ImageView) findViewById(R.id.ivStar);

        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        tvName = (TextView) findViewById(R.id.tvName);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatusTitle = (TextView) findViewById(R.id.tvStatusTitle);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvDegree = (TextView) findViewById(R.id.tvDegree);
        btnChat = (Button) findViewById(R.id.btnChat);
        btnAddRemove = (Button) findViewById(R.id.btnAddRemove);
        btnLocate = (Button) findViewById(R.id.btnLocate);
        btnBlock = (Button) findViewById(R.id.btnBlock);
        btnAddToFavourite = (Button) findViewById(R.id.btnAddToFavourite);
        ivPicture = (CircularImageView) findViewById(R.id.ivPicture);
        ivWeather = (ImageView) findViewById(R.id.ivWeather);

        FontsHelper fontsHelper = new FontsHelper(this);
        tvName.setTypeface(fontsHelper.getLight());
        tvStatus.setTypeface(fontsHelper.getLight());
        tvStatusTitle.setTypeface(fontsHelper.getLight());

        tvPosition.setTypeface(fontsHelper.getLight());
        tvCity.setTypeface(fontsHelper.getLight());
        tvDate.setTypeface(fontsHelper.getLight());
        tvTime.setTypeface(fontsHelper.getLight());

        tvDegree.setTypeface(fontsHelper.getLight());
        btnChat.setOnClickListener(this);
        btnAddRemove.setOnClickListener(this);
        btnLocate.setOnClickListener(this);
        btnBlock.setOnClickListener(this);
        btnAddToFavourite.setOnClickListener(this);

        id = getIntent().getStringExtra("id");
        // Hides the social controls when the id names the signed-in user. This comparison uses the
        // intent id as it is before the push override below.
        if (ParseUser.getCurrentUser().getObjectId().equals(id)) {
            btnChat.setVisibility(View.GONE);
            btnAddRemove.setVisibility(View.GONE);
            btnBlock.setVisibility(View.GONE);
            btnAddToFavourite.setVisibility(View.GONE);
            ivStar.setVisibility(View.GONE);
        }

        // A "com.parse.Data" extra holds a push payload. getUserIdFromPush returns an empty string
        // when it cannot read an id, and then the intent id is kept.
        String mData = getIntent().getStringExtra("com.parse.Data");
        if (mData != null) {
            String pushId = getUserIdFromPush(mData);
            if (!pushId.isEmpty()) {
                id = pushId;
            }
        }

        // Runs after the push override, so it receives the id the screen will actually show.
        Utils.removeRequestFromBadge(this, id);

        // Star and button are set from the stored favourite state. onClick repeats the same pair
        // after a toggle.
        if (Utils.isUserFavourite(this, id)) {
            ivStar.setImageResource(R.drawable.star_pressed);
            btnAddToFavourite.setBackgroundResource(R.drawable.remove_favourite_btn);
        } else {
            ivStar.setImageResource(R.drawable.star_normal);
            btnAddToFavourite.setBackgroundResource(R.drawable.add_favourite_btn);
        }
        // Position supplies the name and icon. AllowedAirline and AllowedPosition feed the chat
        // restrictions in onClick.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("_User");
        query.include("Position");
        query.include("AllowedAirline");
        query.include("AllowedPosition");

        query.getInBackground(id, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException ex) {
                if (ex == null) {
                    user = (ParseUser) object;
                } else {
                    Utils.showErrorDialog(UserInfoActivity.this, ex);
                }
                refreshCount++;
                if (refreshCount == 2) {
                    onLoadComplete();
                }
            }
        });

        // Fills time and date in the device's default zone as a first value. jsonCallbackTimeZone
        // overwrites both with the viewed user's zone if that lookup answers. The patterns give
        // hour, minutes and an AM/PM marker, and day.month.four-digit year.
        Date myDate = new Date();
        SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
        toTimeFormat.setTimeZone(TimeZone.getDefault());
        tvTime.setText(toTimeFormat.format(myDate));

        SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        toDateFormat.setTimeZone(TimeZone.getDefault());
        tvDate.setText(toDateFormat.format(myDate));

    }

    /**
     * Runs once, after both user queries have called back, on whichever callback finished second.
     */
    private void onLoadComplete() {
        if (user == null || myUser == null) {
            // a query failed and showed its error: chat and locate need both users
            Utils.dismissProgressDialog(progressDialog);
            btnChat.setEnabled(false);
            btnLocate.setEnabled(false);
            return;
        }

        // The weather panel is shown and the locate button kept usable only when the stored
        // location passes Utils.isNullLocation and AllowsLocation is true. Otherwise the button
        // gets a multiply colour filter and is disabled.
        if (!Utils.isNullLocation(user.getParseGeoPoint("Location")) && user.getBoolean("AllowsLocation")) {
            llWeather.setVisibility(View.VISIBLE);
            btnLocate.getBackground().clearColorFilter();
        } else {
            btnLocate.getBackground().setColorFilter(0xCCCCCCCC, PorterDuff.Mode.MULTIPLY);
            btnLocate.setEnabled(false);
        }
        // Runs whatever the branch above chose, because it only needs the geopoint. With no point
        // it just writes a bare degree sign.
        setWeather();
        Utils.dismissProgressDialog(progressDialog);

        // If the viewed user's BlockedUsers names the viewer, a non-cancelable dialog offers only
        // OK, which finishes the activity. The rest of this method still fills the views behind
        // the dialog.
        JSONArray blockedArray = user.getJSONArray("BlockedUsers");
        if (isContains(blockedArray, myUser.getObjectId())) {
            showBlockedDialog();
        }

        // Read from the locally cached current-user record, not from the freshly fetched myUser.
        isBlocked = getBlockStatus();

        userName = user.getString("username");
        getActionBar().setTitle(userName);
        tvName.setText(userName);

        // Requires the viewed user to have a Position pointer. Both the name here and the icon
        // below are read from the included object.
        String position = user.getParseObject("Position").getString("Name");
        tvPosition.setText(position);
        tvStatus.setText(user.getString("Status"));

        // Uses the user's thumb file when there is one, otherwise a bundled placeholder.
        // fit().centerCrop() scales either one to the view's bounds.
        ParseFile image = user.getParseFile("thumb");
        if (image != null) {
            Picasso.with(getApplicationContext()).load(image.getUrl()).fit().centerCrop().into(ivPicture);
        } else {
            Picasso.with(getApplicationContext()).load(R.drawable.no_image).fit().centerCrop().into(ivPicture);
        }

        ParseFile icon = user.getParseObject("Position").getParseFile("Icon");
        if (icon != null) {
            Picasso.with(getApplicationContext()).load(icon.getUrl()).into(ivIcon);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
        // Friend state is resolved last, with its own progress dialog and its own query.
        setupFriendButton();
        setupBlockButton();

    }

    /**
     * setCancelable(false) stops back or an outside tap from closing the dialog, so OK and
     * finish() are the only way out.
     */
    protected void showBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("This user is not available right now.").setTitle("Warning");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads payload.cr.objectId. For example {"cr":{"objectId":"abc"}} gives "abc". Malformed JSON
     * or a missing key throws JSONException and leaves the empty string.
     */
    private String getUserIdFromPush(String m) {
        String s = "";
        try {
            s = new JSONObject(m).getJSONObject("cr").getString("objectId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The block button's background shows the unblock image while isBlocked is true and the block
     * image otherwise.
     */
    protected void setupBlockButton() {
        int resId;
        if (isBlocked) {
            resId = R.drawable.unblock_btn;
        } else {
            resId = R.drawable.block_btn;
        }
        btnBlock.setBackgroundResource(resId);
    }

    /**
     * Serialises the current user's BlockedUsers to text and tests whether id occurs in it as a
     * plain substring. A missing array becomes an empty string, which yields false.
     */
    protected boolean getBlockStatus() {
        JSONArray myBlockArray = ParseUser.getCurrentUser().getJSONArray("BlockedUsers");
        String myBlock = "";
        if (myBlockArray != null) {
            myBlock = myBlockArray.toString();
        }
        return myBlock.contains(id);
    }

    /**
     * Friendship is mutual: the viewed user's Friends must name me and mine must name them. If
     * only my list names them, this returns false.
     */
    private boolean isFriend() {
        JSONArray myFriendsArray = ParseUser.getCurrentUser().getJSONArray("Friends");
        JSONArray userFriendsArray = user.getJSONArray("Friends");
        String myId = ParseUser.getCurrentUser().getObjectId();
        return isContains(userFriendsArray, myId) && isContains(myFriendsArray, id);
    }

    /**
     * Holds one of the four constants below and is 0 until setupFriendButton's query returns.
     * While it is 0, addRemoveUser falls to its default branch and does nothing.
     */
    private int friendStatus;
    private static final int CAN_ADD = 1;
    private static final int CAN_REMOVE = 2;
    private static final int REQUEST_SENT = 3;
    private static final int REQUEST_RECEIVED = 4;

    /**
     * Looks for a FriendRequestsSent row in either direction between the two users. With no row,
     * the mutual Friends check picks CAN_REMOVE or CAN_ADD. With rows, the first row's sender
     * picks REQUEST_SENT or REQUEST_RECEIVED.
     */
    private void setupFriendButton() {
        friendProgressDialog = Utils.showProgressDialog(this);

        // Pointer stubs built from ids only, so whereEqualTo compares by pointer. This local
        // myUser holds the signed-in id.
        ParseObject myUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
        ParseObject friendUser = ParseObject.createWithoutData("_User", id);

        ParseQuery<ParseObject> queryOne = ParseQuery.getQuery("FriendRequestsSent");
        queryOne.whereEqualTo("fromUser", myUser);
        queryOne.whereEqualTo("toUser", friendUser);

        ParseQuery<ParseObject> queryTwo = ParseQuery.getQuery("FriendRequestsSent");
        queryTwo.whereEqualTo("toUser", myUser);
        queryTwo.whereEqualTo("fromUser", friendUser);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(queryOne);
        queries.add(queryTwo);

        // ParseQuery.or matches rows that satisfy either direction. include fetches both user
        // objects with the rows.
        ParseQuery<ParseObject> combinedQuery = ParseQuery.or(queries);
        combinedQuery.include("toUser");
        combinedQuery.include("fromUser");

        combinedQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException ex) {
                // Dismissed before any branching, so it also closes when the query fails.
                Utils.dismissProgressDialog(friendProgressDialog);
                if (ex == null) {
                    if (list.size() == 0) {
                        if (isFriend()) {
                            // post() runs the update on the button's UI thread, and friendStatus
                            // changes together with the button's image and enabled state.
                            btnAddRemove.post(new Runnable() {

                                @Override
                                public void run() {
                                    friendStatus = CAN_REMOVE;
                                    btnAddRemove.setBackgroundResource(R.drawable.remove_friend_btn);
                                    btnAddRemove.setEnabled(true);
                                }
                            });
                        } else {
                            btnAddRemove.post(new Runnable() {

                                @Override
                                public void run() {
                                    friendStatus = CAN_ADD;
                                    btnAddRemove.setBackgroundResource(R.drawable.add_friend_btn);
                                    btnAddRemove.setEnabled(true);
                                }
                            });
                        }
                    } else {
                        if (list.get(0).getString("fromUserObjectId").equals(myUser.getObjectId())) {
                            // request sent
                            btnAddRemove.post(new Runnable() {

                                @Override
                                public void run() {
                                    friendStatus = REQUEST_SENT;
                                    btnAddRemove.setBackgroundResource(R.drawable.request_sent_btn);
                                    btnAddRemove.setEnabled(false);
                                }
                            });
                        } else {
                            // request received
                            btnAddRemove.post(new Runnable() {

                                @Override
                                public void run() {
                                    friendStatus = REQUEST_RECEIVED;
                                    btnAddRemove.setBackgroundResource(R.drawable.accept_friend_btn);
                                    btnAddRemove.setEnabled(true);
                                }
                            });
                        }
                    }
                } else {
                    Utils.showErrorDialog(UserInfoActivity.this, ex);
                }
            }
        });
    }

    /**
     * The chat and locate cases read user and myUser. Both buttons are disabled in onLoadComplete
     * when either query failed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnChat:

                // Chat is gated in order. First comes a block by the viewed user. Then the
                // airline: "ALL", a name equal to mine, or friendship passes. Then the position,
                // with the same three tests. Example: AllowedAirline "X", my airline "Y",
                // friendStatus CAN_ADD gives the airline toast, while CAN_REMOVE moves on to the
                // position check.
                JSONArray blockedArray = user.getJSONArray("BlockedUsers");
                ParseObject airline = myUser.getParseObject("Airline");
                String myAirline = "null";
                
                if (airline != null)
                    myAirline = airline.getString("Name");
                ParseObject position = myUser.getParseObject("Position");
                String myPosition = "null";
                if (position != null)
                    myPosition = position.getString("Name");
                // A user with no allowed airline or position set can be written to by anyone.
                ParseObject userAirline = user.getParseObject("AllowedAirline");
                String allowedAirline = null != userAirline ? userAirline.getString("Name") : "ALL";
                ParseObject userPosition = user.getParseObject("AllowedPosition");
                String allowedPosition = null != userPosition ? userPosition.getString("Name") : "ALL";
                if (isContains(blockedArray, myUser.getObjectId())) {
                    Toast.makeText(this, "This user is not available right now", Toast.LENGTH_SHORT).show();
                } else if (allowedAirline.equals("ALL") || allowedAirline.equals(myAirline) || friendStatus == CAN_REMOVE) {
                    if (allowedPosition.equals("ALL") || allowedPosition.equals(myPosition) || friendStatus == CAN_REMOVE) {
                        Intent intent = new Intent(this, ChatActivity.class);
                        String myId = ParseUser.getCurrentUser().getObjectId();
                        // The room name is derived by Utils.getChatRoom from both ids and is sent
                        // along with the viewed user's id.
                        String chatRoom = Utils.getChatRoom(myId, id);
                        intent.putExtra("chat_room", chatRoom);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "This user has specific crew positions that can contact him", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "This user has specific airlines that can contact him", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnLocate:
                // Checks AllowsLocation again at click time. locateUser then still checks that a
                // geopoint exists.
                if (user.getBoolean("AllowsLocation"))
                    locateUser();
                else
                    Toast.makeText(this, "This user disable to share his location", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnAddToFavourite:
                // Toggles the stored favourite, then reads it back so the star and button show the
                // new state.
                Utils.addRemoveUserFavorite(this, id);
                if (Utils.isUserFavourite(this, id)) {
                    ivStar.setImageResource(R.drawable.star_pressed);
                    btnAddToFavourite.setBackgroundResource(R.drawable.remove_favourite_btn);
                } else {
                    ivStar.setImageResource(R.drawable.star_normal);
                    btnAddToFavourite.setBackgroundResource(R.drawable.add_favourite_btn);
                }
                break;
            case R.id.btnAddRemove:
                addRemoveUser();
                break;

            case R.id.btnBlock:
                if (isBlocked) {
                    unblockUser();
                } else {
                    blockUser();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Removes id from the current user's BlockedUsers locally and then saves. On failure revert()
     * restores the field so the cached user matches the server again, and isBlocked stays
     * unchanged.
     */
    private void unblockUser() {

        final ParseUser myUser = ParseUser.getCurrentUser();
        myUser.removeAll("BlockedUsers", Arrays.asList(id));
        progressDialog = Utils.showProgressDialog(this);
        myUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {
                    isBlocked = false;
                    setupBlockButton();
                    Toast.makeText(getApplicationContext(), "User has been unblocked", Toast.LENGTH_LONG).show();
                } else {
                    myUser.revert("BlockedUsers");
                    Utils.showErrorDialog(UserInfoActivity.this, ex);
                }
            }
        });
    }

    /**
     * addUnique leaves the array unchanged if id is already present. Success flips isBlocked and
     * redraws the button, and failure reverts the local field.
     */
    private void blockUser() {

        final ParseUser myUser = ParseUser.getCurrentUser();
        myUser.addUnique("BlockedUsers", id);
        progressDialog = Utils.showProgressDialog(this);
        myUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {
                    isBlocked = true;
                    setupBlockButton();
                    Toast.makeText(getApplicationContext(), "User has been blocked", Toast.LENGTH_LONG).show();
                } else {
                    myUser.revert("BlockedUsers");
                    Utils.showErrorDialog(UserInfoActivity.this, ex);
                }
            }
        });
    }

    /**
     * Dispatches on friendStatus. The default branch also covers 0, before the friend query has
     * answered.
     */
    private void addRemoveUser() {
        switch (friendStatus) {
            case CAN_ADD:
                // send friend request
                addFriend();
                break;
            case CAN_REMOVE:
                removeFriend();
                break;
            case REQUEST_SENT:
                // nothing to do while the request is pending
                break;
            case REQUEST_RECEIVED:
                acceptFriend();
                break;
            default:
                break;
        }
    }

    /**
     * Adds the viewed user to my Friends and saves. After a successful save the button switches to
     * remove and addFriendRequest writes a row from me to them. There is no failure branch, so on
     * error only the dialog closes.
     */
    private void acceptFriend() {

        final ParseUser myUser = ParseUser.getCurrentUser();
        myUser.addUnique("Friends", id);
        progressDialog = Utils.showProgressDialog(this);
        myUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {
                    btnAddRemove.post(new Runnable() {

                        @Override
                        public void run() {
                            friendStatus = CAN_REMOVE;
                            btnAddRemove.setBackgroundResource(R.drawable.remove_friend_btn);
                            btnAddRemove.setEnabled(true);
                        }
                    });

                    Toast.makeText(getApplicationContext(), "Friend Request has been accepted", Toast.LENGTH_LONG).show();
                    addFriendRequest();
                }
            }
        });
    }

    /**
     * Stores pointers for both users plus the sender's id as plain text. setupFriendButton
     * compares that text field. Save errors are only printed. The sender comes from the fetched
     * myUser field.
     */
    protected void addFriendRequest() {
        ParseObject friendRequest = new ParseObject("FriendRequestsSent");
        friendRequest.put("fromUser", ParseObject.createWithoutData("_User", myUser.getObjectId()));
        friendRequest.put("toUser", ParseObject.createWithoutData("_User", user.getObjectId()));
        friendRequest.put("fromUserObjectId", myUser.getObjectId());
        friendRequest.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds rows sent from the viewed user to me and deletes each in the background. A query error
     * is ignored and no deletion is awaited.
     */
    protected void removeFriendRequestFromDB() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("FriendRequestsSent");
        query.whereEqualTo("fromUser", user);
        query.whereEqualTo("toUser", myUser);
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> list, ParseException ex) {
                if (ex == null) {
                    for (ParseObject object : list) {
                        object.deleteInBackground();
                    }
                }
            }
        });

    }

    /**
     * Adds id to my Friends and, independently, writes a request row from me to them without
     * waiting for the Friends save. Because friendship is mutual, my list alone keeps isFriend
     * false.
     */
    private void addFriend() {

        final ParseUser myUser = ParseUser.getCurrentUser();
        ParseUser.getCurrentUser().addUnique("Friends", id);
        progressDialog = Utils.showProgressDialog(this);
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {
                    btnAddRemove.post(new Runnable() {

                        @Override
                        public void run() {
                            friendStatus = REQUEST_SENT;
                            btnAddRemove.setBackgroundResource(R.drawable.request_sent_btn);
                            btnAddRemove.setEnabled(false);
                        }
                    });
                    Toast.makeText(getApplicationContext(), "Friend Request has been sent", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Written whatever happens to the Friends save above. A failure here is only printed.
        ParseObject friendRequest = new ParseObject("FriendRequestsSent");
        friendRequest.put("fromUser", ParseObject.createWithoutData("_User", myUser.getObjectId()));
        friendRequest.put("toUser", ParseObject.createWithoutData("_User", user.getObjectId()));
        friendRequest.put("fromUserObjectId", myUser.getObjectId());
        friendRequest.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Removes id only from my own Friends. Since isFriend needs both lists, that is enough for the
     * pair to stop counting as friends, and the button returns to add.
     */
    private void removeFriend() {

        final ParseUser myUser = ParseUser.getCurrentUser();
        myUser.removeAll("Friends", Arrays.asList(id));
        progressDialog = Utils.showProgressDialog(this);
        myUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                Utils.dismissProgressDialog(progressDialog);
                if (ex == null) {

                    btnAddRemove.post(new Runnable() {

                        @Override
                        public void run() {
                            friendStatus = CAN_ADD;
                            btnAddRemove.setBackgroundResource(R.drawable.add_friend_btn);
                            btnAddRemove.setEnabled(true);
                        }
                    });

                    Toast.makeText(getApplicationContext(), "User has been deleted from your Friends", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Opens the map only when a geopoint exists. It passes the user's id and the users map type.
     */
    private void locateUser() {
        ParseGeoPoint geoPoint = user.getParseGeoPoint("Location");
        if (geoPoint == null) {
            Toast.makeText(getApplicationContext(), "User has no Location", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, LocateMapPage.class);
            intent.putExtra("id", user.getObjectId());
            intent.putExtra("map_type", Constants.MAP_USERS);
            startActivity(intent);
        }
    }

    /**
     * The action bar home arrow, enabled in onCreate, behaves like the back key. Any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * One geopoint starts the weather lookup, which chains the time-zone lookup, and the city
     * lookup.
     */
    private void setWeather() {
        ParseGeoPoint point = user.getParseGeoPoint("Location");
        if (point != null) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            setWeatherAsync(latLng);
            setCity(latLng);
        } else {
            setWeatherView(null);
        }
    }

    /**
     * Coordinates are joined as "lat,lng", for example latitude 41.3 and longitude 69.2 give
     * "41.3,69.2". AQuery calls the public method named in the last argument with (url, json,
     * status), so renaming a callback or changing its signature breaks the lookup.
     */
    public void setWeatherAsync(LatLng latLng) {
        Log.i("JAC", "STARRRRTTTT!");
        String loc = latLng.latitude + "," + latLng.longitude;
        AQuery aq = new AQuery(this);
        String url = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=" + loc
                + "&format=json&key=YOUR_WORLDWEATHERONLINE_API_KEY";
        aq.ajax(url, JSONObject.class, this, "jsonCallback");

        // The time-zone lookup starts here, so it happens only when the weather lookup starts.
        asyncTimeZone(latLng);
    }

    public void asyncTimeZone(LatLng latLng) {
        AQuery aq = new AQuery(this);
        String url = "http://api.timezonedb.com/?key=YOUR_TIMEZONEDB_API_KEY&format=json&lat=" + latLng.latitude + "&lng=" + latLng.longitude;
        aq.ajax(url, JSONObject.class, this, "jsonCallbackTimeZone");
    }

    /**
     * Falls back to "UTC" if the zone cannot be parsed. A null json leaves the device-zone time
     * and date written in onCreate.
     */
    public void jsonCallbackTimeZone(String url, JSONObject json, AjaxStatus status) {
        Log.i("JAC", "ENDDDDDDD!");
        if (json != null) {
            String timeZone = "UTC";
            try {
                timeZone = Utils.getTimeZoneFromJSON(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Date myDate = new Date();
            SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
            toTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            tvTime.setText(toTimeFormat.format(myDate));

            SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            toDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            tvDate.setText(toDateFormat.format(myDate));
        } else {
            Log.i("JAC", "ERRORRRR!");
        }
    }

    /**
     * A parse failure leaves weather null, so setWeatherView shows only the degree sign. A null
     * json leaves the views as they were.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        Log.i("JAC", "ENDDDDDDD!");
        if (json != null) {
            Weather weather = null;
            try {
                weather = Utils.getWeatherFromJSON(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setWeatherView(weather);
        } else {
            Log.i("JAC", "ERRORRRR!");
        }
    }

    private void setCity(LatLng latLng) {
        String loc = latLng.latitude + "," + latLng.longitude;
        AQuery aq = new AQuery(this);
        // The coordinates are sent as the address text, which asks the geocoding service for a
        // reverse lookup.
        String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + loc + "&sensor=true";
        aq.ajax(url, JSONObject.class, this, "cityCallback");
    }

    /**
     * Writes "N/A" when the parsed city is null or empty, or when parsing throws. A null json
     * leaves tvCity as it was.
     */
    public void cityCallback(String url, JSONObject json, AjaxStatus status) {
        Log.i("JAC", "ENDDDDDDD!");
        if (json != null) {
            try {
                String city = Utils.getCityFromJSON(json.toString());
                if (city != null && !city.isEmpty()) {
                    tvCity.setText(city);
                } else {
                    tvCity.setText("N/A");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                tvCity.setText("N/A");
            }
        } else {
            Log.i("JAC", "ERRORRRR!");
        }
    }

    /**
     * With no weather the text is just the degree sign and the image URL stays null. Otherwise it
     * is the degree value followed by the sign, for example "21°".
     */
    private void setWeatherView(Weather weather) {
        String degree = "\u00B0";
        String url = null;
        if (weather != null) {
            degree = weather.degree + "\u00B0";

            url = weather.picUrl;
        }
        tvDegree.setText(degree);
        Picasso.with(this).load(url).into(ivWeather);
    }

    /**
     * Wraps the id in quotes so only a whole array element matches. ["abc","xyz"] contains "abc"
     * but not "ab". A null array gives false.
     */
    private boolean isContains(JSONArray jsonArray, String idToFind) {
        if (jsonArray == null) {
            return false;
        }
        return jsonArray.toString().contains("\"" + idToFind + "\"");
    }
}
