/*
 * Checks a like notification from start to end. One account posts a question and a second account
 * likes it through direct server calls. The notifications screen then shows a single row for the
 * like. Tapping the row's title opens the post, tapping its description opens the liker's card,
 * and deleting the row empties both the list and the server's notifications.
 */
package com.torbefen.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.card.CardActivity;
import com.torbefen.utils.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    @Test
    public void likeNotificationOpensPostAndLikerAndCanBeDeleted() {
        String owner = TestSupport.signIn("notes.owner@mail.example", "student");
        TestSupport.call("POST", "questions", owner, TestSupport.json("question", "Any tips for arrival?", "topic", "topic6"));
        String postId = null;
        // The new post's id is read back from the server's posts table by matching the question
        // text; if more than one post matches, the last one wins.
        for (JsonElement p : TestSupport.server().table("posts")) {
            if (p.getAsJsonObject().get("question").getAsString().equals("Any tips for arrival?")) postId = p.getAsJsonObject().get("question_id").getAsString();
        }
        TestSupport.register("notes.fan@mail.example", "Secret#123", "student");
        // The liker's access token comes straight from the login response, so the like is sent as
        // that user without going through the UI.
        String fan = TestSupport.call("POST", "login", null, TestSupport.json("username", "notes.fan@mail.example",
                "password", "Secret#123")).getAsJsonObject("data").get("access_token").getAsString();
        TestSupport.call("POST", "question/like", fan, TestSupport.json("question_id", postId));

        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView rows = notes.findViewById(R.id.rv_notifications);
        // The row is drawn only after the notifications request returns, so the wait checks both
        // that the list is visible and that it has one child.
        TestSupport.idleUntil("notification row", () -> rows.isShown() && rows.getChildCount() == 1);
        TextView title = rows.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("New like", title.getText().toString());

        title.performClick();
        Intent post = TestSupport.nextStarted(notes);
        assertEquals(SecondLevelActivity.class.getName(), post.getComponent().getClassName());
        // The post is opened as a SecondLevelActivity, and the extra names which option to show.
        assertEquals(notes.getString(R.string.post), post.getStringExtra("OptionClicked"));

        rows.getChildAt(0).findViewById(R.id.tv_description).performClick();
        Intent card = TestSupport.nextStarted(notes);
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(AppConstants.Companion.getUSERTYPE_OTHER(), card.getStringExtra(AppConstants.PutExtraKeys.INSTANCE.getTypeKey()));
        // The card screen reads the user it shows from a static on CardActivity's companion, and
        // that user must be the liker.
        assertEquals(TestSupport.server().user("notes.fan@mail.example").get("user_id").getAsString(),
                CardActivity.Companion.getSingleUserDetails().getData().getUser_id());

        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // The adapter empties only after the delete has finished.
        TestSupport.idleUntil("row removed", () -> rows.getAdapter().getItemCount() == 0);
        // The server's list, under its "message" key, is empty too.
        assertEquals(0, TestSupport.call("GET", "notifications", owner, null).getAsJsonArray("message").size());
    }
}
