package com.torbefen.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.settings.Members;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.isOffersAvailable = "";
    }

    /** Opens the coin screen from the coin icon in Settings, once Home has loaded the offer keys. */
    public static CoinPurchaseActivity fromSettings(HomeActivity home) {
        TestSupport.idleUntil("offer keys", () -> "Y".equals(FirebaseUtils.isOffersAvailable));
        home.findViewById(R.id.iv_coin).performClick();
        return TestSupport.launch(TestSupport.nextStarted(home));
    }

    /** The "Go" button of the n-th offer (1: one month, 2: one year after phone verification). */
    public static Button offer(CoinPurchaseActivity coins, int n) {
        return ((LinearLayout) coins.findViewById(R.id.ll_main)).getChildAt(n).findViewById(R.id.bt_submit);
    }

    @Test
    public void oneMonthOfferActivatesMembershipShownInSettings() {
        Members.student("coins.month@mail.example");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        TestSupport.idleUntil("settings", () -> home.findViewById(R.id.bt_membership) != null);
        CoinPurchaseActivity coins = fromSettings(home);

        offer(coins, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_claim).performClick();
        TestSupport.idleUntil("coin screen closes", coins::isFinishing);
        assertEquals("Membership activated", ShadowToast.getTextOfLatestToast());
        JsonObject user = TestSupport.server().user("coins.month@mail.example");
        assertTrue(user.get("has_used_100kOffer").getAsBoolean());
        assertEquals(1, user.get("subscription_period").getAsInt());

        controller.pause().resume();
        String label = ((Button) home.findViewById(R.id.bt_membership)).getText().toString();
        assertTrue(label, label.startsWith(home.getString(R.string.membership_active) + " (")
                && label.endsWith(home.getString(R.string.days_remaining) + ")"));
    }
}
