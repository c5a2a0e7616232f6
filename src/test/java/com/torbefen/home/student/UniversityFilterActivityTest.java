/*
 * Exercises the university cards opened from the home banner and their filter screen. universities
 * launches CardActivity with the banner's extras and waits for the pager to fill. filter opens
 * UniversityFilterActivity from the cards' filter button, fills course and type through pick, and
 * submits. returnTo hands the filter screen's result back to the cards, which then reload. The
 * tests cover opening a university's website and a free user being sent to PurchaseActivity
 * without the filter being stored. They also cover a member narrowing the list to one card, then
 * to none, and resetting back to all ten.
 */
package com.torbefen.home.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UniversityFilterActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        FirebaseUtils.resetGlobalData();
    }

    /** The university cards, opened as the home banner opens them. */
    static CardActivity universities() {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CardActivity.class)
                .putExtra("position", 0).putExtra("type", "Universities").putExtra("pageTitle", "Universities");
        CardActivity cards = TestSupport.launch(i);
        // Waits for any card at all rather than a count, so callers check the exact number
        // themselves.
        TestSupport.idleUntil("universities", () -> count(cards) > 0);
        return cards;
    }

    static int count(CardActivity cards) {
        ViewPager pager = cards.findViewById(R.id.viewPager);
        // Returns 0 while the pager has no adapter, so the polls can run before loading ends.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    /** Taps a field, picks the item with this text (none when null) and confirms. */
    static void pick(FragmentActivity screen, int field, String item) {
        screen.findViewById(field).performClick();
        // Idling the main looper lets the dropdown dialog fragment be committed, so the tag lookup
        // below finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("add_dropdown_dialog");
        RecyclerView rows = picker.requireView().findViewById(R.id.rv_items);
        // A null item skips the loop, so submit is pressed with nothing selected. The loop does
        // not stop at a match, so every row whose text equals item is clicked.
        for (int i = 0; item != null && i < rows.getAdapter().getItemCount(); i++) {
            android.view.View row = HomeActivityTest.row(rows, i);
            if (item.equals(((TextView) row.findViewById(R.id.tv_itemname)).getText().toString())) {
                row.findViewById(R.id.ll_item).performClick();
            }
        }
        picker.requireView().findViewById(R.id.btn_submit).performClick();
        // Idling again lets the submit's effects, such as a toast or the field text, settle before
        // the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the filter from the cards, fills it in and submits it; returns the filter screen. */
    static UniversityFilterActivity filter(CardActivity cards, String course, String type) {
        cards.findViewById(R.id.ib_filter).performClick();
        // The started intent is launched as a separate activity, so its result does not reach the
        // cards by itself; returnTo delivers it.
        UniversityFilterActivity screen = TestSupport.launch(shadowOf(cards).getNextStartedActivity());
        pick(screen, R.id.et_course, course);
        pick(screen, R.id.et_uni_type, type);
        screen.findViewById(R.id.btn_submit).performClick();
        return screen;
    }

    static void returnTo(CardActivity cards, Activity screen) {
        // Delivers the filter screen's result code and data to the cards as onActivityResult
        // would, so the cards react as if the filter screen had finished.
        shadowOf(cards).receiveResult(new Intent(cards, UniversityFilterActivity.class), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void universityCardOpensItsWebsite() {
        HomeActivityTest.student("unis.cards@mail.example");
        CardActivity cards = universities();
        // Ten universities are expected unfiltered, the same number the member test's reset waits
        // for.
        assertEquals(10, count(cards));
        ((ViewPager) cards.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.btn_submit).performClick();
        Intent site = shadowOf(cards).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("Lakeshore University", site.getStringExtra("web_title"));
        assertEquals("https://lakeshore-university.example/", site.getStringExtra("web_url"));
    }

    @Test
    public void freeUserMayFillInButNotApplyTheFilter() {
        HomeActivityTest.student("unis.free@mail.example");
        CardActivity cards = universities();
        cards.findViewById(R.id.ib_filter).performClick();
        UniversityFilterActivity screen = TestSupport.launch(shadowOf(cards).getNextStartedActivity());
        pick(screen, R.id.et_scholarship, null);
        // Confirming the dropdown with nothing picked shows this toast instead of filling the
        // field.
        assertEquals(screen.getString(R.string.please_select_an_item), ShadowToast.getTextOfLatestToast());
        pick(screen, R.id.et_scholarship, "Yes");
        assertEquals("Yes", ((TextView) screen.findViewById(R.id.et_scholarship)).getText().toString());
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The screen stays open and the static scholarship filter keeps its empty value, so
        // nothing is applied for a free user.
        assertFalse(screen.isFinishing());
        assertEquals("", FirebaseUtils.universityFilteredScholarship);
        screen.findViewById(R.id.iv_reset).performClick();
        assertEquals(screen.getString(R.string.filter_has_cleared), ShadowToast.getTextOfLatestToast());
        // Reset empties the field as well as showing the cleared toast.
        assertEquals("", ((TextView) screen.findViewById(R.id.et_scholarship)).getText().toString());
    }

    @Test
    public void memberFiltersUniversitiesAndResetsAnEmptyResult() {
        HomeActivityTest.student("unis.member@mail.example");
        // The free month makes this student a member, so the filter submit is applied instead of
        // opening PurchaseActivity.
        HomeActivityTest.claimFreeMonth("unis.member@mail.example");
        CardActivity cards = universities();
        returnTo(cards, filter(cards, "Master of Finance (MFin)", "Private"));
        // Finance with a private type must narrow the ten universities to a single card.
        TestSupport.idleUntil("filtered", () -> count(cards) == 1);
        ((ViewPager) cards.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.btn_submit).performClick();
        assertEquals("Pacific Coast College", shadowOf(cards).getNextStartedActivity().getStringExtra("web_title"));

        returnTo(cards, filter(cards, "Master of Pharmacy (MPharm)", "Private"));
        // Pharmacy with a private type matches nothing, so the cards show a dialog offering a
        // reset instead of filling the pager.
        TestSupport.idleUntil("reset offer", () -> HomeActivityTest.shownWith(R.id.bt_reset) != null);
        assertEquals(cards.getString(R.string.unfortunately_we_could_not_find_university),
                ((TextView) HomeActivityTest.shownWith(R.id.bt_reset).findViewById(R.id.tv_description)).getText().toString());
        HomeActivityTest.shownWith(R.id.bt_reset).findViewById(R.id.bt_reset).performClick();
        // Pressing reset brings back all ten cards.
        TestSupport.idleUntil("all universities", () -> count(cards) == 10);
    }
}
