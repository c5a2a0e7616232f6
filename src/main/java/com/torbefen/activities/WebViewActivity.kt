/*
 * Displays a page in a WebView, taking the title and URL from intent extras, with a toolbar whose
 * back arrow closes the screen. initView adds a scheme when the URL lacks one, then startWebView
 * configures the WebView and installs a client that decides, link by link, whether to load inside
 * the view, hand off to another app, or load a fallback URL. The progress dialog is shown whenever
 * loading starts and hidden on page finish or error. Back steps through WebView history before
 * leaving the screen.
 */
package com.torbefen.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.utils.AppConstants

class WebViewActivity : BaseActivity() {

    var fullScreenView = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        setSupportActionBar(findViewById(R.id.mToolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The tint is applied only when the toolbar actually has a navigation icon after
        // home-as-up is enabled.
        if (findViewById<Toolbar>(R.id.mToolbar).navigationIcon != null) {
            findViewById<Toolbar>(R.id.mToolbar).navigationIcon!!.setColorFilter(
                resources.getColor(R.color.white),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        findViewById<Toolbar>(R.id.mToolbar).setNavigationOnClickListener { finish() }

        initView()
    }


    private fun initView() {
        if (intent.extras != null) {
            val bundle = intent.extras

            if (bundle != null) {
                findViewById<TextView>(R.id.tv_title_web).text =
                    bundle.getString(AppConstants.webViewTitle)
                var url = bundle.getString(AppConstants.webViewURL, "")
                if (!url.contains("http", true)) {
                    url = "https://$url"
                }
                startWebView(url)
            }
        }
    }

    private fun startWebView(url: String) {
        val settings = findViewById<WebView>(R.id.webView).settings
        settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        setProgressDialogShow()

        findViewById<WebView>(R.id.webView).webViewClient =
            object : WebViewClient() {
                // Returning false lets the WebView load the URL itself; returning true means the
                // link was handled here.
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        setProgressDialogShow()
                        return false
                    } else if (url.startsWith("intent://")) {
                        try {
                            // Component and selector are cleared so resolveActivity can only match
                            // browsable activities, not a component named by the page.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                val info = packageManager.resolveActivity(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY
                                )
                                // An intent URL whose own scheme is web loads its
                                // browser_fallback_url inside this WebView, or an empty URL when
                                // none is given.
                                if (intent.scheme.equals("https") || intent.scheme.equals("http")) {
                                    var fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                    if (fallbackUrl == null) {
                                        fallbackUrl = ""
                                    }
                                    setProgressDialogShow()
                                    webView.loadUrl(fallbackUrl)
                                    return true
                                } else if (info != null) {
                                    startActivity(intent)
                                } else {
                                    // With no matching app, the fallback URL opens externally;
                                    // without a fallback the link is consumed and nothing happens.
                                    val fallbackUrl =
                                        intent.getStringExtra("browser_fallback_url")
                                    if (fallbackUrl != null) {
                                        val intentApp = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                                        startActivity(intentApp)
                                    }
                                }
                                return true
                            }
                        } catch (e: Exception) {
                            // A malformed intent URL falls back to letting the WebView try to load
                            // it.
                            return false
                        }
                    } else {
                        // Other schemes are handed to the system; when no app handles one, it is
                        // still consumed so the WebView does not try to load it.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            webView.context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        return true
                    }
                    // Reached only when parseUri returns null.
                    return false
                }

                override fun onPageFinished(view: WebView, url: String) {
                    setProgressDialogHide()
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    setProgressDialogHide()
                }
            }
        findViewById<WebView>(R.id.webView).loadUrl(url)


    }


    override fun onBackPressed() {
        // Back steps through page history first; only with no history left does it close the
        // activity.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
            finish()
        }
    }
}
