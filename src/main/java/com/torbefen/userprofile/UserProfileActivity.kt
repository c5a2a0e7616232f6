/*
 * Shows a three-tab user profile once account info has loaded. On creation it reads the starting
 * tab index from the intent extras, then launches a main-thread coroutine that requests account
 * info with the stored token while a progress dialog is shown. On a 200 response it passes the
 * result to saveToUserPreferenceAccountInfo, attaches the pager adapter, links the tabs to the
 * pager and, after a short delay, moves to the requested tab. The job is kept so that onDestroy
 * can cancel it.
 */
package com.torbefen.userprofile

import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.activity_userprofile.*
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UserProfileActivity : BaseActivity() {

    /**
     * Tab index to open after loading; it stays 0 when there are no extras or the "current_page"
     * extra is absent.
     */
    var currentPager = 0
    /**
     * GlobalScope is not tied to the activity, so this reference is the only way the request is
     * stopped when the activity is destroyed.
     */
    private var infoJob: Job? = null

    override fun onDestroy() {
        infoJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userprofile)
        setTitle("Profile")

        intent?.extras?.let {
            currentPager = it.getInt("current_page", 0)
        }

        callGetInfoApi()
    }

    private fun callGetInfoApi() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()

        // Dispatchers.Main means the code after await resumes on the UI thread, where the views
        // and the adapter can be touched.
        infoJob = GlobalScope.launch(Dispatchers.Main) {

            val request = apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                val response = request.await()
                setProgressDialogHide()
                // Any code other than 200 hides the dialog but leaves the pager without an adapter
                // and shows no message.
                if (response.code == 200) {

                    saveToUserPreferenceAccountInfo(response)
                    val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
                    viewPager.adapter = viewPagerAdapter
                    tabs.setupWithViewPager(viewPager)


                    Handler().postDelayed(Runnable {
                        // Jump to the requested page after 100ms
                        viewPager?.setCurrentItem(currentPager, true)
                        tabs?.setScrollPosition(currentPager, 0f, true)
                    }, 100)

                }

            } catch (e: Throwable) {
                setProgressDialogHide()
                // Cancellation from onDestroy still hides the dialog but is neither logged nor
                // shown as a toast.
                if (e !is CancellationException) {
                    Log.e("UserProfileActivity", "Account info request failed", e)
                    Toast.makeText(this@UserProfileActivity, "Could not load profile", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            var item: Fragment? = null
            when (position) {
                0 -> item = PersonalProfileFragment()
                1 -> item = ContactProfileFragment()
                2 -> item = EducationProfileFragment()
            }
            // getCount limits the pager to positions 0 to 2, so this fallback covers only
            // positions outside that range.
            return item ?: PersonalProfileFragment()
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {

            when (position) {
                0 -> return "Personal"
                1 -> return "Contact"
                2 -> return "Education"
            }

            // Positions other than 0, 1 and 2 get no tab title.
            return null
        }

    }
}
