/*
 * Covers where the splash screen leads on start: the intro on a fresh install, login once the
 * intro is seen, onboarding for a signed-in user without a profile, and Home for one with a
 * profile. It also covers push extras that open a post or a browser link. Each test first sets up
 * preferences or a sign-in, builds the splash through Robolectric and reads the intents it
 * started. signInWithProfile stores the user detail under account_info in the default shared
 * preferences, which is the step that sets the Home case apart from the onboarding case.
 */
package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.robolectric.RuntimeEnvironment;
import com.torbefen.TestSupport;
import com.torbefen.intro.IntroScreensActivity;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragment;
import com.torbefen.onboarding.OnboardingActivity;
import com.torbefen.firebasechat.FirebaseUtils;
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
        // With nothing in preferences and no sign-in, the intro is the next screen.
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(IntroScreensActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheWaitOpensNothing() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<SplashScreenActivity> shown = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Back is pressed while the splash is still waiting, before it moves on.
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // Sleeps 3.5 seconds of real time, so any start scheduled during the wait would have
        // happened before the check.
        Thread.sleep(3500);
        assertNull(org.robolectric.Shadows.shadowOf(shown.get()).getNextStartedActivity());
    }

    @Test
    public void introSeenGoesToLogin() {
        // Marks the intro as viewed, using commit so the flag is written before the splash starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(AppConstants.Companion.getINTRO_SCREENS_VIEWED(), true).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
        LoginSignupActivity login = TestSupport.launch(next);
        // The login fragment is added after the activity starts, so the test waits for it before
        // checking the button.
        TestSupport.idleUntil("login fragment", () ->
                login.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        assertTrue(login.findViewById(com.torbefen.R.id.btn_login).isShown());
    }

    @Test
    public void loggedInWithoutProfileGoesToOnboarding() {
        // Signed in, but with no student record and no stored account_info.
        TestSupport.signIn("splash.new@mail.example", "student");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInWithProfileGoesHomeAndSendsFcmToken() {
        signInWithProfile("splash.home@mail.example");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The FCM token is sent in the background, so the test waits until the server holds
        // exactly one.
        TestSupport.idleUntil("fcm token on the server", () ->
                TestSupport.server().user("splash.home@mail.example").getAsJsonArray("fcm_tokens").size() == 1);
    }

    @Test
    public void pushWithPostOpensThePost() {
        String token = signInWithProfile("splash.post@mail.example");
        // Creates a post through the API, then gets its id by scanning the posts table for the
        // question text.
        TestSupport.call("POST", "questions", token, TestSupport.json("question", "Which visa?", "topic", "topic1"));
        String postId = null;
        for (JsonElement p : TestSupport.server().table("posts")) {
            if (p.getAsJsonObject().get("question").getAsString().equals("Which visa?")) postId = p.getAsJsonObject().get("question_id").getAsString();
        }
        // The PostId extra on the launch intent is how a notification names the post.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class).putExtra(FirebaseUtils.PostId, postId);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        Intent home = TestSupport.nextStarted(splash);
        // The splash passes the post id on to Home unchanged.
        assertEquals(postId, home.getStringExtra(FirebaseUtils.PostId));
        HomeActivity homeActivity = TestSupport.launch(home);
        Intent post = TestSupport.nextStarted(homeActivity);
        while (post.getComponent() == null) post = TestSupport.nextStarted(homeActivity); // the location permission prompt
        assertEquals(SecondLevelActivity.class.getName(), post.getComponent().getClassName());
        // Home opens the second-level host on the post option, and the post's details are kept in
        // FirebaseUtils.
        assertEquals(homeActivity.getString(com.torbefen.R.string.post), post.getStringExtra("OptionClicked"));
        assertEquals("Which visa?", FirebaseUtils.notificationPostDetails.getQuestion());
    }

    @Test
    public void pushWithBrowserUrlOpensBrowser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(AppConstants.Companion.getINTRO_SCREENS_VIEWED(), true).commit();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra(FirebaseUtils.BrowserURL, "https://news.example/offer");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        // Both started intents are taken and sorted by action, so the test does not depend on
        // which one starts first.
        Intent first = TestSupport.nextStarted(splash), second = TestSupport.nextStarted(splash);
        Intent browser = Intent.ACTION_VIEW.equals(first.getAction()) ? first : second;
        assertEquals(Uri.parse("https://news.example/offer"), browser.getData());
        // With the intro seen and no sign-in, the other intent leads to login.
        assertEquals(LoginSignupActivity.class.getName(), (browser == first ? second : first).getComponent().getClassName());
    }

    /** Signs a user in whose profile is complete (as onboarding leaves it) and returns the token. */
    static String signInWithProfile(String email) {
        String token = TestSupport.signIn(email, "student");
        // Posts an empty student record for this user.
        TestSupport.call("POST", "khstudent", token, new JsonObject());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_info", TestSupport.call("GET", "khuser_detail", token, null).toString()).commit();
        return token;
    }
}
