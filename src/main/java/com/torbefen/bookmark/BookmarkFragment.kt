/*
 * Shows either the user's bookmarked users or their followers in one list, with two tabs to switch
 * between them and a search box to filter. When the view is created, initView wires the listeners
 * and starts one fetch, and a successful response refills both the shared
 * FirebaseUtils.bookmarkedList and followerList. setAdapter then builds an adapter for the tab
 * that isFollower selects and shows either the list or the empty view. Switching tabs clears the
 * query and rebuilds the adapter, so each tab starts unfiltered.
 */
package com.torbefen.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.student.UserDetails
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BookmarkFragment : BaseFragment() {

    /**
     * Stays null until setAdapter runs with an attached context, and the search listener filters
     * nothing while it is null.
     */
    var adapter: BookmarkUserListAdapter? = null
    /**
     * False selects the bookmarked list, which is the default tab, and true selects followers.
     */
    var isFollower: Boolean = false
    /**
     * Holds follower students followed by follower mentors, and is cleared and refilled on each
     * successful fetch.
     */
    var followerList: java.util.ArrayList<UserDetails> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * The search text and hint are set to white by reaching the SearchView's inner text field
     * through its search_src_text id.
     */
    private fun initView() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_no_post)
            .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_no_followers) })
        (requireView().findViewById<SearchView>(R.id.sv_userList).findViewById(R.id.search_src_text) as EditText).setTextColor(resources.getColor(R.color.white))
        (requireView().findViewById<SearchView>(R.id.sv_userList).findViewById(R.id.search_src_text) as EditText).setHintTextColor(resources.getColor(R.color.white))

        requireView().findViewById<SearchView>(R.id.sv_userList)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling, so filtering
                // happens only as the text changes.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // The adapter's Filter does the filtering, and returning false lets the SearchView
                // keep its default behaviour.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (adapter != null) {
                        adapter?.filter?.filter(newText)
                    }
                    return false
                }
            })

        requireView().findViewById<TextView>(R.id.tv_following).setOnClickListener {
            isFollower = false
            setFollowerFollowingViews()
        }
        requireView().findViewById<TextView>(R.id.tv_follower).setOnClickListener{
            isFollower = true
            setFollowerFollowingViews()
        }

        // Until this fetch succeeds no adapter is set, so typing in the search box has no effect.
        callGetBookmarkApi()

    }

    /**
     * The selected tab gets the btn_bg background and the other tab loses its background.
     */
    private fun setFollowerFollowingViews() {
        if (isFollower) {
            requireView().findViewById<TextView>(R.id.tv_follower)!!.setBackgroundResource(R.drawable.btn_bg)
            requireView().findViewById<TextView>(R.id.tv_following)!!.background = null
        } else {
            requireView().findViewById<TextView>(R.id.tv_following)!!.setBackgroundResource(R.drawable.btn_bg)
            requireView().findViewById<TextView>(R.id.tv_follower)!!.background = null

        }
        // The query is cleared without submitting it, so the rebuilt adapter starts unfiltered.
        requireView().findViewById<SearchView>(R.id.sv_userList).setQuery(null, false)
        setAdapter()
    }

    fun setDataView(isData: Boolean) {
        when (isData) {
            true -> {
                requireView().findViewById<RecyclerView>(R.id.rv_users).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view_bookmark).visibility =
                    View.GONE
            }
            false -> {
                requireView().findViewById<RecyclerView>(R.id.rv_users).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view_bookmark).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * A new adapter is built on every call, receiving this fragment and isFollower. If the
     * fragment has no context, the adapter becomes null and the RecyclerView is left without an
     * adapter.
     */
    fun setAdapter() {
        adapter = if (isFollower) {
            context?.let {
                BookmarkUserListAdapter(
                    followerList!!,
                    it, this, isFollower
                )
            }
        } else {
            context?.let {
                BookmarkUserListAdapter(
                    FirebaseUtils.bookmarkedList,
                    it, this, isFollower
                )
            }
        }

        adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rv_users).adapter = adapter
        // Emptiness is checked only for the current tab's list. For example, on the bookmark tab
        // with no bookmarks and three followers, the empty view is still shown.
        if (FirebaseUtils.bookmarkedList.isEmpty() && !isFollower) {
            setDataView(false)
        } else if (followerList.isEmpty() && isFollower) {
            setDataView(false)
        } else {
            setDataView(true)
        }
    }

    /**
     * The progress dialog is shown before the launch and hidden on both the success path and the
     * exception path. The coroutine runs on Main, so the view updates after await happen on the UI
     * thread.
     */
    private fun callGetBookmarkApi() {
        val apiService = ApiHandler.getApiService()
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            val deferred = apiService.getBookmarkUsers(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                )
            )
            try {
                val model = deferred.await()
                setProgressDialogHide()
                // With any other code the dialog is hidden but the lists and adapter stay
                // unchanged.
                if (model.code == 200) {
                    // Both lists are cleared before they are refilled, so a repeated fetch does
                    // not duplicate entries.
                    FirebaseUtils.bookmarkedList?.clear()
                    followerList.clear()
                    requireView().findViewById<SearchView>(R.id.sv_userList).setQuery("", false)
                    requireView().findViewById<SearchView>(R.id.sv_userList).clearFocus()
                    // This marks the shared bookmark list as refreshed.
                    FirebaseUtils.needsToUpdateBookmark = false
                    // Students, local mentors and service experts are appended in that order, and
                    // null groups are skipped. For example, 2 students, null mentors and 1 expert
                    // give 3 entries.
                    if (model.data.students != null)
                        FirebaseUtils.bookmarkedList.addAll(model.data.students!!)
                    if (model.data.local_mentors != null)
                        FirebaseUtils.bookmarkedList.addAll(model.data.local_mentors!!)
                    if (model.data.service_experts != null)
                        FirebaseUtils.bookmarkedList.addAll(model.data.service_experts!!)
                    if (model.data.follower_students != null)
                        followerList!!.addAll(model.data.follower_students!!)
                    if (model.data.follower_mentors != null)
                        followerList!!.addAll(model.data.follower_mentors!!)
                    setAdapter()
                }
            } catch (e: Throwable) {
                // Any failure, including one thrown by await, is only logged, and the existing
                // lists and adapter stay as they were.
                e.printStackTrace()
                setProgressDialogHide()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
