/*
 * Opens any clicked link inside WebViewActivity, passing the URL as both the title and the
 * address. It returns true to mark the click as handled.
 */
package com.torbefen.utils

import android.content.Context
import android.content.Intent
import com.torbefen.activities.WebViewActivity

class HtmlLinkClickListener(private val context: Context?) : InternalLinkMovementMethod.OnLinkClickedListener {

    override fun onLinkClicked(url: String): Boolean {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra(AppConstants.webViewTitle, url)
        intent.putExtra(AppConstants.webViewURL, url)
        context?.startActivity(intent)
        return true
    }

}
