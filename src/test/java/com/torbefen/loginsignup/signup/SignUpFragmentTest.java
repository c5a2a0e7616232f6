/*
 * Drives the sign-up screen through its own views: it opens the form from the login screen's
 * register link, fills it, submits it and answers the user type dialogs, then checks the dialogs,
 * field errors and toasts the app shows and the account record held by the test server. The three
 * static helpers are meant to be called in order (fillForm, then form or pickStudent), and the
 * tests that submit the form rely on that order. Each step that changes fragments or dialogs is
 * followed by an idle wait, because those changes land only after the main looper runs.
 */
package com.torbefen.loginsignup.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragmentTest;
import com.torbefen.onboarding.OnboardingActivity;
import com.torbefen.settings.accountsettings.WebviewFragment;
import com.torbefen.utils.AppConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {
    @Before
    public void setUp() {
        // Touching the server before each test makes the test server available before any activity
        // sends a request.
        TestSupport.server();
    }

    /** Opens sign-up from the login screen's register link and fills the form. */
    static LoginSignupActivity fillForm(String email, String password) {
        // This static flag is set before the activity is built, so it already holds false when
        // setup() runs the activity's lifecycle.
        com.torbefen.firebasechat.FirebaseUtils.needGuestUser = false;
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        // Fragments are added asynchronously, so the register link only exists after the looper
        // has idled.
        TestSupport.idleUntil("login form", () -> login.findViewById(R.id.tv_register) != null);
        login.findViewById(R.id.tv_register).performClick();
        TestSupport.idleUntil("sign-up form", () -> login.findViewById(R.id.btn_signup) != null);
        ((EditText) login.findViewById(R.id.edt_firstname)).setText("Sina");
        ((EditText) login.findViewById(R.id.edt_lastname)).setText("Newcomer");
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) form(login).findViewById(R.id.edt_password)).setText(password);
        return login;
    }

    /** The sign-up form (it lies over the login form, whose fields share some ids). */
    static View form(LoginSignupActivity login) {
        return login.getSupportFragmentManager().findFragmentByTag(SignUpFragment.class.getName()).getView();
    }

    /** Submits the form and taps the student choice of the user type dialog; returns the student sub-dialog. */
    static Dialog pickStudent(LoginSignupActivity login) {
        login.findViewById(R.id.btn_signup).performClick();
        // The dialog fragment can be found by its tag before its view is created, so the wait
        // needs both conditions before the view can be clicked.
        TestSupport.idleUntil("user type dialog", () -> login.getSupportFragmentManager().findFragmentByTag("UserType") != null
                && login.getSupportFragmentManager().findFragmentByTag("UserType").getView() != null);
        login.getSupportFragmentManager().findFragmentByTag("UserType").getView().findViewById(R.id.iv_student).performClick();
        // The student tap opens a plain Dialog, not a fragment, so it is taken as the most
        // recently shown dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void registeredUserVerifiesAndLogsIn() {
        LoginSignupActivity login = fillForm("signup.new@mail.example", "Secret#123");
        Dialog student = pickStudent(login);
        ((RadioButton) student.findViewById(R.id.rb_worker)).setChecked(true);
        student.findViewById(R.id.bt_submit).performClick();
        // Submitting opens a further dialog, and it becomes the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_without).performClick();
        TestSupport.idleUntil("verify dialog", () -> login.getSupportFragmentManager().findFragmentByTag("add_verify_account_dialog") != null);
        DialogFragment verify = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("add_verify_account_dialog");
        assertTrue(((TextView) verify.getView().findViewById(R.id.tv_message)).getText().toString().contains("signup.new@mail.example"));
        // At this point the account already exists on the server, so its stored fields can be
        // checked before the user confirms.
        JsonObject user = TestSupport.server().user("signup.new@mail.example");
        assertEquals("worker", user.get("role_type").getAsString());
        assertEquals("knowhassles", user.get("login_type").getAsString());
        verify.getView().findViewById(R.id.btn_ok).performClick();
        // The sign-up button disappears once the sign-up form has closed and the login form is
        // showing again.
        TestSupport.idleUntil("back at login", () -> login.findViewById(R.id.btn_signup) == null);
        // Opening the verification link (registering the same address again follows the link it prints).
        TestSupport.register("signup.new@mail.example", "Secret#123", "worker");
        // A verified account that logs in for the first time lands on onboarding.
        assertEquals(OnboardingActivity.class.getName(),
                LoginFragmentTest.logIn("signup.new@mail.example", "Secret#123").getComponent().getClassName());
    }

    @Test
    public void weakPasswordIsRejected() {
        LoginSignupActivity login = fillForm("signup.weak@mail.example", "password1");
        login.findViewById(R.id.btn_signup).performClick();
        // The password check fails for "password1", so the error is set on the sign-up fragment's
        // own password field.
        assertEquals(login.getString(R.string.error_password_validation),
                ((EditText) form(login).findViewById(R.id.edt_password)).getError().toString());
        // Because validation stopped the submit, the user type dialog is never added.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("UserType"));
    }

    @Test
    public void studentTypeMustBeChosen() {
        LoginSignupActivity login = fillForm("signup.notype@mail.example", "Secret#123");
        pickStudent(login).findViewById(R.id.bt_submit).performClick();
        // Submitting the student dialog with no type chosen only shows this toast.
        assertEquals(login.getString(R.string.please_select_an_item), ShadowToast.getTextOfLatestToast());
        // No account is created while the type is missing.
        assertNull(TestSupport.server().user("signup.notype@mail.example"));
    }

    @Test
    public void privacyLinkOpensWebview() {
        LoginSignupActivity login = fillForm("signup.tnc@mail.example", "Secret#123");
        TextView tnc = form(login).findViewById(R.id.tv_signuptnc);
        Spanned text = (Spanned) tnc.getText();
        // Only the clickable span that starts at offset 63 is clicked; the assertion below checks
        // that this span opens the privacy link.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.getSpanStart(span) == 63) span.onClick(tnc);
        }
        TestSupport.idleUntil("web view", () -> login.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName()) != null);
        Fragment web = login.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName());
        // The web view's last loaded URL shows which page the span opened.
        assertEquals(AppConstants.Companion.getPrivacyLink(),
                shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
