/*
 * Shows the about screen: it inflates the layout, labels the app version, sets row icons and the
 * logo, and opens the privacy, terms or about-us link in a web view fragment. onViewCreated calls
 * initView, which sets the icons first and then wires the click listeners. Every view lookup goes
 * through requireView, so none of this can run before onCreateView returns a view.
 */
package com.torbefen.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.settings.accountsettings.WebviewFragment
import com.torbefen.utils.AppConstants

class AboutFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because requireView() throws until the inflated
        // view has been returned.
        initView(view)
    }

    private fun initView(view: View) {
        setVectorIcon()

        // For a currentAppVersion of "2.3" the label reads "V 2.3".
        requireView().findViewById<TextView>(R.id.tv_app_v).text = "V ${FirebaseUtils.currentAppVersion}"
        // One Bundle is shared by all three listeners, and each click overwrites its "URL" key
        // before passing it on, so the web view gets the link of the row just tapped.
        val bundle = Bundle()
        requireView().findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            bundle.putString("URL", AppConstants.privacyLink)
            fragmentTransaction(R.id.frameContainer, AppConstants.FragmentTransType.ADD_FRAGMENT, WebviewFragment(), true,bundle)
        }
        requireView().findViewById<TextView>(R.id.tv_termsofuse).setOnClickListener {
            bundle.putString("URL", AppConstants.termsLink)
            fragmentTransaction(R.id.frameContainer, AppConstants.FragmentTransType.ADD_FRAGMENT, WebviewFragment(), true,bundle)
        }
        requireView().findViewById<TextView>(R.id.tv_aboutus).setOnClickListener {
            bundle.putString("URL", AppConstants.aboutUsLink)
            fragmentTransaction(R.id.frameContainer, AppConstants.FragmentTransType.ADD_FRAGMENT, WebviewFragment(), true,bundle)
        }
    }

    private fun setVectorIcon() {
        // The icon goes in the left slot at its intrinsic size; if context is null, the row shows
        // no icon.
        requireView().findViewById<TextView>(R.id.tv_privacy).setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_privacy) },
            null, null, null)

        requireView().findViewById<TextView>(R.id.tv_termsofuse).setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_termsofuse) },
            null, null, null)

        requireView().findViewById<TextView>(R.id.tv_aboutus).setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_about) },
            null, null, null)

        requireView().findViewById<AppCompatImageView>(R.id.iv_logo).setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_logo) })
    }
}
