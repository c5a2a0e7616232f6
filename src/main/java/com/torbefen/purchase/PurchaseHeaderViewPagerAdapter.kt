/*
 * Builds one FeaturesFragments page per title, passing its title, description and icon resource in
 * a Bundle under AppConstants keys. The page count follows the titles list, so descriptions and
 * icons need at least as many entries or getItem throws an index error.
 */
package com.torbefen.purchase

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.torbefen.utils.AppConstants

class PurchaseHeaderViewPagerAdapter(fm: FragmentManager, featureTitles: List<String>, featureDescription: List<String>, featureIcons: List<Int>) : FragmentPagerAdapter(fm) {
    private val titles = featureTitles
    private val descriptions = featureDescription
    private val icons = featureIcons
    /**
     * Makes a new fragment on each call and passes values as arguments so the fragment can read
     * them when recreated.
     */
    override fun getItem(position: Int): Fragment {
        val featureFragments = FeaturesFragments()
        val bundle = Bundle()
        bundle.putString(AppConstants.featureTitle, titles[position])
        bundle.putString(AppConstants.featureDescription, descriptions[position])
        bundle.putInt(AppConstants.featureImage, icons[position])
        featureFragments.arguments = bundle
        return featureFragments
    }

    override fun getCount(): Int {
        return titles.size
    }
}
