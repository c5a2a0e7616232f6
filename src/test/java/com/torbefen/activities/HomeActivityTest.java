package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.home.student.HomeFragment;
import com.torbefen.notifications.NotificationsActivity;
import com.torbefen.purchase.CoinPurchaseActivity;
import com.torbefen.questionanswer.QuestionFragment;
import com.torbefen.settings.SettingsFragment;
import com.torbefen.userprofile.UserProfileActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The device has no Play Store, so the in-app update check answers "no update". */
    @Implements(AppUpdateManagerFactory.class)
    public static class NoStoreUpdates {
        @Implementation
        public static AppUpdateManager create(Context context) {
            return new FakeAppUpdateManager(context);
        }
    }

    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.resetGlobalData(); // as after a logout: nothing cached from another user
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            if (o instanceof Number) a.add((Number) o); else a.add(String.valueOf(o));
        }
        return a;
    }

    /** Keeps the account as the app's refresh does (pref account_info). */
    public static void refreshAccount(String token) {
        prefs().edit().putString("account_info", TestSupport.call("GET", "khuser_detail", token, null).toString()).commit();
    }

    /** A student-like user who finished onboarding, arriving in country (province, city) for the service given. */
    public static String student(String email, String role, String country, String province, String city, int service) {
        String token = TestSupport.signIn(email, role);
        JsonObject s = TestSupport.json("arrival_country", country, "arrival_province", province, "arrival_city", city,
                "travelling_year", "2026", "travelling_month", "September", "visa_status", "Applied",
                "university", "Lakeshore University");
        s.add("services", array(service));
        TestSupport.call("POST", "khstudent", token, s);
        JsonObject a = TestSupport.json("origin", "India", "sex", "Female");
        a.add("languages", array("English"));
        a.addProperty("age", 24);
        TestSupport.call("POST", "khuser_account", token, a);
        refreshAccount(token);
        return token;
    }

    public static String student(String email) {
        return student(email, "student", "Canada", "Ontario", "Toronto", 5);
    }

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static int shown(Activity a, int sectionId) {
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(sectionId)).getChildAt(0);
        return rv == null ? 0 : rv.getAdapter().getItemCount();
    }

    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void waitForHome(HomeActivity home) {
        TestSupport.idleUntil("local mentors", () -> home.findViewById(R.id.ll_senior_buddies) != null
                && shown(home, R.id.ll_senior_buddies) > 0);
    }

    static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void dashboardFromSplashShowsLocalMentorsAndFellowAspirants() {
        student("home.dash@mail.example");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = TestSupport.launch(next);
        TestSupport.idleUntil("fellow aspirants", () -> home.findViewById(R.id.rl_fellow_aspirants).getVisibility() == View.VISIBLE);
        waitForHome(home);
        assertEquals(View.GONE, home.findViewById(R.id.ll_no_data).getVisibility());
        assertTrue(shown(home, R.id.ll_senior_buddies) >= 1); // Marco, who serves Toronto
        assertTrue(shown(home, R.id.ll_fellow_aspirants) >= 1); // Asha, also arriving in Canada
        assertEquals(View.VISIBLE, home.findViewById(R.id.rv_basic_banners).getVisibility());
        assertEquals("Start exploring, Test!", ((TextView) home.findViewById(R.id.tv_text1)).getText().toString());
    }

    @Test
    public void guestSeesSampleUsersAndRegisterPrompt() {
        prefs().edit().putBoolean("guest", true).putString("UserType", "student").commit();
        HomeActivity home = home();
        waitForHome(home);
        assertTrue(shown(home, R.id.ll_service_experts) >= 1);
        Dialog prompt = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof androidx.appcompat.app.AlertDialog).findFirst().orElse(null);
        assertNotNull(prompt);
        assertEquals(home.getString(R.string.guest_user_information_detail),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        assertTrue(current(home) instanceof HomeFragment); // the menu is closed to guests
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_email)); // the login popup
    }

    @Test
    public void nobodyInMyGroupShowsTheEmptyView() {
        String token = student("home.empty@mail.example");
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "LONELY-GROUP"));
        refreshAccount(token);
        HomeActivity home = home();
        TestSupport.idleUntil("both lists answered", () -> FirebaseUtils.listFellowAspirantsGlobal != null
                && FirebaseUtils.studentListResponseGlobal != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_no_data).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_local_mentors).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_fellow_aspirants).getVisibility());
    }
}
