/*
 * Shows one feature's title, description and image, all taken from the fragment's arguments: the
 * layout is inflated in onCreateView and filled in onViewCreated.
 */
package com.torbefen.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.utils.AppConstants

class FeaturesFragments : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_elite_features, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    private fun initView(view: View) {
        // requireView succeeds here because initView is only called from onViewCreated, after the
        // view exists.
        val tvTitle= requireView().findViewById<TextView>(R.id.tv_title)
        tvTitle.text = arguments?.getString(AppConstants.featureTitle)

        val tvDescription= requireView().findViewById<TextView>(R.id.tv_description)
        tvDescription.text = arguments?.getString(AppConstants.featureDescription)
        val imgFeature= requireView().findViewById<ImageView>(R.id.img_feature)
      // featureImage must hold a valid drawable id, because the default of -1 is not a resource;
      // if there are no arguments, the image is cleared with null.
      imgFeature.setImageDrawable(arguments?.let { resources.getDrawable(it.getInt(
         AppConstants.featureImage, -1)) })
    }
}
