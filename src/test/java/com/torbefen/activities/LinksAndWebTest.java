/*
 * Drives the housing links, exam links, in-app browser and second-level host through Robolectric,
 * following each tap to the intent it starts and then launching that intent as the next screen.
 * Before each test, setUp prepares the server and clears the data FirebaseUtils caches globally,
 * so nothing carries over between tests. The helpers item and tapHousingBanner are public static
 * so other tests can reuse them. item polls through TestSupport.idleUntil and scrolls the list
 * between rounds, because rows are bound only after their data arrives and only bound rows exist
 * as child views.
 */
package com.torbefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.bookmark.BookmarkFragment;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Housing websites, the in-app browser and the second-level screen host. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndWebTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // Cleared because FirebaseUtils keeps static fields such as importantLinks, which could
        // otherwise survive from an earlier test and let the banner wait pass too early.
        FirebaseUtils.resetGlobalData();
    }

    /** The on-screen item of a list whose text view shows this text, scrolling the list until it is there. */
    public static View item(RecyclerView list, int textId, String text) {
        // A one-slot array, because the lambda can only capture effectively final locals but still
        // has to hand the match back.
        View[] found = new View[1];
        TestSupport.idleUntil("item " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(textId);
                // Checks every child now on screen; rows without this text view are skipped, and
                // if several match, the last one checked wins.
                if (t != null && text.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            // Scrolls 200 pixels on both axes between rounds, so a row further down is bound into
            // a child view on a later round.
            if (found[0] == null) list.scrollBy(200, 200);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Taps Home's housing banner, which opens the websites-or-listings dialog. The banners are drawn when the people
     * lists arrive and show the housing one only if its links came first, so Home is redrawn once both are in.
     */
    public static void tapHousingBanner(HomeActivity home) {
        // Both parts are needed because the links may arrive before or after the banner list is
        // drawn.
        TestSupport.idleUntil("banners and housing links", () -> FirebaseUtils.importantLinks != null
                && home.findViewById(R.id.rv_basic_banners) != null && home.findViewById(R.id.rv_basic_banners).isShown());
        // Tapping the Home tab again is what redraws the banners now that importantLinks is set;
        // without it the housing banner may be missing.
        HomeActivityTest.bottomTab(home, R.id.home);
        item(home.findViewById(R.id.rv_basic_banners), R.id.tv_title, home.getString(R.string.explore_housing_options)).performClick();
    }

    @Test
    public void housingBannerListsWebsitesThatOpenInBrowser() {
        FinishedProfile.student("housing.me@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapHousingBanner(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_st_website).performClick(); // websites, not listings
        Intent links = Flow.startedOf(home, ImportantLinksActivity.class);
        // With true as the default, this check fails if the extra is absent, so the websites
        // choice must set it to false explicitly.
        assertFalse(links.getBooleanExtra("show_accommodation", true));

        // Launching the captured intent, rather than building the activity by class, gives the
        // screen the same extras Home gave it.
        ImportantLinksActivity list = TestSupport.launch(links);
        item(list.findViewById(R.id.rv_links), R.id.tv_link, "Campus Nest").performClick();
        Intent web = Flow.startedOf(list, WebViewActivity.class);
        assertEquals("Campus Nest", web.getStringExtra("web_title"));
        // Title and URL are passed through unchanged from the tapped link.
        assertEquals("https://campus-nest.example/", web.getStringExtra("web_url"));
    }

    /** A free student's premium exam link opens the purchase screen; a free link opens in the browser. */
    @Test
    public void freeStudentsPremiumExamLinkAsksForMembership() {
        FinishedProfile.student("exams.me@mail.example", "student");
        // Opened with a plain intent because only the link list matters here.
        ExamPreparationActivity exams = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), ExamPreparationActivity.class));
        item(exams.findViewById(R.id.rv_exam_links), R.id.tv_link, "GRE: Vocabulary drills").performClick();
        // The premium link starts PurchaseActivity instead of the browser; nextStarted takes
        // intents in start order, so this check has to come before the second tap.
        assertEquals(PurchaseActivity.class.getName(), TestSupport.nextStarted(exams).getComponent().getClassName());
        item(exams.findViewById(R.id.rv_exam_links), R.id.tv_link, "IELTS: Official practice tests").performClick();
        Intent web = TestSupport.nextStarted(exams);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ielts-practice.example/", web.getStringExtra("web_url"));
    }

    @Test
    public void browserShowsTitleAddsHttpsGoesBackAndHandsOtherSchemesOn() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("web_title", "Visa fees").putExtra("web_url", "news.example/visa-fees");
        WebViewActivity browser = TestSupport.launch(open);
        WebView page = browser.findViewById(R.id.webView);
        assertEquals("Visa fees", ((TextView) browser.findViewById(R.id.tv_title_web)).getText().toString());
        assertEquals("https://news.example/visa-fees", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // False means the WebView loads an https link itself instead of handing it to another app.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.example/more"));
        // The page engine records the loaded page and the followed link in the history.
        shadowOf(page).pushEntryToHistory("https://news.example/visa-fees");
        shadowOf(page).pushEntryToHistory("https://news.example/more");
        // With two history entries, Back steps the page back instead of closing the screen.
        browser.onBackPressed();
        assertFalse(browser.isFinishing());
        assertEquals("https://news.example/visa-fees", page.copyBackForwardList().getCurrentItem().getUrl());

        // Reporting the page as finished first means any loading dialog from it is over, so the
        // isShowing check below only tells whether the mailto link opened one.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://news.example/more");
        // True means the browser does not load a non-web scheme itself but starts an ACTION_VIEW
        // intent for it, which is checked next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@news.example"));
        assertFalse("no spinner for a link handed on", ShadowDialog.getLatestDialog().isShowing());
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@news.example", mail.getDataString());

        // The history now sits at its first entry, so Back cannot go back any further and the
        // screen finishes.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void hostOpensTheScreenItsOptionNames() {
        FinishedProfile.student("host.me@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The followers icon opens the second-level host on the wishlist option.
        home.findViewById(R.id.iv_followers).performClick();
        SecondLevelActivity second = TestSupport.launch(Flow.startedOf(home, SecondLevelActivity.class));
        // The fragment is committed after the launch returns, so the test waits before reading it.
        TestSupport.idleUntil("wishlist", () ->
                second.getSupportFragmentManager().findFragmentById(R.id.fl_second_level) instanceof BookmarkFragment);
        // The host's title follows the option it was opened with.
        assertEquals(home.getString(R.string.wishlist), second.getTitle().toString());
    }
}
