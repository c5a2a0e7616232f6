package com.torbefen.settings.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ToggleButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.loginsignup.login.LoginFragmentTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {
    @Test
    public void pushToggleUnsubscribesAndSubscribes() {
        TestSupport.register("push.toggle@mail.example", "Secret#123", "student");
        LoginFragmentTest.logIn("push.toggle@mail.example", "Secret#123");
        String userId = TestSupport.server().user("push.toggle@mail.example").get("user_id").getAsString();
        assertTrue(FirebaseMessaging.topics.contains(userId));
        SecondLevelActivity settings = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.accountsettings)));
        TestSupport.idleUntil("settings", () -> settings.findViewById(R.id.tb_notification) != null);
        ToggleButton toggle = settings.findViewById(R.id.tb_notification);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        TestSupport.idleUntil("off", () -> settings.getString(R.string.notification_off).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FirebaseMessaging.topics.contains(userId));
        assertFalse(TestSupport.server().user("push.toggle@mail.example").get("notification").getAsBoolean());

        toggle.performClick();
        TestSupport.idleUntil("on", () -> settings.getString(R.string.notification_on).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FirebaseMessaging.topics.contains(userId));
        assertEquals(true, TestSupport.server().user("push.toggle@mail.example").get("notification").getAsBoolean());
    }
}
