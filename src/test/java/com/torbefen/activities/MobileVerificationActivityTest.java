/*
 * Exercises phone verification through its UI: a country is chosen in the code picker, a number is
 * typed, a code is requested, and that code is read back from the log and entered. The public
 * static helpers sendCode, sentCode and enterCode are meant to run in that order and are shared
 * with other tests; shows searches a view tree for a message. One test follows the result from the
 * verification screen back to the coin screen and on to the server record. The other checks that
 * an empty or wrong code keeps the screen open.
 */
package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.CoinPurchaseActivity;
import com.torbefen.purchase.CoinPurchaseActivityTest;
import com.torbefen.purchase.PurchaseActivityTest;
import com.torbefen.settings.Members;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileVerificationActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // isOffersAvailable is static and may still hold Y from an earlier test, so it is emptied
        // first.
        FirebaseUtils.isOffersAvailable = "";
    }

    /** Picks the country in the code picker's list and types the number, then asks for the code. */
    public static void sendCode(MobileVerificationActivity screen, String countryLabel, String number) {
        CountryCodePicker ccp = screen.findViewById(R.id.ccp);
        // The picker's first child opens the country list dialog.
        ccp.getChildAt(0).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every entry that starts with the label, for example United Kingdom (+44); the
            // dialling code in the label narrows it to one country.
            if (items.getItemAtPosition(i).toString().startsWith(countryLabel)) shadowOf(list).clickOnItem(i);
        }
        ((EditText) screen.findViewById(R.id.edt_contact)).setText(number);
        screen.findViewById(R.id.btn_verify).performClick();
        // The code field appearing marks the request as sent.
        TestSupport.idleUntil("code field", () -> screen.findViewById(R.id.edt_otp).isShown());
    }

    /** The code the Firebase Auth stand-in logged as sent to the number. */
    public static String sentCode(String fullNumber) {
        String code = null;
        // Reads every log line for the tag; if the number got several codes the last one wins, and
        // null is returned if none was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            // The code is the last six characters: a line ending in ": 123456" gives 123456.
            if (item.msg.startsWith("Verification code for " + fullNumber + ": ")) code = item.msg.substring(item.msg.length() - 6);
        }
        return code;
    }

    public static void enterCode(MobileVerificationActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.edt_otp)).setText(code);
        // The same button first requests the code and, once the code field shows, submits it.
        screen.findViewById(R.id.btn_verify).performClick();
    }

    static boolean shows(View view, String text) {
        // Depth-first: a TextView matches if its text equals the message, and a ViewGroup matches
        // if any of its descendants does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void verifiedNumberEarnsTheOneYearOffer() {
        Members.student("phone.year@mail.example");
        CoinPurchaseActivity coins = CoinPurchaseActivityTest.fromSettings(PurchaseActivityTest.settings());
        // This offer starts the verification screen; its intent is kept so the result can be
        // delivered back with it.
        CoinPurchaseActivityTest.offer(coins, 2).performClick();
        Intent open = shadowOf(coins).getNextStartedActivity();
        MobileVerificationActivity screen = TestSupport.launch(open);

        sendCode(screen, "United Kingdom (+44)", "7700900123");
        enterCode(screen, sentCode("+447700900123"));
        TestSupport.idleUntil("verification closes", screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The number comes back as a long without the country code, which is returned separately
        // as 44, without the plus.
        assertEquals(7700900123L, result.getLongExtra("mobile", 0));
        assertEquals("44", result.getStringExtra("countryCode"));

        // Robolectric does not pass results between activities on its own, so the coin screen is
        // handed the result by hand.
        shadowOf(coins).receiveResult(open, Activity.RESULT_OK, result);
        TestSupport.idleUntil("coin screen closes", coins::isFinishing);
        assertEquals("Membership activated", ShadowToast.getTextOfLatestToast());
        JsonObject user = TestSupport.server().user("phone.year@mail.example");
        assertTrue(user.get("is_number_verified").getAsBoolean());
        assertEquals(7700900123L, user.get("whatsapp_contact").getAsLong());
        // Twelve months is the one-year membership the test name refers to.
        assertEquals(12, user.get("subscription_period").getAsInt());
    }

    @Test
    public void emptyOrWrongCodeIsRefused() {
        Members.student("phone.wrong@mail.example");
        // Built directly with no launching intent, because only the code checks are under test.
        MobileVerificationActivity screen = Robolectric.buildActivity(MobileVerificationActivity.class).setup().get();
        sendCode(screen, "India (+91)", "9876543210");
        View content = screen.findViewById(android.R.id.content);

        enterCode(screen, "");
        // The messages are looked up in the view tree, not as toasts.
        TestSupport.idleUntil("empty code message", () -> shows(content, "Please enter a valid OTP"));
        // Picks a six-digit code that is sure to differ from the one sent, even when the sent one
        // is 000000.
        String wrong = sentCode("+919876543210").equals("000000") ? "111111" : "000000";
        enterCode(screen, wrong);
        TestSupport.idleUntil("wrong code message", () -> shows(content, "Invalid OTP"));
        assertTrue(!screen.isFinishing());
    }
}
