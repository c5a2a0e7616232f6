/*
 * Shows one feed of posts as an expandable list, where each post is a group and its comments are
 * the children. The QUESTION_OR_EVENTS argument chooses the feed: questions, events, news,
 * service-provider feeds, video banners or quiz banners. initView sets the title, topic id and
 * empty-state image for that kind, then setData does one of three things: shows the single post in
 * FirebaseUtils.notificationPostDetails, reuses the shared per-kind list held in FirebaseUtils, or
 * requests a first page of ten. Pull-to-refresh, a successful return from AskQuestionActivity and
 * a topic choice each clear the shared list and the adapter before calling setData again.
 * ExpandableFaqsListAdapter draws the rows and turns taps on like, bookmark, delete, report and
 * send into Main-thread coroutines that call the package's top-level functions of the same names.
 */
package com.torbefen.questionanswer

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.torbefen.R
import com.torbefen.activities.WebViewActivity
import com.torbefen.base.BaseActivity
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.loginsignup.login.LoginRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.InternalLinkMovementMethod
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.SquareImageView
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Hosts one feed. It is also the listener for the topic picker opened from the activity's search
 * bar, whose choice comes back in onFinishSelectionItem.
 */
class QuestionFragment : BaseFragment(), BasicDialogFragment.DropdownDialogListener {

