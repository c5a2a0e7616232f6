package com.torbefen.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {

    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.resetGlobalData();
        HomeActivityTest.installProviders();
    }

    static String id(String email) {
        return TestSupport.server().user(email).get("user_id").getAsString();
    }

    /** The wishlist, opened as the home screen's heart opens it. */
    static SecondLevelActivity wishlist() {
        return TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.wishlist)));
    }

    static String title(RecyclerView rows, int i) {
        return ((TextView) HomeActivityTest.row(rows, i).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void followingAndFollowersSearchOpenAndDelete() {
        String fan = HomeActivityTest.person("wish.fan@mail.example", "student", "Canada", 6, "");
        String token = HomeActivityTest.student("wish.me@mail.example");
        TestSupport.call("POST", "bookmark/profile", token, TestSupport.json("user_id", id("marco.silva@mail.example"), "role", "senior_buddy"));
        TestSupport.call("POST", "bookmark/profile", token, TestSupport.json("user_id", id("asha.rao@mail.example"), "role", "student"));
        TestSupport.call("POST", "bookmark/profile", fan, TestSupport.json("user_id", id("wish.me@mail.example"), "role", "student"));

        SecondLevelActivity screen = wishlist();
        RecyclerView rows = screen.findViewById(R.id.rv_users);
        TestSupport.idleUntil("following", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        ((SearchView) screen.findViewById(R.id.sv_userList)).setQuery("marco", false);
        TestSupport.idleUntil("search", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Marco Silva", title(rows, 0));
        HomeActivityTest.row(rows, 0).performClick();
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("Profile Interests", card.getStringExtra("type"));
        assertEquals("Marco", CardActivity.Companion.getUsersList().get(card.getIntExtra("position", -1)).getFirst_name());

        screen.findViewById(R.id.tv_follower).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Test User", title(rows, 0));
        assertEquals(View.INVISIBLE, HomeActivityTest.row(rows, 0).findViewById(R.id.iv_delete).getVisibility());

        screen.findViewById(R.id.tv_following).performClick();
        HomeActivityTest.row(rows, 1).findViewById(R.id.iv_delete).performClick();
        TestSupport.idleUntil("removed", () -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows.getAdapter().getItemCount());
        String me = id("wish.me@mail.example");
        String marco = id("marco.silva@mail.example");
        TestSupport.server().table("profile_bookmarks").forEach(b -> assertFalse(
                b.getAsJsonObject().get("owner_id").getAsString().equals(me) && b.getAsJsonObject().get("target_id").getAsString().equals(marco)));
    }

    @Test
    public void noBookmarksShowsTheEmptyView() {
        HomeActivityTest.student("wish.nobody@mail.example");
        SecondLevelActivity screen = wishlist();
        TestSupport.idleUntil("empty view", () -> screen.findViewById(R.id.empty_view_bookmark).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.rv_users).getVisibility());
    }
}
