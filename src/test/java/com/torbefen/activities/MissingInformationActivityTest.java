/*
 * Tests the screen in its two modes. In profile completion, only fields still empty are shown and
 * saved to the server. In filtering fellow aspirants, opened with the student_filter and type
 * extras, the choices are checked and then gated, charged or applied. The static helpers build the
 * starting state: partlyOnboarded fills some profile fields through the server API, filter opens
 * filter mode as the cards screen does, and shownWith finds an open dialog by one of its views.
 * Results are read from the latest toast, the activity's result and the user record on the server.
 */
package com.torbefen.activities;

import static com.torbefen.onboarding.Pickers.click;
import static com.torbefen.onboarding.Pickers.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbefen.FinishedProfile;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.CoinPurchaseActivity;
import com.torbefen.settings.Members;
import com.torbefen.utils.UtilFunctions;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MissingInformationActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.resetGlobalData(); // as after a logout: no filters or coins cached from another user
    }

    @Test
    public void onlyMissingFieldsAreAskedAndSaved() {
        String email = "mi.complete@mail.example";
        partlyOnboarded(email);
        assertFalse(UtilFunctions.Companion.checkCompleteAccountInfo()); // the COMPLETE-PROFILE gate opens this screen
        MissingInformationActivity a = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), MissingInformationActivity.class));
        // Nationality, languages and email are already known from sign-in and partlyOnboarded, so
        // they stay hidden, while the four fields still empty are shown.
        for (int id : new int[] {R.id.tv_nationality, R.id.tv_languages, R.id.et_email}) assertFalse(a.findViewById(id).isShown());
        for (int id : new int[] {R.id.edt_gender, R.id.edt_age, R.id.tv_visa_status, R.id.edt_university}) assertTrue(a.findViewById(id).isShown());
        click(a.findViewById(R.id.edt_gender));
        pick(a, "Female");
        ((EditText) a.findViewById(R.id.edt_age)).setText("24");
        click(a.findViewById(R.id.tv_visa_status));
        pick(a, "Approved");
        click(a.findViewById(R.id.edt_university));
        pick(a, "Lakeshore University");
        // Saving is asynchronous, so the test waits for the screen to finish before reading the
        // toast and the result.
        click(a.findViewById(R.id.btn_submit));
        TestSupport.idleUntil("screen closes", a::isFinishing);
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject user = TestSupport.server().user(email);
        assertEquals("Female", user.get("sex").getAsString());
        assertEquals(24, user.get("age").getAsInt());
        assertEquals("Approved", user.get("visa_status").getAsString());
        assertEquals("Lakeshore University", user.get("university").getAsString());
        // With the four fields saved, the same check that failed above now passes.
        assertTrue(UtilFunctions.Companion.checkCompleteAccountInfo());
    }

    @Test
    public void firstMissingFieldIsNamed() {
        partlyOnboarded("mi.missing@mail.example");
        MissingInformationActivity a = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), MissingInformationActivity.class));
        // With nothing filled in, gender is checked first, so its message is the one shown.
        click(a.findViewById(R.id.btn_submit));
        assertEquals(a.getString(R.string.please_select_gender), ShadowToast.getTextOfLatestToast());
        // A failed check keeps the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void fellowAspirantFilterNeedsCoinsOrPremium() {
        String email = "mi.filter@mail.example";
        Members.student(email);
        // The member lands on Home, which loads the keys and the coin balance, and opens the cards' filter.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Home sets isOffersAvailable to Y once the offer keys arrive, and the filter is opened
        // only after that.
        TestSupport.idleUntil("offer keys", () -> "Y".equals(FirebaseUtils.isOffersAvailable));
        MissingInformationActivity f = filter();
        click(f.findViewById(R.id.tv_nationality));
        pick(f, "India");
        click(f.findViewById(R.id.btn_submit));
        // A free user without coins: the insufficient-balance dialog, and the filter is cleared.
        Dialog gate = shownWith(R.id.bt_coin);
        // The gate dialog is found by its coin button; the toast and the emptied nationality field
        // show that the rejected choice was not kept.
        assertEquals(f.getString(R.string.filter_has_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) f.findViewById(R.id.tv_nationality)).getText().toString());
        assertFalse(f.isFinishing());
        // The user gets coins: the coin screen's free month of membership.
        gate.findViewById(R.id.bt_coin).performClick();
        // The coin button starts CoinPurchaseActivity, which is launched here from the captured
        // intent.
        CoinPurchaseActivity coins = TestSupport.launch(TestSupport.nextStarted(f));
        click(((ViewGroup) coins.findViewById(R.id.ll_main)).getChildAt(1).findViewById(R.id.bt_submit));
        // The offer opens a claim dialog, found by its button; tapping it grants the membership.
        shownWith(R.id.bt_claim).findViewById(R.id.bt_claim).performClick();
        // The coin screen finishes once the membership is granted, so the retry below runs as a
        // premium user.
        TestSupport.idleUntil("membership", coins::isFinishing);

        // The gate cleared the nationality, so it is picked again.
        click(f.findViewById(R.id.tv_nationality));
        pick(f, "India");
        click(f.findViewById(R.id.btn_submit));
        TestSupport.idleUntil("filter applied", f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // The type extra given at launch is handed back in the result.
        assertEquals("Co Traveller", shadowOf(f).getResultIntent().getStringExtra("type"));
        // The applied filter ends up in FirebaseUtils' static state.
        assertEquals("India", FirebaseUtils.studentFilteredNationality);
        assertEquals(0, TestSupport.server().user(email).get("coins").getAsInt()); // premium: nothing charged
    }

    /** A failed check keeps the earlier filter (none here), so Back leaves Home unfiltered and nothing is charged. */
    @Test
    public void filterYearNeedsMonthAndProvinceNeedsCity() {
        Members.student("mi.filter.no@mail.example");
        MissingInformationActivity f = filter();
        click(f.findViewById(R.id.tv_year));
        // The year is taken from the current date, so this pick is always next year, whenever the
        // test runs.
        pick(f, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        click(f.findViewById(R.id.btn_submit));
        assertEquals(f.getString(R.string.please_select_nearest_month), ShadowToast.getTextOfLatestToast());
        // checkIfFellowAspirantFilterApply stays false after each failed submit, so no filter was
        // stored.
        assertFalse(FirebaseUtils.checkIfFellowAspirantFilterApply());
        click(f.findViewById(R.id.tv_intake));
        pick(f, "March");
        // The province-needs-city rule is checked once year and month are both set.
        click(f.findViewById(R.id.tv_province));
        pick(f, "Ontario");
        click(f.findViewById(R.id.btn_submit));
        assertEquals(f.getString(R.string.please_select_city), ShadowToast.getTextOfLatestToast());
        assertFalse(FirebaseUtils.checkIfFellowAspirantFilterApply());
        assertFalse(f.isFinishing());
        click(f.findViewById(R.id.tv_year));
        pick(f, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        assertEquals("March was the other year's month", "", ((TextView) f.findViewById(R.id.tv_intake)).getText().toString());
    }

    /** Opens the filter as the fellow aspirants' cards (CardActivity ib_filter) do. */
    static MissingInformationActivity filter() {
        // student_filter switches the screen to filter mode, and type comes back in the result, as
        // the test above checks.
        return TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), MissingInformationActivity.class)
                .putExtra("student_filter", true).putExtra("type", "Co Traveller"));
    }

    static Dialog shownWith(int viewId) {
        // Scans every dialog shown so far and takes the first one still showing that holds viewId;
        // get throws NoSuchElementException when none does, which fails the test at that point.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(viewId) != null).findFirst().get();
    }

    /** A student who chose the destination, origin and languages in onboarding, but skipped the rest. */
    static void partlyOnboarded(String email) {
        String token = TestSupport.signIn(email, "student");
        // The destination goes to the student record, while origin and languages go to the user
        // account, each through its own endpoint with the same token.
        TestSupport.call("POST", "khstudent", token, TestSupport.json("arrival_country", "Canada"));
        JsonObject account = TestSupport.json("origin", "India");
        JsonArray languages = new JsonArray();
        languages.add("English");
        account.add("languages", languages);
        TestSupport.call("POST", "khuser_account", token, account);
        // Called last, once the server holds every field set here.
        FinishedProfile.refresh(token);
    }
}
