/*
 * Covers the login screen. Email login is checked along with its session, push topics, realtime
 * database entry and push token. It also covers client-side email validation and the server
 * messages for a wrong password and an unverified email. Google and Facebook sign-in are tested
 * both cancelled and completed, along with guest entry and the terms link. openLogin builds
 * LoginSignupActivity with guest entry off and waits for the form; logIn and loginError fill that
 * form and return either the started screen or the toast. rtdb reads one realtime database path by
 * waiting on a single-value listener.
 */
package com.torbefen.loginsignup.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.onboarding.OnboardingActivity;
import com.torbefen.settings.accountsettings.WebviewFragment;
import com.torbefen.utils.AppConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubs.host.FacebookLoginService;
import stubs.host.GoogleSignInService;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** The login screen as the intro's skip opens it (no automatic guest entry). */
    static LoginSignupActivity openLogin() {
        // Set before the activity is built, so the value is in place when its lifecycle runs.
        FirebaseUtils.needGuestUser = false;
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        TestSupport.idleUntil("login form", () -> login.findViewById(R.id.btn_login) != null);
        return login;
    }

    static LoginFragment fragment(LoginSignupActivity login) {
        // The fragment in R.id.container, from which the Google and Facebook tests read the stored
        // account and login info.
        return (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Logs in through the login form and returns the screen it opens. */
    public static Intent logIn(String email, String password) {
        LoginSignupActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Returns the intent of the screen the login started, without launching it.
        return TestSupport.nextStarted(login);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String loginError(String email, String password) {
        LoginSignupActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The toast appears only after the server replies, hence the wait; a failed login must not
        // start any screen.
        TestSupport.idleUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(login).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emailLoginSavesSessionAndOpensOnboarding() {
        TestSupport.register("login.ok@mail.example", "Secret#123", "student");
        Intent next = logIn("login.ok@mail.example", "Secret#123");
        // A freshly registered student lands on OnboardingActivity. In the Google test, a
        // khstudent post made first leads to HomeActivity instead.
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        String userId = TestSupport.server().user("login.ok@mail.example").get("user_id").getAsString();
        // The session stores the server's user id and sets the logged-in flag.
        assertEquals(userId, prefs().getString(AppConstants.Companion.getUSERID(), null));
        assertTrue(prefs().getBoolean(AppConstants.Companion.getISLOGGEDIN(), false));
        // Login subscribes to push topics named after the user id and the role.
        assertTrue(FirebaseMessaging.topics.contains(userId) && FirebaseMessaging.topics.contains("student"));
        // The user's email is also written under Users/<id>/email in the realtime database.
        assertEquals("login.ok@mail.example", rtdb("Users/" + userId + "/email"));
        String device = FirebaseMessaging.getInstance().getToken().getResult();
        // The device push token reaches the server asynchronously, so this polls the user's
        // fcm_tokens until it contains that token.
        TestSupport.idleUntil("this device's push token on the server", () -> String.valueOf(TestSupport.server().user("login.ok@mail.example").get("fcm_tokens")).contains(device));
    }

    @Test
    public void malformedEmailIsRejected() {
        LoginSignupActivity login = openLogin();
        EditText email = login.findViewById(R.id.edt_username);
        email.setText("login.mail.example");
        ((EditText) login.findViewById(R.id.edt_password)).setText("Secret#123");
        login.findViewById(R.id.btn_login).performClick();
        // The text has no @, and the field shows the validation error right after the click, with
        // no wait.
        assertEquals(login.getString(R.string.error_email_validation), email.getError().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        TestSupport.register("login.wrong@mail.example", "Secret#123", "student");
        // The expected text is the server's own reply to the same credentials, so the test does
        // not fix the wording.
        String expected = TestSupport.call("POST", "login", null,
                TestSupport.json("username", "login.wrong@mail.example", "password", "Wrong#123")).get("message").getAsString();
        assertEquals(expected, loginError("login.wrong@mail.example", "Wrong#123"));
    }

    @Test
    public void unverifiedEmailAsksToVerify() {
        // The account is created directly through the register endpoint instead of
        // TestSupport.register, and its login must be refused with the verify message.
        TestSupport.call("POST", "register", null, TestSupport.json("first_name", "Una", "last_name", "Verified",
                "email", "login.unverified@mail.example", "password", "Secret#123", "login_type", "knowhassles", "role_type", "student"));
        assertEquals("Please verify your Email", loginError("login.unverified@mail.example", "Secret#123"));
    }

    @Test
    public void googleSignInCancelledStaysOnLogin() {
        LoginSignupActivity login = openLogin();
        login.findViewById(R.id.btn_login_google).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Robolectric records a startActivityForResult intent in both started queues. Popping the
        // plain queue as well, which returns the same Intent object, leaves it empty for the final
        // null check.
        assertEquals(signIn.intent, shadowOf(login).getNextStartedActivity());
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idleUntil("no reply", () -> true);
        // Exactly one log line under this tag is expected after the cancelled result.
        assertTrue(ShadowLog.getLogsForTag("Google Account : ").size() == 1);
        // A cancelled result keeps no Google account and starts no screen.
        assertNull(fragment(login).getMGoogleAcoount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleAccountOfKnownUserSignsIn() {
        TestSupport.register("login.google@mail.example", "Secret#123", "student");
        String token = TestSupport.call("POST", "login", null, TestSupport.json("username", "login.google@mail.example",
                "password", "Secret#123")).getAsJsonObject("data").get("access_token").getAsString();
        // An empty khstudent post is made with this user's token before signing in. The Google
        // sign-in is then expected to open HomeActivity with the student type.
        TestSupport.call("POST", "khstudent", token, new JsonObject());
        LoginSignupActivity login = openLogin();
        login.findViewById(R.id.btn_login_google).performClick();
        // Completes the Google picker with id g-1 and the email of the registered user.
        GoogleSignInService.pick(login, "g-1", "login.google@mail.example", "Gia", "Google");
        Intent next = TestSupport.nextStarted(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("student", prefs().getString(AppConstants.Companion.getUSERTYPE(), null));
    }

    @Test
    public void facebookLoginCancelledStaysOnLogin() {
        LoginSignupActivity login = openLogin();
        login.findViewById(R.id.btn_login_facebook).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(fb.intent, shadowOf(login).getNextStartedActivity());
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idleUntil("no reply", () -> true);
        // A cancelled Facebook result stores no login info and starts nothing.
        assertNull(fragment(login).getMFacebookLoginInfo());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newFacebookUserPicksTypeAndRegisters() throws Exception {
        LoginSignupActivity login = openLogin();
        login.findViewById(R.id.btn_login_facebook).performClick();
        FacebookLoginService.logIn(login, "fb-1001", "login.fb@mail.example", "Fay", "Book");
        TestSupport.idleUntil("user type dialog", () -> login.getSupportFragmentManager().findFragmentByTag("UserType") != null);
        DialogFragment type = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("UserType");
        // The dialog fragment can be found before its view exists, so a second wait is needed
        // before clicking a choice.
        TestSupport.idleUntil("user type choices", () -> type.getView() != null);
        type.getView().findViewById(R.id.iv_mentor).performClick();
        // Choosing mentor opens a plain Dialog; bt_without continues from it to registration.
        Dialog accessCode = ShadowDialog.getLatestDialog();
        accessCode.findViewById(R.id.bt_without).performClick();
        Intent next = TestSupport.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // The new server user is looked up by the Facebook id rather than by email, and its login
        // type must be fb.
        JsonObject user = TestSupport.server().user("fb-1001");
        assertEquals("fb", user.get("login_type").getAsString());
        // Picking iv_mentor stores the professional-mentor user type.
        assertEquals(AppConstants.Companion.getUSERTYPE_PROF_MENTOR(), prefs().getString(AppConstants.Companion.getUSERTYPE(), null));
    }

    @Test
    public void guestSeesSampleUsersAndLoginPopupOnGuardedTab() {
        LoginSignupActivity login = openLogin();
        login.findViewById(R.id.tv_guest).performClick();
        Intent next = TestSupport.nextStarted(login);
        // Guest entry sets the guest preference before HomeActivity is launched.
        assertTrue(prefs().getBoolean("guest", false));
        HomeActivity home = TestSupport.launch(next);
        TestSupport.idleUntil("sample users", () -> home.findViewById(R.id.rl_fellow_aspirants).isShown());
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.chat);
        // Selecting the chat tab as a guest shows a dialog with an email login button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_email).isShown());
    }

    @Test
    public void termsLinkOpensWebview() {
        LoginSignupActivity login = openLogin();
        TextView tnc = login.findViewById(R.id.tv_signuptnc);
        Spanned text = (Spanned) tnc.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Clicks only the span that starts at character 46 of the terms text; the assertion
            // below expects it to load the terms link.
            if (text.getSpanStart(span) == 46) span.onClick(tnc);
        }
        // The web view fragment is added with its class name as its tag.
        TestSupport.idleUntil("web view", () -> login.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName()) != null);
        WebviewFragment web = (WebviewFragment) login.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName());
        assertEquals(AppConstants.Companion.getTermsLink(), shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Reads one value from the realtime database stand-in. */
    public static Object rtdb(String path) {
        Object[] value = new Object[1];
        // One-element arrays let the anonymous listener write results that this method reads after
        // waiting.
        boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); done[0] = true; }
            // A cancelled read sets only done, so the method returns null.
            @Override public void onCancelled(DatabaseError error) { done[0] = true; }
        });
        // Polls until either callback has run.
        TestSupport.idleUntil(path, () -> done[0]);
        return value[0];
    }
}
