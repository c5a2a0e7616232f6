/*
 * Drives a chat push and then a post push through MyFirebaseMessagingService, taps each resulting
 * notification, and checks where the splash screen routes. The data map of each RemoteMessage
 * decides the route. A senderID entry leads to ChattingActivity with that sender and the
 * from-notification flag set. A post_id entry leads to another screen that carries the post id.
 * tapOn links the steps: it reads the posted notification, checks its channel, title and tap
 * target, then creates the splash with the saved tap intent.
 */
package com.torbefen.firebasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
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
    public void chatPushOpensTheChatAndALaterPostPushOpensThePost() {
        TestSupport.signIn("push.me@mail.example", "student");
        // create() runs the service's onCreate before any message is delivered.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("senderID", "peer-3"), "New message", "Hello"));
        Intent chat = TestSupport.nextStarted(tapOn("New message"));
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("peer-3", chat.getStringExtra(FirebaseUtils.Fir_senderID));
        assertTrue(chat.getBooleanExtra(FirebaseUtils.Fir_fromNotification, false));

        SystemClock.sleep(1000); // the post push arrives a second later
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("post_id", "q-12"), "New answer", "On your post"));
        Intent next = TestSupport.nextStarted(tapOn("New answer"));
        // Only checks that the post push is not routed to chat; the exact target screen is not
        // pinned down.
        assertNotEquals(ChattingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("q-12", next.getStringExtra(FirebaseUtils.PostId));
    }

    /** Taps the notification shown (it has the given title): the splash it opens routes in onCreate. */
    private static SplashScreenActivity tapOn(String title) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Robolectric's getNotification(0) returns the notification posted with id 0 and no tag.
        // Both pushes are therefore expected to use that id, with the second replacing the first.
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        // Only create() is run because the routing happens in onCreate; the caller then reads the
        // activity the splash started.
        return Robolectric.buildActivity(SplashScreenActivity.class, tap).create().get();
    }
}
