/*
 * Base for fragments, matching the activity base: it runs transactions through the host activity's
 * fragment manager, stores the account model as Gson JSON in shared preferences and copies it into
 * FirebaseUtils.currentUser, and tracks one non-cancelable progress dialog that onDestroy hides.
 * openSupportDialog sends guest users to the login popup; others get a support dialog whose chat
 * button opens ChattingActivity with the admin user once the premium check in UtilFunctions
 * passes.
 */
package com.torbefen.base

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.firebasechat.ChattingActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.firebasechat.UserModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.STATIC_URLS
import org.jsoup.helper.StringUtil

open class BaseFragment : Fragment() {

    fun fragmentTransaction(
        container: Int, transactionType: Int,
        fragment: Fragment, isAddToBackStack: Boolean, bundle: Bundle?
    ) {
        // A non-null bundle replaces the fragment's arguments entirely; null keeps whatever
        // arguments it already has.
        if (bundle != null) fragment.arguments = bundle

        val fragmentTransaction: FragmentTransaction?
        if (activity != null && activity!!.supportFragmentManager != null) {
            fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        } else return

        if (transactionType == AppConstants.FragmentTransType.ADD_FRAGMENT) {
            // The class name serves as both tag and back stack name, so
            // findFragmentByTag(SomeFragment::class.java.name) locates it.
            fragmentTransaction.add(container, fragment, fragment.javaClass.name)
        } else if (transactionType == AppConstants.FragmentTransType.REPLACE_FRAGMENT) {
            fragmentTransaction.replace(container, fragment, fragment.javaClass.name)
        }
        if (isAddToBackStack) fragmentTransaction.addToBackStack(fragment.javaClass.name)

        fragmentTransaction.commit()
    }


    fun saveToUserPreferenceAccountInfo(response: UserAccountInfoModel) {
        val gson = Gson()
        val json = gson.toJson(response)
        // This is the same key the activity base uses, so account data saved from either is read
        // by both.
        SharedPrefsUtils.setStringPreference(AppConstants.ACCOUNT_INFO, json)

        updateFirebaseUserDetails(response)

    }

    fun updateFirebaseUserDetails(response: UserAccountInfoModel) {
        // Replacing currentUser with a new UserModel drops every field of the previous object not
        // copied below.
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
        // Blank or missing JSON returns null rather than calling Gson.
        return if (!StringUtil.isBlank(json)) gson.fromJson(json, UserAccountInfoModel::class.java)
        else null

    }

    private var dialog: AppCompatDialog? = null

    /**
     * show progress dialog
     */
    fun setProgressDialogShow() {
        // Hiding first keeps one dialog tracked; otherwise a dialog left showing under the old
        // reference would lose its handle.
        setProgressDialogHide()
        dialog = AppCompatDialog(activity)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(R.layout.dialoag_progress)
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    /**
     * hide progress dialog
     */
    fun setProgressDialogHide() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
        }

    }

    override fun onDestroy() {
        setProgressDialogHide()
        super.onDestroy()
    }

    fun openSupportDialog() {

        // Guest users, stored as a boolean preference defaulting to false, get the login popup
        // instead of support.
        if (SharedPrefsUtils.getBooleanPreference(
                AppConstants.GuestUserAndTerm.GUESTUSER,
                false
            )
        ) {
            FirebaseUtils.showLoginPopup(activity)
            return
        }
        val alertDialog = AlertDialog.Builder(
            ContextThemeWrapper(
                activity,
                R.style.CustomDialog
            )
        )

        alertDialog.setView(R.layout.dialog_customer_support)

        val supportDialog = alertDialog.create()
        // The title feature has to be requested before show() installs the window content.
        supportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportDialog.show()

        // Views are looked up after show(), when the dialog's layout has been inflated; the
        // description text depends on the user type.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            supportDialog.findViewById<TextView>(R.id.tv_desc)!!.text =
                resources.getString(R.string.support_des_student)
        } else
            supportDialog.findViewById<TextView>(R.id.tv_desc)!!.text =
                resources.getString(R.string.support_des_expert)

        supportDialog.findViewById<TextView>(R.id.iv_cancel)!!
            .setOnClickListener { supportDialog.dismiss() }

        supportDialog.findViewById<Button>(R.id.btn_chat)!!.setOnClickListener {
            supportDialog.dismiss()

            // The dialog is dismissed before the premium check, so a failed check closes it
            // without opening chat.
            if (!UtilFunctions.isPremiumUser(activity ,true,true)) {

                return@setOnClickListener

            }

            val intent = Intent(supportDialog.context, ChattingActivity::class.java)
            // The admin user id goes in as the sender id, with the notification flag set to false.
            intent.putExtra(FirebaseUtils.Fir_senderID, STATIC_URLS.URLS.getAdminUserId())
            intent.putExtra(FirebaseUtils.Fir_fromNotification, false)
            activity?.startActivity(intent)

        }


    }


}
