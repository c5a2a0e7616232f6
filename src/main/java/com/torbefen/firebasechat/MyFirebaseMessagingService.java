package com.torbefen.firebasechat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torbefen.R;
import com.torbefen.activities.SplashScreenActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Every incoming message reaches sendNotification, whether it has a data payload, a
     * notification payload or both.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated. See sendNotification method below.
        sendNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(s);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Data keys are copied as extras only when present. A missing key leaves no extra rather than
     * a null one.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        // Data-only messages carry no title or body to show.
        if (remoteMessage.getNotification() == null)
            return;

        Intent intent = new Intent(this, SplashScreenActivity.class);
        if(remoteMessage.getData().containsKey(FirebaseUtils.Fir_senderID))
            intent.putExtra(FirebaseUtils.Fir_senderID, remoteMessage.getData().get(FirebaseUtils.Fir_senderID));
        if(remoteMessage.getData().containsKey(FirebaseUtils.BrowserURL))
            intent.putExtra(FirebaseUtils.BrowserURL, remoteMessage.getData().get(FirebaseUtils.BrowserURL));
        if(remoteMessage.getData().containsKey(FirebaseUtils.PostId))
            intent.putExtra(FirebaseUtils.PostId, remoteMessage.getData().get(FirebaseUtils.PostId));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        // From Android 12, every PendingIntent must state its mutability explicitly, or creation
        // throws IllegalArgumentException. Below that, FLAG_ONE_SHOT lets the intent be sent only
        // once. Each push gets a request code of its own (from the time it arrives), so a tap
        // carries only its own push's data.
        int requestCode = (int) System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                    PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                    PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.app_icon)  //a resource for your custom small icon
                .setContentTitle(remoteMessage.getNotification().getTitle()) //the "title" value you sent in your notification
                .setContentText(remoteMessage.getNotification().getBody()) //ditto
                .setAutoCancel(true)  //dismisses the notification on click
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the one currently shown instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
