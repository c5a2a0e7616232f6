/*
 * Tests the posts list in QuestionFragment as shown in Home's tabs and in SecondLevelActivity.
 * Other users' posts and comments are written straight to the test server through post() and
 * TestSupport.call, and the profile whose screen is tested is set up last, just before Home
 * starts. The tests find list rows by their text, tap buttons inside them, and check the screen
 * and the server rows read through Flow.row. rowOf is the key helper: it waits for a visible row
 * with the text and, while it waits, selects the matching group to bring it on screen. shown reads
 * group texts from the adapter rather than the views, so it also sees posts that are off screen.
 */
package com.torbefen.questionanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.activities.WebViewActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing, commenting on, liking, saving, deleting and reporting posts in QuestionFragment. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentTest {
    @Before
    public void setUp() {
        TestSupport.server();
        // The fragment reads these shared statics, so clearing them keeps one test's posts, news
        // and topics out of the next.
        FirebaseUtils.resetGlobalData();
        FirebaseUtils.newsListGlobal = null;
        FirebaseUtils.allTopics = null;
    }

    /** Posts through the server as the given user and returns the new post's id. */
    static String post(String token, String topic, String text, String extra) {
        // The extra text is wrapped in braces and parsed as the post body's further fields, such
        // as event times or a blog URL, before the question and topic are set.
        JsonObject body = FinishedProfile.body("{" + extra + "}");
        body.addProperty("question", text);
        body.addProperty("topic", topic);
        TestSupport.call("POST", "questions", token, body);
        // The new id is read back by looking the post up by its text, so every test text carries a
        // suffix such as "(browse)" to keep it unique.
        return Flow.row("posts", "question", text).get("question_id").getAsString();
    }

    /** Opens the bottom-navigation tab as a tap does and returns the post list it shows. */
    static ExpandableListView openTab(HomeActivity home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(item);
        // The frame swaps its fragment on the tab change, so the list is looked up only after a
        // QuestionFragment is there.
        TestSupport.idleUntil("posts tab", () ->
                home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof QuestionFragment);
        return home.findViewById(R.id.el_questions);
    }

    static List<String> shown(ExpandableListView list) {
        List<String> texts = new ArrayList<>();
        // A list whose adapter is not yet set counts as empty rather than failing.
        if (list.getExpandableListAdapter() == null) return texts;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Only group texts, that is posts, are collected; comments are not included.
            texts.add(((QuestionDetails) list.getExpandableListAdapter().getGroup(i)).getQuestion());
        }
        return texts;
    }

    /** The on-screen row of the post with this text (or of the comment, for a comment text). */
    static View rowOf(ExpandableListView list, int textId, String text) {
        View[] found = new View[1];
        TestSupport.idleUntil("row " + text, () -> {
            // Only rows laid out on screen are children, and isShown skips those hidden inside a
            // collapsed part.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(textId);
                if (t != null && list.getChildAt(i).isShown() && text.equals(t.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // When no shown row matches, the group holding the post, or holding a comment with
            // this text, is selected so the next check can find it on screen.
            for (int g = 0; list.getExpandableListAdapter() != null && g < list.getExpandableListAdapter().getGroupCount(); g++) {
                QuestionDetails post = (QuestionDetails) list.getExpandableListAdapter().getGroup(g);
                // A comment is matched through the text of the comment list's toString, looking
                // for "comment=<text>," in it.
                if (text.equals(post.getQuestion()) || post.getComments().toString().contains("comment=" + text + ",")) {
                    list.setSelectedGroup(g);
                }
            }
            return false;
        });
        return found[0];
    }

    static void confirm() {
        // Presses the positive button of the latest alert dialog, which is the delete or report
        // confirmation just opened.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void studentBrowsesPostsAndFiltersByTopic() {
        String other = FinishedProfile.student("browse.other@mail.example", "student");
        // Eleven topic2 posts are made (ten numbered ones and the statement one) so the filtered
        // list has more than one page to show.
        for (int i = 0; i < 10; i++) post(other, "topic2", "Admissions question " + i + " (browse)", "");
        post(other, "topic1", "Which visa for a six month course? (browse)", "");
        post(other, "topic2", "How long should a statement of purpose be? (browse)", "");
        FinishedProfile.student("browse.me@mail.example", "worker");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = openTab(home, R.id.question_ans);
        TestSupport.idleUntil("both posts", () -> shown(list).contains("Which visa for a six month course? (browse)")
                && shown(list).contains("How long should a statement of purpose be? (browse)"));

        home.findViewById(R.id.ll_edt_search).performClick();
        // Choosing "Admissions" filters the list to topic2 and shows the label as the title.
        Flow.pick(home, "Admissions");
        TestSupport.idleUntil("admissions only", () -> !shown(list).contains("Which visa for a six month course? (browse)")
                && shown(list).contains("How long should a statement of purpose be? (browse)"));
        assertEquals("Admissions", ((TextView) home.findViewById(R.id.tv_title_questions)).getText().toString());
        // Question 0, the earliest of the eleven, is not listed yet; selecting position 9 near the
        // end of the loaded groups makes the list fetch the next page.
        assertFalse(shown(list).contains("Admissions question 0 (browse)"));
        list.setSelection(9);
        TestSupport.idleUntil("next page", () -> shown(list).contains("Admissions question 0 (browse)"));
    }

    @Test
    public void paidEventIsCoveredForFreeUserAndLeadsToPremium() {
        String mentor = FinishedProfile.mentor("browse.mentor@mail.example", "mentor", "1");
        // The event starts 86,400,000 ms (24 hours) from now and ends 7,200,000 ms (2 hours)
        // later, so it is still to come when listed.
        long start = System.currentTimeMillis() + 86400000L;
        post(mentor, "event", "Members-only visa webinar (browse)", "event_start_time:" + start + ",event_end_time:" + (start + 7200000L)
                + ",paid_event:true");
        FinishedProfile.student("browse.free@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = openTab(home, R.id.bookmark);
        View event = rowOf(list, R.id.tv_question, "Members-only visa webinar (browse)");
        // For a free student the paid event's row is covered, and the cover's button leads to the
        // purchase screen.
        assertTrue(event.findViewById(R.id.view_hide).isShown());
        event.findViewById(R.id.bt_become_elite).performClick();
        Flow.startedOf(home, PurchaseActivity.class);
    }

    @Test
    public void guestLogsInAsGuestAndReadsNewsInBrowser() {
        String admin = FinishedProfile.student("browse.news@mail.example", "student");
        post(admin, "news", "Visa fees change next month (browse)", "blog_url:'news.example/visa-fees'");
        // The guest flag, user type and viewed intro screens are set in preferences so
        // SecondLevelActivity opens straight onto the list as a guest.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("guest", true).putString("UserType", "student").putBoolean("intro_screens_viewed", true).commit();
        // The OptionClicked extra holds the updates label, which selects the news list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.updates));
        SecondLevelActivity second = TestSupport.launch(intent);
        ExpandableListView list = second.findViewById(R.id.el_questions);
        View news = rowOf(list, R.id.tv_question, "Visa fees change next month (browse)");
        news.findViewById(R.id.tv_see_more_qs).performClick();
        Intent web = TestSupport.nextStarted(second);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The news post's blog_url is passed unchanged to the web view as web_url.
        assertEquals("news.example/visa-fees", web.getStringExtra("web_url"));
    }

    @Test
    public void studentCommentsOnPostAndUnderComment() {
        String other = FinishedProfile.student("comment.other@mail.example", "student");
        String id = post(other, "topic3", "Any tips for finding a room near campus? (comment)", "");
        FinishedProfile.student("comment.me@mail.example", "pr");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = openTab(home, R.id.question_ans);
        View group = rowOf(list, R.id.tv_question, "Any tips for finding a room near campus? (comment)");
        group.findViewById(R.id.btn_post).performClick();
        // Posting with the comment field empty sends nothing; the always-true wait lets any queued
        // request run before checking no comment row exists.
        TestSupport.idleUntil("nothing sent", () -> true);
        assertEquals(null, Flow.row("comments", "question_id", id));

        ((EditText) group.findViewById(R.id.edt_comment)).setText("Try the student housing board. ");
        group.findViewById(R.id.btn_post).performClick();
        // The row is looked up again inside the wait because the list can rebind its views when
        // the count changes.
        TestSupport.idleUntil("comment count", () -> ((TextView) rowOf(list, R.id.tv_question,
                "Any tips for finding a room near campus? (comment)").findViewById(R.id.tv_comments_count)).getText().toString().startsWith("1"));
        assertEquals("Try the student housing board.", Flow.row("comments", "question_id", id).get("comment").getAsString());

        // Tapping the comment area expands the post so its comments appear as child rows.
        rowOf(list, R.id.tv_question, "Any tips for finding a room near campus? (comment)").findViewById(R.id.ll_comment).performClick();
        View child = rowOf(list, R.id.tv_description, "Try the student housing board.");
        ((EditText) child.findViewById(R.id.edt_comment_post)).setText("Thanks, I will.");
        child.findViewById(R.id.iv_send_cmt).performClick();
        // The first reply brings up the terms dialog and is not posted, so the row is found again
        // and the reply sent a second time.
        android.app.Dialog terms = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btn_dismiss_dialog).performClick();
        child = rowOf(list, R.id.tv_description, "Try the student housing board.");
        ((EditText) child.findViewById(R.id.edt_comment_post)).setText("Thanks, I will.");
        child.findViewById(R.id.iv_send_cmt).performClick();
        rowOf(list, R.id.tv_description, "Thanks, I will.");
        assertTrue(Flow.row("comments", "comment", "Thanks, I will.") != null);
    }

    @Test
    public void studentLikesAndSavesPostAndLikesComment() {
        String other = FinishedProfile.student("like.other@mail.example", "student");
        String id = post(other, "topic4", "Is a part-time job allowed in term? (like)", "");
        TestSupport.call("POST", "comments", other, FinishedProfile.body("{question_id:'" + id + "',comment:'Up to 20 hours (like)'}"));
        String me = FinishedProfile.student("like.me@mail.example", "student");
        String myId = TestSupport.server().user("like.me@mail.example").get("user_id").getAsString();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = openTab(home, R.id.question_ans);
        String q = "Is a part-time job allowed in term? (like)";

        // A first tap likes the post and a second one unlikes it, moving the count from "1 " to "0
        // "; the server row lists the user's id while liked.
        rowOf(list, R.id.tv_question, q).findViewById(R.id.ll_like_q).performClick();
        TestSupport.idleUntil("liked", () -> ((TextView) rowOf(list, R.id.tv_question, q).findViewById(R.id.tv_like_count_q))
                .getText().toString().startsWith("1 "));
        assertTrue(Flow.row("posts", "question_id", id).get("liked_by").toString().contains(myId));
        rowOf(list, R.id.tv_question, q).findViewById(R.id.ll_like_q).performClick();
        TestSupport.idleUntil("unliked", () -> ((TextView) rowOf(list, R.id.tv_question, q).findViewById(R.id.tv_like_count_q))
                .getText().toString().startsWith("0 "));

        rowOf(list, R.id.tv_question, q).findViewById(R.id.ll_comment).performClick();
        // Liking a comment works the same way on the child row, and the id shows in that comment's
        // liked_by.
        rowOf(list, R.id.tv_description, "Up to 20 hours (like)").findViewById(R.id.ll_like_c).performClick();
        TestSupport.idleUntil("comment liked", () -> ((TextView) rowOf(list, R.id.tv_description, "Up to 20 hours (like)")
                .findViewById(R.id.tv_like_count_c)).getText().toString().startsWith("1 "));
        assertTrue(Flow.row("comments", "question_id", id).get("liked_by").toString().contains(myId));

        // Bookmarking adds the user's id to bookmarked_by, and the "Saved posts" filter then lists
        // this one post alone.
        rowOf(list, R.id.tv_question, q).findViewById(R.id.iv_bookmark).performClick();
        TestSupport.idleUntil("saved", () -> Flow.row("posts", "question_id", id).get("bookmarked_by").toString().contains(myId));
        home.findViewById(R.id.ll_edt_search).performClick();
        Flow.pick(home, "Saved posts");
        TestSupport.idleUntil("saved list", () -> shown(list).equals(java.util.Collections.singletonList(q)));
        // Tapping the bookmark again removes the id.
        rowOf(list, R.id.tv_question, q).findViewById(R.id.iv_bookmark).performClick();
        TestSupport.idleUntil("unsaved", () -> !Flow.row("posts", "question_id", id).get("bookmarked_by").toString().contains(myId));
    }

    @Test
    public void studentDeletesOwnPostReportsOthersAndOpensAuthorCard() {
        String other = FinishedProfile.student("remove.other@mail.example", "student");
        String theirs = post(other, "topic5", "Which bank is best for students? (remove)", "");
        String me = FinishedProfile.student("remove.me@mail.example", "student");
        String mine = post(me, "topic5", "Where do I buy a transit pass? (remove)", "");
        TestSupport.call("POST", "comments", me, FinishedProfile.body("{question_id:'" + theirs + "',comment:'Compare the fees first (remove)'}"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = openTab(home, R.id.question_ans);

        // On the user's own post the delete button, once confirmed, removes it from the list and
        // the server.
        rowOf(list, R.id.tv_question, "Where do I buy a transit pass? (remove)").findViewById(R.id.iv_delete_q).performClick();
        confirm();
        TestSupport.idleUntil("deleted", () -> !shown(list).contains("Where do I buy a transit pass? (remove)"));
        assertEquals(null, Flow.row("posts", "question_id", mine));

        rowOf(list, R.id.tv_question, "Which bank is best for students? (remove)").findViewById(R.id.ll_comment).performClick();
        // Deleting the user's only comment on another post resets that post's count label to the
        // add-a-comment text.
        rowOf(list, R.id.tv_description, "Compare the fees first (remove)").findViewById(R.id.iv_delete_c).performClick();
        confirm();
        TestSupport.idleUntil("comment deleted", () -> Flow.row("comments", "comment", "Compare the fees first (remove)") == null
                && ((TextView) rowOf(list, R.id.tv_question, "Which bank is best for students? (remove)")
                        .findViewById(R.id.tv_comments_count)).getText().toString().equals(home.getString(R.string.add_a_comment)));

        // On another user's post the same button, once confirmed, files a report instead of
        // deleting: an alert shows the report message and the post's id appears in the reports
        // table.
        rowOf(list, R.id.tv_question, "Which bank is best for students? (remove)").findViewById(R.id.iv_delete_q).performClick();
        confirm();
        TestSupport.idleUntil("report submitted", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .equals(home.getString(R.string.report_submitted)));
        assertFalse(TestSupport.server().table("reports").toString().indexOf(theirs) < 0);

        // Tapping the author's image opens CardActivity with type "other", as the author is not
        // the signed-in user.
        rowOf(list, R.id.tv_question, "Which bank is best for students? (remove)").findViewById(R.id.iv_user_image_ques).performClick();
        assertEquals("other", Flow.startedOf(home, CardActivity.class).getStringExtra("type"));
    }
}
