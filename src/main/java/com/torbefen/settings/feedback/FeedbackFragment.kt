/*
 * Collects user feedback and submits it over the network. Once the view exists, the name and email
 * fields get icons and are prefilled from saved preferences. The button sends the field contents
 * through the API service in a coroutine while a progress dialog shows. A 200 response with data
 * closes the screen by back navigation; failures show a toast.
 */
package com.torbefen.settings.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FeedbackFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    /**
     * Order matters: setVectorIcon uses requireView, which only succeeds after onCreateView has
     * returned the view, so both steps run here rather than earlier.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVectorIcon()
        initView(view)
    }

    //initView() Call for Click Listeners
    private fun initView(view: View) {
        // Prefilled values stay editable, and whatever text the fields hold on click is what gets
        // sent.
        view.findViewById<EditText>(R.id.edt_name)
            .setText(SharedPrefsUtils.getStringPreference(AppConstants.FIRSTNAME))
        view.findViewById<EditText>(R.id.edt_email)
            .setText(SharedPrefsUtils.getStringPreference(AppConstants.EMAIL))

        view.findViewById<Button>(R.id.btn_feedback).setOnClickListener {
            submitFeedbackAPI()
        }
    }

    private fun setVectorIcon() {
        requireView().findViewById<EditText>(R.id.edt_name)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_name
                    )
                }, null, null, null
            )
        requireView().findViewById<EditText>(R.id.edt_email)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_email
                    )
                }, null, null, null
            )
    }

    //submitFeedbackAPI()  for submitting feedback
    private fun submitFeedbackAPI() {
        setProgressDialogShow()
        // Name and email are trimmed, but the feedback text is sent exactly as typed, surrounding
        // whitespace included.
        val mEmail: String =
            requireView().findViewById<EditText>(R.id.edt_email).text.toString().trim()
        val mFeedback: String = requireView().findViewById<EditText>(R.id.edt_feedback).text.toString()
        val mName: String =
            requireView().findViewById<EditText>(R.id.edt_name).text.toString().trim()
        val feedbackReqModel = FeedbackReqModel(
            email = mEmail,
            msg = mFeedback,
            name = mName,
            version = "2.2.3.1 : 106",
            os = "Android"
        )
        val apiService = ApiHandler.getApiService()
        //coroutines using Global scope
        GlobalScope.launch(Dispatchers.Main) {
            val feedBackRequest = apiService.feedback(feedbackReqModel)

            try {
                // await rethrows any network or parsing failure, which lands in the outer catch
                // where the dialog is hidden and a toast appears only if a context is still
                // attached.
                val feedBackResponse =feedBackRequest.await()
                try {
                    setProgressDialogHide()

                    // A response with null data only hides the dialog; the screen closes only when
                    // data is present and code is 200.
                    if (null != feedBackResponse.data) {
                        if (feedBackResponse.code==200) {
                           activity?.onBackPressed()
                        } else {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.request_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Throwable) {

                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                context?.let {
                    Toast.makeText(
                        it,
                        it.getString(R.string.request_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
