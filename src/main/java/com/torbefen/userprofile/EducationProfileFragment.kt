/*
 * Shows and edits the education part of the user's profile: field of study, education, university
 * and visa status. The fields start from the stored account info. Tapping study, university or
 * visa opens a picker dialog, and its result comes back through one of the three listener
 * callbacks, which writes it into the field as comma-joined text. Submitting reads the fields and
 * runs a chain of main-thread coroutine requests: it saves student info, then account info, then
 * fetches the account info again and stores it, showing and hiding the progress dialog around each
 * request.
 */
package com.torbefen.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.University
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.dialogUtils.ProfileSectionDialogFragment
import com.torbefen.utils.dialogUtils.UniversityDialogFragment
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.fragment_profile_education.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Implements all three picker listener interfaces. Each picker is shown with this fragment as its
 * target, and the matching onFinish method below handles its result.
 */
class EducationProfileFragment : BaseFragment(), ProfileSectionDialogFragment.DropdownDialogListener,
    UniversityDialogFragment.DropdownDialogListener,
    BasicDialogFragment.DropdownDialogListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_education, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Fills the fields from the stored account response. Because of the null-safe chain, missing
     * stored data leaves a field empty rather than failing. Then it wires the pickers and the
     * submit button.
     */
    private fun initView(){
        val response=getUserPreferenceAccountInfo()
        val userInfo=response?.data
        edt_study.text=userInfo?.fos
        // Education is an EditText, whose text property is an Editable in Kotlin, so a String has
        // to go through setText.
        edt_education.setText(userInfo?.education)
        edt_university.text=userInfo?.university
        edt_visa.text=userInfo?.visa_status

        edt_study.setOnClickListener(View.OnClickListener {
            // Passes the option key and the field's current text, so the dialog can tell which
            // field opened it.
            val bundle:Bundle = UtilFunctions.getFragmentBundles(AppConstants.OPTION_FOS,edt_study.text.toString(),false,false)
            val dialog = ProfileSectionDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.setArguments(bundle)
            dialog.setTargetFragment(this, 0)
            // All three pickers use the same tag and the activity's fragment manager.
            dialog.show(requireActivity().getSupportFragmentManager(), "add_dropdown_dialog")
        })
        edt_university.setOnClickListener(View.OnClickListener {
            val bundle:Bundle = UtilFunctions.getFragmentBundles(AppConstants.OPTION_UNIVERSITY,edt_university.text.toString(),false,false)
            val dialog = UniversityDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.setArguments(bundle)
            dialog.setTargetFragment(this, 0)
            dialog.show(requireActivity().getSupportFragmentManager(), "add_dropdown_dialog")
        })
        edt_visa.setOnClickListener(View.OnClickListener {
            val bundle:Bundle = UtilFunctions.getFragmentBundles(AppConstants.OPTION_VISA_STATUS,edt_visa.text.toString(),false,false)
            // Only the visa picker is also given its full list of choices in the bundle.
            bundle.putStringArrayList(AppConstants.ALLITEMSLIST,UtilFunctions.getListofVisaStatus())
            val dialog = BasicDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.setArguments(bundle)
            dialog.setTargetFragment(this, 0)
            dialog.show(requireActivity().getSupportFragmentManager(), "add_dropdown_dialog")
        })

        btn_submit.setOnClickListener(View.OnClickListener {
            callUserInfoAPI()
            // The analytics event is logged as soon as the save starts, before any request
            // returns, so it fires whether the save succeeds or fails.
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.profileSubmit,
                AppConstants.FirEventScreen.profile)
        })
    }

    /**
     * Field of study shows the selected keys, not the Data values, joined in HashMap iteration
     * order. That order need not match the order in which items were picked. An empty selection
     * leaves the field unchanged.
     */
    override fun onFinishSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (clickedItem==AppConstants.OPTION_FOS) {
            if(selectedItemSet.size>0) {
                var tags: String = ""
                for (itemDisplay in selectedItemSet.entries) {
                    val id = itemDisplay.key
                    val data = itemDisplay.value
                    println("$id = $data")
                    tags += "$id,"
                }
                // Drops the trailing comma. For example, keys "a" and "b" build "a,b," of length
                // 4, and substring(0, 3) gives "a,b".
                edt_study.text = tags.substring(0, tags.length - 1)
            }
        }
    }

    /**
     * Same joining as for field of study, applied to the university keys.
     */
    override fun onFinishSelectionUniversity(selectedItemSet: HashMap<String, University>, clickedItem: String?) {
        if (clickedItem==AppConstants.OPTION_UNIVERSITY) {
            if(selectedItemSet.size>0) {
                var tags: String = ""
                for (itemDisplay in selectedItemSet.entries) {
                    val id = itemDisplay.key
                    val data = itemDisplay.value
                    println("$id = $data")
                    tags += "$id,"
                }
                edt_university.text = tags.substring(0, tags.length - 1)
            }
        }
    }

    /**
     * Unlike the other two callbacks, this joins the selected values rather than the keys. The
     * text is built before clickedItem is checked, so for the visa option an empty selection sets
     * the field to an empty string instead of leaving it unchanged.
     */
    override fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?) {
        var tags: String=""
        var tagIds: String=""
        if(selectedItemSet.size>0) {
            for (itemDisplay in selectedItemSet.entries) {
                val id = itemDisplay.key
                val data = itemDisplay.value
                println("$id = $data")
                tags += "$data,"
                tagIds += "$id,"
            }
            tags = tags.substring(0, tags.length - 1)
        }
        if (clickedItem==AppConstants.OPTION_VISA_STATUS) {

           edt_visa.text = tags
        }
    }

    /**
     * Saving is a chain: student info (student-like types only), then account info, then
     * reloading the account info. Each step starts only after the previous one returns code 200, and
     * while the fragment is still added. Any other code or exception ends the chain with the
     * progress dialog hidden and a message. The account fields are read before any request, as the
     * view may be gone when the student request returns.
     */
    private fun callUserInfoAPI(){
        setProgressDialogShow()
        val fos = edt_study.text.toString().trim()
        val education = edt_education.text.toString().trim()
        // The student request is only sent for these user types; others go straight on to the account fields.
        if(UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val requestModel = StudentRequestModel()
            requestModel.university = edt_university.text.toString().trim()
            requestModel.visa_status = edt_visa.text.toString().trim()

            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response =
                        apiService.setStudentInfo(
                            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                            requestModel
                        ).await()
                    // The dialog is hidden before the code is checked, so every outcome hides it
                    // once.
                    setProgressDialogHide()
                    // On success the account fields are saved next
                    if (response.code == 200 && isAdded) {
                        callAccountInfoAPI(fos, education)
                    } else if (response.code != 200) {
                        showSaveFailed()
                    }
                } catch (e: HttpException) {
                    setProgressDialogHide()
                    showSaveFailed()
                } catch (throwable: Throwable) {
                    setProgressDialogHide()
                    showSaveFailed()
                }
            }
        } else {
            // Non-student types go straight to the account request with the fields read above.
            callAccountInfoAPI(fos, education)
        }
    }

    /**
     * Sends only field of study and education, with the stored token. On success it hands over to
     * getUserAccountInfo, following the same code 200 and isAdded rules as the student step.
     */
    private fun callAccountInfoAPI(fos: String, education: String){
        setProgressDialogShow()

        val requestModel= AccountRequestModel()
        requestModel.fos=fos
        requestModel.education=education
        val apiService= ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = apiService.setAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),requestModel).await()
                setProgressDialogHide()
                // Reload the stored profile after a successful update
                if(response.code==200 && isAdded){
                    getUserAccountInfo()
                } else if (response.code != 200) {
                    showSaveFailed()
                }
            }catch (e: HttpException) {
                setProgressDialogHide()
                showSaveFailed()
            }catch (throwable: Throwable) {
                setProgressDialogHide()
                showSaveFailed()
            }
        }
    }

    /**
     * Uses context?.let, so nothing is shown if the fragment has already lost its context.
     */
    private fun showSaveFailed() {
        context?.let { Toast.makeText(it, "Profile could not be updated", Toast.LENGTH_SHORT).show() }
    }

    /**
     * The last step of the chain. Unlike the earlier steps, it does not check isAdded. A non-200
     * code or an exception only hides the dialog and shows no failure message, even though the
     * save itself already succeeded.
     */
    private fun getUserAccountInfo(){
        setProgressDialogShow()
        val apiService= ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
                setProgressDialogHide()
                if(response.code==200){
                    // Storing the fresh response means the next initView shows the saved values.
                    saveToUserPreferenceAccountInfo(response)
                    activity?.let { Toast.makeText(it,"Profile Updated", Toast.LENGTH_SHORT).show() }
                }
            }catch (e: HttpException) {
                setProgressDialogHide()
            }catch (throwable: Throwable) {
                setProgressDialogHide()
            }
        }
    }
}
