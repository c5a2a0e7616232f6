/*
 * Turns a piece of text into a link that closes the given dialog and opens the in-app web view on
 * a verification page. The page depends on the stored account's role: local-buddy accounts get the
 * local mentor page, and every other role gets the service provider page.
 */
package com.torbefen.utils

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.torbefen.R
import com.torbefen.activities.WebViewActivity
import com.torbefen.utils.retrofit.ApiHandler

class NotApprovedClickableSpan(private val dialog:AlertDialog, private val context : Context) : ClickableSpan(){
    override fun onClick(view: View) {
        dialog.dismiss()
        // This is null when no account info is stored; null fails the equality check below and
        // leads to the service provider page.
        val userType= UtilFunctions.getUserPreferenceAccountInfo()?.data?.role_type
        if(userType == AppConstants.USERTYPE_LOCAL_BUDDY){
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(
                AppConstants.webViewTitle, context.resources?.getString(
                    R.string.local_mentor))
            intent.putExtra(
                AppConstants.webViewURL, ApiHandler.localMentorVerification)
            context.startActivity(intent)
        }else{
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(
                AppConstants.webViewTitle, context.resources?.getString(
                    R.string.a_professional_service_provider))
            intent.putExtra(
                AppConstants.webViewURL, ApiHandler.serviceProviderVerification)
            context.startActivity(intent)
        }
    }
}
