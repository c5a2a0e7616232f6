/*
 * Shows a swipeable sequence of stories passed in through the launching Intent, starting at the
 * chosen index, and logs a view event. StoriesPagerAdapter builds the page fragments.
 * changeOrCloseStory, showPreviousStory and addNewStory move the pager or leave the screen.
 * setToLastPostion records whether the last page is showing and decides whether advancing past the
 * end closes the activity.
 */
package com.torbefen.stories

import android.content.Intent
import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.UtilFunctions

import kotlinx.android.synthetic.main.activity_story_view.*

class StoryViewActivity : BaseActivity() {

    private var currentPosition: Int = 0
    var setToLastPostion: Boolean=false
    var storyAdapter: StoriesPagerAdapter?=null
    private var storiesList: ArrayList<AllStoriesResult> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_view)
        intent?.extras?.let {
            val getStories = it.getParcelableArrayList<AllStoriesResult>(AppConstants.PutExtraKeys.allStories)
            storiesList = getStories?: arrayListOf()
            currentPosition = it.getInt(AppConstants.PutExtraKeys.currentStory)
            // This check is needed because selecting item 0 while the pager is already at 0 fires
            // no onPageSelected. For example, a single story at index 0 sets the flag here.
            if(storiesList.size-1==currentPosition){
                setToLastPostion=true
            }
        }
        setAnalytics()
        storyAdapter = StoriesPagerAdapter(storiesList,supportFragmentManager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                setToLastPostion = position == storiesList.size - 1
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        viewPager.setClipToPadding(false);
        // ViewPager raises values below 1 to 1, so neighbouring pages are still preloaded.
        viewPager.offscreenPageLimit = 0;
        viewPager.adapter = storyAdapter
        storyAdapter?.notifyDataSetChanged()
        viewPager?.adapter = storyAdapter
        viewPager?.currentItem = currentPosition
    }

    fun changeOrCloseStory() {
        // With 3 stories at index 2, this test fails and the activity finishes. With an empty
        // list, neither branch runs because the flag stays false.
        if (viewPager.currentItem < storiesList.size - 1) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else if(setToLastPostion){
            finish()
        }
    }

    fun showPreviousStory() {
        if (viewPager.currentItem == 0) return
        viewPager.currentItem = viewPager.currentItem - 1
    }

    fun addNewStory() {
        if (UtilFunctions.isFreeServiceProvider(this)) return
        startActivity(Intent(this, AddStoryActivity::class.java))
        // Finishing removes the viewer from the back stack, so returning from AddStoryActivity
        // does not reopen it.
        finish()
    }

    private fun setAnalytics() {
        val bundle = Bundle()
        bundle.putString(
            AppConstants.FirEventKey.screenName,
            AppConstants.FirEventScreen.viewStoryScreen
        )
        // The user id is attached only when account info exists. The screen name is always sent.
        if (UtilFunctions.getUserPreferenceAccountInfo() != null) {
            bundle.putString(
                AppConstants.FirEventKey.userId,
                UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id
            )
        }
        FirebaseUtils.addFirebaseEvent(this, AppConstants.FirEventName.viewStoryCard, bundle)
    }

}
