/*
 * Robolectric tests of behaviour shared by the app's screens: the signed-in user's presence flag
 * in the realtime database, closing a progress dialog when a loading page is left, and logging an
 * analytics event when the register link is tapped. Each test builds an activity with a
 * Robolectric controller and drives its lifecycle by hand. User and server state come from
 * TestSupport and LoginFragmentTest helpers.
 */
package com.torbefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragmentTest;
import com.torbefen.notifications.NotificationsActivity;
import com.torbefen.utils.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Test
    public void screensMarkUserOnlineWhileShownAndOfflineWhenLeft() {
        // Registering and then logging in leaves a signed-in user whose server id locates the
        // presence node checked below.
        TestSupport.register("presence.me@mail.example", "Secret#123", "student");
        LoginFragmentTest.logIn("presence.me@mail.example", "Secret#123");
        // The path is built from the server-assigned id, giving "Users/<id>/status".
        String status = "Users/" + TestSupport.server().user("presence.me@mail.example").get("user_id").getAsString() + "/status";
        // setup() runs create, start and resume, so the flag must already read 1 here.
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        assertEquals(1L, LoginFragmentTest.rtdb(status));
        // Pausing must write 0, and resuming must write 1 again, so the flag follows every show
        // and leave rather than only the first.
        screen.pause();
        assertEquals(0L, LoginFragmentTest.rtdb(status));
        screen.resume();
        assertEquals(1L, LoginFragmentTest.rtdb(status));
    }

    @Test
    public void leavingAPageStillLoadingClosesItsProgressDialog() {
        // The "web_url" extra is the page to load, and the progress dialog is shown while it
        // loads.
        ActivityController<com.torbefen.activities.WebViewActivity> page = Robolectric.buildActivity(com.torbefen.activities.WebViewActivity.class,
                new android.content.Intent().putExtra("web_url", "news.example")).setup();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        page.get().onBackPressed();
        // The full teardown after the back press is where the dialog has to be closed.
        // getLatestDialog returns the most recently created dialog, so the check assumes no other
        // dialog opened in between.
        page.pause().stop().destroy();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerLinkLogsItsEventWithTheScreen() {
        // Called only for its side effect of setting up the test backend before the login screen
        // starts.
        TestSupport.server();
        // The flag is a static field, so it is set before the activity is built.
        com.torbefen.firebasechat.FirebaseUtils.needGuestUser = false;
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        // The register link may not be in the layout right after setup; idleUntil keeps running
        // the looper until the view exists.
        TestSupport.idleUntil("login form", () -> login.findViewById(R.id.tv_register) != null);
        login.findViewById(R.id.tv_register).performClick();
        // Takes the newest entry in the recorded event list, which must be the one the tap just
        // logged.
        Pair<String, Bundle> event = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1);
        assertEquals(AppConstants.FirEventName.INSTANCE.getRegisterBtn(), event.first);
        assertEquals(AppConstants.FirEventScreen.INSTANCE.getLogin(),
                event.second.getString(AppConstants.FirEventKey.INSTANCE.getScreenName()));
    }
}
