/*
 * Lets a mentor set whether chat messages and video calls are allowed, a consultation link and an
 * hourly fee, starting from saved account info. Pressing update runs callUserInfoAPI, which sends
 * the values with the stored token. On a 200 it calls getUserAccountInfo, which fetches the
 * account again and saves it through the base fragment. Each call shows the progress dialog before
 * its request and hides it on every outcome.
 */
package com.torbefen.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.widget.AppCompatEditText

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.android.synthetic.main.fragment_availability.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

class AvailabilityFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_availability, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }
    private fun initView() {
        // Clearing text, textOn and textOff leaves the toggles with no label, so only their
        // checked state shows.
        tb_chat.text = null
        tb_chat.textOn = null
        tb_chat.textOff = null

        tb_video.text = null
        tb_video.textOn = null
        tb_video.textOff = null

        // With no saved value, chat defaults to on, video to off, and the link and fee to empty
        // text.
        tb_chat?.isChecked = getUserPreferenceAccountInfo()?.data?.can_user_send_message ?: true
        tb_video?.isChecked = getUserPreferenceAccountInfo()?.data?.can_user_make_video_call ?: false
        et_link?.setText(getUserPreferenceAccountInfo()?.data?.video_consultation_link ?: "")
        et_hourly_fees?.setText(getUserPreferenceAccountInfo()?.data?.hourly_charges ?: "")


        bt_update?.setOnClickListener {
            callUserInfoAPI()
        }
    }
    private fun callUserInfoAPI() {
        setProgressDialogShow()

        val mentorReqModel = MentorRequestModel().apply {
            can_user_send_message = tb_chat?.isChecked
            can_user_make_video_call = tb_video?.isChecked
            // The fee and link are sent as trimmed text, so " 25 " goes out as "25".
            hourly_charges = et_hourly_fees.text.toString().trim()
            video_consultation_link = et_link.text.toString().trim()

        }

        val service = ApiHandler.getApiService()
        // The Main dispatcher lets await suspend without blocking, while the dialog and toasts are
        // touched on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val request = service.setMentorInfo(
                token = SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                accountModel = mentorReqModel
            )
            // Every path hides the progress dialog, so it never stays up after a success, a
            // non-200 code or a failure; a failure also shows a short toast.
            try {
                val response = request.await()
                setProgressDialogHide()
                // Only a 200 leads to the refetch; any other code just hides the dialog, with no
                // message.
                if (response.code == 200) {
                    getUserAccountInfo()
                }
            } catch (httpException: HttpException) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, "Profile not updated", Toast.LENGTH_SHORT).show() }
            } catch (throwable: Throwable) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, "Profile not updated", Toast.LENGTH_SHORT).show() }
            }
        }
    }
    /**
     * Runs after a successful update, so "Profile Updated" appears only once this refetch also
     * returns 200; failures here hide the dialog without telling the user.
     */
    internal fun getUserAccountInfo() {
        setProgressDialogShow()
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request = service.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                val response = request.await()
                setProgressDialogHide()
                if (response.code == 200) {
                    Toast.makeText(activity, "Profile Updated", Toast.LENGTH_SHORT).show()
                    saveToUserPreferenceAccountInfo(response)

                }
            } catch (httpException: HttpException) {
                setProgressDialogHide()
            } catch (throwable: Throwable) {
                setProgressDialogHide()
            }
        }
    }
}
