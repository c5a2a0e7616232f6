/*
 * Robolectric tests for HomeActivity that seed accounts through TestSupport.call, which takes an
 * HTTP method, a path, a token and a JSON body. Each test then builds the activity and checks its
 * views, the activities it starts, its dialogs, its toasts and its shared preferences. The static
 * helpers create users (student, person), copy the stored account into preferences the way the app
 * does (refreshAccount), and act out gestures (row, pullToRefresh, bottomTab, tapThroughTour).
 * Most tests follow the same order: seed the server and preferences, build the activity, then idle
 * the looper until the expected state appears. Waits poll FirebaseUtils static fields, which setUp
 * clears before each test.
 */
package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.home.student.HomeFragment;
import com.torbefen.home.student.UsersListModel;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * RobolectricTestRunner runs Android classes as shadows on the JVM, which is what lets shadowOf
 * read the queue of started activities and the shown dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        // The returned object is not kept here; tests call TestSupport.server() again later to
        // look up users and the base URL.
        TestSupport.server();
        // Tests wait on listFellowAspirantsGlobal, studentListResponseGlobal, importantLinks and
        // allAdsDataHome. A value left over from an earlier test would end those waits before this
        // test's own data arrives.
        FirebaseUtils.resetGlobalData(); // as after a logout: nothing cached from another user
    }

    /**
     * The preference keys written through this store (account_info, guest, UserType,
     * shown_app_tour, last_whatsapp_popup, group_logo) are the ones the tests set or read to steer
     * and check HomeActivity.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            // Numbers stay JSON numbers and everything else becomes its String.valueOf text. So
            // array(5) gives [5], array("English") gives ["English"], a null item becomes "null",
            // and no items give an empty array.
            if (o instanceof Number) a.add((Number) o); else a.add(String.valueOf(o));
        }
        return a;
    }

    /** Keeps the account as the app's refresh does (pref account_info). */
    public static void refreshAccount(String token) {
        // Call this after any change to the account and before building the activity. commit()
        // writes synchronously, so the new JSON is in place when onCreate reads it.
        prefs().edit().putString("account_info", TestSupport.call("GET", "khuser_detail", token, null).toString()).commit();
    }

    /** A signed-in student who finished onboarding: arriving in Toronto, Canada, asking for service 5 (airport pickup). */
    public static String student(String email) {
        // Signs in first, because both POSTs below need the token.
        String token = TestSupport.signIn(email, "student");
        JsonObject s = TestSupport.json("arrival_country", "Canada", "arrival_province", "Ontario", "arrival_city", "Toronto",
                "travelling_year", "2026", "travelling_month", "September", "visa_status", "Applied",
                "university", "Lakeshore University");
        // Services are sent as a numeric array, not as a string.
        s.add("services", array(5));
        TestSupport.call("POST", "khstudent", token, s);
        JsonObject a = TestSupport.json("origin", "India", "sex", "Female");
        a.add("languages", array("English"));
        a.addProperty("age", 24);
        TestSupport.call("POST", "khuser_account", token, a);
        // Runs last, so the stored account reflects both the student and the account POSTs.
        refreshAccount(token);
        return token;
    }

    /** Another student-like user arriving in Toronto, in the group given, not signed in here; returns its token. */
    public static String person(String email, String role, int service, String group) {
        // All of these users share the same password, so the login below can be built without
        // taking a password from the caller.
        TestSupport.register(email, "Secret#123", role);
        // The token is read from data.access_token in the login reply. This user is never stored
        // in preferences, so the signed-in student's account_info stays unchanged.
        String token = TestSupport.call("POST", "login", null, TestSupport.json("username", email, "password", "Secret#123"))
                .getAsJsonObject("data").get("access_token").getAsString();
        JsonObject s = TestSupport.json("arrival_country", "Canada", "arrival_province", "Ontario", "arrival_city", "Toronto");
        s.add("services", array(service));
        TestSupport.call("POST", "khstudent", token, s);
        // group_code places this user in the caller's group; the empty-group test adds its only
        // fellow aspirant this way.
        JsonObject a = TestSupport.json("origin", "Kenya", "sex", "Male", "group_code", group);
        a.add("languages", array("English"));
        a.addProperty("age", 22);
        TestSupport.call("POST", "khuser_account", token, a);
        return token;
    }

    static HomeActivity home() {
        // setup() drives create, start, postCreate, resume and visible before returning the
        // activity.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static int shown(Activity a, int sectionId) {
        // The section's first child is taken as its list. A section with no child yet counts as 0,
        // so idleUntil keeps polling.
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(sectionId)).getChildAt(0);
        return rv == null ? 0 : rv.getAdapter().getItemCount();
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the queue
        // and return null once it is empty.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void waitForHome(HomeActivity home) {
        // Passes only once the mentor section has at least one item.
        TestSupport.idleUntil("local mentors", () -> home.findViewById(R.id.ll_senior_buddies) != null
                && shown(home, R.id.ll_senior_buddies) > 0);
        // Empties the queue so that later getNextStartedActivity calls see only intents caused by
        // the test's own clicks.
        while (shadowOf(home).getNextStartedActivity() != null) { } // the location permission request
    }

    static Fragment current(HomeActivity home) {
        // The fragment in frame_layout is the tab currently shown after a bottom-navigation
        // change.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void dashboardFromSplashShowsLocalMentorsAndFellowAspirants() {
        student("home.dash@mail.example");
        // The splash screen chooses the next screen from the stored account, so student() must run
        // first.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = TestSupport.launch(next);
        // Waits for the fellow-aspirant section to become visible before waitForHome, so both
        // lists have loaded when the counts are checked.
        TestSupport.idleUntil("fellow aspirants", () -> home.findViewById(R.id.rl_fellow_aspirants).getVisibility() == View.VISIBLE);
        waitForHome(home);
        assertEquals(View.GONE, home.findViewById(R.id.ll_no_data).getVisibility());
        assertTrue(shown(home, R.id.ll_senior_buddies) >= 1); // Marco, who serves Toronto
        assertTrue(shown(home, R.id.ll_fellow_aspirants) >= 1); // Asha, also arriving in Canada
        assertEquals(View.VISIBLE, home.findViewById(R.id.rv_basic_banners).getVisibility());
        assertEquals("Start exploring, Test!", ((TextView) home.findViewById(R.id.tv_text1)).getText().toString());
    }

    /** The local mentors as the app reads them (Gson, as Retrofit does) come back whole from a parcel. */
    @Test
    public void localMentorsSurviveAParcel() {
        String token = student("home.parcel@mail.example");
        // Reads the matching_mentors reply with plain Gson (count 10, offset 0), the way the app's
        // Retrofit layer would.
        UsersListModel mentors = new Gson().fromJson(TestSupport.call("POST", "student/matching_mentors", token,
                TestSupport.json("arrival_country", "Canada", "count", "10", "offset", "0")), UsersListModel.class);
        // A non-empty message shows that the reply parsed into the model.
        assertFalse(mentors.getMessage().isEmpty());
        Parcel parcel = Parcel.obtain();
        mentors.writeToParcel(parcel, 0);
        // The read must start where the write started; without the rewind, createFromParcel would
        // read from the end of the data.
        parcel.setDataPosition(0);
        // This relies on UsersListModel's own equals to compare the copy field by field.
        assertEquals(mentors, UsersListModel.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void guestSeesSampleUsersAndRegisterPrompt() {
        // Guest mode with no sign-in; UserType still selects the student home screen.
        prefs().edit().putBoolean("guest", true).putString("UserType", "student").commit();
        HomeActivity home = home();
        waitForHome(home);
        assertTrue(shown(home, R.id.ll_service_experts) >= 1);
        // Picks the first shown androidx AlertDialog, since other dialogs may also be on screen.
        Dialog prompt = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof androidx.appcompat.app.AlertDialog).findFirst().orElse(null);
        assertNotNull(prompt);
        assertEquals(home.getString(R.string.guest_user_information_detail),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        // Choosing the Other tab as a guest leaves the home fragment in place and opens the login
        // dialog instead.
        assertTrue(current(home) instanceof HomeFragment); // the menu is closed to guests
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_email)); // the login popup
    }

    /** Pulls the list down, as a user refreshes it. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // onRefresh is reached through the private mListener field, which skips the pull gesture
        // and its animation. If the library renamed that field, this would throw
        // NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void nobodyInMyGroupShowsTheEmptyViewUntilARefreshFindsSomeone() throws Exception {
        String token = student("home.empty@mail.example");
        // A group code no other seeded user has, so both lists come back empty.
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "LONELY-GROUP"));
        refreshAccount(token);
        HomeActivity home = home();
        // Waits on the cached replies instead of the views, because the empty lists never put rows
        // on screen.
        TestSupport.idleUntil("both lists answered", () -> FirebaseUtils.listFellowAspirantsGlobal != null
                && FirebaseUtils.studentListResponseGlobal != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_no_data).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_local_mentors).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_fellow_aspirants).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bt_show_fello).getVisibility()); // no "Show all" without people

        // The friend is added after the first load, so only the refresh can find them.
        person("home.empty.friend@mail.example", "student", 6, "LONELY-GROUP");
        pullToRefresh(home.findViewById(R.id.swipe_container));
        // Exactly one row: the friend is the only other member of the group.
        TestSupport.idleUntil("a fellow aspirant", () -> shown(home, R.id.ll_fellow_aspirants) == 1);
        assertEquals(View.GONE, home.findViewById(R.id.ll_no_data).getVisibility());
    }

    /** Lays the list out (as on screen) and returns the row at pos. */
    public static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        // A 5000-pixel EXACTLY spec forces a full measure and layout, so the row at pos gets a
        // bound view holder.
        int spec = View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 5000, 5000);
        // If pos is still unbound, the holder is null and reading itemView throws.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The dialog now showing that holds the view, or null. */
    public static Dialog shownWith(int viewId) {
        // reduce keeps the last match, so the newest showing dialog wins; the result is null when
        // no showing dialog holds the view.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(viewId) != null)
                .reduce((a, b) -> b).orElse(null);
    }

    public static void bottomTab(HomeActivity home, int id) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(id);
        // Idling the main looper lets the fragment transaction commit before the caller checks
        // current().
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void gridCardOpensPeopleCardsAfterTheTermsDialog() {
        student("home.cards@mail.example");
        HomeActivity home = home();
        waitForHome(home);
        // The mentor grid is the first child of the senior buddies section, the same list shown()
        // counts.
        RecyclerView grid = (RecyclerView) ((ViewGroup) home.findViewById(R.id.ll_senior_buddies)).getChildAt(0);
        row(grid, 0).findViewById(R.id.card_view).performClick();
        // The first tap on a card shows the terms dialog and starts no activity.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(home).getNextStartedActivity());
        terms.findViewById(R.id.btn_dismiss_dialog).performClick();
        // After the dialog is dismissed, the same tap opens the cards screen at position 0.
        row(grid, 0).findViewById(R.id.card_view).performClick();
        Intent cards = shadowOf(home).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals(0, cards.getIntExtra("position", -1));
        assertEquals("senior_buddy", cards.getStringExtra("type"));
        assertEquals(home.getString(R.string.senior_buddies_local_mentors), cards.getStringExtra("pageTitle"));
    }

    @Test
    public void bannersOpenTheirScreens() {
        student("home.banners@mail.example");
        HomeActivity home = home();
        waitForHome(home);
        // The housing banner needs the important links, which load separately from the home lists.
        TestSupport.idleUntil("housing banner", () -> FirebaseUtils.importantLinks != null);
        bottomTab(home, R.id.home); // redraws with the housing links now known
        waitForHome(home);
        RecyclerView banners = home.findViewById(R.id.rv_basic_banners);
        // Each row holds the banner key, the expected activity, and the expected extra: the type
        // for CardActivity, OptionClicked otherwise, or null to skip that check.
        String[][] expected = {
            {"exam_preparation", ExamPreparationActivity.class.getName(), null},
            {"explore_universities", CardActivity.class.getName(), "Universities"},
            {"explore_housing_options", ImportantLinksActivity.class.getName(), null},
            {"information", SecondLevelActivity.class.getName(), home.getString(R.string.updates)},
            {"video_banner_title", SecondLevelActivity.class.getName(), home.getString(R.string.video_banner_title)},
            {"quiz_banner_title", SecondLevelActivity.class.getName(), home.getString(R.string.quiz_banner_title)},
        };
        // Checking the count first means the loop covers every banner, in order.
        assertEquals(expected.length, banners.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            row(banners, i).findViewById(R.id.card_view).performClick();
            // The housing banner opens a dialog first; tapping its website entry starts the
            // activity.
            if (expected[i][0].equals("explore_housing_options")) ShadowDialog.getLatestDialog().findViewById(R.id.tv_st_website).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            // The banner key is the assertion message, so a failure names the banner.
            assertEquals(expected[i][0], expected[i][1], next.getComponent().getClassName());
            if (expected[i][1].equals(CardActivity.class.getName())) assertEquals(expected[i][2], next.getStringExtra("type"));
            else if (expected[i][2] != null) assertEquals(expected[i][2], next.getStringExtra("OptionClicked"));
        }
    }

    @Test
    public void partnerBannerAndPromoAdsOpenWebPages() {
        student("home.ads@mail.example");
        HomeActivity home = home();
        waitForHome(home);
        home.findViewById(R.id.iv_collegepond_banner).performClick();
        Intent partner = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals("https://college-partner.example/unidirect/", partner.getStringExtra("web_url"));
        assertEquals(View.GONE, home.findViewById(R.id.iv_admin_banner).getVisibility()); // the code keeps it hidden

        // The promo ads arrive in a static list after the first home screen is built.
        TestSupport.idleUntil("ads", () -> !FirebaseUtils.allAdsDataHome.isEmpty());
        bottomTab(home, R.id.home); // the next home screen shows the promo ads
        waitForHome(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_banners_ads).getVisibility());
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.pager);
        // The pager's first child is its first created page. The pattern below accepts either of
        // the two ad targets.
        pager.getChildAt(0).findViewById(R.id.iv_ads).performClick();
        Intent ad = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringExtra("web_url"), ad.getStringExtra("web_url").matches("https://(ielts-practice|student-lets)\\.example/"));
    }

    @Test
    public void bottomNavigationTopBarAndBackTwice() {
        student("home.nav@mail.example");
        // Stamping the popup time now keeps the WhatsApp prompt from covering the screen while the
        // tabs are switched.
        prefs().edit().putLong("last_whatsapp_popup", System.currentTimeMillis()).commit(); // answered today
        HomeActivity home = home();
        waitForHome(home);
        // These three tabs all load QuestionFragment and differ only in the question_or_event
        // argument given in kinds.
        int[] tabs = {R.id.question_ans, R.id.bookmark, R.id.chat};
        String[] kinds = {"question", "event", "feed"};
        for (int i = 0; i < tabs.length; i++) {
            bottomTab(home, tabs[i]);
            assertTrue(current(home) instanceof QuestionFragment);
            assertEquals(kinds[i], current(home).getArguments().getString("question_or_event"));
        }
        bottomTab(home, R.id.other);
        assertTrue(current(home) instanceof SettingsFragment);
        bottomTab(home, R.id.home);
        assertTrue(current(home) instanceof HomeFragment);

        // The top-bar icons are checked in turn; each tap leaves exactly one intent, which the
        // next read consumes.
        home.findViewById(R.id.iv_followers).performClick();
        assertEquals(home.getString(R.string.wishlist), shadowOf(home).getNextStartedActivity().getStringExtra("OptionClicked"));
        home.findViewById(R.id.iv_notification).performClick();
        assertEquals(NotificationsActivity.class.getName(), started(home));
        home.findViewById(R.id.iv_chat).performClick();
        assertEquals(home.getString(R.string.chat), shadowOf(home).getNextStartedActivity().getStringExtra("OptionClicked"));
        home.findViewById(R.id.iv_bonus).performClick();
        assertEquals(CoinPurchaseActivity.class.getName(), started(home));

        // The first back press only shows a toast and keeps the activity; the second one finishes
        // it.
        home.onBackPressed();
        assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void whatsAppPromptLeadsToTheContactPage() {
        student("home.whatsapp@mail.example");
        HomeActivity home = home();
        waitForHome(home);
        // No popup time is stored in this test, so switching to this tab brings up the WhatsApp
        // prompt.
        bottomTab(home, R.id.question_ans);
        Dialog prompt = shownWith(R.id.bt_link);
        prompt.findViewById(R.id.bt_link).performClick();
        Intent contact = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), contact.getComponent().getClassName());
        // current_page 1 opens the user profile on its contact page.
        assertEquals(1, contact.getIntExtra("current_page", -1));
        assertFalse(prompt.isShowing());
        bottomTab(home, R.id.chat);
        // The tap stored the time, so the next tab switch shows no prompt.
        assertNull(shownWith(R.id.bt_link)); // not again for three days
    }

    /** Taps the target of each tour step until the tour is gone. */
    static void tapThroughTour(HomeActivity home) throws Exception {
        // TapTargetView adds each tour step to the window's decor view, so the tour is found
        // there.
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // The 20-step cap ends the loop even if a tour step never goes away.
        for (int step = 0; step < 20; step++) {
            // Two seconds lets each step's appear animation finish before the tap.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            View tour = null;
            for (int i = 0; i < decor.getChildCount(); i++) {
                // The last TapTargetView child is taken as the step currently on top.
                if (decor.getChildAt(i) instanceof TapTargetView) tour = decor.getChildAt(i);
            }
            if (tour == null) return;
            java.lang.reflect.Field f = TapTargetView.class.getDeclaredField("target");
            f.setAccessible(true);
            // The private target field gives the step's bounds in screen coordinates; subtracting
            // the view's screen location below turns them into local touch coordinates.
            android.graphics.Rect r = ((TapTarget) f.get(tour)).bounds();
            int[] at = new int[2];
            tour.getLocationOnScreen(at);
            float x = r.centerX() - at[0];
            float y = r.centerY() - at[1];
            long t = android.os.SystemClock.uptimeMillis();
            // A down and an up at the same point, 50 ms apart, make a tap on the highlighted
            // target.
            tour.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            tour.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void appTourRunsOnceThenTheFreeMonthOffer() throws Exception {
        student("home.tour@mail.example");
        HomeActivity home = home();
        waitForHome(home);
        tapThroughTour(home);
        // A finished tour is recorded in shown_app_tour, and the free-month offer follows it.
        assertTrue(prefs().getBoolean("shown_app_tour", false));
        assertNotNull(shownWith(R.id.bt_claim));
    }

    /** Claims the free month from the offer the home screen makes once the tour was seen; returns the home screen. */
    public static HomeActivity claimFreeMonth(String email) {
        // Setting the flag beforehand skips the tour, so the offer appears without the tour having
        // run.
        prefs().edit().putBoolean("shown_app_tour", true).commit();
        HomeActivity home = home();
        TestSupport.idleUntil("free-month offer", () -> shownWith(R.id.bt_claim) != null);
        shownWith(R.id.bt_claim).findViewById(R.id.bt_claim).performClick();
        // Success is read from the stored account text, which the app rewrites after the claim.
        TestSupport.idleUntil("premium account", () -> prefs().getString("account_info", "").contains("\"has_used_100kOffer\":true"));
        return home;
    }

    @Test
    public void claimingTheFreeMonthMakesThePremiumMember() {
        student("home.claim@mail.example");
        HomeActivity home = claimFreeMonth("home.claim@mail.example");
        JsonObject user = TestSupport.server().user("home.claim@mail.example");
        assertTrue(user.get("subscription_active").getAsBoolean());
        // The claim gives a subscription period of 1.
        assertEquals(1, user.get("subscription_period").getAsInt());
        assertTrue(user.get("has_used_100kOffer").getAsBoolean());
        assertTrue(prefs().getString("account_info", "").contains("\"subscription_active\":true"));
        bottomTab(home, R.id.home);
        assertEquals(View.GONE, home.findViewById(R.id.iv_bonus).getVisibility()); // no upgrade offer for a member
    }

    @Test
    public void grantedLocationIsSavedAsTheAddress() {
        student("home.location@mail.example");
        // The last known GPS fix and the granted permissions are set before the activity is built,
        // so it reads the location without prompting.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.40);
        fix.setLongitude(-75.68);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        home();
        // The test expects the reported point to resolve to Ottawa, Ontario, and waits until the
        // server has saved that address.
        TestSupport.idleUntil("address saved", () -> "Ottawa".equals(
                TestSupport.server().user("home.location@mail.example").get("location_city").getAsString()));
        assertEquals("Ontario", TestSupport.server().user("home.location@mail.example").get("location_state").getAsString());
    }

    @Test
    public void groupLogoFromSplashShowsInTheToolbar() {
        String token = student("home.group@mail.example");
        // The logo URL is built from the server's base URL.
        String logo = TestSupport.server().baseUrl() + "assets/universities/1.png"; // an image the server holds
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "LAKESHORE", "group_logo", logo));
        refreshAccount(token);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomeActivity home = TestSupport.launch(TestSupport.nextStarted(splash));
        // The splash screen copies the group logo into preferences; once it is there, the toolbar
        // image is loaded.
        TestSupport.idleUntil("group logo", () -> logo.equals(prefs().getString("group_logo", null)));
        android.widget.ImageView toolbarLogo = home.findViewById(R.id.tv_title);
        // The PicassoDrawable class name shows that Picasso placed the image into the toolbar
        // view.
        TestSupport.idleUntil("logo drawn", () -> toolbarLogo.getDrawable() != null
                && toolbarLogo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void unapprovedExpertSeesTheNoticeWithItsForm() {
        // Signed in as a mentor, so this account's profile and notice are the expert ones.
        String token = TestSupport.signIn("home.unapproved@mail.example", "mentor");
        // The stand-in approves an expert whose mentor information comes first; this one saved a
        // profile before it, so it still awaits the admin's approval.
        TestSupport.call("POST", "khstudent", token, TestSupport.json());
        JsonObject mentor = TestSupport.json("service_at_country", "Canada", "service_offered", "5");
        mentor.add("service_at_countries", array("Canada"));
        TestSupport.call("POST", "khmentor", token, mentor);
        refreshAccount(token);
        // Clears the static topic set so the check below sees only subscriptions made by this
        // activity.
        FirebaseMessaging.topics.clear();
        HomeActivity home = home();
        TestSupport.idleUntil("notice", () -> shownWith(R.id.tv_description_sp) != null);
        // The account fetch before the notice subscribes the expert's own topic, not one named after a name others share.
        assertEquals(java.util.Collections.singleton(TestSupport.server().user("home.unapproved@mail.example").get("user_id").getAsString()),
                FirebaseMessaging.topics);
        TextView text = shownWith(R.id.tv_description_sp).findViewById(R.id.tv_description_sp);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        // The notice text carries clickable spans; the first one is the link to the verification
        // form.
        android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        assertEquals("verification as a service expert", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString().trim());
        // Empties the queue so the next intent is the one caused by clicking the link.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        // Calling onClick on the span directly stands in for a touch on the linked words.
        links[0].onClick(text);
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), form.getComponent().getClassName());
        // The form address must match the one ApiHandler supplies for service provider
        // verification.
        assertEquals(com.torbefen.utils.retrofit.ApiHandler.INSTANCE.getServiceProviderVerification(), form.getStringExtra("web_url"));
    }
}
