/*
 * Drives the coin screen through Robolectric the way a user reaches it: Home is built, the
 * Settings tab is selected, the test waits for the shared offer flag, taps the coin icon and
 * launches the intent that tap recorded. Each test then taps one row's button (a membership offer,
 * a rewarded ad, the follow-page link, an invite or a paid pack) and checks both the toast and the
 * user record the test server holds. Repeat visits, made by launching a fresh screen, check the
 * cooldown toasts. The static helpers are also called from other test classes.
 */
package com.torbefen.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.LinearLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.settings.Members;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // Clears the static offer flag so that fromSettings waits for this test's Home to set it
        // to "Y", instead of passing at once on a value left over from an earlier test.
        FirebaseUtils.isOffersAvailable = "";
    }

    /** Opens the coin screen from the coin icon in Settings, once Home has loaded the offer keys. */
    public static CoinPurchaseActivity fromSettings(HomeActivity home) {
        // The coin icon is tapped only after the static flag reads "Y", the sign that Home has
        // loaded the offer keys the coin screen shows.
        TestSupport.idleUntil("offer keys", () -> "Y".equals(FirebaseUtils.isOffersAvailable));
        home.findViewById(R.id.iv_coin).performClick();
        // Robolectric only records the intent a click starts; launch builds and shows the activity
        // from that recorded intent.
        return TestSupport.launch(TestSupport.nextStarted(home));
    }

    /** The "Go" button of the n-th offer (1: one month, 2: one year after phone verification). */
    public static Button offer(CoinPurchaseActivity coins, int n) {
        // Child n of ll_main is taken as the n-th offer, so child 0 is a row ahead of the offers;
        // an index past the end gives null and the chained lookup throws.
        return ((LinearLayout) coins.findViewById(R.id.ll_main)).getChildAt(n).findViewById(R.id.bt_submit);
    }

    @Test
    public void oneMonthOfferActivatesMembershipShownInSettings() {
        Members.student("coins.month@mail.example");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        // The tab switch is followed by a wait because the membership button is read later and
        // exists only once the Settings view is in place.
        TestSupport.idleUntil("settings", () -> home.findViewById(R.id.bt_membership) != null);
        CoinPurchaseActivity coins = fromSettings(home);

        offer(coins, 1).performClick();
        // The first offer opens a dialog; the latest shown dialog is that one, and its claim
        // button confirms the offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_claim).performClick();
        // Closing the coin screen is the success signal, so the toast and the server record are
        // checked only after it finishes.
        TestSupport.idleUntil("coin screen closes", coins::isFinishing);
        assertEquals("Membership activated", ShadowToast.getTextOfLatestToast());
        JsonObject user = TestSupport.server().user("coins.month@mail.example");
        // The one-month offer both sets the one-time offer flag and stores a subscription period
        // of 1.
        assertTrue(user.get("has_used_100kOffer").getAsBoolean());
        assertEquals(1, user.get("subscription_period").getAsInt());

        // Pausing and resuming Home is how the test makes Settings show the new membership state
        // on the button.
        controller.pause().resume();
        String label = ((Button) home.findViewById(R.id.bt_membership)).getText().toString();
        // Only the frame of the label is compared, "<active> (" at the start and "<days
        // remaining>)" at the end, because the day count between them changes with the current
        // date.
        assertTrue(label, label.startsWith(home.getString(R.string.membership_active) + " (")
                && label.endsWith(home.getString(R.string.days_remaining) + ")"));
    }

    /** The "Go" (or price) button of the row whose text is the given description or coin count. */
    public static Button row(CoinPurchaseActivity coins, String text) {
        LinearLayout rows = coins.findViewById(R.id.ll_main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView description = row.findViewById(R.id.tv_description), count = row.findViewById(R.id.tv_coins);
            // A row matches on its description text or, failing that, its coin count text, so
            // "200" finds the 200-coin pack; rows without a description view are passed over.
            if (description != null && (text.equals(description.getText().toString()) || text.equals(count.getText().toString()))) {
                return row.findViewById(R.id.bt_submit);
            }
        }
        // Failing with the missing text names the row at once, instead of handing null to a caller
        // that would click it.
        throw new AssertionError("no row " + text);
    }

    /**
     * Each test passes its own address so that one test's coins, flags and cooldowns never show up
     * in another's server record.
     */
    static CoinPurchaseActivity coinScreen(String email) {
        Members.student(email);
        return fromSettings(PurchaseActivityTest.settings());
    }

    /**
     * Checks a credit from both sides: the screen closes, the toast names the count in the app's
     * own wording, and the server balance equals count, which holds for a user who started at zero
     * and was credited exactly once.
     */
    static void creditedOnce(CoinPurchaseActivity coins, String email, int count) {
        TestSupport.idleUntil("coin screen closes", coins::isFinishing);
        assertEquals(count + " Coins has successfully added to your account", ShadowToast.getTextOfLatestToast());
        assertEquals(count, TestSupport.server().user(email).get("coins").getAsInt());
    }

    @Test
    public void rewardedAdGivesCoinsOnceAnHour() {
        CoinPurchaseActivity coins = coinScreen("coins.ad@mail.example");
        row(coins, coins.getString(R.string.free_subscription)).performClick();
        // One ad view adds 25 coins; a balance of exactly 25 shows it was credited once.
        creditedOnce(coins, "coins.ad@mail.example", 25);

        // A second screen from a new intent stands for the user coming back; tapping the same row
        // now gives the hourly cooldown toast and no coins.
        CoinPurchaseActivity again = TestSupport.launch(new Intent(coins, CoinPurchaseActivity.class));
        row(again, again.getString(R.string.free_subscription)).performClick();
        assertEquals("Please try after 60 minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followingThePageIsCreditedOnReturn() {
        CoinPurchaseActivity coins = coinScreen("coins.follow@mail.example");
        row(coins, coins.getString(R.string.follow_facebook)).performClick();
        // Tapping the follow row opens the page with an ACTION_VIEW intent; no coins are added at
        // this point.
        assertEquals(Intent.ACTION_VIEW, shadowOf(coins).getNextStartedActivity().getAction());
        // Pause then resume stands for the user leaving for the page and coming back, which is
        // when the credit is checked for.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(coins);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(coins);
        creditedOnce(coins, "coins.follow@mail.example", 25);
        // Besides the 25 coins, the server record marks the follow as done.
        assertTrue(TestSupport.server().user("coins.follow@mail.example").get("fb_follow").getAsBoolean());
    }

    @Test
    public void invitingIsCreditedOnceADay() {
        CoinPurchaseActivity coins = coinScreen("coins.invite@mail.example");
        row(coins, coins.getString(R.string.invite_friend)).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(coins).getNextStartedActivity().getAction());
        // Invites go through a share chooser; advancing the main looper 25 seconds runs any work
        // the screen posted with a delay up to that long before the credit is checked.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        creditedOnce(coins, "coins.invite@mail.example", 25);

        CoinPurchaseActivity again = TestSupport.launch(new Intent(coins, CoinPurchaseActivity.class));
        row(again, again.getString(R.string.invite_friend)).performClick();
        // A second invite on a fresh screen is refused with the daily cooldown toast.
        assertEquals("Please try after 24 hours", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PaidStore.Builder.class)
    public void expertBuysAPackFromTheStore() {
        // A mentor rather than a student buys here; PaidStore, installed by the Config shadow,
        // answers the store purchase as paid at once.
        Members.mentor("coins.pack@mail.example");
        CoinPurchaseActivity coins = fromSettings(PurchaseActivityTest.settings());
        // The row is found by its coin count text; the balance of 200 checked below comes from
        // this single pack.
        row(coins, "200").performClick();
        creditedOnce(coins, "coins.pack@mail.example", 200);
    }
}
