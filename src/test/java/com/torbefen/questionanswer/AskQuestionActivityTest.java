/*
 * Exercises the compose screen opened from a posts tab's add button, for both questions and
 * events. compose() opens the tab, waits for the shared topic list, taps the add button, keeps the
 * started intent in the static request and launches it. Tests later hand the compose screen's
 * result back to Home with that same intent and wait for the new post to appear in the tab's list.
 * Between these steps they check the forum terms dialog, a post that fails on a rejected token, an
 * empty question, a free mentor sent to the purchase screen, and an event that needs coins bought
 * through PaidStore before it posts with a banner.
 */
package com.torbefen.questionanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import com.google.gson.JsonObject;
import com.torbefen.FileImageDecoder;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.HomeActivityTest;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.CoinPurchaseActivity;
import com.torbefen.purchase.CoinPurchaseActivityTest;
import com.torbefen.purchase.PaidStore;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a post from the posts tab's add button. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionActivityTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // These statics would otherwise carry the previous test's topics into this one, and
        // compose waits for allTopics to be filled anew.
        FirebaseUtils.resetGlobalData();
        FirebaseUtils.allTopics = null;
    }

    /**
     * Holds the intent Home started, because receiveResult must be given that same intent; each
     * compose call overwrites it.
     */
    static Intent request;

    /** Opens the tab, taps its add button and shows the compose screen it asks for. */
    static AskQuestionActivity compose(HomeActivity home, int tab, ExpandableListView[] list) {
        // The tab's list goes back to the caller through a one-element array, since the method
        // already returns the compose screen.
        list[0] = QuestionFragmentTest.openTab(home, tab);
        // The add button is tapped only once the topic list has loaded.
        TestSupport.idleUntil("topics", () -> FirebaseUtils.allTopics != null);
        home.findViewById(R.id.fb_add).performClick();
        // Flow.startedOf is handed Home and the expected activity class and returns the intent it
        // started.
        request = Flow.startedOf(home, AskQuestionActivity.class);
        return TestSupport.launch(request);
    }

    @Test
    public void studentAsksQuestionWithTopicAfterForumTerms() {
        FinishedProfile.student("post.ask@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView[] list = new ExpandableListView[1];
        AskQuestionActivity ask = compose(home, R.id.question_ans, list);
        ((EditText) ask.findViewById(R.id.edt_question)).setText("Can I change my course after arrival? (post)");
        // The topic field opens a picker, and the label "Visa & Immigration" is chosen in it.
        ask.findViewById(R.id.edt_topic).performClick();
        Flow.pick(ask, "Visa & Immigration");
        ask.findViewById(R.id.btn_ask).performClick();
        // The first tap on ask brings up the forum terms dialog; dismissing it leaves the question
        // unsent, so ask is tapped again below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_dialog).performClick();
        // A session the server no longer accepts: the post fails, says so and the screen stays.
        String token = HomeActivityTest.prefs().getString("Token", "");
        HomeActivityTest.prefs().edit().putString("Token", "expired-session").commit();
        ask.findViewById(R.id.btn_ask).performClick();
        TestSupport.idleUntil("failed", () -> ask.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast the screen stays open with the question still typed, ready for
        // another attempt.
        assertFalse(ask.isFinishing());
        // With the real token back, the same tap posts the question and closes the screen.
        HomeActivityTest.prefs().edit().putString("Token", token).commit();
        ask.findViewById(R.id.btn_ask).performClick();
        TestSupport.idleUntil("posted", ask::isFinishing);
        // The picked label is stored on the post as the key topic1.
        assertEquals("topic1", Flow.row("posts", "question", "Can I change my course after arrival? (post)").get("topic").getAsString());

        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        // Handing the result back to Home with the started intent is what lets the tab's list pick
        // up the new post.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        TestSupport.idleUntil("new post listed", () ->
                QuestionFragmentTest.shown(list[0]).contains("Can I change my course after arrival? (post)"));
    }

    @Test
    public void emptyQuestionIsRefused() {
        FinishedProfile.student("post.empty@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AskQuestionActivity ask = compose(home, R.id.question_ans, new ExpandableListView[1]);
        ask.findViewById(R.id.btn_ask).performClick();
        // An empty question is refused with a toast before anything is sent.
        assertEquals(ask.getString(R.string.please_fill_question), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeMentorsFeedLeadsToPremium() {
        FinishedProfile.mentor("post.feed@mail.example", "mentor", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        QuestionFragmentTest.openTab(home, R.id.chat);
        home.findViewById(R.id.fb_add).performClick();
        // On the chat tab a free mentor's add button leads to the purchase screen instead of a
        // compose screen.
        Flow.startedOf(home, com.torbefen.purchase.PurchaseActivity.class);
    }

    /** A free expert's event asks for coins; the expert buys a pack there, then the event posts with its banner. */
    @Test
    @Config(shadows = {PaidStore.Builder.class, FileImageDecoder.class})
    public void expertBuysCoinsThenPostsEventWithBanner() throws java.io.IOException {
        FinishedProfile.mentor("post.event@mail.example", "mentor", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView[] list = new ExpandableListView[1];
        // The bookmark tab's add button opens the same compose screen in its event form.
        AskQuestionActivity ask = compose(home, R.id.bookmark, list);
        ((EditText) ask.findViewById(R.id.edt_question)).setText("Visa document check evening (post)");
        ask.findViewById(R.id.edt_end_date).performClick();
        // Choosing an end date before any start date is refused with a toast.
        assertEquals(ask.getString(R.string.please_select_start_date), ShadowToast.getTextOfLatestToast());

        Calendar day = Calendar.getInstance();
        // The start day is three days from today, and the same day is used as the end day below,
        // giving a one-day event.
        day.add(Calendar.DAY_OF_MONTH, 3);
        ask.findViewById(R.id.edt_start_date).performClick();
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        start.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        start.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled after each dialog so the chosen value reaches its field before
        // the next field is opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ask.findViewById(R.id.edt_end_date).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        end.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        end.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ask.findViewById(R.id.edt_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(23, 45); // a one-day event, its time picked after its end day
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The countries field opens a picker, and "Canada" is chosen in it.
        ask.findViewById(R.id.edt_countries).performClick();
        Flow.pick(ask, "Canada");
        // Posting the event while it is short of coins shows a coins dialog instead of sending it.
        ask.findViewById(R.id.btn_ask).performClick();

        Dialog coins = ShadowDialog.getLatestDialog();
        assertTrue(coins.isShowing());
        coins.findViewById(R.id.bt_coin).performClick();
        CoinPurchaseActivity store = TestSupport.launch(Flow.startedOf(ask, CoinPurchaseActivity.class));
        // While the user is sent to buy coins the event has not been stored on the server.
        assertEquals(null, Flow.row("posts", "question", "Visa document check evening (post)"));
        // With PaidStore installed, the row labelled 100 is bought and credited at once, after
        // which the coin screen closes.
        CoinPurchaseActivityTest.row(store, "100").performClick();
        TestSupport.idleUntil("coins bought", store::isFinishing);

        Flow.pickPhoto(ask, ask.findViewById(R.id.tv_event_banner));
        // With coins and a banner the second tap on ask sends the event.
        ask.findViewById(R.id.btn_ask).performClick();
        TestSupport.idleUntil("posted", ask::isFinishing);
        JsonObject event = Flow.row("posts", "question", "Visa document check evening (post)");
        // The banner is stored as a URL under the server's image bucket, and the object named by
        // the rest of the URL must exist there.
        String banner = event.get("event_image").getAsString(), bucket = TestSupport.server().baseUrl() + "acco-listing-images/";
        assertTrue(banner, banner.startsWith(bucket));
        assertNotNull(TestSupport.server().object("acco-listing-images", banner.substring(bucket.length())));
        // The chosen countries are stored as a JSON array of names.
        assertEquals("[\"Canada\"]", event.get("event_countries").toString());
        // Start and end fall on the same day, so the end time must be no earlier than the start
        // time.
        assertTrue("ends after it starts", event.get("event_end_time").getAsLong() >= event.get("event_start_time").getAsLong());
        // The balance falls back to 0, so posting the event took the coins the pack had added.
        TestSupport.idleUntil("coins charged", () -> TestSupport.server().user("post.event@mail.example").get("coins").getAsInt() == 0);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        // The event shows in the tab once the compose result is handed back to Home.
        TestSupport.idleUntil("event listed", () -> QuestionFragmentTest.shown(list[0]).contains("Visa document check evening (post)"));
    }
}
