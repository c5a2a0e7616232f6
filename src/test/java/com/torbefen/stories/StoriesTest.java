/*
 * Drives the Home stories strip, the add-story screen and the story viewer under Robolectric
 * against the test server, then checks the rows the server stored. The static author helper seeds
 * a user with two stories through the server's HTTP endpoints, while tile and caption read what
 * the screens show. Each test puts its server data in place before building Home, waits for
 * asynchronous loads with idleUntil, and follows the intents that Home and the viewer start. Some
 * tests confirm an action through the latest alert dialog and then look for the matching server
 * row.
 */
package com.torbefen.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbefen.FinishedProfile;
import com.torbefen.Flow;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.HomeActivity;
import com.torbefen.firebasechat.ChattingActivity;
import com.torbefen.firebasechat.FirebaseUtils;
import com.torbefen.purchase.PurchaseActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The stories strip on Home, posting a story and watching stories. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    @Before
    public void setUp() {
        // Each Robolectric sandbox has its own server, but the setting that S3 uploads read is JVM-wide.
        System.setProperty("torbefen.server", TestSupport.server().baseUrl());
        FirebaseUtils.resetGlobalData();
        // Frames follow the clock, so a story's 3 s bar takes 3 s of (test) time, as on a device.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** A user named firstName with two stories on the server (images the server itself serves). */
    static String author(String email, String firstName, String text1, String text2) {
        // Creates a finished student profile; the token it returns authorizes both of the calls
        // below.
        String token = FinishedProfile.student(email, "student");
        // firstName is placed between quotes without escaping, so it must not contain a single
        // quote; it becomes the name on this user's strip tile.
        TestSupport.call("POST", "khuser_account", token, FinishedProfile.body("{first_name:'" + firstName + "'}"));
        // Both stories point at an image the test server serves itself, so loading them needs no
        // outside host.
        String image = TestSupport.server().baseUrl() + "assets/services/1.png";
        JsonArray stories = new JsonArray();
        // One JSON object per caption, kept in the order given; the watch test relies on text1
        // showing first.
        for (String text : new String[] {text1, text2}) {
            JsonObject s = new JsonObject();
            s.addProperty("image_url", image);
            s.addProperty("text", text);
            stories.add(s);
        }
        okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), stories.toString());
        try {
            // Posts the array to me/stories with the raw token as the Authorization header, then
            // closes the response without reading its body.
            new OkHttpClient().newCall(new Request.Builder().url(TestSupport.server().baseUrl() + "me/stories")
                    .header("Authorization", token).post(body).build()).execute().close();
        } catch (java.io.IOException e) {
            // An I/O failure fails the test directly, so callers need no checked exception.
            throw new AssertionError(e);
        }
        return token;
    }

    /** The strip's tile showing this name, once the stories have loaded. */
    static View tile(HomeActivity home, String name) {
        // Searches the stories RecyclerView for the item whose tv_user_name reads name; the own
        // tile is the one labelled "Your story".
        return com.torbefen.activities.LinksAndWebTest.item(home.findViewById(R.id.rv_stories), R.id.tv_user_name, name);
    }

    /**
     * Text of the story currently on screen; tests poll it to follow the viewer from one story to
     * the next.
     */
    static String caption(Activity story) {
        return ((TextView) story.findViewById(R.id.tv_description)).getText().toString();
    }

    @Test
    public void stripShowsOwnTileAndOthersStories() {
        author("strip.author@mail.example", "Stella", "Campus tour today", "Library at night");
        // Made after the author, and Home then opens as this user, so "Stella" is the tile of
        // someone else's stories.
        FinishedProfile.student("strip.me@mail.example", "student");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(tile(home, "Your story"));
        assertNotNull(tile(home, "Stella"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.torbefen.FileImageDecoder.class)
    public void studentPostsStoryWithPickedImage() throws Exception {
        FinishedProfile.student("mystory.me@mail.example", "student");
        org.robolectric.android.controller.ActivityController<HomeActivity> shown = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = shown.get();
        // The own tile is clicked only after the adapter exists, because before that there is
        // nothing for it to open.
        TestSupport.idleUntil("own stories loaded", () -> home.getStoryAdapter() != null);
        // With no stories of its own yet, the tile first shows a dialog, and dismissing it leads
        // on to AddStoryActivity.
        tile(home, "Your story").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss_dialog).performClick();
        AddStoryActivity add = TestSupport.launch(Flow.startedOf(home, AddStoryActivity.class));

        LinearLayout images = add.findViewById(R.id.ll_images);
        // The last child of ll_images is the add slot; each pick puts an image before it, so the
        // same expression picks again.
        Flow.pickPhoto(add, images.getChildAt(images.getChildCount() - 1));
        Flow.pickPhoto(add, images.getChildAt(images.getChildCount() - 1));
        // Marks the second picked image as the one to post.
        images.getChildAt(1).findViewById(R.id.iv_story).performClick();
        images.getChildAt(0).findViewById(R.id.iv_delete).performClick(); // the second image stays, still selected

        ((EditText) add.findViewById(R.id.et_story_text)).setText("First day in Toronto");
        add.findViewById(R.id.fb_add_story).performClick();
        // The screen finishes only once the upload and the post have both gone through.
        TestSupport.idleUntil("story posted", add::isFinishing);
        JsonObject story = Flow.row("stories", "text", "First day in Toronto");
        // Story images are uploaded to the stories bucket on the test server, so the stored URL
        // starts with its base URL and bucket name.
        String prefix = TestSupport.server().baseUrl() + "stories-bucket-prod/";
        assertTrue(story.get("image_url").getAsString().startsWith(prefix));
        // The object key is whatever follows that prefix in the URL, and the uploaded file must
        // exist under it.
        assertNotNull(TestSupport.server().object("stories-bucket-prod", story.get("image_url").getAsString().substring(prefix.length())));

        // Pausing and resuming Home makes it load its own stories again, and they now hold the new
        // one.
        shown.pause().resume();
        TestSupport.idleUntil("own story in strip", () -> home.getSelfStoriesList().size() == 1);
        tile(home, "Your story").performClick();
        Intent viewer = Flow.startedOf(home, StoryViewActivity.class);
        // The viewer receives every story group as a parcelable list under "allStories"; opened
        // from the own tile, the first group is the user's.
        AllStoriesResult mine = viewer.<AllStoriesResult>getParcelableArrayListExtra("allStories").get(0);
        assertEquals("First day in Toronto", mine.getStories().get(0).getText());
    }

    @Test
    public void freeExpertIsSentToPurchaseBeforePostingStory() {
        // A mentor on the free plan is sent to PurchaseActivity instead of the add-story flow.
        FinishedProfile.mentor("mystory.expert@mail.example", "mentor", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idleUntil("own stories loaded", () -> home.getStoryAdapter() != null);
        tile(home, "Your story").performClick();
        Flow.startedOf(home, PurchaseActivity.class);
    }

    @Test
    public void studentWatchesReportsUnfollowsAndMessagesAuthor() {
        author("watch.author@mail.example", "Ravi", "Orientation week", "Found a flat");
        // User ids are read from the server so they can be compared with ids in the rows the app
        // writes.
        String authorId = TestSupport.server().user("watch.author@mail.example").get("user_id").getAsString();
        FinishedProfile.student("watch.me@mail.example", "student");
        String me = TestSupport.server().user("watch.me@mail.example").get("user_id").getAsString();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tile(home, "Ravi").performClick();
        StoryViewActivity story = TestSupport.launch(Flow.startedOf(home, StoryViewActivity.class));

        TestSupport.idleUntil("first story", () -> caption(story).equals("Orientation week"));
        // Viewing the first story adds the viewer's user_id to its read_by on the server.
        TestSupport.idleUntil("first read", () -> Flow.row("stories", "text", "Orientation week").get("read_by").toString().contains(me));
        // No click here: the first bar running out on test time is what moves the viewer on.
        TestSupport.idleUntil("bar runs out, next story", () -> caption(story).equals("Found a flat"));
        story.findViewById(R.id.reverse).performClick();
        TestSupport.idleUntil("previous story", () -> caption(story).equals("Orientation week"));
        story.findViewById(R.id.skip).performClick();
        TestSupport.idleUntil("next story", () -> caption(story).equals("Found a flat"));

        // Captured before reporting, so the report can be matched to this story's _id afterwards.
        String reportedText = caption(story);
        story.findViewById(R.id.iv_delete_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("reported", () -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        // The report row's target_id must equal the _id of the story that was on screen.
        assertNotNull(Flow.row("reports", "target_id", Flow.row("stories", "text", reportedText).get("_id").getAsString()));

        story.findViewById(R.id.iv_unfollow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("unfollowed", () -> Flow.row("unfollows", "owner_id", authorId) != null);

        // The button opens the chat with the author's id as the sender id extra.
        story.findViewById(R.id.btn_submit).performClick();
        assertEquals(authorId, Flow.startedOf(story, ChattingActivity.class).getStringExtra(FirebaseUtils.Fir_senderID));
        story.findViewById(R.id.iv_user_image).performClick();
        // The card opens with type "other", as someone else's profile.
        assertEquals("other", Flow.startedOf(story, com.torbefen.card.CardActivity.class).getStringExtra("type"));
        // After the last bar runs out, the viewer finishes by itself.
        TestSupport.idleUntil("bars run out and the viewer closes", story::isFinishing);
    }

    @Test
    public void ownerDeletesOwnStory() {
        author("watch.owner@mail.example", "Olga", "Packing day", "At the airport");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The own list counts one entry for a user's two stories, so a size of 1 means they have
        // loaded.
        TestSupport.idleUntil("own stories loaded", () -> home.getSelfStoriesList().size() == 1);
        tile(home, "Your story").performClick();
        StoryViewActivity story = TestSupport.launch(Flow.startedOf(home, StoryViewActivity.class));
        // The test does not assume which of the two stories shows first; it reads whichever is on
        // screen.
        TestSupport.idleUntil("a story", () -> !caption(story).isEmpty());
        String shownText = caption(story);
        story.findViewById(R.id.iv_delete_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("deleted", () -> Flow.row("stories", "text", shownText) == null);
        // Only the story on screen is deleted, so the other one must still be on the server.
        assertNotNull(Flow.row("stories", "text", shownText.equals("Packing day") ? "At the airport" : "Packing day"));
    }
}
