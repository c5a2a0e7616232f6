/*
 * Tests of CardActivity, the swipeable pager of profile cards. They cover paging in more profiles
 * while swiping, the rating, interstitial, membership and watch-video offers, a login prompt for
 * guests, messaging an expert once the profile is complete, bookmarks, spam reports, contact
 * details kept for members, resetting a filter that finds nobody, and accommodation listings.
 * Helpers seed the test server through TestSupport.call and open HomeActivity, tapping through the
 * terms dialog when it appears. The CardActivity is then launched from the intent home recorded.
 * swipeTo changes the page and idles the main looper so that page-change handlers run before the
 * next assertion.
 */
package com.torbefen.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import com.torbefen.activities.MissingInformationActivity;
import com.torbefen.activities.ImportantLinksActivity;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.firebasechat.ChattingActivity;
import com.google.gson.JsonObject;
import android.widget.TextView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    @Before
    public void setUp() {
        // The test server is prepared and the static FirebaseUtils state is cleared, so that
        // filters or lists from one test do not carry over to the next.
        TestSupport.server();
        FirebaseUtils.resetGlobalData();
    }

    /** Opens home for the signed-in user and waits until the section's grid has people. */
    static HomeActivity homeWith(int section) {
        // setup() takes home to resumed, and then the section is polled until its grid holds at
        // least one person.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleUntil("people", () -> shown(home, section) > 0);
        // getNextStartedActivity removes intents as it returns them. Emptying the queue here means
        // the next call returns the intent started by the test's own tap.
        while (shadowOf(home).getNextStartedActivity() != null) { } // the location permission request
        return home;
    }

    static int shown(HomeActivity home, int section) {
        ViewGroup holder = home.findViewById(section);
        // The section's first child is its RecyclerView. The method returns 0 while the holder is
        // missing or empty, so idleUntil can poll before the grid exists.
        return holder == null || holder.getChildCount() == 0 ? 0 : ((RecyclerView) holder.getChildAt(0)).getAdapter().getItemCount();
    }

    /** Taps "show all" (agreeing to the terms the first time) and opens the cards it starts. */
    static CardActivity showAll(HomeActivity home, int button) {
        // On the first tap a terms dialog may open instead of the cards. In that case the terms
        // are accepted and the button is tapped again so that the cards really start.
        home.findViewById(button).performClick();
        Dialog terms = HomeActivityTest.shownWith(R.id.btn_dismiss_dialog);
        if (terms != null) {
            terms.findViewById(R.id.btn_dismiss_dialog).performClick();
            home.findViewById(button).performClick();
        }
        return TestSupport.launch(shadowOf(home).getNextStartedActivity());
    }

    static void swipeTo(CardActivity cards, int position) {
        ((ViewPager) cards.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        // Jumping without animation and then idling the looper lets the page-change listener load
        // pages and show dialogs before the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static int count(CardActivity cards) {
        // The adapter count is the number of cards loaded so far, which can be fewer than the
        // people who match.
        return ((ViewPager) cards.findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    @Test
    public void swipingPagesInPeopleWithRatingAndWatchVideoOffers() {
        // Twenty-one people share the group code that the viewer joins next, so the
        // fellow-aspirants list holds exactly these 21.
        for (int i = 0; i < 21; i++) HomeActivityTest.person("cards.page" + i + "@mail.example", "student", 6, "CARDS-PAGE");
        String token = HomeActivityTest.student("cards.pager@mail.example");
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "CARDS-PAGE"));
        // The account is refreshed after the change so that the app sees the new group code before
        // home loads.
        HomeActivityTest.refreshAccount(token);
        CardActivity cards = showAll(homeWith(R.id.ll_fellow_aspirants), R.id.bt_show_fello);
        assertEquals("Co Traveller", cards.getType());
        // The first load brings 10 cards. Swiping to index 5 brings the count to 20, and swiping
        // to 15 brings in the last one, for 21.
        assertEquals(10, count(cards));
        swipeTo(cards, 5);
        TestSupport.idleUntil("second page", () -> count(cards) == 20);
        swipeTo(cards, 7);
        // At index 7 a dialog with a remind-later button appears, and it is dismissed so that the
        // swipes can go on.
        HomeActivityTest.shownWith(R.id.tv_remind_later).findViewById(R.id.tv_remind_later).performClick();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        swipeTo(cards, 10);
        // No interstitial has been logged before index 10, and exactly one has been logged once
        // index 10 is reached.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size()); // an ad after ten cards
        swipeTo(cards, 15);
        TestSupport.idleUntil("last page", () -> count(cards) == 21);

        // Index 20 is the last of the 21 cards. The membership offer shown there opens
        // PurchaseActivity, and the pager steps back to index 19.
        swipeTo(cards, 20);
        HomeActivityTest.shownWith(R.id.bt_membership).findViewById(R.id.bt_membership).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        assertEquals(19, ((ViewPager) cards.findViewById(R.id.viewPager)).getCurrentItem());

        swipeTo(cards, 20);
        // On the next visit to the last card the watch-video offer is shown. shownWith returns the
        // open dialog that holds the given view, or null.
        Dialog offer = HomeActivityTest.shownWith(R.id.bt_watch);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.bt_watch).getVisibility());
        offer.findViewById(R.id.bt_watch).performClick();
        // The reward raises the loaded-profiles limit to 40. After that, the last card shows no
        // offer and the pager stays at index 20.
        TestSupport.idleUntil("reward", () -> cards.getCurrentLoadedProfiles() == 40);
        swipeTo(cards, 20);
        assertNull(HomeActivityTest.shownWith(R.id.bt_watch));
        assertEquals(20, ((ViewPager) cards.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void guestAtTheLastCardIsAskedToLogIn() {
        // The "guest" flag and user type in the app's preferences make home treat the viewer as a
        // guest student.
        HomeActivityTest.prefs().edit().putBoolean("guest", true).putString("UserType", "student").commit();
        HomeActivity home = homeWith(R.id.ll_senior_buddies);
        // The first tap on a card opens the terms dialog. After the terms are accepted, the second
        // tap starts the cards.
        HomeActivityTest.row((RecyclerView) ((ViewGroup) home.findViewById(R.id.ll_senior_buddies)).getChildAt(0), 0)
                .findViewById(R.id.card_view).performClick();
        HomeActivityTest.shownWith(R.id.btn_dismiss_dialog).findViewById(R.id.btn_dismiss_dialog).performClick();
        HomeActivityTest.row((RecyclerView) ((ViewGroup) home.findViewById(R.id.ll_senior_buddies)).getChildAt(0), 0)
                .findViewById(R.id.card_view).performClick();
        CardActivity cards = TestSupport.launch(shadowOf(home).getNextStartedActivity());
        ViewPager pager = cards.findViewById(R.id.viewPager);
        swipeTo(cards, count(cards) - 1);
        // Merely reaching the last card does not show the login prompt, which is the dialog with
        // an email button.
        assertNull(HomeActivityTest.shownWith(R.id.btn_email));
        // A fake drag of -80 px moves the content leftward, which acts as a swipe past the last
        // card, and this is what brings up the prompt.
        pager.beginFakeDrag(); // a further swipe past the last card
        pager.fakeDragBy(-80);
        pager.endFakeDrag();
        assertNotNull(HomeActivityTest.shownWith(R.id.btn_email));
    }

    /** A service expert in its own group, serving Canada (service 5) with a video link; returns its user id. */
    static String expert(String tag) {
        // Registers a mentor and logs in for a token. The mentor profile then sets the service
        // country, service "5", the video link and the message and video-call flags. Finally the
        // account call puts the expert in the group named by the tag, so a student who joins that
        // tag sees the expert.
        String email = tag + ".expert@mail.example";
        TestSupport.register(email, "Secret#123", "mentor");
        String token = TestSupport.call("POST", "login", null, TestSupport.json("username", email, "password", "Secret#123"))
                .getAsJsonObject("data").get("access_token").getAsString();
        JsonObject m = TestSupport.json("service_at_country", "Canada", "service_offered", "5",
                "video_consultation_link", "https://meet.example/" + tag);
        m.add("service_at_countries", HomeActivityTest.array("Canada"));
        m.addProperty("can_user_make_video_call", true);
        m.addProperty("can_user_send_message", true);
        TestSupport.call("POST", "khmentor", token, m);
        JsonObject a = TestSupport.json("group_code", tag, "sex", "Male", "origin", "Canada", "country_code", "+1");
        a.addProperty("whatsapp_contact", 4165550100L);
        TestSupport.call("POST", "khuser_account", token, a);
        return TestSupport.server().user(email).get("user_id").getAsString();
    }

    /** A student in the expert's group who opens the expert's card from home. */
    /** Taps the first card of a home list (agreeing to the terms the first tap asks for) and shows the cards. */
    static CardActivity firstCard(HomeActivity home, int list) {
        // Two taps cover both cases: when the terms dialog appears on the first tap it is
        // accepted, and the second tap then starts the cards.
        for (int i = 0; i < 2; i++) {
            HomeActivityTest.row((RecyclerView) ((ViewGroup) home.findViewById(list)).getChildAt(0), 0)
                    .findViewById(R.id.card_view).performClick();
            Dialog terms = HomeActivityTest.shownWith(R.id.btn_dismiss_dialog);
            if (terms != null) terms.findViewById(R.id.btn_dismiss_dialog).performClick();
        }
        return TestSupport.launch(shadowOf(home).getNextStartedActivity());
    }

    static CardActivity expertCard(String tag) {
        // A new student joins the same group as the expert made with this tag, and the refresh
        // lets home show that expert among the service experts.
        String token = HomeActivityTest.student(tag + ".student@mail.example");
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", tag));
        HomeActivityTest.refreshAccount(token);
        HomeActivity home = homeWith(R.id.ll_service_experts);
        CardActivity cards = firstCard(home, R.id.ll_service_experts);
        // A card opened from the service-experts list has the type "mentor".
        assertEquals("mentor", cards.getType());
        return cards;
    }

    static View card(CardActivity cards) {
        // Each group here holds a single expert, so the pager's first child is the card on screen.
        return ((ViewPager) cards.findViewById(R.id.viewPager)).getChildAt(0);
    }

    @Test
    public void messageAnExpertAfterCompletingTheProfile() {
        String expertId = expert("CARDS-MSG");
        CardActivity cards = expertCard("CARDS-MSG");
        // The signed-in student's token is read back from the app's preferences, where the sign-in
        // stored it.
        String token = HomeActivityTest.prefs().getString("Token", null);
        // With an empty university the profile counts as incomplete, so the message button sends
        // the student to MissingInformationActivity instead of the chat.
        TestSupport.call("POST", "khstudent", token, TestSupport.json("university", ""));
        HomeActivityTest.refreshAccount(token); // no university yet
        card(cards).findViewById(R.id.btn_submit).performClick();
        assertEquals(MissingInformationActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());

        // Once a university is set, the same button opens the chat with the expert as "senderID".
        // The "isFromNoti" extra is read with a default of true, so a result of false proves the
        // extra was set.
        TestSupport.call("POST", "khstudent", token, TestSupport.json("university", "Lakeshore University"));
        HomeActivityTest.refreshAccount(token);
        card(cards).findViewById(R.id.btn_submit).performClick();
        Intent chat = shadowOf(cards).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(expertId, chat.getStringExtra("senderID"));
        assertFalse(chat.getBooleanExtra("isFromNoti", true));
    }

    @Test
    public void bookmarkAndUnbookmarkAnExpert() {
        String expertId = expert("CARDS-FAV");
        CardActivity cards = expertCard("CARDS-FAV");
        // The bookmark icon toggles. The first tap adds the expert's id to profile_bookmarks, and
        // the second tap removes it again, each confirmed by its toast.
        card(cards).findViewById(R.id.img_bookmark).performClick();
        TestSupport.idleUntil("bookmarked", () -> "Profile bookmarked".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.server().table("profile_bookmarks").toString().contains(expertId));
        card(cards).findViewById(R.id.img_bookmark).performClick();
        TestSupport.idleUntil("removed", () -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.server().table("profile_bookmarks").toString().contains(expertId));
    }

    @Test
    public void reportAnExpertAsSpam() {
        String expertId = expert("CARDS-SPAM");
        CardActivity cards = expertCard("CARDS-SPAM");
        // The info button opens a dialog whose spam option files a report. The newest row in the
        // reports table must name the expert and the reason "Spam".
        card(cards).findViewById(R.id.ib_info).performClick();
        HomeActivityTest.shownWith(R.id.tv_spam).findViewById(R.id.tv_spam).performClick();
        TestSupport.idleUntil("reported", () -> cards.getString(R.string.message_success_reporting_user).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject report = TestSupport.server().table("reports").get(TestSupport.server().table("reports").size() - 1).getAsJsonObject();
        assertEquals(expertId, report.get("target_id").getAsString());
        assertEquals("Spam", report.get("reason").getAsString());
    }

    @Test
    public void contactDetailsAreForMembersAndTheVideoCallOpens() {
        expert("CARDS-CONTACT");
        CardActivity cards = expertCard("CARDS-CONTACT");
        TextView email = card(cards).findViewById(R.id.tv_email);
        // A viewer without membership sees the email masked with "*". The text is passed as the
        // failure message so that a wrong value is shown.
        assertTrue(email.getText().toString(), email.getText().toString().contains("*"));
        // For a viewer without membership, tapping the email or the WhatsApp icon both lead to
        // PurchaseActivity.
        email.performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        card(cards).findViewById(R.id.iv_whatsapp).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        // The video button opens WebViewActivity with the link stored for this expert in expert().
        card(cards).findViewById(R.id.btn_video).performClick();
        Intent video = shadowOf(cards).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://meet.example/CARDS-CONTACT", video.getStringExtra("web_url"));
    }

    @Test
    public void aFilterThatFindsNobodyOffersTheReset() {
        HomeActivityTest.person("cards.reset.one@mail.example", "student", 6, "CARDS-RESET");
        String token = HomeActivityTest.student("cards.reset@mail.example");
        TestSupport.call("POST", "khuser_account", token, TestSupport.json("group_code", "CARDS-RESET"));
        HomeActivityTest.refreshAccount(token);
        // claimFreeMonth gives the student membership, which the filter needs, and returns the
        // home screen it opens.
        HomeActivity home = HomeActivityTest.claimFreeMonth("cards.reset@mail.example"); // members filter for free
        TestSupport.idleUntil("people", () -> shown(home, R.id.ll_fellow_aspirants) > 0);
        // Empties the started-activity queue, for the same reason as in homeWith.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        CardActivity cards = firstCard(home, R.id.ll_fellow_aspirants);
        // The group holds one other person, so one card is shown.
        assertEquals(1, count(cards));
        cards.findViewById(R.id.ib_filter).performClick();
        Intent asked = shadowOf(cards).getNextStartedActivity();
        MissingInformationActivity filter = TestSupport.launch(asked);
        ((TextView) filter.findViewById(R.id.edt_firstname)).setText("Nobody");
        filter.findViewById(R.id.btn_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The filter's result is passed back by hand, since the filtered activity was launched on
        // its own rather than from the cards screen.
        shadowOf(cards).receiveResult(asked, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The first name "Nobody" matches no one, so the cards empty and the reset offer appears.
        TestSupport.idleUntil("reset offer", () -> HomeActivityTest.shownWith(R.id.bt_reset) != null);
        assertEquals(0, count(cards));
        HomeActivityTest.shownWith(R.id.bt_reset).findViewById(R.id.bt_reset).performClick();
        // The reset clears the stored first-name filter to "" and loads the one person again.
        TestSupport.idleUntil("everyone again", () -> count(cards) == 1);
        assertEquals("", FirebaseUtils.studentFilteredFName);
    }

    @Test
    public void accommodationCardsMessageTheOwnerAndBookmark() {
        String owner = "cards.owner@mail.example";
        // A senior buddy posts a listing with text fields and a numeric rent, and the tenant then
        // finds it among the accommodation listings.
        TestSupport.register(owner, "Secret#123", "senior_buddy");
        String ownerToken = TestSupport.call("POST", "login", null, TestSupport.json("username", owner, "password", "Secret#123"))
                .getAsJsonObject("data").get("access_token").getAsString();
        JsonObject listing = TestSupport.json("title", "Sunny room by the lake", "rental_type", "Private room",
                "property_type", "Apartment", "currency", "CAD", "address", "12 King St", "move_in", "01/09/2026",
                "contract_type", "12 months");
        listing.addProperty("rent", 900);
        TestSupport.call("POST", "acco/listing", ownerToken, listing);
        String ownerId = TestSupport.server().user(owner).get("user_id").getAsString();
        HomeActivityTest.student("cards.tenant@mail.example");
        // The tenant's id is read from the preferences of the current sign-in, and it is later
        // searched for among the stored listings.
        String me = HomeActivityTest.prefs().getString("user_id", null);

        // The "show_accommodation" extra makes the links screen show the listings list.
        ImportantLinksActivity links = TestSupport.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ImportantLinksActivity.class).putExtra("show_accommodation", true));
        RecyclerView list = links.findViewById(R.id.rv_accommodation);
        TestSupport.idleUntil("listings", () -> list.getAdapter().getItemCount() > 0);
        View row = HomeActivityTest.row(list, 0);
        assertEquals("Sunny room by the lake", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.performClick();
        CardActivity cards = TestSupport.launch(shadowOf(links).getNextStartedActivity());
        // Tapping a listing opens the cards with the type "Accommodation". Its message button
        // opens a chat whose "senderID" is the owner of the listing.
        assertEquals("Accommodation", cards.getType());
        card(cards).findViewById(R.id.btn_submit).performClick();
        Intent chat = shadowOf(cards).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ownerId, chat.getStringExtra("senderID"));

        card(cards).findViewById(R.id.img_bookmark).performClick();
        // Saving is confirmed when the tenant's id shows up in the server's listings data.
        TestSupport.idleUntil("saved", () -> TestSupport.server().table("listings").toString().contains(me));
        // Back on the links screen, ticking the bookmarked box leaves only the one saved listing.
        cards.onBackPressed();
        ((android.widget.CheckBox) links.findViewById(R.id.cb_bookmarked)).setChecked(true); // only saved listings
        TestSupport.idleUntil("saved listings", () -> list.getAdapter().getItemCount() == 1);
    }
}
