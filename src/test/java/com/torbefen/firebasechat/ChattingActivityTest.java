/*
 * Tests of the one-to-one chat screen and the chat list, both backed by the realtime database.
 * They cover sending and receiving, rows refreshing when a partner's record changes, search,
 * copying a message, read marks, ignoring blank input, the empty view, and removing stale
 * chat-partner entries. LoginFragmentTest.logIn replaces the signed-in user, so the order of the
 * logIn calls decides who sends and who reads. openChat and openChatList build the activities with
 * the same extras the app passes.
 */
package com.torbefen.firebasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.database.FirebaseDatabase;
import com.torbefen.R;
import com.torbefen.TestSupport;
import com.torbefen.activities.SecondLevelActivity;
import com.torbefen.loginsignup.login.LoginFragmentTest;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
    @Before
    public void setUp() {
        // Only the test server is needed here, and there is no FirebaseUtils reset as the other
        // test classes do.
        TestSupport.server();
    }

    static String logIn(String email) {
        // Signing in makes this user the current one and returns their server id.
        LoginFragmentTest.logIn(email, "Secret#123");
        return TestSupport.server().user(email).get("user_id").getAsString();
    }

    /** Opens the chat with a user as a profile card or a chat-list row does. */
    static ActivityController<ChattingActivity> openChat(String peerId) {
        // The intent carries the peer's id under FirebaseUtils.Fir_senderID and marks the chat as
        // not opened from a notification.
        return Robolectric.buildActivity(ChattingActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra(FirebaseUtils.Fir_senderID, peerId).putExtra(FirebaseUtils.Fir_fromNotification, false)).setup();
    }

    /** Opens the chat list as the home screen's chat icon does; waits for the given number of rows. */
    static ActivityController<SecondLevelActivity> openChatList(int rows) {
        ActivityController<SecondLevelActivity> c = Robolectric.buildActivity(SecondLevelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                        .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.chat))).setup();
        RecyclerView users = c.get().findViewById(R.id.rv_users);
        // Counts the rows that are attached as views rather than the adapter items, and waits
        // until the list is also visible.
        TestSupport.idleUntil("chat rows", () -> users != null && users.isShown() && users.getChildCount() == rows);
        return c;
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static boolean hasRow(RecyclerView list, String title) {
        // Scans only the row views that are currently attached, returning true on the first title
        // that matches.
        for (int i = 0; i < list.getChildCount(); i++) if (title.equals(text(list, i, R.id.tv_title))) return true;
        return false;
    }

    @Test
    public void sentMessageShowsForBothUsersAndInBothChatLists() {
        TestSupport.register("chat.bo@mail.example", "Secret#123", "student");
        TestSupport.register("chat.al@mail.example", "Secret#123", "student");
        TestSupport.register("chat.cy@mail.example", "Secret#123", "student");
        String bo = logIn("chat.bo@mail.example");
        String cy = logIn("chat.cy@mail.example");
        // Al signs in last, so Al is the sender of both messages that follow.
        String al = logIn("chat.al@mail.example");

        ActivityController<ChattingActivity> cyChat = openChat(cy);
        ((EditText) cyChat.get().findViewById(R.id.et_message)).setText("Hello Cy");
        cyChat.get().findViewById(R.id.iv_send).performClick();
        TestSupport.idleUntil("message to Cy", () -> ((RecyclerView) cyChat.get().findViewById(R.id.rv_chat)).getChildCount() == 1);
        // The screen is torn down fully before the next chat opens, so its listeners do not act on
        // later steps.
        cyChat.pause().stop().destroy();

        ActivityController<ChattingActivity> alChat = openChat(bo);
        ((EditText) alChat.get().findViewById(R.id.et_message)).setText("Hello Bo");
        alChat.get().findViewById(R.id.iv_send).performClick();
        RecyclerView alMessages = alChat.get().findViewById(R.id.rv_chat);
        TestSupport.idleUntil("sent message", () -> alMessages.getChildCount() == 1);
        assertEquals("Hello Bo", text(alMessages, 0, R.id.tv_outgoing));
        alChat.pause().stop().destroy();

        // A chat partner whose user record was deleted is left out of the list.
        FirebaseDatabase.getInstance().getReference("Users/" + al + "/chatUsers").setValue(Arrays.asList(cy, bo, "deleted-user"));
        // Of the three ids, only Cy and Bo have records and messages, so two rows are expected.
        ActivityController<SecondLevelActivity> alList = openChatList(2);
        RecyclerView alRows = alList.get().findViewById(R.id.rv_users);
        // Bo's row comes first, and its subtitle is the last message sent.
        assertEquals("Hello Bo", text(alRows, 0, R.id.tv_sub_title));
        // After the list is left and opened again, each change to a partner still refreshes the rows.
        alList.pause().resume();
        // Renaming both partners in the database must update the titles. The title joins the first
        // name with the last name "User".
        FirebaseDatabase.getInstance().getReference("Users/" + cy + "/firstName").setValue("Cyd");
        TestSupport.idleUntil("Cy renamed", () -> hasRow(alRows, "Cyd User"));
        FirebaseDatabase.getInstance().getReference("Users/" + bo + "/firstName").setValue("Bob");
        TestSupport.idleUntil("Bo renamed", () -> hasRow(alRows, "Bob User") && alRows.getChildCount() == 2);
        alList.pause().stop().destroy();

        // Switching to Bo shows one row, which is Al, titled "Test User".
        logIn("chat.bo@mail.example");
        ActivityController<SecondLevelActivity> boList = openChatList(1);
        RecyclerView rows = boList.get().findViewById(R.id.rv_users);
        assertEquals("Test User", text(rows, 0, R.id.tv_title));
        ((SearchView) boList.get().findViewById(R.id.sv_userList)).setQuery("nobody", false);
        TestSupport.idleUntil("filtered out", () -> rows.getAdapter().getItemCount() == 0);
        ((SearchView) boList.get().findViewById(R.id.sv_userList)).setQuery("test", false);
        TestSupport.idleUntil("filtered in", () -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        // Tapping the row starts a chat whose sender extra is Al's id.
        rows.getChildAt(0).findViewById(R.id.rl_main).performClick();
        Intent open = TestSupport.nextStarted(boList.get());
        assertEquals(al, open.getStringExtra(FirebaseUtils.Fir_senderID));
        boList.pause().stop().destroy();

        ChattingActivity boChat = TestSupport.launch(open);
        RecyclerView boMessages = boChat.findViewById(R.id.rv_chat);
        TestSupport.idleUntil("received message", () -> boMessages.getChildCount() == 1);
        assertEquals("Hello Bo", text(boMessages, 0, R.id.tv_incoming));
        // Tapping a message opens a menu whose copy option puts the text on the clipboard.
        boMessages.getChildAt(0).performClick();
        boChat.findViewById(R.id.tv_copy).performClick();
        assertEquals("Hello Bo", ((ClipboardManager) boChat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // The conversation key comes from the same FirebaseUtils helper the app uses.
        String chatId = FirebaseUtils.setOneToOneChatId(al, bo);
        TestSupport.idleUntil("read mark", () -> {
            Object messages = LoginFragmentTest.rtdb("UserMessages/" + chatId + "/Messages");
            // Once Bo has opened the chat, every stored message must have isRead equal to 1. The
            // database returns numbers as Long, which is why Long.valueOf(1) is used.
            return ((java.util.Map<?, ?>) messages).values().stream().allMatch(m -> Long.valueOf(1).equals(((java.util.Map<?, ?>) m).get("isRead")));
        });
    }

    @Test
    public void emptyMessageIsNotSent() {
        TestSupport.register("chat.quiet@mail.example", "Secret#123", "student");
        String me = logIn("chat.quiet@mail.example");
        ActivityController<ChattingActivity> chat = openChat("someone-else");
        ((EditText) chat.get().findViewById(R.id.et_message)).setText("   ");
        chat.get().findViewById(R.id.iv_send).performClick();
        assertNull(LoginFragmentTest.rtdb("UserMessages/" + FirebaseUtils.setOneToOneChatId(me, "someone-else")));
        assertNull(LoginFragmentTest.rtdb("Users/" + me + "/chatUsers"));
        chat.pause().stop().destroy();
    }

    @Test
    public void noChatsShowsEmptyView() {
        TestSupport.register("chat.alone@mail.example", "Secret#123", "student");
        logIn("chat.alone@mail.example");
        ActivityController<SecondLevelActivity> list = Robolectric.buildActivity(SecondLevelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class)
                        .putExtra("OptionClicked", RuntimeEnvironment.getApplication().getString(R.string.chat))).setup();
        // A user with no chats gets the chat empty view once loading ends.
        TestSupport.idleUntil("empty view", () -> list.get().findViewById(R.id.empty_view_chat).getVisibility() == View.VISIBLE);
        list.pause().stop().destroy();
    }

    @Test
    public void selfAndChatsWithoutMessagesAreLeftOut() {
        TestSupport.register("chat.gone@mail.example", "Secret#123", "student");
        TestSupport.register("chat.left@mail.example", "Secret#123", "student");
        String gone = logIn("chat.gone@mail.example");
        String me = logIn("chat.left@mail.example");
        // Entries an earlier session left behind: the user's own id and a chat whose messages are gone.
        FirebaseDatabase.getInstance().getReference("Users/" + me + "/chatUsers").setValue(Arrays.asList(me, gone));
        // The partner's list also points back at this user, and it is expected to be cleared as
        // well.
        FirebaseDatabase.getInstance().getReference("Users/" + gone + "/chatUsers").setValue(Arrays.asList(me));
        ActivityController<SecondLevelActivity> list = openChatList(0);
        // Opening the list removes both stale lists entirely, so each chatUsers path reads null
        // and no row is shown.
        TestSupport.idleUntil("cleaned chat users", () -> LoginFragmentTest.rtdb("Users/" + me + "/chatUsers") == null
                && LoginFragmentTest.rtdb("Users/" + gone + "/chatUsers") == null);
        assertEquals(0, ((RecyclerView) list.get().findViewById(R.id.rv_users)).getAdapter().getItemCount());
        list.pause().stop().destroy();
    }
}
