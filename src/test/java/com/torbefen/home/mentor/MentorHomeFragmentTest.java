/*
 * Checks the mentor home screen of a service expert. It covers the grid of people who share the
 * expert's service and group, its pull-to-refresh, and the hand-off of that list to CardActivity.
 * It also covers the empty view and the support and admin chat buttons, which send a non-member to
 * PurchaseActivity and a member to ChattingActivity. expertHome sets up the server state (sign-in,
 * mentor profile, account group) before HomeActivity is built. shown reads the grid size so tests
 * can poll until the asynchronous load finishes.
 */
package com.torbefen.home.mentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.ChattingActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import com.torbefen.utils.retrofit.STATIC_URLS;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MentorHomeFragmentTest {

    @Before
    public void setUp() {
        TestSupport.server();
        // Runs before every test, so the static state read through FirebaseUtils starts out the
        // same in each test.
        FirebaseUtils.resetGlobalData();
    }

    /** A service expert who finished onboarding: serves Canada with the given service, in the given group. */
    static HomeActivity expertHome(String email, String service, String group) {
        String token = TestSupport.signIn(email, "mentor");
        JsonObject mentor = TestSupport.json("service_at_country", "Canada", "service_offered", service);
        mentor.add("service_at_countries", HomeActivityTest.array("Canada"));
        TestSupport.call("POST", "khmentor", token, mentor);
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", group, "sex", "Female"));
        // Done before HomeActivity is built, so the screen is created only after the profile and
        // group exist on the server.
        HomeActivityTest.refreshAccount(token);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each getNextStartedActivity call removes one intent, so the loop empties the queue and
        // later checks see only intents started by the test itself.
        while (shadowOf(home).getNextStartedActivity() != null) { } // the location permission request
        return home;
    }

    static int shown(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.rv_home_mentor_items);
        // Returns 0 while no adapter is attached, so polling before the first load simply reads as
        // empty.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void interestedStudentsShowRefreshAndOpenAsCards() throws Exception {
        HomeActivityTest.person("mentorhome.s1@mail.example", "student", 8, "MENTOR-HOME");
        HomeActivityTest.person("mentorhome.s2@mail.example", "pr", 8, "MENTOR-HOME");
        HomeActivityTest.person("mentorhome.other@mail.example", "student", 6, "MENTOR-HOME");
        HomeActivity home = expertHome("mentorhome.expert@mail.example", "8", "MENTOR-HOME");
        // Two of the three people have 8, matching the expert's service, and the grid must hold
        // exactly those two. The one with 6 is left out even though it is in the same group, and
        // the pr role counts like student.
        TestSupport.idleUntil("students", () -> shown(home) == 2);
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());

        HomeActivityTest.person("mentorhome.s3@mail.example", "worker", 8, "MENTOR-HOME");
        HomeActivityTest.pullToRefresh(home.findViewById(R.id.swipe_container_mentor));
        // A third matching person added after the first load appears only after the pull, so the
        // refresh fetches the list again.
        TestSupport.idleUntil("refreshed grid", () -> shown(home) == 3);

        home.findViewById(R.id.bt_show_service).performClick();
        Intent cards = shadowOf(home).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("student", cards.getStringExtra("type"));
        assertEquals(home.getString(R.string.students), cards.getStringExtra("pageTitle"));
        // The cards receive the same three people the refreshed grid showed.
        assertEquals(3, CardActivity.Companion.getUsersList().size());
    }

    @Test
    public void noInterestedStudentShowsTheEmptyView() {
        HomeActivity home = expertHome("mentorhome.alone@mail.example", "3", "MENTOR-ALONE");
        TestSupport.idleUntil("empty view", () -> home.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.nsv_list).getVisibility());
    }

    @Test
    public void supportChatIsForMembersOnly() {
        HomeActivity home = expertHome("mentorhome.support@mail.example", "5", "MENTOR-SUPPORT");
        home.findViewById(R.id.iv_customer_support).performClick();
        HomeActivityTest.shownWith(R.id.btn_chat).findViewById(R.id.btn_chat).performClick();
        Intent gate = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), gate.getComponent().getClassName());
        // With a default of false, the extra must be present and true for this to pass.
        assertTrue(gate.getBooleanExtra("active_back_button", false));
    }

    @Test
    public void memberChatsWithTheAdmin() {
        HomeActivityTest.student("mentorhome.member@mail.example");
        HomeActivity home = HomeActivityTest.claimFreeMonth("mentorhome.member@mail.example");
        HomeActivityTest.bottomTab(home, R.id.other);
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.findViewById(R.id.tv_admin_chat).performClick();
        HomeActivityTest.shownWith(R.id.btn_chat).findViewById(R.id.btn_chat).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(STATIC_URLS.URLS.INSTANCE.getAdminUserId(), chat.getStringExtra("senderID"));
        // With a default of true, the extra must be present and false for this to pass.
        assertFalse(chat.getBooleanExtra("isFromNoti", true));
    }
}
