package com.torbefen.firebasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SplashScreenActivity;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void secondChatPushsTapOpensItsOwnChat() {
        TestSupport.signIn("push.me@mail.example", "student");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("senderID", "peer-3"), "New message", "Hello"));
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("senderID", "peer-7"), "New message", "Hi there"));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("New message", shadowOf(n).getContentTitle().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

        // The splash routes in onCreate and finishes at once.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).create().get();
        Intent chat = TestSupport.nextStarted(splash);
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("peer-7", chat.getStringExtra(FirebaseUtils.Fir_senderID));
        assertTrue(chat.getBooleanExtra(FirebaseUtils.Fir_fromNotification, false));
    }
}
