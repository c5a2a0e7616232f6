/*
 * Shows one settings-style screen, chosen by the "OptionClicked" string extra. The extra is
 * compared against localized string resources, and fl_second_level is replaced with the fragment
 * that matches. Updates, video banner, quiz banner and post all reuse QuestionFragment and differ
 * only in the QUESTION_OR_EVENTS argument. The post option chooses that argument from the shared
 * FirebaseUtils.notificationPostDetails. The action bar's up button goes through onBackPressed,
 * which clears that shared value and finishes the activity.
 */
package com.torbefen.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.bookmark.BookmarkFragment
import com.torbefen.chat.ChatListFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.questionanswer.QuestionFragment
import com.torbefen.settings.AvailabilityFragment
import com.torbefen.settings.about.AboutFragment
import com.torbefen.settings.accountsettings.AccountSettingsFragment
import com.torbefen.settings.accountsettings.whenwhere.WhenWhereFragment
import com.torbefen.settings.feedback.FeedbackFragment
import com.torbefen.utils.AppConstants

class SecondLevelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_level)
        val openFragment = intent.extras?.getString("OptionClicked")
        // Without the extra, no fragment is added, and the screen stays empty apart from the
        // action bar.
        if (openFragment != null) openFragment(openFragment)
        findViewById<ImageView>(R.id.iv_reset).visibility = View.GONE
        val actionBar: ActionBar? = supportActionBar
        actionBar?.apply {
            // showing the back button in action bar
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Routing the up button through onBackPressed clears the notification post details the
            // same way the hardware back key does.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openFragment(openFragment: String) {
        // Matching uses getString, so the extra must equal the localized text of the same
        // resource, for example a caller passing getString(R.string.about).
        if (openFragment == getString(R.string.accountsettings)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, AccountSettingsFragment(), false, null)
        } else if (openFragment == getString(R.string.about)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, AboutFragment(), false, null)
        } else if (openFragment == getString(R.string.feedback)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, FeedbackFragment(), false, null)
        } else if (openFragment == getString(R.string.where_and_when)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, WhenWhereFragment(), false, null)
        } else if (openFragment == getString(R.string.change_country)) {
            // Change country opens the same WhenWhereFragment as where and when, with no arguments
            // to tell them apart.
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, WhenWhereFragment(), false, null)
        } else if (openFragment == getString(R.string.wishlist)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, BookmarkFragment(), false, null)
        } else if (openFragment == getString(R.string.my_availability)) {
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, AvailabilityFragment(), false, null)
        } else if (openFragment == getString(R.string.updates)) {
            // Updates, video banner and quiz banner all open QuestionFragment; the only difference
            // is the QUESTION_OR_EVENTS value put in its arguments.
            val bundle = Bundle()
            bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.NEWS)
            val questionFragment = QuestionFragment()
            questionFragment.arguments = bundle
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, questionFragment, false, null)
        } else if (openFragment == getString(R.string.video_banner_title)) {
            val bundle = Bundle()
            bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.VIDEO_BANNER)
            val questionFragment = QuestionFragment()
            questionFragment.arguments = bundle
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, questionFragment, false, null)
        } else if (openFragment == getString(R.string.quiz_banner_title)) {
            val bundle = Bundle()
            bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.QUIZ_BANNER)
            val questionFragment = QuestionFragment()
            questionFragment.arguments = bundle
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, questionFragment, false, null)
        } else if (openFragment == getString(R.string.chat)) {
            val chatList = ChatListFragment()
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, chatList, false, null)
        } else if (openFragment == getString(R.string.post) && FirebaseUtils.notificationPostDetails != null) {
            val bundle = Bundle()
            // The topics EVENTS, NEWS and SP_FEEDS pass through unchanged; any other topic,
            // including null, falls back to QUESTION.
            if (FirebaseUtils.notificationPostDetails?.topic == AppConstants.EVENTS) {
                bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.EVENTS)
            } else if (FirebaseUtils.notificationPostDetails?.topic == AppConstants.NEWS) {
                bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.NEWS)
            } else if (FirebaseUtils.notificationPostDetails?.topic == AppConstants.SP_FEEDS) {
                bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.SP_FEEDS)
            } else {
                bundle.putString(AppConstants.QUESTION_OR_EVENTS, AppConstants.QUESTION)
            }
            val questionFragment = QuestionFragment()
            questionFragment.arguments = bundle
            fragmentTransaction(R.id.fl_second_level, AppConstants.FragmentTransType.REPLACE_FRAGMENT, questionFragment, false, null)
        }
        // The raw option string becomes the title even when no branch matched.
        title = openFragment
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The shared post details are cleared after the default back handling, so a later post
        // notification cannot reopen stale data.
        FirebaseUtils.notificationPostDetails = null
        finish()
    }
}
