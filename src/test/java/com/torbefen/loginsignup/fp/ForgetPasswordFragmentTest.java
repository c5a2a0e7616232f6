/*
 * Walks the forgot-password flow from the login screen. requestToken registers a user, opens the
 * login form, follows the forgot-password link, and submits the email until the token panel
 * appears. change fills in the token and a new password and submits them. One test reads the
 * issued token from the server's reset_tokens table and proves the new password logs in. The other
 * sends a token that was never issued and expects the server's error text as a toast.
 */
package com.torbefen.loginsignup.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordFragmentTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** Asks for a reset token from the login screen's forgot-password link; returns the screen at the token panel. */
    static LoginSignupActivity requestToken(String email) {
        TestSupport.register(email, "Secret#123", "student");
        // Cleared before the login screen is built, so its lifecycle sees the value already in
        // place.
        FirebaseUtils.needGuestUser = false;
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        TestSupport.idleUntil("login form", () -> login.findViewById(R.id.tv_forgetpass) != null);
        login.findViewById(R.id.tv_forgetpass).performClick();
        TestSupport.idleUntil("forgot password form", () -> login.findViewById(R.id.btn_fp) != null);
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        login.findViewById(R.id.btn_fp).performClick();
        TestSupport.idleUntil("token panel", () -> login.findViewById(R.id.ll_forgetpasschange).getVisibility() == View.VISIBLE);
        // The confirmation toast has to name the email the token was requested for.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(email));
        return login;
    }

    /**
     * The password field is looked up inside fl_login, so the lookup reaches the field in that
     * container rather than another view with the same id.
     */
    static void change(LoginSignupActivity login, String token, String password) {
        ((EditText) login.findViewById(R.id.edt_token)).setText(token);
        ((EditText) login.findViewById(R.id.fl_login).findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_fp_change).performClick();
    }

    @Test
    public void tokenResetsPasswordAndNewOneLogsIn() {
        LoginSignupActivity login = requestToken("fp.reset@mail.example");
        String token = null;
        for (JsonElement t : TestSupport.server().table("reset_tokens")) {
            // If several rows match this email, the last one wins; token stays null if none was
            // issued.
            if (t.getAsJsonObject().get("email").getAsString().equals("fp.reset@mail.example")) token = t.getAsJsonObject().get("token").getAsString();
        }
        change(login, token, "Newpass#456");
        // The wait ends once the fragment manager holds two LoginFragment instances, meaning the
        // change put a second login fragment in place.
        TestSupport.idleUntil("login again", () -> login.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginFragment).count() == 2);
        // Logging in with the new password directly through the API must answer with code 200.
        assertEquals(200, TestSupport.call("POST", "login", null,
                TestSupport.json("username", "fp.reset@mail.example", "password", "Newpass#456")).get("code").getAsInt());
    }

    @Test
    public void wrongTokenShowsServerMessage() {
        LoginSignupActivity login = requestToken("fp.wrong@mail.example");
        change(login, "999999x", "Newpass#456");
        TestSupport.idleUntil("server message", () -> "Invalid or expired reset token".equals(ShadowToast.getTextOfLatestToast()));
    }
}
