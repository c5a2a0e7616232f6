/*
 * Shows one user's stories as a timed slideshow inside a story viewer activity, driven by a
 * StoriesProgressView whose listener callbacks (onNext, onPrev, onComplete) move the shared
 * counter index. Becoming visible runs initStory, which sets up the progress bars and the first
 * slide; each slide change goes through setImageFromUrl, which pauses playback until Picasso has
 * loaded the image and then resumes it. The isPlaying flag is written by visibility changes,
 * playPauseStory and onComplete, and decides whether a touch release resumes playback. Depending
 * on whether the story owner is the logged-in user, the screen offers delete and add-story, or
 * report, unfollow and chat, with the server calls run in coroutines.
 */
package com.torbefen.stories

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.ChattingActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.stories.storiesUtil.StoriesProgressView
import com.torbefen.utils.AppConstants
import de.hdodenhof.circleimageview.CircleImageView
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SingleStoryFragment : BaseFragment(), StoriesProgressView.StoriesListener {

    /**
     * Index of the slide being shown within singleUserStory.stories; reset to 0 by initStory and
     * moved by onNext and onPrev.
     */
    var counter = 0
    /**
     * True while playback should run; the touch listener only resumes on release when this is set,
     * so a dialog pause or a hidden page is not undone by a tap.
     */
    var isPlaying = false
    var position: Int = 0
    /**
     * Time of the last ACTION_DOWN, used on ACTION_UP to measure how long the press lasted.
     */
    var pressTime = 0L
    var singleUserStory: AllStoriesResult? = null
    private var storiesProgressView: StoriesProgressView? = null
    /**
     * Press length in milliseconds above which a release counts as a hold and not as a tap.
     */
    var limit = 500L

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_story_detail_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are optional; without the story key, singleUserStory stays null and the screen
        // shows nothing to play.
        if (arguments != null && arguments?.containsKey(AppConstants.PutExtraKeys.singleUserStory)!!) {
            singleUserStory = arguments?.getParcelable(AppConstants.PutExtraKeys.singleUserStory)
            position = arguments?.getInt(AppConstants.PutExtraKeys.positionKey, 0) ?: 0
        }
        setVectorIcon()
        requireView().findViewById<AppCompatImageView>(R.id.iv_cancel)?.setOnClickListener {
            activity?.finish()
        }

        // The reverse and skip areas carry both a click and a touch listener; a quick tap reaches
        // the click and changes slide, while a long hold is consumed by the touch listener and
        // only pauses.
        requireView().findViewById<View>(R.id.reverse)?.setOnClickListener {
            storiesProgressView?.reverse()
        }
        requireView().findViewById<View>(R.id.reverse)
            ?.setOnTouchListener(onTouchListener)

        requireView().findViewById<View>(R.id.skip)?.setOnClickListener {
            storiesProgressView?.skip()
        }
        requireView().findViewById<View>(R.id.skip)
            ?.setOnTouchListener(onTouchListener)

        // Missing user fields are sent to startChat as empty strings.
        requireView().findViewById<TextView>(R.id.btn_submit)?.setOnClickListener {
            val firstName = singleUserStory?.user?.first_name ?: ""
            val lastName = singleUserStory?.user?.last_name ?: ""
            val image_url = singleUserStory?.user?.image ?: ""
            val userId = singleUserStory?.user?._id ?: ""
            val role_type = singleUserStory?.user?.role_type ?: ""
            startChat("", firstName, lastName, image_url, userId, role_type, true)
        }
        requireView().findViewById<CircleImageView>(R.id.iv_user_image)?.setOnClickListener {
            UtilFunctions.getOtherUserAccountInfoAndOpenCard(activity as BaseActivity?, singleUserStory?.user?._id)
        }
        // Ownership decides which controls appear; if both ids are null they compare equal and the
        // story is treated as the user's own.
        val userId = singleUserStory?.user?._id
        val myId = getUserPreferenceAccountInfo()?.data?.user_id
        if (userId == myId) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_delete_report)
                ?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_delete) })
            requireView().findViewById<AppCompatImageView>(R.id.iv_delete_report)
                ?.setOnClickListener {
                    // Uses the slide index at the moment of the click, so delete targets the slide
                    // on screen.
                    showDeleteReportConfirmDialog(counter, 1)
                }
            requireView().findViewById<TextView>(R.id.btn_submit)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_unfollow)?.visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fb_add_story)?.show()
        } else {
            requireView().findViewById<TextView>(R.id.btn_submit)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_unfollow)?.visibility =
                View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.fb_add_story)?.hide()

            requireView().findViewById<AppCompatImageView>(R.id.iv_delete_report)
                ?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_report) })
            requireView().findViewById<AppCompatImageView>(R.id.iv_delete_report)
                ?.setOnClickListener {
                    showDeleteReportConfirmDialog(counter, 2)
                }
            requireView().findViewById<AppCompatImageView>(R.id.iv_unfollow)?.setOnClickListener {
                showDeleteReportConfirmDialog(counter, 3)
            }
        }
        // The add-story button is shown only for the owner, but the listener is set in both cases;
        // it does nothing unless the host is a StoryViewActivity.
        requireView().findViewById<FloatingActionButton>(R.id.fb_add_story)?.setOnClickListener {
            (activity as? StoryViewActivity)?.addNewStory()
        }
    }

    private fun setVectorIcon() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_cancel)
            ?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_clear) })
        requireView().findViewById<AppCompatImageView>(R.id.iv_unfollow)
            ?.setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_unfollow
                    )
                }
            )
        requireView().findViewById<FloatingActionButton>(R.id.fb_add_story)
            ?.setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_add_plus
                    )
                }
            )
    }

    // actionType: 1 = delete, 2 = report, 3 = unfollow
    private fun showDeleteReportConfirmDialog(currentPosition: Int, actionType: Int) {
        // Playback is paused while the dialog is up; both buttons queue a resume, so the slideshow
        // continues whichever is chosen.
        playPauseStory(false)
        val message = when (actionType) {
            1 -> R.string.are_you_sure_delete_story
            2 -> R.string.are_you_sure_report_story
            3 -> R.string.do_you_want_to_unfollow
            else -> R.string.are_you_sure_delete_story
        }
        // Any action type other than 1 to 3 uses the delete message but is sent to
        // deleteReportUnfollowStory, where it takes the unfollow branch.
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { mDialog, _ ->
                mDialog.dismiss()
                // The request runs asynchronously, so the resume queued next can fire before the
                // server replies.
                deleteReportUnfollowStory(currentPosition, actionType)
                playPauseStory(true)
            }
            .setNegativeButton(
                R.string.cancel
            ) { mDialog, _ ->
                playPauseStory(true)
                mDialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Starts playback from the first slide: sizes the progress bars from the story list (0 when it
     * is null), fixes each slide at 3000 ms and registers this fragment for the progress
     * callbacks. It is also called again after a delete, which rebuilds the bars for the shorter
     * list.
     */
    internal fun initStory() {
        val itemSize = if (singleUserStory?.stories != null) singleUserStory?.stories?.size!! else 0
        storiesProgressView = view?.findViewById(R.id.stories)
        storiesProgressView?.setStoriesCount(itemSize)
        storiesProgressView?.setStoryDuration(3000L)
        storiesProgressView?.setStoriesListener(this)
        // Always restarts at slide 0, so returning to this page or deleting a slide replays from
        // the beginning.
        counter = 0
        storiesProgressView?.startStories(counter) // <- start progress
        setImageFromUrl(counter)
        view?.findViewById<TextView>(R.id.tv_user_name)?.text =
            singleUserStory?.user?.first_name
        val imageLink = singleUserStory?.user?.image
        val userImageView = view?.findViewById<ImageView>(R.id.iv_user_image)!!
        // The uppercased first letter of the first name, or an empty string, is passed to
        // UtilFunctions.setImageOrCharacter together with the image link and both views.
        val firstLetter = singleUserStory?.user?.first_name?.toUpperCase()?.firstOrNull()?.toString() ?: ""
        val tvCharacter = view?.findViewById<TextView>(R.id.tv_character)!!
        UtilFunctions.setImageOrCharacter(imageLink, userImageView, firstLetter, tvCharacter, true)
    }

    // Pressing pauses the story; releasing resumes it and consumes the event if it was a long press
    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener =
        View.OnTouchListener { _, event ->
            when (event.action) {
                // Returning false lets the press continue to the click listener.
                MotionEvent.ACTION_DOWN -> {
                    pressTime = System.currentTimeMillis()
                    storiesProgressView?.pause()
                    return@OnTouchListener false
                }
                MotionEvent.ACTION_UP -> {
                    val now = System.currentTimeMillis()
                    if (isPlaying) {
                        storiesProgressView?.resume()
                    }
                    // Example: a 300 ms tap gives 500 < 300, false, so the click fires and the
                    // slide changes; an 800 ms hold gives true, the click is swallowed and the
                    // slide stays.
                    return@OnTouchListener limit < now - pressTime
                }
            }
            false
        }

    /**
     * Called by the progress view when a slide's time runs out or skip is used; moving past the
     * last slide is ignored by the bound check in setImageFromUrl.
     */
    override fun onNext() {
        ++counter
        setImageFromUrl(counter)
    }

    /**
     * On the first slide, going back hands control to the activity to show the previous user's
     * stories instead of moving the index below 0.
     */
    override fun onPrev() {
        if (counter - 1 < 0) {
            (activity as? StoryViewActivity)?.showPreviousStory()
            return
        }
        storiesProgressView?.resume()
        --counter
        setImageFromUrl(counter)
    }

    /**
     * Marks playback stopped before asking the activity to move to the next user or close.
     */
    override fun onComplete() {
        isPlaying = false
        (activity as? StoryViewActivity)?.changeOrCloseStory()
    }

    /**
     * Fills the caption and timestamp for the slide and loads its image; out-of-range indexes and
     * a null list do nothing, since the bound then falls back to 0.
     */
    private fun setImageFromUrl(position: Int) {
        if (position < singleUserStory?.stories?.size ?: 0) {
            changeTextOnStoryChange(position)
            view?.findViewById<TextView>(R.id.tv_story_time)?.text =
                UtilFunctions.getFormatedDateFromTimestamp(
                    singleUserStory?.stories?.get(position)?.created ?: 0L
                )
            // Pauses until the image arrives, so a slow download does not use up the slide's time;
            // playback resumes only from onSuccess.
            playPauseStory(false)
            val myImage = view?.findViewById<ImageView>(R.id.image)
            if (myImage != null) {
                // The image is looked up by counter, which onNext and onPrev have already set to
                // the same value as position.
                Picasso.get().load(singleUserStory?.stories?.get(counter)?.image_url)
                    .into(myImage, object : Callback {
                        override fun onSuccess() {
                            // The bound is checked again when loading finishes, because counter or
                            // the list can change while the image is still downloading.
                            if (singleUserStory?.stories?.size ?: 0 > counter) {
                                // Only unread slides of other users are reported as read; the
                                // owner's own views are never sent.
                                if (singleUserStory?.stories?.get(counter)?.story_read == false && singleUserStory?.user?._id != getUserPreferenceAccountInfo()?.data?.user_id) {
                                    readStory(
                                        singleUserStory?.stories?.get(counter)?._id
                                            ?: ""
                                    )
                                }
                            }
                            playPauseStory(true)
                        }

                        // On a failed load playback stays paused and the error is only printed.
                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                        }
                    }
                    )
            }
        }
    }

    /**
     * Shows the slide's text in a collapsed three-line view with a read-more toggle, or hides the
     * text area when the text is null or empty.
     */
    private fun changeTextOnStoryChange(position: Int) {
        if (singleUserStory?.stories?.get(position)?.text.isNullOrEmpty()) {
            view?.findViewById<ScrollView>(R.id.sv_content)?.visibility = View.GONE
        } else {
            view?.findViewById<ScrollView>(R.id.sv_content)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tv_description)?.maxLines = 3
            view?.findViewById<TextView>(R.id.tv_see_more_description)?.text = context?.resources?.getString(R.string.read_more)
            UtilFunctions.setTextViewHTML(view?.findViewById<TextView>(R.id.tv_description), singleUserStory?.stories?.get(position)?.text, context)
            // The line count is only known after layout, so the read-more link's visibility is
            // decided in a posted runnable.
            view?.findViewById<TextView>(R.id.tv_description)?.post {
                val tvSeeMore =
                    view?.findViewById<TextView>(R.id.tv_see_more_description)
                val lineCount = view?.findViewById<TextView>(R.id.tv_description)?.lineCount
                if (lineCount!! > 3) {
                    tvSeeMore?.visibility = View.VISIBLE
                } else {
                    tvSeeMore?.visibility = View.GONE
                }
            }
            // This listener is set again on every slide change and replaces the previous one.
            view?.findViewById<TextView>(R.id.tv_see_more_description)?.setOnClickListener {
                val tvText =
                    view?.findViewById<TextView>(R.id.tv_see_more_description)?.text
                val readMoreText = context?.resources?.getString(R.string.read_more)
                // The current label decides the direction: expanding shows all lines and pauses
                // playback so the text can be read, collapsing goes back to three lines and
                // resumes.
                if (tvText == readMoreText) {
                    view?.findViewById<TextView>(R.id.tv_description)?.maxLines = Integer.MAX_VALUE
                    view?.findViewById<TextView>(R.id.tv_see_more_description)?.text =
                        context?.resources?.getString(R.string.read_less)
                    playPauseStory(false)
                } else {
                    view?.findViewById<TextView>(R.id.tv_description)?.maxLines = 3
                    view?.findViewById<TextView>(R.id.tv_see_more_description)?.text =
                        context?.resources?.getString(R.string.read_more)
                    playPauseStory(true)
                }
            }
        }
    }

    /**
     * Called by the pager when this page becomes shown or hidden; the reaction runs 100 ms later
     * on a Handler.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Handler().postDelayed({
            // A shown page always restarts from its first slide through initStory.
            if (isVisibleToUser) {
                isPlaying = true
                initStory()
            } else {
                // The progress view is paused and destroyed only if it was playing; initStory sets
                // it up again when the page is shown next.
                if (isPlaying) {
                    isPlaying = false
                    storiesProgressView?.pause()
                    storiesProgressView?.destroy()
                }
            }
        }, 100)
    }

    /**
     * Changes playback 500 ms later; calls run in the order they were posted, so a later call
     * overrides an earlier one once both have run.
     */
    fun playPauseStory(needToPlay: Boolean) {
        Handler().postDelayed({
            if (needToPlay) {
                isPlaying = true
                storiesProgressView?.resume()
            } else {
                isPlaying = false
                storiesProgressView?.pause()
            }
        }, 500)
    }

    /**
     * Opens a chat with the story owner unless the viewer is a guest or demo account (a login
     * popup is shown), is the owner, or has incomplete account details.
     */
    private fun startChat(
        email: String,
        firstName: String,
        lastName: String,
        userImage: String,
        userId: String,
        role_type: String,
        isPremiumUser: Boolean
    ) {
        if(UtilFunctions.isGuestOrDemoAccount()){
            FirebaseUtils.showLoginPopup(context as Activity?)
            return
        }
        val myId = UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id
        if (userId == myId) {
            return
        }
        if (!UtilFunctions.checkCompleteAccountInformation(context)) {
            return
        }

        // The other user's profile is written through FirebaseUtils.addUserIfNotExist with status
        // 0 before the chat screen opens, keyed by their id.
        val map: HashMap<String, Any?> = HashMap()
        map[FirebaseUtils.Fir_email] = email
        map[FirebaseUtils.Fir_firstName] = firstName
        map[FirebaseUtils.Fir_lastName] = lastName
        map[FirebaseUtils.Fir_profileImg] = userImage
        map[FirebaseUtils.Fir_status] = 0
        map[FirebaseUtils.Fir_userId] = userId
        FirebaseUtils.addUserIfNotExist(userId, map)
        val intent = Intent(context, ChattingActivity::class.java)
        // ChattingActivity gets the other user's id as the sender id, with the from-notification
        // flag false.
        intent.putExtra(FirebaseUtils.Fir_senderID, userId)
        intent.putExtra(FirebaseUtils.Fir_fromNotification, false)
        activity?.startActivity(intent)
    }

    /**
     * Sends the delete, report or unfollow request for the chosen action with the stored token. A
     * progress dialog is shown first and hidden on both the success and the failure path.
     */
    private fun deleteReportUnfollowStory(currentPosition: Int, actionType: Int) {
        val apiInterface = ApiHandler.getApiService()
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            // Each branch only builds the request; nothing is awaited until the try block, so all
            // three share the same response handling.
            val request = when (actionType) {
                1 -> {
                    apiInterface.deleteStory(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        singleUserStory?.stories?.get(currentPosition)?._id
                    )
                }
                2 -> {
                    val reportStoryModel = ReportStoryModel()
                    reportStoryModel.story_id = singleUserStory?.stories?.get(currentPosition)?._id
                    // Reports are sent with an empty reason.
                    reportStoryModel.reason = ""
                    apiInterface.reportStory(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        reportStoryModel
                    )
                }
                else -> {
                    val followModel = FollowUnfollowUserModel()
                    followModel.user_id = singleUserStory?.user?._id
                    apiInterface.unfollowUser(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        followModel
                    )
                }
            }
            try {
                val response = request.await()
                setProgressDialogHide()
                // The server message is shown whether or not the call succeeded.
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                // Only a successful delete changes local state; report and unfollow leave the
                // slides as they are.
                if (response.code == 200 && response.status) {
                    if (actionType == 1) {
                        // Example: deleting slide 1 of 3 leaves 2 slides, so initStory restarts at
                        // slide 0 with two bars; deleting the only slide leaves 0 and the activity
                        // moves on or closes.
                        singleUserStory?.stories?.removeAt(currentPosition)
                        if (singleUserStory?.stories?.size != 0) {
                            initStory()
                        }else{
                            (activity as? StoryViewActivity)?.changeOrCloseStory()
                        }
                    }
                }
            } catch (e: Throwable) {
                // Network and HTTP errors are printed and otherwise ignored, so the slides stay
                // unchanged.
                setProgressDialogHide()
                e.printStackTrace()
            }
        }
    }

    /**
     * Marks a single story as read on the server, sending its id as a one-item list.
     */
    private fun readStory(storyId: String) {
        val apiInterface = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                apiInterface.readStoryAsync(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    ReadStory(arrayListOf(storyId))
                )
            // The response is not used further; any failure is only printed, so the story can be
            // reported again on a later view.
            try {
                val response = request.await()
            } catch (e: HttpException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
