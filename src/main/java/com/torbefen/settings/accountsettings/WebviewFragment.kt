/*
 * Builds the view in two steps that the fragment lifecycle orders: onCreateView only inflates the
 * layout, and onViewCreated, called after it, finds the WebView, turns on JavaScript, installs a
 * plain WebViewClient and starts the load.
 */
package com.torbefen.settings.accountsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torbefen.R
import com.torbefen.base.BaseFragment

/**
 * Shows the page in the "URL" argument; links open inside the same WebView.
 */
class WebviewFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(arguments?.getString("URL") ?: "")
    }
}
