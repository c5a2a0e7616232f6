/*
 * Supplies the story viewer's pager with a new SingleStoryFragment per page and passes each one
 * its story and index through the fragment arguments.
 */
package com.torbefen.stories

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.torbefen.utils.AppConstants

class StoriesPagerAdapter(private val storiesList: ArrayList<AllStoriesResult>?, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {
    override fun getItem(pos: Int): Fragment {
        val fragment = SingleStoryFragment()
        val bundle = Bundle().apply {
            putParcelable(AppConstants.PutExtraKeys.singleUserStory, storiesList?.get(pos))
            putInt(AppConstants.PutExtraKeys.positionKey,pos)
        }
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        // A null list gives zero pages, so getItem is not asked for any page.
        return storiesList?.size ?: 0
    }
}
