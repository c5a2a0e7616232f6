/*
 * Fills one intro page with a title, description and image chosen by the integer position stored
 * in its arguments. onCreateView inflates the page layout, and initView runs only from
 * onViewCreated, so the view already exists when it looks up the child views and sets their
 * content. The paging activity supplies the position, one fragment per page.
 */
package com.torbefen.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.utils.AppConstants

class IntroFragments : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // A missing arguments bundle yields null, and a position outside 0 to 5 matches no branch,
        // so in both cases the page keeps whatever text and image the layout itself declares.
        // Positions map to resource sets in the order 1, 2, 6, 3, 4, 5, so position 2 shows the
        // page6 strings and image.
        when (arguments?.getInt(AppConstants.POSITION)) {
            0 -> {
                // view!! relies on initView being called only from onViewCreated; calling it
                // before the view exists or after it is destroyed would throw.
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page1_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page1_desc)
                // requireContext throws if the fragment is not attached, which holds while
                // onViewCreated runs.
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page1_image) })
            }
            1 -> {
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page2_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page2_desc)
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page2_image) })
            }
            2 -> {
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page6_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page6_desc)
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page6_image) })
            }
            3 -> {
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page3_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page3_desc)
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page3_image) })
            }
            4 -> {
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page4_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page4_desc)
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page4_image) })
            }
            5 -> {
                view!!.findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.intro_page5_title)
                view!!.findViewById<TextView>(R.id.tv_description).text = resources.getString(R.string.intro_page5_desc)
                view!!.findViewById<ImageView>(R.id.img_intro).setImageDrawable(requireContext().let { ContextCompat.getDrawable(it, R.drawable.intro_page5_image) })
            }
        }
    }
}