    /**
     * Guards paging. While true, scrolling requests no further page. In this class it is only ever
     * set to true, just before a page request.
     */
    var isLoading = false
    /**
     * Request code for AskQuestionActivity. onActivityResult reloads the feed only when this code
     * comes back with RESULT_OK.
     */
    private var ASKQUESTIONCODE = 1
    /**
     * The posts currently shown. When it is taken from a FirebaseUtils list, it is that same list
     * object, not a copy. Its size decides whether another page may be loaded and gives the offset
     * of that page.
     */
    var questionOrEventList: ArrayList<QuestionDetails>? = null
    /**
     * Null means the next setAdapter or setData call builds a new adapter. Otherwise setAdapter
     * only notifies the existing one.
     */
    var adapter: ExpandableFaqsListAdapter? = null
    /**
     * Topic id for the current view. It is the kind constant for most feeds, SELF_EVENTS for a
     * service provider's own events or feeds, and a topic from FirebaseUtils.allTopics for
     * questions.
     */
    internal var selectedTopicId = ""
    private var selectedTopicText = ""
    /**
     * Feed kind read from the arguments. It stays "" when the argument is missing, and "" falls
     * into the question branch of every when and if chain below.
     */
    var questionsOrEvents = ""
    /**
     * Set only when a service provider opens EVENTS or SP_FEEDS. It keeps the real kind, because
     * selectedTopicId is switched to SELF_EVENTS in those cases.
     */
    var questionType = ""
    /**
     * Loaded once in initView. It is shown after a post is added successfully, but only if it has
     * finished loading by then.
     */
    var rewardedAd: RewardedAd? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_questions, container, false)
    }

    /**
     * The drawable is set before initView, which may show or hide the same button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVectorIcon()
        initView()
    }

    private fun setVectorIcon() {
        view?.findViewById<FloatingActionButton>(R.id.fb_add)?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_add_plus) })
    }

    /**
     * Configures the whole screen in a fixed order: read the kind, set the labels and topic for
     * that kind, start loading, then wire the search bar, paging, the add button and
     * pull-to-refresh.
     */
    private fun initView() {
        // The default "" is used only when the key exists with a null value. A missing key leaves
        // the field at its initial "".
        if (arguments != null && arguments!!.containsKey(AppConstants.QUESTION_OR_EVENTS)) {
            val questionsOrEvents = arguments!!.getString(AppConstants.QUESTION_OR_EVENTS, "")
            this.questionsOrEvents = questionsOrEvents
        }

        // Created before any request so that it has time to load before onActivityResult checks
        // isLoaded.
        rewardedAd = activity?.let { UtilFunctions.createAndLoadRewardedAd(it) }

        // Events use their own empty-state image and subtitle. A service provider sees only the
        // events they posted, and the subtitle is hidden.
        if (questionsOrEvents == AppConstants.EVENTS) {
            selectedTopicId = AppConstants.EVENTS
            selectedTopicText = resources.getString(R.string.events)
            view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.text = resources.getString(R.string.events_description)
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_events)
            if (UtilFunctions.isServiceProvider()) {
                selectedTopicId = AppConstants.SELF_EVENTS
                questionType = AppConstants.EVENTS
                selectedTopicText = resources.getString(R.string.events_posted_by_you)
                view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.visibility = View.GONE
            }
        } else if (questionsOrEvents == AppConstants.NEWS) {
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_posts)
            view?.findViewById<TextView>(R.id.tv_title_questions)?.visibility = View.GONE
            selectedTopicId = AppConstants.NEWS
            selectedTopicText = resources.getString(R.string.updates)
            view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.text = resources.getString(R.string.news_description)
        } else if (questionsOrEvents == AppConstants.SP_FEEDS) {
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_posts)
            selectedTopicId = AppConstants.SP_FEEDS
            selectedTopicText = resources.getString(R.string.feeds)
            view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.text = resources.getString(R.string.news_description)
            if (UtilFunctions.isServiceProvider()) {
                selectedTopicId = AppConstants.SELF_EVENTS
                questionType = AppConstants.SP_FEEDS
                selectedTopicText = resources.getString(R.string.feeds_posted_by_you)
                view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.visibility = View.GONE
            }
        } else if (questionsOrEvents == AppConstants.VIDEO_BANNER) {
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_posts)
            view?.findViewById<TextView>(R.id.tv_title_questions)?.visibility = View.GONE
            selectedTopicId = AppConstants.VIDEO_BANNER
            selectedTopicText = resources.getString(R.string.video_banner_title)
            view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.text = resources.getString(R.string.video_banner_description)
        } else if (questionsOrEvents == AppConstants.QUIZ_BANNER) {
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_posts)
            view?.findViewById<TextView>(R.id.tv_title_questions)?.visibility = View.GONE
            selectedTopicId = AppConstants.QUIZ_BANNER
            selectedTopicText = resources.getString(R.string.quiz_banner_title)
            view?.findViewById<TextView>(R.id.tv_sub_title_questions)?.text = resources.getString(R.string.quiz_banner_description)
        } else {
            view?.findViewById<AppCompatImageView>(R.id.iv_no_data)?.setImageResource(R.drawable.ic_no_posts)
            if (!FirebaseUtils.selectedTopic.isNullOrEmpty() && !FirebaseUtils.allTopics.isNullOrEmpty()) {
                try {
                    selectedTopicText = FirebaseUtils.allTopics[Integer.parseInt(FirebaseUtils.selectedTopic)].topic_name
                    selectedTopicId = FirebaseUtils.allTopics[Integer.parseInt(FirebaseUtils.selectedTopic)].topic
                } catch (exception: NumberFormatException) {

                }
            }
        }

        // With no topic text, the title falls back to the "all posts" string.
        if (!selectedTopicText.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.tv_title_questions)?.text = selectedTopicText
        } else {
            view?.findViewById<TextView>(R.id.tv_title_questions)?.text = resources.getString(R.string.all_posts)
        }

        // Guests first log in with the shared guest account, then load the per-type lists.
        if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
            getGuestQuestions()
        } else {
            setData()
        }

        // The search bar is in the activity's layout, not the fragment's, so it is looked up
        // through the activity. Guests get the login popup instead of the picker.
        activity?.findViewById<View>(R.id.ll_edt_search)?.setOnClickListener {
            if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                FirebaseUtils.showLoginPopup(activity)
                return@setOnClickListener
            }

            // The picker gets the current topic name as its selection, plus every topic name in
            // allTopics order.
            val fragmentData = UtilFunctions.getFragmentBundles(AppConstants.OPTION_TOPIC, selectedTopicText, false, false)
            fragmentData.putStringArrayList(AppConstants.ALLITEMSLIST, getListToPass(true))
            val dropDownDialog = BasicDialogFragment()
            dropDownDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dropDownDialog.arguments = fragmentData
            // The target fragment is what lets the dialog deliver its choice to this fragment's
            // onFinishSelectionItem.
            dropDownDialog.setTargetFragment(this, 0)
            dropDownDialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        // Only onScroll acts. Paging is driven by the position of the last visible row, not by
        // changes in scroll state.
        view?.findViewById<ExpandableListView>(R.id.el_questions)?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {
            }

            override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {
                val visibleChildCount = view?.findViewById<ExpandableListView>(R.id.el_questions)?.childCount
                val total = view?.findViewById<ExpandableListView>(R.id.el_questions)?.checkedItemCount
                val firstVisibleItem = view?.findViewById<ExpandableListView>(R.id.el_questions)?.firstVisiblePosition
                // A next page is requested only when at least 10 posts are loaded and the last
                // visible row belongs to the last loaded post. For example, with 20 loaded, a last
                // visible row in post 19 (counting from 0) asks for 10 more from offset 20.
                if (!isLoading && questionOrEventList != null && (questionOrEventList?.size!! >= 10) && ExpandableListView.getPackedPositionGroup(view?.findViewById<ExpandableListView>(R.id.el_questions)?.getExpandableListPosition(firstVisibleItem!! + visibleChildCount!! - 1) ?: 0L) + 1 >= questionOrEventList?.size!!) {
                    // The offset is the number of posts already loaded, so each new page continues
                    // after the last one and isLoading blocks duplicates while the request runs.
                    isLoading = true
                    getQuestionsWithComment(10, questionOrEventList?.size!!)
                    // The ads dialog is opened with every page request, not only once.
                    UtilFunctions.openAdsDialog(context)
                }
            }
        }
        )
        // The add button appears only when the user type matches the feed kind: students,
        // permanent users and workers for questions, service providers for events and feeds, and
        // admins or premium service providers for news. Every other case hides it.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker() && questionsOrEvents == AppConstants.QUESTION) {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.show()
        } else if (UtilFunctions.isServiceProvider() && questionsOrEvents == AppConstants.EVENTS) {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.show()
        } else if (questionsOrEvents == AppConstants.NEWS && (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_ADMIN, true)
                        || UtilFunctions.isPremiumServiceProvider(activity))) {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.show()
        } else if (questionsOrEvents == AppConstants.SP_FEEDS && UtilFunctions.isServiceProvider()) {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.show()
        } else {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.hide()
        }


        // Admins get the button in every feed, whatever the chain above decided.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_ADMIN, true)) {
            view?.findViewById<FloatingActionButton>(R.id.fb_add)?.show()
        }

        // Guest and demo accounts get the login popup. Everyone else opens AskQuestionActivity
        // with the feed kind, so the new post is filed under this kind.
        view?.findViewById<FloatingActionButton>(R.id.fb_add)?.setOnClickListener {
            if (UtilFunctions.isGuestOrDemoAccount()) {
                FirebaseUtils.showLoginPopup(activity)
            } else {
                if (questionsOrEvents == AppConstants.SP_FEEDS) {
                    // For feeds, a service provider without premium goes to
                    // UtilFunctions.isPremiumUser with both flags true and the composer is not
                    // opened.
                    if (!UtilFunctions.isPremiumServiceProvider(activity))
                        UtilFunctions.isPremiumUser(activity, true, true)
                    else {
                        val intent = Intent(context, AskQuestionActivity::class.java)
                        intent.putExtra(AppConstants.QUESTION_OR_EVENTS, questionsOrEvents)
                        startActivityForResult(intent, ASKQUESTIONCODE)
                    }
                } else {
                    val intent = Intent(context, AskQuestionActivity::class.java)
                    intent.putExtra(AppConstants.QUESTION_OR_EVENTS, questionsOrEvents)
                    startActivityForResult(intent, ASKQUESTIONCODE)
                }
            }
        }

        // Pull-to-refresh drops the adapter and the shared feed, events, news and question lists,
        // so setData fetches page one again. The video and quiz lists are not cleared, so those
        // feeds redisplay their cached list.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container_question)?.setOnRefreshListener {
            questionOrEventList = null
            adapter = null
            FirebaseUtils.feedListGlobal = null
            FirebaseUtils.eventsListGlobal = null
            FirebaseUtils.newsListGlobal = null
            FirebaseUtils.questionsListGlobal = null
            setData()
            // The spinner is stopped at once, because setData only starts the request; the
            // progress dialog shows loading from here on.
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container_question)!!.isRefreshing)
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container_question)?.isRefreshing = false
        }

    }

    /**
     * Chooses what to display. A pending notification post wins over everything else; otherwise
     * the shared list for this kind is reused, or the first ten posts are requested when it is
     * null or empty.
     */
    internal fun setData() {
        if (FirebaseUtils.notificationPostDetails != null) {
            // A fresh one-item list is built, so the shared per-kind lists are left untouched.
            questionOrEventList = ArrayList()
            questionOrEventList?.add(FirebaseUtils.notificationPostDetails!!)
            adapter = ExpandableFaqsListAdapter(context, activity, questionOrEventList, this, questionsOrEvents)
            adapter!!.notifyDataSetChanged()
            view?.findViewById<ExpandableListView>(R.id.el_questions)?.setAdapter(adapter)
            setDataView(true)
            // While a single notification post is shown, pull-to-refresh only stops the spinner.
            // This replaces the reload listener set in initView.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container_question)?.setOnRefreshListener {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container_question)?.isRefreshing = false
            }
            // The title is hidden because one post is shown, not a topic.
            view?.findViewById<TextView>(R.id.tv_title_questions)?.visibility = View.GONE
        } else {
            // The same mapping from kind to shared list is used in setAdapter and
            // onActivityResult. A new kind must be added in all three places.
            questionOrEventList = when (questionsOrEvents) {
                AppConstants.EVENTS -> FirebaseUtils.eventsListGlobal
                AppConstants.NEWS -> FirebaseUtils.newsListGlobal
                AppConstants.VIDEO_BANNER -> FirebaseUtils.videoListGlobal
                AppConstants.QUIZ_BANNER -> FirebaseUtils.quizListGlobal
                AppConstants.SP_FEEDS -> FirebaseUtils.feedListGlobal
                else -> FirebaseUtils.questionsListGlobal
            }

            if (questionOrEventList == null || questionOrEventList.isNullOrEmpty()) {
                // A request for count 10 at offset 0. Nothing is drawn here; the adapter is built
                // later by setAdapter.
                getQuestionsWithComment(10, 0)
            } else {
                setAdapter()
            }
        }
    }

    /**
     * With true, it returns every topic name in allTopics order, or an empty list while topics
     * have not loaded. Elsewhere FirebaseUtils.selectedTopic is parsed as an index into that same
     * allTopics list.
     */
    private fun getListToPass(isTopic: Boolean): ArrayList<String> {
        val allTopics = ArrayList<String>()
        if (isTopic) {
            if (FirebaseUtils.allTopics != null)
                for (details in FirebaseUtils.allTopics!!) {
                    allTopics.add(details.topic_name)
                }
        } else {
            // The false branch returns four fixed audience labels from string resources.
            allTopics.add(resources.getString(R.string.show_all))
            allTopics.add(resources.getString(R.string.service_experts))
            allTopics.add(resources.getString(R.string.senior_buddies_local_mentors))
            allTopics.add(resources.getString(R.string.fellow_aspirants))
        }
        return allTopics
    }

    /**
     * Shows either the list or the empty-state layout, never both.
     */
    private fun setDataView(isData: Boolean) {
        if (isData) {
            view?.findViewById<ExpandableListView>(R.id.el_questions)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.empty_view_ques)?.visibility = View.GONE
        } else {
            view?.findViewById<ExpandableListView>(R.id.el_questions)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.empty_view_ques)?.visibility = View.VISIBLE
        }
    }

    /**
     * Rereads the shared list for this kind, so it reflects whatever was stored there since
     * setData ran.
     */
    internal fun setAdapter() {
        questionOrEventList = when (questionsOrEvents) {
            AppConstants.EVENTS -> FirebaseUtils.eventsListGlobal
            AppConstants.NEWS -> FirebaseUtils.newsListGlobal
            AppConstants.VIDEO_BANNER -> FirebaseUtils.videoListGlobal
            AppConstants.QUIZ_BANNER -> FirebaseUtils.quizListGlobal
            AppConstants.SP_FEEDS -> FirebaseUtils.feedListGlobal
            else -> FirebaseUtils.questionsListGlobal
        }
        // A null or empty list is replaced by a new empty list, so the adapter is never given null
        // from here, and the empty view is shown.
        if (questionOrEventList == null || questionOrEventList.isNullOrEmpty()) {
            questionOrEventList = ArrayList()
            setDataView(false)
        } else
            setDataView(true)
        // A new adapter is attached only when none exists. An existing adapter is only notified,
        // and it keeps reading the list it was built with.
        if (adapter == null) {
            adapter = ExpandableFaqsListAdapter(context, activity, questionOrEventList, this, questionsOrEvents)
            adapter!!.notifyDataSetChanged()
            view?.findViewById<ExpandableListView>(R.id.el_questions)?.setAdapter(adapter)
        } else
            adapter!!.notifyDataSetChanged()
    }

    /**
     * Shows the progress dialog, then runs the suspending loader on the main thread with the page
     * size and offset. Both may be null by type, although every call in this file passes numbers.
     */
    private fun getQuestionsWithComment(count: Int?, offset: Int?) {
        val api_service = ApiHandler.getApiService()
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            loadQuestionsWithComment(api_service, count, offset)
        }
    }

    /**
     * Shows the progress dialog and loads the topic list on the main thread.
     */
    internal fun getTopics() {
        val api_service = ApiHandler.getApiService()
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            loadTopics(api_service)
        }
    }

    /**
     * Builds a login request from the two guest constants and passes this fragment along. Unlike
     * the other two loaders, it shows no progress dialog first.
     */
    private fun getGuestQuestions() {
        val requestModal = LoginRequestModel(AppConstants.GuestUserAndTerm.GUESTID_P, AppConstants.GuestUserAndTerm.GUESTID)
        val api_service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            com.torbefen.questionanswer.getGuestQuestions(api_service, requestModal, this@QuestionFragment)
        }
    }

    /**
     * Topics are requested on every resume until FirebaseUtils.allTopics is non-null, so a failed
     * load is retried the next time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        if (FirebaseUtils.allTopics == null) {
            getTopics()
        }
    }

    /**
     * Any other result code, or any other request code, leaves the feed unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ASKQUESTIONCODE -> {
                    data?.getStringExtra("result")

                    // Only the shared list for the current kind is cleared. setData then finds it
                    // null and requests page one, unless a notification post is pending.
                    when (questionsOrEvents) {
                        AppConstants.EVENTS -> FirebaseUtils.eventsListGlobal = null
                        AppConstants.NEWS -> FirebaseUtils.newsListGlobal = null
                        AppConstants.VIDEO_BANNER -> FirebaseUtils.videoListGlobal = null
                        AppConstants.QUIZ_BANNER -> FirebaseUtils.quizListGlobal = null
                        AppConstants.SP_FEEDS -> FirebaseUtils.feedListGlobal = null
                        else -> FirebaseUtils.questionsListGlobal = null
                    }
                    adapter = null
                    setData()

                    // The ad shows only when it has loaded and the FirebaseUtils.isNeedToShowAds
                    // flag is the exact string "Y". Showing it is a side effect of adding a post.
                    if (rewardedAd != null && rewardedAd!!.isLoaded && FirebaseUtils.isNeedToShowAds == "Y")
                        rewardedAd?.show(activity, null)
                }
            }
        }
    }

    /**
     * Handles the topic picker. An empty selection changes nothing. The entries are joined with
     * commas, values into the title and keys into FirebaseUtils.selectedTopic.
     */
    override fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?) {
        if (clickedItem == AppConstants.OPTION_TOPIC) {
            if (selectedItemSet.size > 0) {
                var topics = ""
                var selctedTopic = ""
                // HashMap iteration order is unspecified, so when several topics are chosen, the
                // order of the joined names is not fixed.
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    topics = topics + value + ","
                    selctedTopic = selctedTopic + key + ","
                }

                // Removes the trailing comma. It cannot go out of range because the size check
                // guarantees at least one entry. For example, one entry gives "Jobs," and then
                // "Jobs".
                selectedTopicText = topics.substring(0, topics.length - 1)
                view?.findViewById<TextView>(R.id.tv_title_questions)?.text = selectedTopicText
                try {
                    // Only a single key parses as an index. With two or more keys, parseInt
                    // throws, the catch ends the method, and the title shows the new names while
                    // the list is not reloaded.
                    FirebaseUtils.selectedTopic = selctedTopic.substring(0, selctedTopic.length - 1)
                    selectedTopicId = FirebaseUtils.allTopics[Integer.parseInt(FirebaseUtils.selectedTopic)].topic
                    // Only the question list is dropped, because topics apply to questions. The
                    // adapter is reset so the reload builds a new one.
                    FirebaseUtils.questionsListGlobal = null
                    adapter = null
                    setData()
                } catch (e: NumberFormatException) {

                }
            }
        }
    }

    /**
     * Adapter for the expandable list. Group rows are posts from listQuest, and child rows are
     * that post's comments. A post with no comments still gets one child row, which holds the
     * comment box. The fragment reference is used only to hide its progress dialog after each
     * action.
     */
    class ExpandableFaqsListAdapter(var _context: Context?, var activity: Activity?, _listDataHeader: ArrayList<QuestionDetails>?, var fragment: QuestionFragment?, var questionEvent: String) : BaseExpandableListAdapter() {
        /**
         * Holds the list passed in, not a copy, so changes made through the adapter also change
         * the fragment's list and, where they are the same object, the shared FirebaseUtils list.
         */
        var listQuest: ArrayList<QuestionDetails>? = null
        val questionOrEvent: String

        init {
            this.listQuest = _listDataHeader
            this.questionOrEvent = questionEvent
        }

        /**
         * Returns null when the post has no comments, which getChildView draws as the comment box
         * alone.
         */
        override fun getChild(groupPosition: Int, childPosititon: Int): UserComments? {
            var details: UserComments? = null
            if (listQuest?.get(groupPosition)?.comments != null && listQuest?.get(groupPosition)?.comments!!.isNotEmpty() && listQuest?.get(groupPosition)?.comments?.size ?: 0 > 0) {
                // newest comments first
                listQuest?.get(groupPosition)?.comments?.sortByDescending { it.activity_time }
                // Positions count from the newest comment, because the sort above reorders the
                // list in place on every call. Comment positions later passed to delete and like
                // use this order.
                details = listQuest?.get(groupPosition)?.comments?.get(childPosititon)
            }
            return details
        }

        /**
         * Ids are plain positions. hasStableIds returning false matches this, since positions
         * shift when items are removed.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Draws one comment, or the comment box for an empty post. Rows are recycled, so every
         * visibility, icon, text and listener is set on each bind rather than only at inflation.
         */
        override fun getChildView(groupPosition: Int, childPositio: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

            var view = convertView
            val comments = getChild(groupPosition, childPositio)
            if (view == null) {
                val infalInflater = _context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated with no parent, so layout params from the root of the layout file are
                // not applied.
                view = infalInflater.inflate(R.layout.comments_adapter, null)
            }
            // Icons are loaded through ContextCompat on each bind, so recycled rows always start
            // from the default images.
            view?.findViewById<ImageView>(R.id.iv_send_cmt)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_send_vector) })
            view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_clear) })
            view?.findViewById<ImageView>(R.id.iv_like_c)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_thumb_up) })
            val edt_comment_post = view?.findViewById<EditText>(R.id.edt_comment_post)
            // The tag joins the digits of the two positions. For example, group 1 and child 2 give
            // the tag 12.
            edt_comment_post?.tag = Integer.parseInt("$groupPosition$childPositio")
            // The text is read when the button is tapped, not at bind time. Empty text does
            // nothing.
            view?.findViewById<ImageView>(R.id.iv_send_cmt)?.setOnClickListener {
                val comment = view!!.findViewById<EditText>(R.id.edt_comment_post).text
                if (comment != null && comment.isNotEmpty()) {
                    // Until the forum terms have been agreed (the stored value is 0), tapping send
                    // opens the terms dialog and nothing is posted. The text stays in the field.
                    if ((SharedPrefsUtils.getIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FORUM, 0) == 0))
                        UtilFunctions.openTermDialogForum(_context)
                    else {
                        val questionId = listQuest?.get(groupPosition)?.question_id
                        postComment(questionId, view!!.findViewById<EditText>(R.id.edt_comment_post).text.toString().trim(), groupPosition)
                        view!!.findViewById<EditText>(R.id.edt_comment_post).setText("")
                    }
                }
            }
            // With no comments, the row shows only the post box and the trailing spacer, which
            // closes off the group.
            if (comments == null) {
                view?.findViewById<RelativeLayout>(R.id.rl_post)?.visibility = View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.rl_comment)?.visibility = View.GONE
                view?.findViewById<View>(R.id.view_space_child)?.visibility = View.VISIBLE
            } else {
                // The first comment row also carries the post box above it, so the box appears
                // once per expanded post.
                if (childPositio == 0) {
                    view?.findViewById<RelativeLayout>(R.id.rl_post)?.visibility = View.VISIBLE
                    view?.findViewById<RelativeLayout>(R.id.rl_comment)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<RelativeLayout>(R.id.rl_post)?.visibility = View.GONE
                    view?.findViewById<RelativeLayout>(R.id.rl_comment)?.visibility = View.VISIBLE
                }
                val questionDetails = listQuest?.get(groupPosition)
                // This is the index of the last comment, for example 3 for four comments. It is 0
                // when comments is null.
                val commentsSize = if (questionDetails != null && questionDetails.comments != null) questionDetails.comments?.size?.minus(1) else 0
                // The last comment gets the spacer and a bottom-rounded background to close the
                // card. The other comments get a flat colour.
                if (childPositio == commentsSize) {
                    view?.findViewById<View>(R.id.view_space_child)?.visibility = View.VISIBLE
                    view?.findViewById<CardView>(R.id.card_view_cmt)?.setBackgroundResource(R.drawable.background_bottom_radious)
                } else {
                    view?.findViewById<View>(R.id.view_space_child)?.visibility = View.GONE
                    _context?.resources?.getColor(R.color.gradient_light)?.let {
                        view?.findViewById<CardView>(R.id.card_view_cmt)?.setBackgroundColor(it)
                    }
                }
                setTextViewHTML(view?.findViewById(R.id.tv_description), comments.comment, _context)
                // The name is the first name plus the first letter of the last name. For example,
                // "Ana" and "Lopez" give "Ana L". A null or empty last name leaves the first name
                // alone.
                var commenterName = comments.first_name
                if (!comments.last_name.isNullOrEmpty())
                    commenterName = comments.first_name + " " + comments.last_name?.first()
                view?.findViewById<TextView>(R.id.tv_user_name_comment)?.text = commenterName
                view?.findViewById<TextView>(R.id.tv_date_comment)?.text = UtilFunctions.getFormatedDateFromTimestamp(comments.activity_time)
                // Comment dates are hidden in the question feed only.
                if (questionEvent == AppConstants.QUESTION)
                    view?.findViewById<TextView>(R.id.tv_date_comment)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.tv_user_type_comment)?.text = UtilFunctions.getRoleType(comments.role_type, _context)

                // lineCount is only known after layout, so the check is posted to run once the
                // text has been measured. More than 3 lines reveals the toggle. A reused row starts
                // collapsed, as its label says.
                view?.findViewById<TextView>(R.id.tv_description)?.maxLines = 3
                view?.findViewById<TextView>(R.id.tv_see_more_cmt)?.text = _context?.resources?.getString(R.string.read_more)
                view?.findViewById<TextView>(R.id.tv_description)?.post {
                    if (view!!.findViewById<TextView>(R.id.tv_description).lineCount > 3) {
                        view!!.findViewById<TextView>(R.id.tv_see_more_cmt).visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_see_more_cmt).visibility = View.GONE
                    }
                }
                // The toggle decides its state by comparing its own label with the read_more
                // string, so label and maxLines must always change together.
                view?.findViewById<TextView>(R.id.tv_see_more_cmt)?.setOnClickListener {
                    if (view!!.findViewById<TextView>(R.id.tv_see_more_cmt).text == _context?.resources?.getString(R.string.read_more)) {
                        view!!.findViewById<TextView>(R.id.tv_description).maxLines = Integer.MAX_VALUE
                        view!!.findViewById<TextView>(R.id.tv_see_more_cmt).text = _context?.resources?.getString(R.string.read_less)
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_description).maxLines = 3
                        view!!.findViewById<TextView>(R.id.tv_see_more_cmt).text = _context?.resources?.getString(R.string.read_more)
                    }
                }
                // Delete, report and like controls need a signed-in, non-guest, non-demo account
                // with stored account info. Otherwise the delete icon is hidden.
                if (!UtilFunctions.isGuestOrDemoAccount() && UtilFunctions.getUserPreferenceAccountInfo() != null) {
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.visibility = View.VISIBLE
                    // The user ids are compared case-sensitively. The author gets delete, and
                    // everyone else gets report on the same icon.
                    if (UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id.equals(comments.user_id,false)) {
                        view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.setImageResource(R.drawable.ic_clear)
                        view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.setOnClickListener {
                            deleteComment(comments.comment_id, childPositio, groupPosition)
                        }
                    } else {
                        view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.setImageResource(R.drawable.ic_report)
                        view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.setOnClickListener {
                            reportComment(comments.comment_id)
                        }
                    }
                    // A missing user id is looked up as "", so a user without an id appears as not
                    // having liked the comment.
                    val isLiked = if (comments.liked_by != null) comments.liked_by?.contains(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id ?: "") else false
                    if (isLiked!!) {
                        _context?.let { view?.findViewById<TextView>(R.id.tv_like_count_c)?.setTextColor(ContextCompat.getColor(it, R.color.showAllYellowColor)) }
                        _context?.let { view?.findViewById<ImageView>(R.id.iv_like_c)?.setColorFilter(ContextCompat.getColor(it, R.color.showAllYellowColor)) }
                    } else {
                        _context?.let { view?.findViewById<TextView>(R.id.tv_like_count_c)?.setTextColor(ContextCompat.getColor(it, R.color.gray_hint)) }
                        _context?.let { view?.findViewById<ImageView>(R.id.iv_like_c)?.setColorFilter(ContextCompat.getColor(it, R.color.gray_hint)) }
                    }
                    // The liked state is read again at tap time, so a like or unlike that has
                    // already changed liked_by is taken into account.
                    view?.findViewById<LinearLayout>(R.id.ll_like_c)?.setOnClickListener {
                        if (comments.liked_by != null && comments.liked_by?.contains(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id ?: "")!!)
                            likeUnlikeComment(comments.comment_id, groupPosition, childPositio, false)
                        else
                            likeUnlikeComment(comments.comment_id, groupPosition, childPositio, true)
                    }
                } else {
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_c)?.visibility = View.GONE
                }

                // Zero or one like uses the singular string and more than one uses the plural. For
                // example, 1 shows "1" plus the like string and 3 shows "3" plus the likes string.
                if (comments.liked_by != null) {
                    if (comments.liked_by!!.size <= 1)
                        view?.findViewById<TextView>(R.id.tv_like_count_c)?.text = comments.liked_by!!.size.toString() + " " + _context?.resources?.getString(R.string.like)
                    else
                        view?.findViewById<TextView>(R.id.tv_like_count_c)?.text = comments.liked_by!!.size.toString() + " " + _context?.resources?.getString(R.string.likes)
                } else
                    view?.findViewById<TextView>(R.id.tv_like_count_c)?.text = "0" + " " + _context?.resources?.getString(R.string.like)

                // Picasso rejects an empty image path with IllegalArgumentException. The catch
                // leaves the avatar as it was.
                try {
                    Picasso.get().load(comments.image).error(R.drawable.blank_profile_hi).placeholder(R.drawable.blank_profile_hi).into(view?.findViewById(R.id.iv_user_image))
                } catch (e: IllegalArgumentException) {
                }
                // Guests get the login popup. Other users see the commenter's account card, loaded
                // from their user id.
                view?.findViewById<CircleImageView>(R.id.iv_user_image)?.setOnClickListener {
                    if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                        FirebaseUtils.showLoginPopup(_context as Activity?)
                    } else {
                        UtilFunctions.getOtherUserAccountInfoAndOpenCard(activity as BaseActivity?, comments.user_id)
                    }
                }
            }
            return view!!
        }

        /**
         * Returns the number of comments, or 1 when there are none, so an empty post still expands
         * to show its comment box.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            val questionDetails = (if (listQuest?.get(groupPosition) != null) listQuest?.get(groupPosition) else null)
            val comments = if (questionDetails != null) questionDetails.comments else null
            return if (comments != null && comments.isNotEmpty() && ((if (listQuest?.get(groupPosition)?.comments != null) listQuest?.get(groupPosition)?.comments?.size else 0)!! > 0))
                listQuest?.get(groupPosition)?.comments!!.size
            else
                1
        }

        override fun getGroup(groupPosition: Int): QuestionDetails? {
            return listQuest?.get(groupPosition)
        }

        /**
         * A null list counts as empty, so the view shows no rows instead of failing.
         */
        override fun getGroupCount(): Int {
            return listQuest?.size ?: 0
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Draws one post. The card's rounding depends on expansion, the action link depends on the
         * topic, and the controls depend on the account, the same way as for comment rows.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val infalInflater = _context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = infalInflater.inflate(R.layout.question_adapter, null)
            }
            view?.findViewById<AppCompatImageView>(R.id.iv_delete_q)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_clear) })
            view?.findViewById<ImageView>(R.id.iv_like_q)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_thumb_up) })
            view?.findViewById<ImageView>(R.id.iv_cmnt)?.setImageDrawable(_context?.let { ContextCompat.getDrawable(it, R.drawable.ic_comment) })

            val questionDetails = getGroup(groupPosition)

            // The comment link expands or collapses the group, using the expansion state at bind
            // time. Guests and demo accounts get the login popup instead.
            view?.findViewById<LinearLayout>(R.id.ll_comment)?.setOnClickListener {
                if (UtilFunctions.isGuestOrDemoAccount()) {
                    FirebaseUtils.showLoginPopup(_context as Activity?)
                } else {
                    if (isExpanded) (parent as ExpandableListView).collapseGroup(groupPosition)
                    else (parent as ExpandableListView).expandGroup(groupPosition, true)
                }
            }

            // An expanded post loses its spacer and gets a top-rounded card, so that the child
            // cards below continue it.
            if (isExpanded) {
                view?.findViewById<View>(R.id.view_space)?.visibility = View.GONE
                view?.findViewById<CardView>(R.id.card_view)?.setBackgroundResource(R.drawable.background_top_radious)
            } else {
                view?.findViewById<View>(R.id.view_space)?.visibility = View.VISIBLE
                view?.findViewById<CardView>(R.id.card_view)?.setBackgroundResource(R.drawable.background_all_radious)
            }
            val questionText = view?.findViewById<TextView>(R.id.tv_question)
            setTextViewHTML(questionText, questionDetails?.question ?: "", _context)
            var authorName = questionDetails?.first_name
            if (!questionDetails?.last_name.isNullOrEmpty())
                authorName = questionDetails?.first_name + " " + questionDetails?.last_name?.first()
            view?.findViewById<TextView>(R.id.tv_user_name_ques)?.text = authorName
            view?.findViewById<TextView>(R.id.tv_user_type_que)?.text = UtilFunctions.getRoleType(questionDetails?.role_type ?: "", _context)
            view?.findViewById<TextView>(R.id.tv_date_que)?.text = UtilFunctions.getFormatedDateFromTimestamp(questionDetails?.activity_time ?: 0L)
            // Post dates are hidden in the question and news feeds.
            if (questionEvent == AppConstants.QUESTION || questionEvent == AppConstants.NEWS)
                view?.findViewById<TextView>(R.id.tv_date_que)?.visibility = View.GONE

            // A paid event is covered by an overlay for users who are not premium. Here
            // isPremiumUser is called with both flags false.
            if (questionOrEvent == AppConstants.EVENTS && questionDetails != null && questionDetails.paid_event == true && !UtilFunctions.isPremiumUser(activity, false, false)) {
                view?.findViewById<RelativeLayout>(R.id.view_hide)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<RelativeLayout>(R.id.view_hide)?.visibility = View.GONE
            }
            // Giving the overlay a click listener makes it clickable, so it takes the taps that
            // would otherwise reach the post beneath it.
            view?.findViewById<RelativeLayout>(R.id.view_hide)?.setOnClickListener {

            }

            view?.findViewById<Button>(R.id.bt_become_elite)?.setOnClickListener {
                UtilFunctions.isPremiumUser(activity, true, true)
            }

            // News, video and quiz posts always show an action link. Its label depends on the
            // topic: the video title, the quiz title or read_more.
            if (questionDetails?.topic.equals(AppConstants.NEWS) || questionDetails?.topic.equals(AppConstants.VIDEO_BANNER) || questionDetails?.topic.equals(AppConstants.QUIZ_BANNER)) {
                view?.findViewById<TextView>(R.id.tv_see_more_qs)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tv_see_more_qs)?.text = if (questionDetails?.topic.equals(AppConstants.VIDEO_BANNER)) _context?.resources?.getString(R.string.watch_video_title)
                else if (questionDetails?.topic.equals(AppConstants.QUIZ_BANNER)) _context?.resources?.getString(R.string.play_quiz_title)
                else _context?.resources?.getString(R.string.read_more)
                view?.findViewById<TextView>(R.id.tv_see_more_qs)?.setOnClickListener {
                    // A video link is opened by whichever app handles the URL. If no app handles
                    // it, nothing happens.
                    if (questionDetails?.topic.equals(AppConstants.VIDEO_BANNER)) {
                        try {
                            val openURL = Intent(Intent.ACTION_VIEW)
                            openURL.data = Uri.parse(questionDetails?.blog_url)
                            _context?.startActivity(openURL)
                        } catch (e: ActivityNotFoundException) {

                        }
                    } else {
                        // News and quiz links open in the app's WebViewActivity, with a title set
                        // for each topic.
                        val intent = Intent(_context, WebViewActivity::class.java)
                        intent.putExtra(AppConstants.webViewTitle, _context?.resources?.getString(R.string.updates))
                        if (questionDetails?.topic.equals(AppConstants.VIDEO_BANNER)) {
                            intent.putExtra(AppConstants.webViewTitle, _context?.resources?.getString(R.string.video_banner_title))
                        } else if (questionDetails?.topic.equals(AppConstants.QUIZ_BANNER)) {
                            intent.putExtra(AppConstants.webViewTitle, _context?.resources?.getString(R.string.quiz_banner_title))
                        }
                        intent.putExtra(AppConstants.webViewURL, questionDetails?.blog_url)
                        _context?.startActivity(intent)
                    }
                }
            } else {
                // Any other post starts at three lines, with the same toggle as the comment rows,
                // and measurement is posted until after layout.
                view?.findViewById<TextView>(R.id.tv_question)?.maxLines = 3
                view?.findViewById<TextView>(R.id.tv_see_more_qs)?.text = _context?.resources?.getString(R.string.read_more)
                view?.findViewById<TextView>(R.id.tv_question)?.post {
                    if (view!!.findViewById<TextView>(R.id.tv_question).lineCount > 3) {
                        view!!.findViewById<TextView>(R.id.tv_see_more_qs).visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_see_more_qs).visibility = View.GONE
                    }
                }

                view?.findViewById<TextView>(R.id.tv_see_more_qs)?.setOnClickListener {
                    if (view!!.findViewById<TextView>(R.id.tv_see_more_qs).text == _context?.resources?.getString(R.string.read_more)) {
                        view!!.findViewById<TextView>(R.id.tv_question).maxLines = Integer.MAX_VALUE
                        view!!.findViewById<TextView>(R.id.tv_see_more_qs).text = _context?.resources?.getString(R.string.read_less)
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_question).maxLines = 3
                        view!!.findViewById<TextView>(R.id.tv_see_more_qs).text = _context?.resources?.getString(R.string.read_more)
                    }
                }
            }

            // Logged-in users see the delete or report control. Events replace the bookmark with
            // the event date range.
            if (!UtilFunctions.isGuestOrDemoAccount() && UtilFunctions.getUserPreferenceAccountInfo() != null) {
                view?.findViewById<LinearLayout>(R.id.ll_delete_question)?.visibility = View.VISIBLE
                if (questionDetails?.topic.equals(AppConstants.EVENTS)) {
                    view?.findViewById<AppCompatImageView>(R.id.iv_bookmark)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_date_event)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_date_event)?.text = getFormatedEventDateFromTimestamp(questionDetails?.event_start_time, questionDetails?.event_end_time)
                } else {
                    view?.findViewById<TextView>(R.id.tv_date_event)?.visibility = View.GONE
                    view?.findViewById<AppCompatImageView>(R.id.iv_bookmark)?.visibility = View.VISIBLE
                }
                // Case-sensitive ownership check. The author can delete the post, and anyone else
                // can report it.
                if (UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id.equals(questionDetails?.user_id,false)) {
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_q)?.setImageResource(R.drawable.ic_clear)
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_q)?.setOnClickListener {
                        deleteQuestion(questionDetails?.question_id, groupPosition)
                    }
                } else {
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_q)?.setImageResource(R.drawable.ic_report)
                    view?.findViewById<AppCompatImageView>(R.id.iv_delete_q)?.setOnClickListener {
                        reportQuestion(questionDetails?.question_id)
                    }
                }
                // A user with a null id is looked up as null and is shown as not having liked the
                // post.
                val isLiked = if (questionDetails?.liked_by != null) questionDetails.liked_by!!.contains(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id) else false
                if (isLiked) {
                    _context?.let { view?.findViewById<TextView>(R.id.tv_like_count_q)?.setTextColor(ContextCompat.getColor(it, R.color.showAllYellowColor)) }
                    _context?.let { view?.findViewById<ImageView>(R.id.iv_like_q)?.setColorFilter(ContextCompat.getColor(it, R.color.showAllYellowColor)) }
                } else {
                    _context?.let { view?.findViewById<TextView>(R.id.tv_like_count_q)?.setTextColor(ContextCompat.getColor(it, R.color.gray_hint)) }
                    _context?.let { view?.findViewById<ImageView>(R.id.iv_like_q)?.setColorFilter(ContextCompat.getColor(it, R.color.gray_hint)) }
                }
                view?.findViewById<LinearLayout>(R.id.ll_like_q)?.setOnClickListener {

                    // Already liked sends an unlike, otherwise a like. The local liked_by list
                    // then gains or loses the user's id.
                    if (questionDetails?.liked_by != null && questionDetails.liked_by!!.contains(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id))
                        likeUnlikeQuestion(questionDetails.question_id, groupPosition, false)
                    else
                        likeUnlikeQuestion(questionDetails?.question_id, groupPosition, true)
                }
            } else {
                view?.findViewById<LinearLayout>(R.id.ll_delete_question)?.visibility = View.GONE
            }

            // Events use the "interested" string for any count. Other kinds use like for 0 or 1
            // and likes above that.
            val liked_by = if (questionDetails?.liked_by != null) questionDetails.liked_by!!.size else 0
            var likeString = ""
            if (liked_by <= 1) {
                if (questionEvent != AppConstants.EVENTS)
                    likeString = _context?.resources?.getString(R.string.like).toString()
                else
                    likeString = _context?.resources?.getString(R.string.interested).toString()
                view?.findViewById<TextView>(R.id.tv_like_count_q)?.text = if (questionDetails?.liked_by != null) questionDetails.liked_by!!.size.toString() + " " + likeString else "0" + " " + likeString
            } else {
                if (questionEvent != AppConstants.EVENTS)
                    likeString = _context?.resources?.getString(R.string.likes).toString()
                else
                    likeString = _context?.resources?.getString(R.string.interested).toString()
                view?.findViewById<TextView>(R.id.tv_like_count_q)?.text = if (questionDetails?.liked_by != null) questionDetails.liked_by!!.size.toString() + " " + likeString else "0" + " " + likeString
            }

            // The bookmark icon mirrors isBookmarked, with an unbookmarked icon when the details
            // are null.
            if (questionDetails != null && questionDetails.isBookmarked)
                view?.findViewById<AppCompatImageView>(R.id.iv_bookmark)?.setImageResource(R.drawable.ic_like_color)
            else
                view?.findViewById<AppCompatImageView>(R.id.iv_bookmark)?.setImageResource(R.drawable.ic_like)

            view?.findViewById<AppCompatImageView>(R.id.iv_bookmark)?.setOnClickListener {
                // Sends the opposite of the current state. When the details are null, the ?: true
                // default makes the request false, which is an unbookmark.
                bookmarkQuestion(questionDetails?.question_id, groupPosition, !(questionDetails?.isBookmarked ?: true))
            }

            // Zero comments show the add-a-comment prompt. Otherwise the count is followed by two
            // spaces and then the singular or plural word.
            val size = questionDetails?.comments?.size ?: 0
            if (size == 0)
                view?.findViewById<TextView>(R.id.tv_comments_count)?.text = _context?.resources?.getString(R.string.add_a_comment)
            else if (questionDetails?.comments?.size ?: 0 == 1)
                view?.findViewById<TextView>(R.id.tv_comments_count)?.text = questionDetails?.comments?.size.toString() + "  " + _context?.resources?.getString(R.string.comment)
            else
                view?.findViewById<TextView>(R.id.tv_comments_count)?.text = questionDetails?.comments?.size.toString() + "  " + _context?.resources?.getString(R.string.comments)

            try {
                Picasso.get().load(questionDetails?.image).error(R.drawable.blank_profile_hi).placeholder(R.drawable.blank_profile_hi).into(view?.findViewById(R.id.iv_user_image_ques))
            } catch (e: IllegalArgumentException) {
            }
            view?.findViewById<CircleImageView>(R.id.iv_user_image_ques)?.setOnClickListener {
                if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                    FirebaseUtils.showLoginPopup(_context as Activity?)
                } else {
                    UtilFunctions.getOtherUserAccountInfoAndOpenCard(activity as BaseActivity?, questionDetails?.user_id)
                }
            }

            // Posts from the group's own comment box. Empty text does nothing, and the field is
            // cleared after the request starts.
            view?.findViewById<Button>(R.id.btn_post)?.setOnClickListener {
                if (view!!.findViewById<EditText>(R.id.edt_comment).text.isNotEmpty()) {
                    val questionId = questionDetails?.question_id
                    postComment(questionId, view!!.findViewById<EditText>(R.id.edt_comment).text.toString().trim(), groupPosition)
                    view!!.findViewById<EditText>(R.id.edt_comment).setText("")
                }
            }

            // A null or empty image hides the event picture. If Picasso rejects the path, the
            // picture is hidden as well.
            if (questionDetails?.event_image.isNullOrEmpty()) {
                view?.findViewById<SquareImageView>(R.id.iv_event)?.visibility = View.GONE
            } else {
                try {
                    view?.findViewById<SquareImageView>(R.id.iv_event)?.visibility = View.VISIBLE
                    Picasso.get().load(questionDetails?.event_image).error(R.drawable.property_placeholder).placeholder(R.drawable.property_placeholder).into(view?.findViewById<SquareImageView>(R.id.iv_event))
                } catch (e: IllegalArgumentException) {
                    view?.findViewById<SquareImageView>(R.id.iv_event)?.visibility = View.GONE
                }
            }

            return view!!
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Gives "start date - end date - start time", using the patterns MMM dd, yyyy and hh:mm a
         * in the default locale and time zone. Times are milliseconds since the epoch. If either
         * time is null, the result is "", and a formatting error returns the exception's text.
         */
        fun getFormatedEventDateFromTimestamp(startTime: Long?, endTime: Long?): String {
            var formatedDate = ""
            if (startTime != null && endTime != null)
                try {
                    val formatterDate = SimpleDateFormat("MMM dd, yyyy")
                    val formatterTime = SimpleDateFormat("hh:mm a")
                    formatedDate = formatterDate.format(Date(startTime)) + " - " + formatterDate.format(Date(endTime)) + " - " + formatterTime.format(Date(startTime))
                } catch (e: Exception) {
                    return e.toString()
                }
            return formatedDate
        }

        /**
         * The string is shown as given, with no markup parsing. Linkify then turns web URLs into
         * links, and a link tap opens an ACTION_VIEW intent. If no app can handle the intent, the
         * tap does nothing.
         */
        private fun setTextViewHTML(text: TextView?, html: String?, context: Context?) {
            val sequence = SpannableStringBuilder(html)
            text?.text = sequence
            text?.movementMethod = InternalLinkMovementMethod(object : InternalLinkMovementMethod.OnLinkClickedListener {
                override fun onLinkClicked(linkText: String): Boolean {
                    try {
                        context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkText)))
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
            })
            if (text != null)
                Linkify.addLinks(text, Linkify.WEB_URLS)
        }

        /**
         * Free service providers return before any request is made. Otherwise the comment is sent
         * on the main thread, and the fragment's progress dialog is hidden after the call returns.
         */
        private fun postComment(question_id: String?, comment: String, groupPosition: Int?) {
            if (UtilFunctions.isFreeServiceProvider(activity))
                return
            val api_service = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                com.torbefen.questionanswer.postComment(comment, api_service, this@ExpandableFaqsListAdapter, groupPosition, question_id)
                fragment?.setProgressDialogHide()
            }
        }

        /**
         * Nothing is sent until the user confirms. The post is identified by its id and its group
         * position.
         */
        private fun deleteQuestion(questionId: String?, groupPosition: Int?) {
            val builder = AlertDialog.Builder(_context)
            builder.setMessage(R.string.are_you_sure_delete_question)
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val apiService = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                    com.torbefen.questionanswer.deleteQuestion(questionId, apiService, groupPosition, this@ExpandableFaqsListAdapter)
                    fragment?.setProgressDialogHide()
                }
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.show()

        }

        /**
         * After confirmation, the comment is deleted by id. commentPosition is in the newest-first
         * order that getChild sorts into.
         */
        private fun deleteComment(commentId: String?, commentPosition: Int?, groupPosition: Int?) {
            val builder = AlertDialog.Builder(_context)
            builder.setMessage(R.string.are_you_sure_delete_comment)
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val apiService = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                    com.torbefen.questionanswer.deleteComment(commentId, apiService, groupPosition, commentPosition, this@ExpandableFaqsListAdapter)
                    fragment?.setProgressDialogHide()
                }
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        /**
         * needToLike true likes and false unlikes. The current user's id is then added to or
         * removed from the local liked_by list.
         */
        private fun likeUnlikeComment(commentId: String?, groupPosition: Int?, commentPosition: Int?, needToLike: Boolean) {
            // Runs without a confirmation dialog. The progress dialog is hidden after the call
            // returns.
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                com.torbefen.questionanswer.likeUnlikeComment(commentId, needToLike, apiService, this@ExpandableFaqsListAdapter, groupPosition, commentPosition)
                fragment?.setProgressDialogHide()
            }
        }

        /**
         * A successful report is confirmed to the user; a thrown error shows that the request failed.
         */
        private fun reportComment(commentId: String?) {
            val builder = AlertDialog.Builder(_context)
            builder.setMessage(R.string.are_you_sure_report_comment)
            // Nothing is sent unless Yes is chosen. Cancel only closes the dialog.
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val apiService = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                    com.torbefen.questionanswer.reportComment(commentId, apiService, this@ExpandableFaqsListAdapter)
                    fragment?.setProgressDialogHide()
                }
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.show()

        }

        /**
         * needToLike true likes and false unlikes. The current user's id is then added to or
         * removed from the local liked_by list, which drives the display.
         */
        private fun likeUnlikeQuestion(questionId: String?, groupPosition: Int?, needToLike: Boolean) {
            // Runs at once on tap, with no confirmation dialog.
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                com.torbefen.questionanswer.likeUnlikeQuestion(questionId, needToLike, apiService, this@ExpandableFaqsListAdapter, groupPosition)
                fragment?.setProgressDialogHide()
            }
        }

        /**
         * Events use their own confirmation text. All other kinds use the question text.
         */
        private fun reportQuestion(questionId: String?) {
            var alrtMsg = R.string.are_you_sure_report_question
            if (questionOrEvent == AppConstants.EVENTS)
                alrtMsg = R.string.are_you_sure_report_event
            val builder = AlertDialog.Builder(_context)
            builder.setMessage(alrtMsg)
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val apiService = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                    com.torbefen.questionanswer.reportQuestion(questionId, apiService, this@ExpandableFaqsListAdapter)
                    fragment?.setProgressDialogHide()
                }
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            val dialog: AlertDialog = builder.create()
            dialog.show()

        }



        /**
         * A plain dialog with a single OK button that dismisses it.
         */
        internal fun showAlertReportSubmitted() {
            val builder = AlertDialog.Builder(_context)
            builder.setMessage(R.string.report_submitted)
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                dialog.dismiss()
            }

            val dialog = builder.create()
            dialog.show()
        }

        /**
         * The flag is set on listQuest. When the adapter was built from the shared list for this
         * type they are the same object, so the shared list changes too.
         */
        private fun bookmarkQuestion(questionId: String?, groupPosition: Int?, needToBookmark: Boolean) {
            // No confirmation dialog. The progress dialog is hidden once the call returns.
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                com.torbefen.questionanswer.bookmarkQuestion(questionId, needToBookmark, apiService, this@ExpandableFaqsListAdapter, groupPosition)
                fragment?.setProgressDialogHide()
            }
        }
    }
}
