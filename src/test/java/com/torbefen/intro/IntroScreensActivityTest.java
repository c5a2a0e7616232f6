/*
 * Checks the intro pager's two exits. On the last page the skip label becomes the get-started
 * label. Clicking it logs the skip analytics event and opens LoginSignupActivity, which stops at
 * its form and leaves the guest preference unset. The take-tour link opens the same login screen.
 * That screen then starts HomeActivity on its own, and the guest preference is found set.
 */
package com.torbefen.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.utils.AppConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroScreensActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void lastPageSaysGetStartedAndSkipOpensLogin() {
        IntroScreensActivity intro = Robolectric.buildActivity(IntroScreensActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager);
        // Six pages, so index 5 below is the last one.
        assertEquals(6, pager.getAdapter().getCount());
        TextView skip = intro.findViewById(R.id.tv_skip);
        pager.setCurrentItem(5);
        assertEquals(intro.getString(R.string.get_started), skip.getText().toString());
        skip.performClick();
        assertEquals(AppConstants.FirEventName.INSTANCE.getSkipButton(),
                FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).first);
        Intent next = TestSupport.nextStarted(intro);
        assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
        LoginSignupActivity login = TestSupport.launch(next);
        // The login screen is launched and waited on until its form appears, so the guest flag is
        // checked only after the screen has started.
        TestSupport.idleUntil("login form", () -> login.findViewById(R.id.btn_login) != null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("guest", false));
    }

    @Test
    public void takeTheTourEntersAsGuest() {
        IntroScreensActivity intro = Robolectric.buildActivity(IntroScreensActivity.class).setup().get();
        intro.findViewById(R.id.tv_take_tour).performClick();
        LoginSignupActivity login = TestSupport.launch(TestSupport.nextStarted(intro));
        // The login screen starts HomeActivity with no input from the test.
        Intent home = TestSupport.nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("guest", false));
    }
}
