/*
 * Shows a two-column grid of users on a mentor's home screen, filled by a paged server request
 * built from the stored account info and the FirebaseUtils filter values. initView wires up the
 * views once the layout exists. It reuses FirebaseUtils.mentorListGlobal when that list already
 * has entries, and otherwise resets it and requests the first ten. Responses are appended to that
 * shared global list, and mentorList and the grid's adapter point at the same list object, so new
 * data reaches the grid through notifyDataSetChanged. setEmptyView switches between the list and
 * an empty placeholder depending on the size of the global list.
 */
package com.torbefen.home.mentor

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.activities.SecondLevelActivity
import com.torbefen.base.BaseFragment
import com.torbefen.card.CardActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.student.UserDetails
import com.torbefen.home.student.UsersListAdapter
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.layout_mentor.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

class MentorHomeFragment : BaseFragment() {
    /**
     * Read from stored preferences in initView; while it is null, no list request is sent and the
     * greeting keeps the text from the layout.
     */
    var userInfoModel: UserAccountInfoModel? = null
    var userInfoString: String? = null
    var gson: Gson? = null

    /**
     * Mutable list shared by every caller; it starts empty and lasts for the fragment's lifetime.
     */
    var mentorList = ArrayList<UserDetails>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The container is passed only for layout parameters; the fragment host attaches the
        // returned view.
        return inflater.inflate(R.layout.layout_mentor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are reached through synthetic properties that look them up in the fragment's view,
        // so setup has to wait until that view exists.
        initView()
    }

