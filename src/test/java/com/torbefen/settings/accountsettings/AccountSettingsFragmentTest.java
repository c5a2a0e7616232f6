/*
 * Robolectric tests for the Account Settings and When & Where screens hosted in
 * SecondLevelActivity. Each test sets up a finished student or expert through Members, sometimes
 * posts more profile data and calls FinishedProfile.refresh, then opens the screen from the
 * Settings tab. It acts on views or Dropdowns dialogs, then waits with TestSupport.idleUntil for a
 * toast, a stored preference or a started Intent. Only then does it check the user's record on the
 * test server. Every check follows a wait rather than the click itself, because requests and
 * screen changes finish asynchronously.
 */
package com.torbefen.settings.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torbefen.FileImageDecoder;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.loginsignup.login.LoginFragmentTest;
import com.torbefen.purchase.PurchaseActivity;
import com.torbefen.purchase.PurchaseActivityTest;
import com.torbefen.settings.Dropdowns;
import com.torbefen.settings.Members;
import com.torbefen.settings.SettingsFragmentTest;
import com.torbefen.settings.accountsettings.whenwhere.WhenWhereFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {
    @Before
    public void setUp() {
        // Obtains the test server before each test, as SettingsFragmentTest does.
        TestSupport.server();
    }

    /**
     * Goes from the Settings tab into Account Settings; a signed-in member with a finished profile
     * must already exist.
     */
    private static SecondLevelActivity accountSettings() {
        return SettingsFragmentTest.open(PurchaseActivityTest.settings(), R.id.tv_settings, AccountSettingsFragment.class);
    }

    @Test
    public void hideFromMentorsThenLogOut() {
        Members.student("hide.student@mail.example");
        SecondLevelActivity screen = accountSettings();
        // Tapped first so that the two hide checkboxes below can be clicked.
        screen.findViewById(R.id.tv_hideprofile).performClick();
        screen.findViewById(R.id.cb_hide_mentors).performClick();
        // Each checkbox ends with its own toast, and the server record is read only after that
        // toast shows.
        TestSupport.idleUntil("hidden toast", () -> screen.getString(R.string.hide_prof_mentors_on).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.server().user("hide.student@mail.example").get("hide_profile_from_mentor").getAsBoolean());
        screen.findViewById(R.id.cb_hide_students).performClick();
        TestSupport.idleUntil("second hidden toast", () -> screen.getString(R.string.hide_prof_cotravellers_on).equals(ShadowToast.getTextOfLatestToast()));
        // The mentor flag is read again after also hiding from students, to show the second
        // checkbox leaves the first one set.
        assertTrue(TestSupport.server().user("hide.student@mail.example").get("hide_profile_from_mentor").getAsBoolean());

        screen.findViewById(R.id.tv_logout).performClick();
        Intent next = TestSupport.nextStarted(screen);
        assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The defaults (true and 'x') are the opposite of the expected values, so these pass only
        // if logout wrote IsLoggedIn as false and Token as empty.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("IsLoggedIn", true));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Token", "x"));
    }

    @Test
    public void accessCodeJoinsTheGroup() {
        Members.student("group.student@mail.example");
        SecondLevelActivity screen = accountSettings();
        screen.findViewById(R.id.tv_access_code).performClick();
        // The access-code entry opens a plain Dialog, taken as the latest one Robolectric has
        // recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK on an empty field must put the please_enter_access_code error on the input.
        dialog.findViewById(R.id.btn_ok).performClick();
        EditText code = dialog.findViewById(R.id.edt_access_code);
        assertEquals(screen.getString(R.string.please_enter_access_code), code.getError().toString());

        code.setText("RIVERSIDE-22");
        dialog.findViewById(R.id.btn_ok).performClick();
        // After joining, the refreshed account JSON lands in the account_info preference; the wait
        // ends once it holds the group_code pair.
        TestSupport.idleUntil("refreshed account", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("account_info", "").contains("\"group_code\":\"RIVERSIDE-22\""));
        assertEquals("RIVERSIDE-22", TestSupport.server().user("group.student@mail.example").get("group_code").getAsString());
    }

    @Test
    public void freeExpertsBrandLogoOpensTheMembershipGate() {
        Members.mentor("logo.expert@mail.example");
        SecondLevelActivity screen = accountSettings();
        // A mentor from Members has no group or subscription, so tapping the logo must lead to
        // PurchaseActivity.
        screen.findViewById(R.id.iv_brand_logo).performClick();
        assertEquals(PurchaseActivity.class.getName(), TestSupport.nextStarted(screen).getComponent().getClassName());
    }

    /**
     * A member expert's picked logo is saved at an address that serves it. The app offers experts no store
     * purchase (their buy button asks for an access code), so the membership is set on the server first.
     */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void memberExpertsBrandLogoIsSavedWhereItServes() throws java.io.IOException {
        String token = Members.mentor("logo.member@mail.example");
        // Joins a group first, because the logo is later read back under that group's code.
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "LOGO-GROUP"));
        // A 12-month subscription of 59.99 USD is posted straight to the server, and the refresh
        // below lets the app see it.
        JsonObject year = TestSupport.json("device_type", "Android", "subscription_currency", "USD");
        year.addProperty("subscription_period", 12);
        year.addProperty("subscription_amount", 59.99);
        TestSupport.call("POST", "subscription", token, year);
        FinishedProfile.refresh(token);
        SecondLevelActivity screen = accountSettings();
        Flow.pickPhoto(screen, screen.findViewById(R.id.iv_brand_logo));
        String[] logo = new String[1];
        // Each poll stores the answer in logo[0]; the wait ends on a non-empty value and leaves
        // that URL there.
        TestSupport.idleUntil("logo saved", () -> !(logo[0] = TestSupport.call("GET", "user/LOGO-GROUP/group_logo", token, null)
                .getAsJsonObject("message").get("group_logo").getAsString()).isEmpty());
        // A plain OkHttp request to the stored URL must return 200, showing the address serves the
        // file; try-with-resources closes the response.
        try (okhttp3.Response image = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(logo[0]).build()).execute()) {
            assertEquals(200, image.code());
        }
    }

    @Test
    public void changePasswordThenLogInWithIt() {
        Members.student("pass.student@mail.example");
        SecondLevelActivity screen = accountSettings();
        screen.findViewById(R.id.tv_changepass).performClick();
        TestSupport.idleUntil("password form", () -> screen.findViewById(R.id.btn_changepass) != null);
        ((EditText) screen.findViewById(R.id.edt_old_password)).setText("Secret#123");
        ((EditText) screen.findViewById(R.id.edt_new_password)).setText("Fresh#4567");
        ((EditText) screen.findViewById(R.id.edt_confirm_password)).setText("Fresh#456");
        // Fresh#4567 and Fresh#456 differ in the last digit, so the mismatch hint must be visible
        // before any submit.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_error_passmatch).getVisibility());
        screen.findViewById(R.id.btn_changepass).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        // With a mismatch, submitting must not show a request dialog: either none was created or
        // the latest one is closed.
        assertTrue("no request with an unconfirmed password", request == null || !request.isShowing());
        ((EditText) screen.findViewById(R.id.edt_confirm_password)).setText("Fresh#4567");
        assertEquals(View.GONE, screen.findViewById(R.id.tv_error_passmatch).getVisibility());
        screen.findViewById(R.id.btn_changepass).performClick();
        TestSupport.idleUntil("changed", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in against the server's login endpoint with the new password must return code
        // 200.
        JsonObject login = TestSupport.call("POST", "login", null, TestSupport.json("username", "pass.student@mail.example", "password", "Fresh#4567"));
        assertEquals(200, login.get("code").getAsInt());
    }

    @Test
    public void wrongOldPasswordShowsTheServersMessage() {
        Members.student("wrongpass.student@mail.example");
        SecondLevelActivity screen = accountSettings();
        screen.findViewById(R.id.tv_changepass).performClick();
        TestSupport.idleUntil("password form", () -> screen.findViewById(R.id.btn_changepass) != null);
        ((EditText) screen.findViewById(R.id.edt_old_password)).setText("Guess#0000");
        ((EditText) screen.findViewById(R.id.edt_new_password)).setText("Fresh#4567");
        ((EditText) screen.findViewById(R.id.edt_confirm_password)).setText("Fresh#4567");
        screen.findViewById(R.id.btn_changepass).performClick();
        // The toast must carry the server's refusal text exactly.
        TestSupport.idleUntil("refused", () -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void whenAndWhereMovesTheStudentToAnotherCity() {
        Members.student("move.student@mail.example");
        HomeActivity home = PurchaseActivityTest.settings();
        SecondLevelActivity screen = SettingsFragmentTest.open(home, R.id.tv_whenwhere, WhenWhereFragment.class);
        // Waits for Toronto, the arrival city Members.student stored, so the form is loaded before
        // it is edited.
        TestSupport.idleUntil("saved arrival", () -> "Toronto".equals(((android.widget.TextView) screen.findViewById(R.id.tv_arrival_city)).getText().toString()));

        screen.findViewById(R.id.tv_country).performClick();
        Dropdowns.pick(screen, "United Kingdom");
        WhenWhereFragment form = (WhenWhereFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_second_level);
        // The province list reloads for the new country; the province dropdown is opened only once
        // England is in it.
        TestSupport.idleUntil("provinces of the new country", () -> form.getProvincesList().contains("England"));
        screen.findViewById(R.id.tv_arrival_city).performClick();
        // After the country change, tapping city before a province is picked gives this toast.
        assertEquals("Please select Province first", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.tv_province).performClick();
        Dropdowns.pick(screen, "England");
        screen.findViewById(R.id.tv_arrival_city).performClick();
        Dropdowns.pick(screen, "London");
        screen.findViewById(R.id.btn_next).performClick();

        Intent next = TestSupport.nextStarted(screen);
        while (next.getComponent() == null) next = TestSupport.nextStarted(screen); // the location permission request
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        JsonObject user = TestSupport.server().user("move.student@mail.example");
        assertEquals("United Kingdom", user.get("arrival_country").getAsString());
        assertEquals("England", user.get("arrival_province").getAsString());
        assertEquals("London", user.get("arrival_city").getAsString());
        // The travelling year set in onboarding must stay as it was after the move.
        assertEquals("2026", user.get("travelling_year").getAsString());
    }

    @Test
    public void expertMovingCityKeepsTheServiceYearsAndMonths() {
        String token = Members.mentor("move.expert@mail.example");
        // A service in Toronto, Ontario, with two years and two months, which the city move must
        // leave intact.
        JsonObject service = TestSupport.json("service_offered", "5", "service_at_province", "Ontario", "service_at_city", "Toronto");
        JsonArray years = new JsonArray(), months = new JsonArray();
        years.add("2026");
        years.add("2027");
        months.add("March");
        months.add("September");
        service.add("service_year", years);
        service.add("service_month", months);
        TestSupport.call("POST", "khmentor", token, service);
        FinishedProfile.refresh(token);
        SecondLevelActivity screen = SettingsFragmentTest.open(PurchaseActivityTest.settings(), R.id.tv_whenwhere, WhenWhereFragment.class);
        TestSupport.idleUntil("stored city", () -> "Toronto".equals(((TextView) screen.findViewById(R.id.tv_arrival_city)).getText().toString()));
        WhenWhereFragment form = (WhenWhereFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_second_level);
        TestSupport.idleUntil("provinces", () -> form.getProvincesList().contains("Ontario"));
        screen.findViewById(R.id.tv_province).performClick();
        // Ontario is picked again although it is already stored, then Ottawa as the new city.
        Dropdowns.pick(screen, "Ontario");
        screen.findViewById(R.id.tv_arrival_city).performClick();
        Dropdowns.pick(screen, "Ottawa");
        screen.findViewById(R.id.btn_next).performClick();

        Intent next = TestSupport.nextStarted(screen);
        while (next.getComponent() == null) next = TestSupport.nextStarted(screen); // the location permission request
        JsonObject user = TestSupport.server().user("move.expert@mail.example");
        assertEquals("Ottawa", user.get("service_at_city").getAsString());
        // Gson compares JsonArray elements in order, so the lists must come back as 2026, 2027 and
        // March, September.
        assertEquals(years, user.getAsJsonArray("service_year"));
        assertEquals(months, user.getAsJsonArray("service_month"));
    }

    @Test
    public void preLandingExpertMustPickTheCountriesToServe() {
        String token = Members.mentor("prelanding.expert@mail.example");
        // Empties both the single country and the countries list, so this expert has no country to
        // serve.
        JsonObject noCountry = TestSupport.json("service_at_country", "");
        noCountry.add("service_at_countries", new JsonArray());
        TestSupport.call("POST", "khmentor", token, noCountry);
        FinishedProfile.refresh(token);
        HomeActivity home = PurchaseActivityTest.settings();
        // With no country set, the Settings entry shows the change_country text.
        assertEquals(home.getString(R.string.change_country), ((TextView) home.findViewById(R.id.tv_whenwhere)).getText().toString());
        SecondLevelActivity screen = SettingsFragmentTest.open(home, R.id.tv_whenwhere, WhenWhereFragment.class);
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals("Please select a Country", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.tv_country).performClick();
        // Both countries are ticked in one dialog before a single submit.
        Dropdowns.pick(screen, "United Kingdom", "Ireland");
        screen.findViewById(R.id.btn_next).performClick();
        Intent next = TestSupport.nextStarted(screen);
        while (next.getComponent() == null) next = TestSupport.nextStarted(screen); // the location permission request
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        JsonArray countries = TestSupport.server().user("prelanding.expert@mail.example").getAsJsonArray("service_at_countries");
        // Exactly two entries, both named, so neither a missed pick nor an extra country passes.
        assertEquals(2, countries.size());
        assertTrue(countries.contains(new JsonPrimitive("United Kingdom")) && countries.contains(new JsonPrimitive("Ireland")));
    }

    @Test
    public void pushToggleUnsubscribesAndSubscribes() {
        TestSupport.register("push.toggle@mail.example", "Secret#123", "student");
        LoginFragmentTest.logIn("push.toggle@mail.example", "Secret#123");
        String userId = TestSupport.server().user("push.toggle@mail.example").get("user_id").getAsString();
        // After login, the user's id must be among the topics in FirebaseMessaging.topics.
        assertTrue(FirebaseMessaging.topics.contains(userId));
        // Opens SecondLevelActivity directly with the accountsettings title as OptionClicked, the
        // same extra the Settings entry sends.
        SecondLevelActivity settings = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.accountsettings)));
        TestSupport.idleUntil("settings", () -> settings.findViewById(R.id.tb_notification) != null);
        ToggleButton toggle = settings.findViewById(R.id.tb_notification);
        assertTrue(toggle.isChecked());

        // Switching off must drop the topic and store notification false; switching on below must
        // restore both.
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
