/*
 * Fetches the student home list and routes it by userType. The professional-mentor type stores the
 * message in seniourBuddyListResponseGlobal, any other type in studentListResponseGlobal, and the
 * fragment then checks whether data exists. A null message instead hides the matching section:
 * service experts or local mentors. Errors only hide the progress dialog and log.
 */
package com.torbefen.home.student

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.torbefen.R
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getServiceExperts(apiService: ApiService, studentHomeRequestModel: UsersListRequestModel, fragment:HomeFragment,userType:String){
    try {
        val studentHomeListResponse = apiService.getStudentHomeList(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),studentHomeRequestModel).await()
        fragment.setProgressDialogHide()
        if (studentHomeListResponse.message != null){
            // A non-null message with a code other than 200 stores nothing and hides no section.
            if(studentHomeListResponse.code == 200){
                // Only the constant is trimmed, so a userType with extra spaces falls to the other
                // branch.
                if (userType == AppConstants.USERTYPE_PROF_MENTOR.trim()){
                    FirebaseUtils.seniourBuddyListResponseGlobal = studentHomeListResponse.message
                } else{
                    FirebaseUtils.studentListResponseGlobal = studentHomeListResponse.message
                }
                fragment.checkIfDataExist()
            }
        } else{
            // Same userType test as above, choosing which section to hide.
            if (userType == AppConstants.USERTYPE_PROF_MENTOR.trim()){
                fragment.view?.findViewById<RelativeLayout>(R.id.rl_service_experts)?.visibility = View.GONE
            } else{
                fragment.view?.findViewById<RelativeLayout>(R.id.rl_local_mentors)?.visibility = View.GONE
            }
        }
    } catch (e: HttpException) {
        fragment.setProgressDialogHide()
        Log.d("droidTest","e 1 :: " + e.message())
    } catch (e: Throwable){
        fragment.setProgressDialogHide()
        Log.d("droidTest","e 2 :: " + e.message)
    }
}
