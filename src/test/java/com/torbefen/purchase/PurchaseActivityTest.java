package com.torbefen.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.settings.Members;
import java.util.Collections;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.other);
        TestSupport.idleUntil("settings", () -> home.findViewById(R.id.bt_membership) != null);
        return home;
    }

    /** Opens the purchase screen from the Settings membership button, as a free user sees it. */
    static PurchaseActivity fromSettings() {
        HomeActivity home = settings();
        home.findViewById(R.id.bt_membership).performClick();
        return TestSupport.launch(TestSupport.nextStarted(home));
    }

    @Test
    public void freeStudentBuysAYearWhenTheStoreAnswersPaid() throws JSONException {
        Members.student("buy.year@mail.example");
        PurchaseActivity purchase = fromSettings();

        purchase.findViewById(R.id.tv_bonus_membership).performClick();
        Intent web = shadowOf(purchase).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());

        purchase.findViewById(R.id.bt_purchase).performClick();
        assertEquals(purchase.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());

        // The store stands in here: the user picks the one-year product and the store answers paid.
        purchase.startPurchase(new SkuDetails("{\"productId\":\"edapt_one_year\",\"type\":\"inapp\",\"price\":\"$49.99\","
                + "\"price_amount_micros\":49990000,\"price_currency_code\":\"USD\",\"title\":\"Year\",\"description\":\"Year\"}"));
        purchase.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"edapt_one_year\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"paid-1\",\"acknowledged\":true}", "signature")));

        TestSupport.idleUntil("purchase screen closes", purchase::isFinishing);
        assertEquals(purchase.getString(R.string.membership_upgraded), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        JsonObject user = TestSupport.server().user("buy.year@mail.example");
        assertEquals(12, user.get("subscription_period").getAsInt());
        assertTrue(user.get("subscription_end_date").getAsLong() > System.currentTimeMillis());
    }

    @Test
    public void accessCodeIsSentAndTheMembershipRefreshed() {
        Members.student("code.student@mail.example");
        PurchaseActivity purchase = fromSettings();

        purchase.findViewById(R.id.tv_access_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        EditText code = dialog.findViewById(R.id.edt_access_code);
        assertEquals(purchase.getString(R.string.please_enter_access_code), code.getError().toString());

        code.setText("CAMPUS-7");
        dialog.findViewById(R.id.btn_ok).performClick();
        TestSupport.idleUntil("purchase screen closes", purchase::isFinishing);
        assertEquals(purchase.getString(R.string.membership_upgraded_access_key), ShadowToast.getTextOfLatestToast());
        assertEquals("CAMPUS-7", TestSupport.server().user("code.student@mail.example").get("access_key").getAsString());
    }
}