    private fun initView() {
        iv_customer_support.setImageDrawable(context?.let {
            ContextCompat.getDrawable(
                it,
                R.drawable.ic_customer_service
            )
        })

        fb_news?.setImageDrawable(context?.let ContextCompat2@{
            ContextCompat.getDrawable(
                it,
                R.drawable.ic_newspaper
            )
        })

        userInfoString = SharedPrefsUtils.getStringPreference(AppConstants.ACCOUNT_INFO)
        userInfoModel = getUserPreferenceAccountInfo()
        if (userInfoModel != null) {
            // Example: with no first name stored, the greeting is the string resource followed
            // directly by "?".
            tv_text1.text =
                getString(R.string.what_can_we_help) + (getUserPreferenceAccountInfo()?.data?.first_name ?: "") + "?"
        }

        // A non-empty global list from an earlier visit is shown as it is, with no new request;
        // otherwise the global list is replaced with a fresh empty one before the first ten
        // entries are requested from offset 0.
        if (FirebaseUtils.mentorListGlobal != null && FirebaseUtils.mentorListGlobal.size > 0) {
            setEmptyView()
            mentorList = FirebaseUtils.mentorListGlobal
            setAdapter()
        } else {
            FirebaseUtils.mentorListGlobal = ArrayList()
            getMentorHomeList(0, 10)
        }

        // The fetched account info is saved to preferences only; this screen keeps the
        // userInfoModel it has already read.
        if (FirebaseUtils.currentUser == null) {
            callGetInfoApi()
        }

        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_ADMIN)
        ) {
            iv_customer_support.visibility = View.GONE
        }
        swipe_container_mentor.setOnRefreshListener {
            // Responses are appended to this shared list, so it must be emptied before refetching
            // page one or the old entries would appear twice. It is emptied in place, as the grid's
            // adapter holds this same list.
            if (userInfoModel != null) {
                FirebaseUtils.mentorListGlobal.clear()
                rv_home_mentor_items.adapter?.notifyDataSetChanged()
            }
            getMentorHomeList(0, 10)

            // The swipe spinner stops at once, and loading is shown through the progress dialog
            // that getMentorHomeList opens instead.
            if (swipe_container_mentor.isRefreshing) {
                swipe_container_mentor.isRefreshing = false
            }
        }

        iv_customer_support.setOnClickListener {
            openSupportDialog()
        }
        // Two columns; the layout manager is set on each view creation because the view is new
        // each time.
        rv_home_mentor_items.layoutManager = activity?.let {
            GridLayoutManager(
                it, 2
            )
        }
        rv_home_mentor_items.addItemDecoration(
            UtilFunctions.Companion.GridSpacingItemDecoration(
                2, 60, false
            )
        )

        bt_show_service.setOnClickListener {
            // The list reaches CardActivity through its shared usersList field, not through the
            // intent; the extras open it at position 0 with the student type and title.
            CardActivity.usersList = mentorList
            val intent = Intent(activity?.applicationContext, CardActivity::class.java)
            intent.putExtra(AppConstants.PutExtraKeys.positionKey, 0)
            intent.putExtra(
                AppConstants.PutExtraKeys.typeKey,
                AppConstants.USERTYPE_STUDENT
            )
            intent.putExtra(
                AppConstants.PutExtraKeys.pageTitleKey,
                getString(R.string.students)
            )
            startActivity(intent)
        }

        // For the admin user type, a news button opens SecondLevelActivity on its updates option;
        // other users have the button hidden.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_ADMIN, true)
        ) {
            fb_news?.show()

            fb_news?.setOnClickListener {
                val intent = Intent(activity, SecondLevelActivity::class.java)
                intent.putExtra("OptionClicked", getString(R.string.updates))
                startActivity(intent)
            }
        } else {
            fb_news?.hide()
        }
    }

    /**
     * Builds the request from the account data and the FirebaseUtils filters, then fetches one
     * page; when userInfoModel is null it does nothing, and shows no progress either. offset and
     * size become the request's offset and count, so the calls here, with 0 and 10, ask for the
     * first ten entries.
     */
    private fun getMentorHomeList(offset: Int, size: Int) {
        val request = MentorHomeListRequest()
        if (userInfoModel != null) {
            setProgressDialogShow()
            val service_offered =
                userInfoModel?.data?.service_offered.toString().trim()

            request.service_at_city = userInfoModel?.data?.service_at_city
            request.service_at_country = userInfoModel?.data?.service_at_country
            request.service_at_province  = userInfoModel?.data?.service_at_province
            request.buddy_type = userInfoModel?.data?.role_type
            request.service_offered = service_offered
            request.count = size
            request.offset = offset
            request.sex = FirebaseUtils.serviceExpFilteredGender
            request.age = FirebaseUtils.serviceExpFilteredAge
            request.origin = FirebaseUtils.serviceExpFilteredNationality
            request.languages = FirebaseUtils.serviceExpFilteredLanguage
            request.first_name = FirebaseUtils.serviceExpFilteredFName
            request.last_name = FirebaseUtils.serviceExpFilteredLName
            request.group_code = userInfoModel?.data?.group_code

            // Only professional mentors send a countries list; for other user types
            // service_at_countries stays null.
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)) {
                var serviceAtCountries = userInfoModel?.data?.service_at_countries
                // Without a country list, fall back to the single service country
                if (serviceAtCountries.isNullOrEmpty()) {
                    serviceAtCountries = ArrayList()
                    serviceAtCountries.add(userInfoModel?.data?.service_at_country ?: "")
                }
                request.service_at_countries= serviceAtCountries
            }

            val apiService = ApiHandler.getApiService()
            // Runs on the main dispatcher, so await suspends without blocking and the results can
            // update views directly; the coroutine is not tied to the fragment's lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response = apiService
                        .getMentorHomeList(
                            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), request
                        ).await()

                    setProgressDialogHide()
                    // A null message shows a "Server Error" toast; a code other than 200 only
                    // refreshes the empty view and leaves the list as it was.
                    if (response.message != null) {
                        if (response.code == 200) {
                            // The page is appended rather than replacing the list, which is why a
                            // refresh empties the global list first.
                            FirebaseUtils.mentorListGlobal.addAll(response.message)
                            mentorList = FirebaseUtils.mentorListGlobal
                            setEmptyView()
                            setAdapter()
                        } else {
                            setEmptyView()
                        }
                    } else {
                        setEmptyView()
                        Toast.makeText(activity, "Server Error", Toast.LENGTH_LONG).show()
                    }
                } catch (e: HttpException) {
                    setProgressDialogHide()
                    setEmptyView()
                    Log.d("droidTest", "e 1 :: " + e.message())
                } catch (e: Throwable) {
                    setProgressDialogHide()
                    setEmptyView()
                    Log.d("droidTest", "e 2 :: " + e.message)
                }
            }
        }
    }

    /**
     * This can run from a coroutine after the view is gone, so missing views end it quietly; the
     * list shows when the global list has at least one entry, and the placeholder shows otherwise.
     */
    fun setEmptyView() {
        val nsv: NestedScrollView? = view?.findViewById(R.id.nsv_list)
        val emptyView: LinearLayout? = view?.findViewById(R.id.empty_view)

        if (nsv == null || emptyView == null) {
            return
        }

        if (FirebaseUtils.mentorListGlobal != null && FirebaseUtils.mentorListGlobal.size > 0) {
            nsv.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        } else {
            nsv.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches account info with the stored token and saves it only when the code is 200; any
     * failure is dropped silently, so the stored info stays as it was.
     */
    private fun callGetInfoApi() {
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = apiService
                    .getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                    .await()
                if (response.code == 200) {
                    saveToUserPreferenceAccountInfo(response)
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * The adapter is created once with the current mentorList and keeps that list object; later
     * calls only notify it, so new data must be added to that same list rather than to a
     * replacement.
     */
    fun setAdapter() {
        if (rv_home_mentor_items.adapter != null) {
            rv_home_mentor_items.adapter?.notifyDataSetChanged()
        } else {
            rv_home_mentor_items.adapter = UsersListAdapter(
                mentorList,
                AppConstants.USERTYPE_STUDENT,
                getString(R.string.students),
                null,
                context
            )
        }
    }
}
