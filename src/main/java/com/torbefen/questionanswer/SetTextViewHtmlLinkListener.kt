/*
 * Opens links clicked in text views in WebViewActivity, passing the url as both the title and the
 * address.
 */
package com.torbefen.questionanswer

import android.content.Context
import android.content.Intent

import com.torbefen.activities.WebViewActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.InternalLinkMovementMethod

class SetTextViewHtmlLinkListener(private val context: Context?) : InternalLinkMovementMethod.OnLinkClickedListener {

    override fun onLinkClicked(url: String): Boolean {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra(AppConstants.webViewTitle, url)
        intent.putExtra(AppConstants.webViewURL, url)
        context?.startActivity(intent)
        // True is returned in every case, including a null context where no activity starts.
        return true
    }

}
