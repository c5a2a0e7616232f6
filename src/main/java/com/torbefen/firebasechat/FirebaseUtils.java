/*
 * Holds app-wide state in static fields and provides helpers for the Firebase Realtime Database,
 * Analytics, default preferences, connectivity checks and the login screen. The key strings name
 * database children, push-payload fields and intent extras, so database paths are built by
 * chaining child() calls with them. Cached lists, ad positions and filter strings are shared by
 * every caller that reads or writes these fields. resetGlobalData returns most of them to
 * defaults, and startLoginScreen runs it after launching login. In each filter string, the empty
 * string means "not set", and the is...Applied checks rely on that.
 */
package com.torbefen.firebasechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbefen.R;
import com.torbefen.accommodation.Message;
import com.torbefen.home.student.ImportantLinksModel;
import com.torbefen.home.student.UserDetails;
import com.torbefen.loginsignup.LoginSignupActivity;
import com.torbefen.questionanswer.QuestionDetails;
import com.torbefen.questionanswer.TopicsDetails;
import com.torbefen.utils.AppConstants;
import com.torbefen.utils.SharedPrefsUtils;
import com.torbefen.utils.SingleAdsDetail;
import com.torbefen.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class FirebaseUtils {
    /**
     * Database child-key names. Changing one changes the path for every caller that chains it.
     * firStatus and Fir_status, and firisRead and Fir_isRead, hold the same text, so either name
     * of a pair reaches the same child.
     */
    public static String firMessages = "Messages";
    public static String firUserMessages = "UserMessages";
    public static String firUser = "Users";
    public static String firStatus = "status";
    public static String firisRead = "isRead";
    public static String Fir_msgId = "msgId";
    public static String Fir_senderId = "senderId";
    public static String Fir_receiverId = "receiverId";
    public static String Fir_msgText = "msgText";
    public static String Fir_chatUsers = "chatUsers";
    public static String Fir_sentTime = "sentTime";
    public static String Fir_isRead = "isRead";
    public static String Fir_profileImg = "profileImg";
    public static String Fir_email = "email";
    public static String Fir_firstName = "firstName";
    public static String Fir_lastName = "lastName";
    public static String Fir_status = "status";
    public static String Fir_blockList = "blockList";
    /**
     * These cached lists start null, and resetGlobalData sets most of them back to null. Readers
     * should treat null as "nothing held". newsListGlobal and allTopics are not touched by the
     * reset.
     */
    public static ArrayList<Message> accommodationListGlobal;
    public static ArrayList<UserDetails> seniourBuddyListResponseGlobal;
    public static ArrayList<UserDetails> mentorListGlobal;
    public static ArrayList<UserDetails> studentListResponseGlobal;
    public static ArrayList<UserDetails> listFellowAspirantsGlobal;
    public static ArrayList<QuestionDetails> questionsListGlobal;
    public static ArrayList<QuestionDetails> feedListGlobal;
    public static ArrayList<QuestionDetails> eventsListGlobal;
    public static ArrayList<QuestionDetails> videoListGlobal;
    public static ArrayList<QuestionDetails> quizListGlobal;
    public static ArrayList<QuestionDetails> newsListGlobal;
    /**
     * These start as empty lists, and resetGlobalData replaces them with new empty lists rather
     * than clearing them. Any reference to the old list kept elsewhere still holds its old items.
     */
    public static ArrayList<SingleAdsDetail> allAdsDataFullScreen = new ArrayList<>();
    public static ArrayList<SingleAdsDetail> allAdsDataHome = new ArrayList<>();
    public static UserModel currentUser;
    public static ImportantLinksModel importantLinks;
    public static QuestionDetails notificationPostDetails;
    public static int fellowAspirantCount;
    /**
     * Both start at 0, and resetGlobalData returns them to 0.
     */
    public static int currentFullAdPosition = 0;
    public static int currentHomeAdPosition = 0;
    public static String selectedTopic = "";
    public static String selectedUniversity = "";
    public static boolean isBookmarkedFilterAccommodation = false;
    public static ArrayList<TopicsDetails> allTopics;

    /**
     * resetGlobalData clears this list in place rather than replacing it, so every holder of this
     * reference sees it empty.
     */
    public static ArrayList<UserDetails> bookmarkedList = new ArrayList<>();
    public static Boolean isFirstTimeChat = true;
    public static Boolean needsToUpdateBookmark = true;
    /**
     * String flags default to the empty string. resetGlobalData blanks isFreeSubscriptionAvailable
     * and isNeedToShowAds but leaves isOffersAvailable and the three page URLs as they are.
     */
    public static String isFreeSubscriptionAvailable = "";
    public static String isNeedToShowAds = "";
    public static String facebookPageUrl = "";
    public static String instaPageUrl = "";
    public static String linkedinPageUrl = "";
    public static String isOffersAvailable = "";

    /**
     * Keys for push payloads and launch-intent extras. Fir_senderID, BrowserURL and PostId are the
     * data keys that MyFirebaseMessagingService copies onto the intent it opens from a
     * notification.
     */
    public static String priority_high = "high";
    public static String Fir_title = "title";
    public static String Fir_body = "body";
    public static String Fir_notification = "notification";
    public static String Fir_data = "data";
    public static String Fir_priority = "priority";
    public static String requestURL_FCM = "https://fcm.googleapis.com/fcm/send";
    public static String Fir_senderID = "senderID";
    public static String Fir_userId = "userId";
    public static String Fir_fromNotification = "isFromNoti";
    public static String BrowserURL = "browserURL";
    public static String PostId = "post_id";

    /**
     * There are thirteen fellow-aspirant filters. resetFellowAspirantFilter clears all of them,
     * and checkIfFellowAspirantFilterApply tests all of them.
     */
    public static String studentFilteredNationality = "";
    public static String studentFilteredGender = "";
    public static String studentFilteredAge = "";
    public static String studentFilteredVisaStatus = "";
    public static String studentFilteredLanguage = "";
    public static String studentFilteredUniversity = "";
    public static String studentFilteredProvince = "";
    public static String studentFilteredCity = "";
    public static String studentFilteredMonth = "";
    public static String studentFilteredYear = "";
    public static String studentFilteredUserType = "";
    public static String studentFilteredFName = "";
    public static String studentFilteredLName = "";

    /**
     * There are six service-expert filters. resetServiceExpFilter clears exactly these six, and
     * isServiceExpFilterApplied tests the same six.
     */
    public static String serviceExpFilteredNationality = "";
    public static String serviceExpFilteredGender = "";
    public static String serviceExpFilteredAge = "";
    public static String serviceExpFilteredLanguage = "";
    public static String serviceExpFilteredFName = "";
    public static String serviceExpFilteredLName = "";
    /**
     * Set back to false by resetFellowAspirantFilter, and so also by resetGlobalData.
     * resetServiceExpFilter leaves it unchanged.
     */
    public static boolean needToRefreshHomeList = false;

    //Filters - University
    public static String universityFilteredCourse = "";
    /**
     * Together with universityFilteredCourse, these eight strings are cleared by
     * resetUniversityFilter and tested by isUniversityFilterApplied.
     */
    public static String universityFilteredUniType = "";
    public static String universityFilteredScholarship = "";
    public static String universityFilteredGRE = "";
    public static String universityFilteredGMAT = "";
    public static String universityFilteredIELTS = "";
    public static String universityFilteredTOEFL = "";
    public static String universityFilteredPTE = "";

    /**
     * resetGlobalData zeroes userCurrentCoins but leaves currentAppVersion, needGuestUser and
     * needToRefreshGroupLogo unchanged.
     */
    public static String currentAppVersion = "";
    public static int userCurrentCoins = 0;
    public static boolean needGuestUser = false;
    public static boolean needToRefreshGroupLogo = true;

    /**
     * Builds the same id whichever participant calls it: the two ids are put in lexicographic
     * order and joined with "_". For example, ("b7","a3") gives compareTo > 0 and returns "a3_b7",
     * and ("a3","b7") also gives "a3_b7". A null in either argument throws NullPointerException
     * from compareTo.
     */
    public static String setOneToOneChatId(String myId, String secondPersonId) {
        String actualSenderId = myId;
        String actualReceiverId = secondPersonId;
        String chatId = "";

        int i = actualSenderId.compareTo(actualReceiverId);

        if ( i<0 ) {
            chatId = actualSenderId+"_"+actualReceiverId;
        } else if ( i>0 ) {
            chatId = actualReceiverId+"_"+actualSenderId;
        } else {
            // Reached only when both ids are equal, so the two halves match and their order makes
            // no difference; for example "x" and "x" give "x_x".
            chatId = actualReceiverId+"_"+actualSenderId;
        }
        return chatId;
    }

    /**
     * Works asynchronously, so the method returns before the check completes. It reads
     * Users/<uid>/userId once, and only when that child is missing does it write the map over the
     * whole Users/<uid> node. setValue replaces every child of that node with the map's entries.
     */
    public static void addUserIfNotExist(String uid, HashMap<String, Object> map) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference().child(firUser).child(uid);

        db.child(Fir_userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    //Already exist
                    Log.d("Firebase", "User already exist on firebase");
                } else {
                    //Need to add
                    db.setValue(map);
                }
            }
            // If the read is cancelled or denied, nothing is written and nothing is reported.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Returns session state to its defaults, for use when the user leaves their session. It also
     * clears every filter group through the three reset methods and stores 0 in a long preference.
     * currentUser is not cleared here.
     */
    public static void resetGlobalData() {
        studentListResponseGlobal = null;
        seniourBuddyListResponseGlobal = null;
        listFellowAspirantsGlobal = null;
        mentorListGlobal = null;
        importantLinks = null;
        accommodationListGlobal = null;
        // Cleared rather than nulled, because bookmarkedList is initialised non-null and other
        // code may hold this same instance.
        bookmarkedList.clear();
        isFirstTimeChat = true;
        questionsListGlobal = null;
        feedListGlobal = null;
        eventsListGlobal = null;
        videoListGlobal = null;
        quizListGlobal = null;
        notificationPostDetails = null;
        allAdsDataFullScreen = new ArrayList<>();
        allAdsDataHome = new ArrayList<>();
        currentFullAdPosition = 0;
        currentHomeAdPosition = 0;
        selectedTopic = "";
        selectedUniversity = "";
        fellowAspirantCount = 0;
        userCurrentCoins = 0;
        isFreeSubscriptionAvailable = "";
        isNeedToShowAds = "";
        isBookmarkedFilterAccommodation = false;
        resetFellowAspirantFilter();
        resetServiceExpFilter();
        resetUniversityFilter();
        SharedPrefsUtils.INSTANCE.setLongPreference(AppConstants.Companion.getLASTWHATSAPP_POPUP(), 0L);
    }

    /**
     * Writes the int to Users/<currentUser id>/status. In UserListAdapter, 0 shows as offline and
     * any other value as online. When no current user is set, this does nothing. The write does
     * not wait for the server.
     */
    public static void changeUserStatus(int status) { //0-offline 1-online
        if(currentUser != null) {
            DatabaseReference db = FirebaseDatabase.getInstance().getReference();
            db.child(FirebaseUtils.firUser)
                    .child(currentUser.getUserId())
                    .child(firStatus)
                    .setValue(status);
        }
    }

    /**
     * Sends three separate writes, for first name, last name and profile image, so readers may
     * briefly see only some of them updated. The path comes from currentUser's id, not from the
     * model passed in, so currentUser must be non-null whenever model is non-null.
     */
    public static void changeUser(UserModel model) {
        if(model != null) {
            DatabaseReference db = FirebaseDatabase.getInstance().getReference();
            db.child(FirebaseUtils.firUser)
                    .child(currentUser.getUserId())
                    .child(Fir_firstName)
                    .setValue(model.getFirstName());
            db.child(FirebaseUtils.firUser)
                    .child(currentUser.getUserId())
                    .child(Fir_lastName)
                    .setValue(model.getLastName());
            db.child(FirebaseUtils.firUser)
                    .child(currentUser.getUserId())
                    .child(Fir_profileImg)
                    .setValue(model.getProfileImg());
        }
    }

    /**
     * Reads from the context's default SharedPreferences and returns "" when the key is absent.
     */
    public static String callSavedPreferences(String key,Context activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(key, "");
    }

    /**
     * colorCode is a color resource id, resolved through getResources().getColor, not a raw ARGB
     * value. The snackbar attaches to the activity's content view.
     */
    public static void showSnackbar(String text, Activity context, int colorCode) {
        Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.getView().setBackgroundColor(context.getResources().getColor(colorCode));
    }

    /**
     * Returns false for a null context without showing a toast. With a context, it shows a long
     * "No internet connection" toast whenever there is no connected active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            boolean isAvailable = false;
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
            if (!isAvailable) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
            }
            return isAvailable;
        }
        return false;
    }

    /**
     * Shows the login prompt as a dialog that cannot be cancelled by back or outside taps, so its
     * three buttons are the only way out. The back icon and OK only dismiss it, while the email
     * button dismisses it and opens the login screen.
     */
    public static void showLoginPopup(Activity context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
        dialogBuilder.setView(R.layout.dialog_login);
        AlertDialog dialog = dialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.show();
        // The views are looked up after show(), because the dialog's layout is installed only when
        // it is first shown; looking them up earlier would return null here.
        Button tv_cancel = dialog.findViewById(R.id.btn_ok);
        ImageView iv_back = dialog.findViewById(R.id.iv_back);
        Button btn_email = dialog.findViewById(R.id.btn_email);

        iv_back.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_clear));
        iv_back.setOnClickListener(view -> dialog.dismiss());
        btn_email.setOnClickListener(view -> {
            dialog.dismiss();
            startLoginScreen(context);
        });
        tv_cancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * CLEAR_TASK with NEW_TASK starts the login activity in a fresh task, dropping the back stack.
     * The caller is finished, and global state is reset after the launch, so nothing cached
     * survives into the next login.
     */
    public static void startLoginScreen(Activity context) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
        resetGlobalData();
    }

    /**
     * Logs a named Firebase Analytics event with the given bundle as its parameters.
     */
    public static void addFirebaseEvent(Context context, String type, Bundle bundle){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(type, bundle);
    }

    /**
     * The event always carries the screen name. The user id is added only when stored account info
     * exists; otherwise the event is logged without it.
     */
    public static void setAnalytics(Context context, String type, String page) {
        Bundle bundle = new Bundle();
        bundle.putString(AppConstants.FirEventKey.INSTANCE.getScreenName(), page);
        if(UtilFunctions.Companion.getUserPreferenceAccountInfo() != null)
            bundle.putString(AppConstants.FirEventKey.INSTANCE.getUserId(), UtilFunctions.Companion.getUserPreferenceAccountInfo().getData().getUser_id());
        addFirebaseEvent(context, type, bundle);
    }

    /**
     * True as soon as any of the thirteen fellow-aspirant filter strings is non-empty.
     */
    public static boolean checkIfFellowAspirantFilterApply() {
        return !studentFilteredNationality.isEmpty() || !studentFilteredGender.isEmpty() || !studentFilteredAge.isEmpty()
                || !studentFilteredVisaStatus.isEmpty() || !studentFilteredLanguage.isEmpty()
                || !studentFilteredUniversity.isEmpty() || !studentFilteredProvince.isEmpty()
                || !studentFilteredCity.isEmpty() || !studentFilteredMonth.isEmpty()
                || !studentFilteredYear.isEmpty() || !studentFilteredFName.isEmpty()
                || !studentFilteredLName.isEmpty() || !studentFilteredUserType.isEmpty();
    }

    /**
     * A narrower check than checkIfFellowAspirantFilterApply: it looks only at nationality,
     * gender, age and language.
     */
    public static boolean isUserFilterApplied() {
        return !studentFilteredNationality.isEmpty() || !studentFilteredGender.isEmpty()
                || !studentFilteredAge.isEmpty() || !studentFilteredLanguage.isEmpty();
    }

    public static void resetFellowAspirantFilter() {
        studentFilteredNationality = "";
        studentFilteredGender = "";
        studentFilteredAge = "";
        studentFilteredVisaStatus = "";
        studentFilteredLanguage = "";
        studentFilteredUniversity = "";
        studentFilteredProvince = "";
        studentFilteredCity = "";
        studentFilteredMonth = "";
        studentFilteredYear = "";
        studentFilteredUserType = "";
        studentFilteredFName = "";
        studentFilteredLName = "";
        needToRefreshHomeList = false;
    }

    public static void resetServiceExpFilter() {
        serviceExpFilteredNationality = "";
        serviceExpFilteredGender = "";
        serviceExpFilteredAge = "";
        serviceExpFilteredLanguage = "";
        serviceExpFilteredFName = "";
        serviceExpFilteredLName = "";
    }

    /**
     * True when any of the six service-expert filter strings is non-empty.
     */
    public static boolean isServiceExpFilterApplied() {
        return !serviceExpFilteredNationality.isEmpty() || !serviceExpFilteredGender.isEmpty()
                || !serviceExpFilteredFName.isEmpty() || !serviceExpFilteredLName.isEmpty()
                || !serviceExpFilteredAge.isEmpty() || !serviceExpFilteredLanguage.isEmpty();
    }


    /**
     * True when any of the eight university filter strings is non-empty.
     */
    public static boolean isUniversityFilterApplied() {
        return !universityFilteredCourse.isEmpty() || !universityFilteredUniType.isEmpty()
                || !universityFilteredScholarship.isEmpty() || !universityFilteredGRE.isEmpty()
                || !universityFilteredGMAT.isEmpty() || !universityFilteredIELTS.isEmpty()
                || !universityFilteredTOEFL.isEmpty() || !universityFilteredPTE.isEmpty();
    }


    public static void resetUniversityFilter() {
        universityFilteredCourse = "";
        universityFilteredUniType = "";
        universityFilteredScholarship = "";
        universityFilteredGRE = "";
        universityFilteredGMAT = "";
        universityFilteredIELTS = "";
        universityFilteredTOEFL = "";
        universityFilteredPTE = "";
    }


}
