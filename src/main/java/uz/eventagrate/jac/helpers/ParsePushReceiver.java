/*
 * Handles incoming Parse pushes itself instead of leaving the notification to the base receiver.
 * onPushReceive parses the JSON in the com.parse.Data extra and picks a branch from words in its
 * title. It then updates badge and deal counters through Utils and posts a notification that opens
 * the matching screen. The type field carries the chosen notification id from the branch to the
 * notify call. News pushes only update the badge and post nothing.
 */
package uz.eventagrate.jac.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.activities.OfferInfoActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Set only on branches that also build an activity intent, and used as the notification id, so
     * a new push of one kind replaces the shown notification of that kind.
     */
    private int type;

    @Override
    public void onPushOpen(Context context, Intent intent) {
        // Assumes the broadcast carries extras; the JSON string under com.parse.Data is the push
        // payload.
        String json = intent.getExtras().getString("com.parse.Data");

        Log.d("123", json);

        try {
            JSONObject jsonObject = new JSONObject(json);

            String notificationTitle = jsonObject.getString("title");

            if(notificationTitle.contains("friend")){
                JSONObject jsonCr = jsonObject.getJSONObject("cr");
                String objectId = jsonCr.getString("objectId");
            }

        } catch (JSONException e) {

        }

    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String json = intent.getExtras().getString("com.parse.Data");

        Log.d("123", json);

        try {
            JSONObject jsonObject = new JSONObject(json);

            // getString throws JSONException when alert or title is missing; that is caught below,
            // so such a payload updates no counters and posts nothing.
            String notificationText = jsonObject.getString("alert");
            String notificationTitle = jsonObject.getString("title");
            String id = "";

            Intent resultIntent = null;
            // The checks are case-sensitive substring tests tried in this order, so a title
            // holding both friend and News is handled as a friend push.
            if (notificationTitle.contains("friend")) {
                JSONObject jsonCr = jsonObject.getJSONObject("cr");
                id = jsonCr.getString("objectId");

                // An accepted-request push skips the badge but still posts a notification that
                // opens UserInfoActivity.
                if (!notificationText.contains("accepted")) {
                    Utils.addRequestToBadge(context, id);

                }

                type = Constants.FRIEND_REQUEST_NOTIFICATION;
                resultIntent = new Intent(context, UserInfoActivity.class);

            }else if (notificationTitle.contains("News")) {
                // Here cr is a plain string id, whereas friend pushes carry cr as an object with
                // an objectId.
                id = jsonObject.getString("cr");

                Utils.addNewsToBadge(context, id);

                return;
            }else if (notificationTitle.contains("New Message")) {
                type = Constants.MESSAGE_RECEIVE_NOTIFICATION;
                resultIntent = new Intent(context, ChatActivity.class);

                id = jsonObject.getString("cr");
                Utils.addChatToBadge(context, id);
            }else {
                // Every other title is treated as an offer; a payload without an Offer key throws
                // and is caught below before any counter changes.
                id = jsonObject.getString("Offer");
                if(id != null){
                    type = Constants.OFFER_RECEIVE_NOTIFICATION;
                    resultIntent = new Intent(context, OfferInfoActivity.class);

                    Utils.addDealFavorite(context, id);
                    Utils.incrementDealCount(context);
                }
            }

            if(resultIntent != null) {
                // All push extras, payload included, are copied to the opened activity; the local
                // id is not added separately.
                resultIntent.putExtras(intent.getExtras());
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // addNextIntentWithParentStack places the manifest parent activities beneath the
                // target, so Back leads into the app instead of out of it.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
                stackBuilder.addNextIntentWithParentStack(resultIntent);

                // Every notification uses request code 0, and FLAG_CANCEL_CURRENT cancels the
                // earlier PendingIntent with that code, so the newest push's extras are the ones
                // delivered.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );

                Uri uri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                android.support.v4.app.NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icn)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setSound(uri);

                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotifyMgr.notify(type, mBuilder.build());

            }
        } catch (JSONException e) {
            // A malformed payload is only printed; no notification is posted and the exception
            // does not leave the receiver.
            e.printStackTrace();

        }

    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        //Notifications are built in onPushReceive
        return null;
    }
}
