/*
 * Robolectric tests for the Settings tab of HomeActivity. Each test first creates a finished
 * student or expert through Members and reaches Settings via PurchaseActivityTest.settings. It
 * then taps an entry and checks either the Intent that the tap starts or, for screens hosted in
 * SecondLevelActivity, the fields and the server records after the user acts. The public open
 * helper is reused by AccountSettingsFragmentTest.
 */
package com.torbefen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonObject;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.ImportantLinksActivity;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.activities.ServiceProviderActivity;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.purchase.CoinPurchaseActivity;
import com.torbefen.purchase.PurchaseActivity;
import com.torbefen.purchase.PurchaseActivityTest;
import com.torbefen.settings.accountsettings.WebviewFragment;
import com.torbefen.userprofile.UserProfileActivity;
import com.torbefen.utils.AppConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Before
    public void setUp() {
        // Obtains the TestSupport server before each test, ahead of the sign-ins and calls that
        // Members makes.
        TestSupport.server();
    }

    /** Taps a Settings entry and opens the SecondLevelActivity it starts, once its fragment is in place. */
    public static SecondLevelActivity open(HomeActivity home, int entry, Class<? extends Fragment> fragment) {
        home.findViewById(entry).performClick();
        // Robolectric records started activities instead of running them, so the queued Intent is
        // launched here to get a live screen.
        SecondLevelActivity screen = TestSupport.launch(TestSupport.nextStarted(home));
        // SecondLevelActivity places its fragment after launch, so the helper waits until
        // fl_second_level holds an instance of the expected class; the simple class name labels
        // the wait.
        TestSupport.idleUntil(fragment.getSimpleName(), () -> fragment.isInstance(screen.getSupportFragmentManager().findFragmentById(R.id.fl_second_level)));
        return screen;
    }

    private static Intent tap(HomeActivity home, int entry, Class<?> screen) {
        home.findViewById(entry).performClick();
        Intent next = TestSupport.nextStarted(home);
        // Only the target class is checked here; callers inspect the returned Intent's extras
        // themselves.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void eachEntryOpensItsScreen() {
        Members.student("hub.student@mail.example");
        HomeActivity home = PurchaseActivityTest.settings();
        // The freshly created student sees the upgrade_membership text on the membership button
        // before it is tapped.
        assertEquals(home.getString(R.string.upgrade_membership), ((TextView) home.findViewById(R.id.bt_membership)).getText().toString());
        // The extra defaults to false, so this passes only if the purchase screen was asked to
        // show its back button.
        assertTrue(tap(home, R.id.bt_membership, PurchaseActivity.class).getBooleanExtra(AppConstants.Companion.getACTIVE_BACK_BUTTON(), false));
        // Both this tap and tv_university open CardActivity; the type extra, 'self' here and
        // 'Universities' below, tells the two apart.
        assertEquals("self", tap(home, R.id.tv_view_profile, CardActivity.class).getStringExtra("type"));
        tap(home, R.id.iv_edit, UserProfileActivity.class);
        tap(home, R.id.iv_coin, CoinPurchaseActivity.class);
        assertEquals("Universities", tap(home, R.id.tv_university, CardActivity.class).getStringExtra("type"));
        tap(home, R.id.tv_blog, WebViewActivity.class);
        tap(home, R.id.tv_direct_university, WebViewActivity.class);
        tap(home, R.id.tv_find_accommodation, ImportantLinksActivity.class);
        tap(home, R.id.tv_change_service, ServiceProviderActivity.class);
        // Parallel arrays: the i-th entry must open SecondLevelActivity with OptionClicked equal
        // to the i-th title, for example tv_feedback with the feedback string.
        int[] entries = {R.id.tv_bookmar, R.id.tv_feedback, R.id.tv_about, R.id.tv_settings, R.id.tv_whenwhere};
        int[] titles = {R.string.wishlist, R.string.feedback, R.string.about, R.string.accountsettings, R.string.where_and_when};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(home.getString(titles[i]), tap(home, entries[i], SecondLevelActivity.class).getStringExtra("OptionClicked"));
        }
        home.findViewById(R.id.tv_share).performClick();
        // Share goes through a system chooser, so only the chooser action is checked, not the
        // wrapped Intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.tv_review).performClick();
        // Review opens a market: URI; only the scheme is checked, so the rest of the address is
        // not pinned.
        assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPage() {
        Members.student("about.student@mail.example");
        HomeActivity home = PurchaseActivityTest.settings();
        SecondLevelActivity about = open(home, R.id.tv_about, com.torbefen.settings.about.AboutFragment.class);
        // Pins the exact label text, so this assertion must change whenever the shown app version
        // changes.
        assertEquals("V 2.2.3.1", ((TextView) about.findViewById(R.id.tv_app_v)).getText().toString());
        about.findViewById(R.id.tv_privacy).performClick();
        // The web page fragment is added with its class name as tag; once it is attached, its URL
        // argument must equal the privacy link.
        TestSupport.idleUntil("web page", () -> about.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName()) != null);
        assertEquals(AppConstants.Companion.getPrivacyLink(),
                about.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName()).getArguments().getString("URL"));
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() {
        Members.student("feedback.student@mail.example");
        HomeActivity home = PurchaseActivityTest.settings();
        SecondLevelActivity screen = open(home, R.id.tv_feedback, com.torbefen.settings.feedback.FeedbackFragment.class);
        // The form is prefilled with the signed-in member's email.
        assertEquals("feedback.student@mail.example", ((EditText) screen.findViewById(R.id.edt_email)).getText().toString());
        ((EditText) screen.findViewById(R.id.edt_feedback)).setText("The city filter could list towns too.");
        screen.findViewById(R.id.btn_feedback).performClick();
        // A finished screen marks that sending is complete; the server is read only after that.
        TestSupport.idleUntil("screen closes", screen::isFinishing);
        // Takes the newest row of the server's feedback table, so any earlier rows in it do not
        // affect the check.
        JsonObject sent = TestSupport.server().table("feedback").get(TestSupport.server().table("feedback").size() - 1).getAsJsonObject();
        assertEquals("The city filter could list towns too.", sent.get("msg").getAsString());
        assertEquals("feedback.student@mail.example", sent.get("email").getAsString());
    }

    @Test
    public void expertUpdatesAvailability() {
        Members.mentor("availability.expert@mail.example");
        HomeActivity home = PurchaseActivityTest.settings();
        SecondLevelActivity screen = open(home, R.id.tv_availability, AvailabilityFragment.class);
        ((CompoundButton) screen.findViewById(R.id.tb_video)).setChecked(true);
        ((EditText) screen.findViewById(R.id.et_link)).setText("https://meet.example/expert");
        ((EditText) screen.findViewById(R.id.et_hourly_fees)).setText("40");
        screen.findViewById(R.id.bt_update).performClick();
        // The success toast signals that the update request returned; the user record is read only
        // after it appears.
        TestSupport.idleUntil("profile updated", () -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject user = TestSupport.server().user("availability.expert@mail.example");
        assertTrue(user.get("can_user_make_video_call").getAsBoolean());
        assertEquals("https://meet.example/expert", user.get("video_consultation_link").getAsString());
        assertEquals("40", user.get("hourly_charges").getAsString());
    }
}
