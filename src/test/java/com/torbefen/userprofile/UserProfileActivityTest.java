/*
 * Checks each tab of the profile editor by filling in its form, submitting it, and reading the
 * user back from the test server. editor reaches the editor through the pencil in Settings, and
 * tab turns the ViewPager to a page and waits for that page's fragment view. saved waits for the
 * success toast and clears it, so each later save needs a new toast. The contact test also runs
 * the phone verification screen and hands its result back, and the education test swaps the stored
 * session token to force one failed save before restoring it.
 */
package com.torbefen.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonObject;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.activities.MobileVerificationActivity;
import com.torbefen.activities.MobileVerificationActivityTest;
import com.torbefen.purchase.PurchaseActivityTest;
import com.torbefen.settings.Dropdowns;
import com.torbefen.settings.Members;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Before
    public void setUp() {
        // Called before any user is made, so the server for this sandbox is ready when Members
        // creates one.
        TestSupport.server();
    }

    /** Opens the profile editor from the pencil in Settings and turns to the given tab. */
    private static View tab(UserProfileActivity screen, int page, Class<? extends Fragment> type) {
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The pager gets its adapter asynchronously, and ViewPager ignores setCurrentItem while it
        // has no adapter.
        TestSupport.idleUntil("profile tabs", () -> pager.getAdapter() != null);
        // false turns the page without the scroll animation.
        pager.setCurrentItem(page, false);
        // A one-element array lets the lambda keep the fragment it finds.
        Fragment[] found = new Fragment[1];
        // Waits until a fragment of the wanted type is attached and has its view, since a page's
        // fragment may be created only after the pager turns to it.
        TestSupport.idleUntil(type.getSimpleName(), () -> (found[0] = screen.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null && found[0].getView() != null);
        return found[0].getView();
    }

    private static UserProfileActivity editor() {
        HomeActivity home = PurchaseActivityTest.settings();
        home.findViewById(R.id.iv_edit).performClick();
        // Launches whichever activity the pencil started.
        return TestSupport.launch(TestSupport.nextStarted(home));
    }

    private static void saved() {
        TestSupport.idleUntil("profile updated", () -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting means the next saved() waits for a fresh toast instead of matching this one.
        ShadowToast.reset();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.torbefen.FileImageDecoder.class)
    public void personalInfoIsSaved() throws java.io.IOException {
        Members.student("personal.student@mail.example");
        UserProfileActivity screen = editor();
        View form = tab(screen, 0, PersonalProfileFragment.class);
        ((EditText) form.findViewById(R.id.edt_firstname)).setText("Mira");
        ((EditText) form.findViewById(R.id.edt_age)).setText("27");
        ((EditText) form.findViewById(R.id.edt_about)).setText("Moving for a master's in data science.");
        form.findViewById(R.id.edt_gender).performClick();
        // Gender takes one choice and interests take two, so the stored interests array has two
        // entries.
        Dropdowns.pick(screen, "Male");
        form.findViewById(R.id.edt_interest).performClick();
        Dropdowns.pick(screen, "Hiking", "Music");
        Flow.pickPhoto(screen, form.findViewById(R.id.profile_image));
        form.findViewById(R.id.btn_submit).performClick();
        saved();
        JsonObject user = TestSupport.server().user("personal.student@mail.example");
        assertEquals("Mira", user.get("first_name").getAsString());
        assertEquals(27, user.get("age").getAsInt());
        assertEquals("Male", user.get("sex").getAsString());
        assertEquals("Moving for a master's in data science.", user.get("about").getAsString());
        assertEquals(2, user.getAsJsonArray("interests").size());
        String key = user.get("user_id").getAsString();
        // The photo is stored in acco-listing-images under the user's own user_id, so the image
        // URL is the base URL, then "acco-listing-images/", then that id.
        assertEquals(TestSupport.server().baseUrl() + "acco-listing-images/" + key, user.get("image").getAsString());
        assertNotNull(TestSupport.server().object("acco-listing-images", key));
    }

    @Test
    public void contactSavesTheAlternateEmailAndTheVerifiedNumber() {
        Members.student("contact.student@mail.example");
        UserProfileActivity screen = editor();
        View form = tab(screen, 1, ContactProfileFragment.class);
        EditText altEmail = form.findViewById(R.id.edt_altemail);
        altEmail.setText("not-an-address");
        // The error shows while typing, before any submit.
        assertEquals(screen.getString(R.string.error_email_validation), altEmail.getError().toString());
        altEmail.setText("mira.home@mail.example");
        form.findViewById(R.id.btn_submit).performClick();
        saved();
        assertEquals("mira.home@mail.example", TestSupport.server().user("contact.student@mail.example").get("alternate_email").getAsString());

        // Tapping the number opens verification instead of letting the number be typed in.
        form.findViewById(R.id.edt_contact).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        MobileVerificationActivity verify = TestSupport.launch(open);
        MobileVerificationActivityTest.sendCode(verify, "Canada (+1)", "6135550142");
        MobileVerificationActivityTest.enterCode(verify, MobileVerificationActivityTest.sentCode("+16135550142"));
        TestSupport.idleUntil("verified", verify::isFinishing);
        // The verification result is handed back by hand, and the editor then saves the number
        // without another submit.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        saved();
        JsonObject user = TestSupport.server().user("contact.student@mail.example");
        // The +1 country code is not kept: for "+16135550142" the stored number is the ten-digit
        // 6135550142.
        assertEquals(6135550142L, user.get("whatsapp_contact").getAsLong());
        assertTrue(user.get("is_number_verified").getAsBoolean());
    }

    @Test
    public void educationIsSaved() {
        Members.student("education.student@mail.example");
        UserProfileActivity screen = editor();
        View form = tab(screen, 2, EducationProfileFragment.class);
        form.findViewById(R.id.edt_study).performClick();
        Dropdowns.pick(screen, "Data Science");
        ((EditText) form.findViewById(R.id.edt_education)).setText("BSc Statistics");
        form.findViewById(R.id.edt_university).performClick();
        Dropdowns.pick(screen, "Capital Institute of Technology");
        form.findViewById(R.id.edt_visa).performClick();
        Dropdowns.pick(screen, "Approved");
        // A session the server no longer accepts: the save fails and says so.
        String token = HomeActivityTest.prefs().getString("Token", "");
        // commit finishes the write before the click, so the save uses the rejected token.
        HomeActivityTest.prefs().edit().putString("Token", "expired-session").commit();
        form.findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil("failed", () -> "Profile could not be updated".equals(ShadowToast.getTextOfLatestToast()));
        // Restores the real session; the form keeps its values, so submitting again succeeds.
        HomeActivityTest.prefs().edit().putString("Token", token).commit();
        form.findViewById(R.id.btn_submit).performClick();
        saved();
        JsonObject user = TestSupport.server().user("education.student@mail.example");
        assertEquals("Data Science", user.get("fos").getAsString());
        assertEquals("BSc Statistics", user.get("education").getAsString());
        assertEquals("Capital Institute of Technology", user.get("university").getAsString());
        assertEquals("Approved", user.get("visa_status").getAsString());
    }

    /** An expert has no student info to send: the field of study and education are saved and the progress dialog closes. */
    @Test
    public void expertsEducationIsSaved() {
        Members.mentor("education.expert@mail.example");
        UserProfileActivity screen = editor();
        View form = tab(screen, 2, EducationProfileFragment.class);
        form.findViewById(R.id.edt_study).performClick();
        // Only study and education are filled in here, unlike the student's form, which also sets
        // university and visa.
        Dropdowns.pick(screen, "Data Science");
        ((EditText) form.findViewById(R.id.edt_education)).setText("MBA Finance");
        form.findViewById(R.id.btn_submit).performClick();
        saved();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        JsonObject user = TestSupport.server().user("education.expert@mail.example");
        assertEquals("Data Science", user.get("fos").getAsString());
        assertEquals("MBA Finance", user.get("education").getAsString());
    }
}
