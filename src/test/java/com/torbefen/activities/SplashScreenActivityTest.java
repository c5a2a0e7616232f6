package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import com.torbefen.TestSupport;
import com.torbefen.intro.IntroScreensActivity;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragment;
import com.torbefen.onboarding.OnboardingActivity;
import com.torbefen.utils.AppConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void freshInstallGoesToIntro() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(IntroScreensActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void introSeenGoesToLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(AppConstants.Companion.getINTRO_SCREENS_VIEWED(), true).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
        LoginSignupActivity login = TestSupport.launch(next);
        TestSupport.idleUntil("login fragment", () ->
                login.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        assertTrue(login.findViewById(com.torbefen.R.id.btn_login).isShown());
    }

    @Test
    public void loggedInWithoutProfileGoesToOnboarding() {
        TestSupport.signIn("splash.new@mail.example", "student");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
