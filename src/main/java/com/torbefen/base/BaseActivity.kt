/*
 * Base for the app's activities: it runs fragment add or replace transactions, owns one progress
 * dialog, reports Firebase presence from onResume and onPause, and keeps the account model as Gson
 * JSON in shared preferences. Saving the account also rebuilds FirebaseUtils.currentUser from it
 * and pushes it with changeUser, so the stored copy and the chat profile change together. The
 * dialog field is shared by show and hide, and onDestroy hides it.
 */
package com.torbefen.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.firebasechat.UserModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import org.jsoup.helper.StringUtil

abstract class BaseActivity : AppCompatActivity() {
    val PERMISSION_ACCESS_FINE_LOCATION = 105
    override fun onDestroy() {
        setProgressDialogHide()
        super.onDestroy()
    }

    fun fragmentTransaction(
        container: Int,
        transactionType: Int,
        fragment: Fragment,
        isAddToBackStack: Boolean,
        tag: String?
    ) {
        // Transaction types other than ADD_FRAGMENT and REPLACE_FRAGMENT add nothing, yet the back
        // stack entry and the commit still happen.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (transactionType == AppConstants.FragmentTransType.ADD_FRAGMENT) {
            fragmentTransaction.add(container, fragment!!, tag)
        } else if (transactionType == AppConstants.FragmentTransType.REPLACE_FRAGMENT) {
            fragmentTransaction.replace(container, fragment!!, tag)
        }
        // The back stack entry is named by class name, not by the tag passed in.
        if (isAddToBackStack) fragmentTransaction.addToBackStack(fragment!!.javaClass.name)
        fragmentTransaction.commit()
    }


    /**
     * The single tracked dialog; show replaces it, and hide clears it to null only when it is
     * showing.
     */
    private var dialog: AppCompatDialog? = null

    /**
     * show progress dialog
     */
    fun setProgressDialogShow() {
        runOnUiThread {
            setProgressDialogHide()
            dialog = AppCompatDialog(this)
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.setContentView(R.layout.dialoag_progress)
            dialog!!.setCancelable(true)
            // show() throws BadTokenException once the activity window is gone; it is caught so
            // the dialog simply stays unshown.
            try {
                dialog!!.show()
            } catch (e: WindowManager.BadTokenException) {
            }
        }
    }

    /**
     * hide progress dialog
     */
    fun setProgressDialogHide() {
        // Dismisses a showing dialog, also while the activity is finishing.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
        }
    }

    override fun onResume() {
        super.onResume()
        // mark user online
        FirebaseUtils.changeUserStatus(1)
    }

    override fun onPause() {
        super.onPause()
        // mark user offline
        FirebaseUtils.changeUserStatus(0)
    }


    fun saveToUserPreferenceAccountInfo(response: UserAccountInfoModel) {
        val gson = Gson()
        val json = gson.toJson(response)
        SharedPrefsUtils.setStringPreference(AppConstants.ACCOUNT_INFO, json)

        updateFirebaseUserDetails(response)

    }

    fun updateFirebaseUserDetails(response: UserAccountInfoModel) {
        // A fresh UserModel replaces currentUser, so nothing from the previous object carries
        // over; status 1 matches the value sent in onResume.
        FirebaseUtils.currentUser = UserModel()
        FirebaseUtils.currentUser!!.email = response.data.email
        FirebaseUtils.currentUser!!.firstName = response.data.first_name
        FirebaseUtils.currentUser!!.lastName = response.data.last_name
        FirebaseUtils.currentUser!!.profileImg = response.data.image
        FirebaseUtils.currentUser!!.userId = response.data.user_id
        FirebaseUtils.currentUser!!.status = 1
        FirebaseUtils.changeUser(FirebaseUtils.currentUser!!)
    }

    fun getUserPreferenceAccountInfo(): UserAccountInfoModel? {
        val gson = Gson()
        val json: String? = SharedPrefsUtils.getStringPreference(AppConstants.ACCOUNT_INFO)
        // Null, empty or whitespace-only stored JSON yields null instead of a Gson parse.
        return if (!StringUtil.isBlank(json)) gson.fromJson(json, UserAccountInfoModel::class.java)
        else null

    }


}
