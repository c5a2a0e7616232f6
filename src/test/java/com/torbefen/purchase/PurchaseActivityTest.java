/*
 * Tests the membership purchase screen reached from the Settings tab's membership button. The
 * helpers build Home, select the Settings tab, wait for the membership button, tap it and launch
 * the intent the tap recorded. One test keeps the default store, whose purchase comes back unpaid,
 * and checks that nothing is granted; another shadows the billing builder with PaidStore so the
 * purchase succeeds and a 12-month period reaches the server record; a third enters an access code
 * the server refuses. settings() is reused by the coin screen tests.
 */
package com.torbefen.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.settings.Members;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** The Settings tab of a signed-in user's home screen. */
    public static HomeActivity settings() {
        // setup() takes Home through create, start and resume, so the tab switch below runs on a
        // visible activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        // The membership button is the mark that the Settings view is in place; callers tap it or
        // read its label next.
        TestSupport.idleUntil("settings", () -> home.findViewById(R.id.bt_membership) != null);
        return home;
    }

    /** Opens the purchase screen from the Settings membership button, as a free user sees it. */
    static PurchaseActivity fromSettings() {
        HomeActivity home = settings();
        home.findViewById(R.id.bt_membership).performClick();
        // The button click only records an intent; launch turns it into the shown purchase screen.
        return TestSupport.launch(TestSupport.nextStarted(home));
    }

    @Test
    public void theStoreListsProductsAndAnUnpaidPurchaseGrantsNothing() {
        Members.student("buy.unpaid@mail.example");
        PurchaseActivity purchase = fromSettings();
        RecyclerView products = purchase.findViewById(R.id.rv_purchase_items);
        // Measuring and laying out the RecyclerView by hand gives it a size, so it binds view
        // holders; without that, findViewHolderForAdapterPosition returns null. The 1000 by 2000
        // area is large enough for positions 2 and 3.
        products.measure(0, 0);
        products.layout(0, 0, 1000, 2000);
        // Position 2 is the product that, with a paid store, yields the 12-month period checked in
        // the next test.
        products.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_item).performClick();
        purchase.findViewById(R.id.bt_purchase).performClick();
        // The always-true condition only lets pending main-thread work, such as the store's
        // answer, run before the assertions.
        TestSupport.idleUntil("the store answered", () -> true);
        // The screen stays open and the subscription stays inactive: an unpaid answer grants
        // nothing.
        assertFalse(purchase.isFinishing());
        assertFalse(TestSupport.server().user("buy.unpaid@mail.example").get("subscription_active").getAsBoolean());
    }

    @Test
    @Config(shadows = PaidStore.Builder.class)
    public void freeStudentBuysAYearWhenTheStoreAnswersPaid() {
        Members.student("buy.year@mail.example");
        PurchaseActivity purchase = fromSettings();

        purchase.findViewById(R.id.tv_bonus_membership).performClick();
        // The bonus membership link opens WebViewActivity, checked through the intent Robolectric
        // recorded.
        Intent web = shadowOf(purchase).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());

        purchase.findViewById(R.id.bt_purchase).performClick();
        // Buying with no product selected is refused with a toast rather than reaching the store.
        assertEquals(purchase.getString(R.string.please_select_one_item), ShadowToast.getTextOfLatestToast());

        RecyclerView products = purchase.findViewById(R.id.rv_purchase_items);
        products.measure(0, 0);
        products.layout(0, 0, 1000, 2000);
        // Position 3 does not start a purchase; it sends the user to the coin screen, which is why
        // position 2 is selected afterwards.
        products.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rl_item).performClick();
        assertEquals(CoinPurchaseActivity.class.getName(), shadowOf(purchase).getNextStartedActivity().getComponent().getClassName());
        products.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_item).performClick();
        purchase.findViewById(R.id.bt_purchase).performClick();
        // With PaidStore the purchase is answered as paid, and the screen finishes with RESULT_OK
        // and the upgrade toast.
        TestSupport.idleUntil("purchase screen closes", purchase::isFinishing);
        assertEquals(purchase.getString(R.string.membership_upgraded), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        JsonObject user = TestSupport.server().user("buy.year@mail.example");
        assertEquals(12, user.get("subscription_period").getAsInt());
        // The end date must lie after now, so a year bought today is still running.
        assertTrue(user.get("subscription_end_date").getAsLong() > System.currentTimeMillis());
    }

    @Test
    public void madeUpAccessCodeIsRefusedAndTheUserStaysUnpaid() {
        Members.student("code.student@mail.example");
        PurchaseActivity purchase = fromSettings();

        purchase.findViewById(R.id.tv_access_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Submitting an empty field sets an error on it instead of calling the server.
        dialog.findViewById(R.id.btn_ok).performClick();
        EditText code = dialog.findViewById(R.id.edt_access_code);
        assertEquals(purchase.getString(R.string.please_enter_access_code), code.getError().toString());

        // A code the server does not know: the refusal toast appears, the screen stays open, the
        // subscription stays inactive and the stored access key stays empty.
        code.setText("CAMPUS-7");
        dialog.findViewById(R.id.btn_ok).performClick();
        TestSupport.idleUntil("refusal shown", () -> "This access code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, purchase.isFinishing());
        JsonObject user = TestSupport.server().user("code.student@mail.example");
        assertEquals(false, user.get("subscription_active").getAsBoolean());
        assertEquals("", user.get("access_key").getAsString());
    }
}
