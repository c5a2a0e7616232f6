/*
 * Supplies ad pages to a ViewPager. Each page inflates an image view, loads it with Picasso using
 * the app icon as placeholder and error image, and opens WebViewActivity when tapped. An image is
 * first loaded from the constructor's imageURLs at the page position. When the FirebaseUtils home
 * ads entry at currentHomeAdPosition has a non-empty image there, that image is loaded into the
 * same view afterward. The page count comes from the full screen ads entry at
 * currentFullAdPosition.
 */
package com.torbefen.home.student

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.torbefen.R
import com.torbefen.activities.WebViewActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.squareup.picasso.Picasso

class AdsPagerAdapter(val context: Context, val adURL: String?, val imageURLs: ArrayList<String>?) : PagerAdapter() {


	override fun instantiateItem(container: ViewGroup, position: Int): View {
		val layoutInflater = LayoutInflater.from(context)
		val view = layoutInflater.inflate(R.layout.fragment_home_ads_item, container, false)
		// getOrNull gives null when the list is shorter than the position; a blank path makes
		// Picasso throw IllegalArgumentException, which is swallowed so the page still appears.
		if (imageURLs != null && imageURLs.isNotEmpty()) {
			try {
				Picasso.get().load(imageURLs.getOrNull(position)).error(R.mipmap.app_icon).placeholder(R.mipmap.app_icon).into((view.findViewById<View>(R.id.iv_ads) as ImageView))
			} catch (e: IllegalArgumentException) {

			}
		}
		view.findViewById<ImageView?>(R.id.iv_ads)?.setOnClickListener {
			val intent = Intent(this.context, WebViewActivity::class.java)
			intent.putExtra(AppConstants.webViewTitle, adURL)
			intent.putExtra(AppConstants.webViewURL, adURL)
			this.context.startActivity(intent)
		}
		// Requires currentHomeAdPosition to be a valid index into allAdsDataHome; a missing or
		// empty image at this position leaves the earlier load in place.
		if (FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].images?.getOrNull(position).isNullOrEmpty()) {

		} else {
			try {
				Picasso.get().load(FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].images?.getOrNull(position)).error(R.mipmap.app_icon).placeholder(R.mipmap.app_icon).into((view.findViewById<View>(R.id.iv_ads) as ImageView))
			} catch (e: IllegalArgumentException) {

			}
		}
		// A tap opens WebViewActivity with the current home ad's url as both the title and the
		// address.
		view.findViewById<ImageView?>(R.id.iv_ads)?.setOnClickListener {
			val intent = Intent(this.context, WebViewActivity::class.java)
			intent.putExtra(AppConstants.webViewTitle, FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].url)
			intent.putExtra(AppConstants.webViewURL, FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].url)
			this.context.startActivity(intent)
		}
		// The page has to be added to the container and that same view returned, because
		// isViewFromObject matches pages by identity.
		container.addView(view)
		return view
	}

	override fun isViewFromObject(v: View, `object`: Any): Boolean {
		return v === `object`
	}

	/**
	 * Removes the view that instantiateItem returned for this page.
	 */
	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
		container.removeView(`object` as View)
	}

	override fun getCount(): Int {
		// Example: an entry with three images gives three pages; null images give none.
		return FirebaseUtils.allAdsDataFullScreen[FirebaseUtils.currentFullAdPosition].images?.size ?: 0
	}

	// Always recreate pages when the data set changes
	override fun getItemPosition(position: Any): Int {
		return POSITION_NONE
	}
}
