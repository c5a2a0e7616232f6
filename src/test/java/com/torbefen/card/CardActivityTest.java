package com.torbefen.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeActivityTest.NoStoreUpdates.class, HomeActivityTest.DeviceAt.class},
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.gms.location"})
public class CardActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.resetGlobalData();
        HomeActivityTest.installProviders();
    }

    /** Opens home for the signed-in user and waits until the section's grid has people. */
    static HomeActivity homeWith(int section) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleUntil("people", () -> shown(home, section) > 0);
        while (shadowOf(home).getNextStartedActivity() != null) { } // the location permission request
        return home;
    }

    static int shown(HomeActivity home, int section) {
        ViewGroup holder = home.findViewById(section);
        return holder == null || holder.getChildCount() == 0 ? 0 : ((RecyclerView) holder.getChildAt(0)).getAdapter().getItemCount();
    }

    /** Taps "show all" (agreeing to the terms the first time) and opens the cards it starts. */
    static CardActivity showAll(HomeActivity home, int button) {
        home.findViewById(button).performClick();
        Dialog terms = HomeActivityTest.shownWith(R.id.btn_dismiss_dialog);
        if (terms != null) {
            terms.findViewById(R.id.btn_dismiss_dialog).performClick();
            home.findViewById(button).performClick();
        }
        return TestSupport.launch(shadowOf(home).getNextStartedActivity());
    }

    static void swipeTo(CardActivity cards, int position) {
        ((ViewPager) cards.findViewById(R.id.viewPager)).setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static int count(CardActivity cards) {
        return ((ViewPager) cards.findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    @Test
    public void swipingPagesInPeopleWithRatingAndWatchVideoOffers() {
        for (int i = 0; i < 25; i++) HomeActivityTest.person("cards.page" + i + "@mail.example", "student", "Canada", 6, "CARDS-PAGE");
        String token = HomeActivityTest.student("cards.pager@mail.example");
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "CARDS-PAGE"));
        HomeActivityTest.refreshAccount(token);
        CardActivity cards = showAll(homeWith(R.id.ll_fellow_aspirants), R.id.bt_show_fello);
        assertEquals("Co Traveller", cards.getType());
        assertEquals(10, count(cards));
        swipeTo(cards, 5);
        TestSupport.idleUntil("second page", () -> count(cards) == 20);
        swipeTo(cards, 7);
        HomeActivityTest.shownWith(R.id.tv_remind_later).findViewById(R.id.tv_remind_later).performClick();
        swipeTo(cards, 15);
        TestSupport.idleUntil("last page", () -> count(cards) == 25);

        swipeTo(cards, 20);
        HomeActivityTest.shownWith(R.id.bt_membership).findViewById(R.id.bt_membership).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        assertEquals(19, ((ViewPager) cards.findViewById(R.id.viewPager)).getCurrentItem());

        swipeTo(cards, 20);
        Dialog offer = HomeActivityTest.shownWith(R.id.bt_watch);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.bt_watch).getVisibility());
        offer.findViewById(R.id.bt_watch).performClick();
        TestSupport.idleUntil("reward", () -> cards.getCurrentLoadedProfiles() == 40);
        swipeTo(cards, 20);
        assertNull(HomeActivityTest.shownWith(R.id.bt_watch));
        assertEquals(20, ((ViewPager) cards.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
