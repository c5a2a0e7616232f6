/*
 * Runs the six-page intro carousel and then hands the user to the login and signup screen.
 * onCreate wires a ViewPager to a fragment adapter and a circle indicator, relabels the bottom
 * button when the last page is selected, and gives two buttons their click handlers. Both buttons
 * log an analytics event, set FirebaseUtils.needGuestUser to opposite values, start
 * LoginSignupActivity and finish this activity so Back does not return to the intro.
 */
package com.torbefen.intro

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.loginsignup.LoginSignupActivity
import com.torbefen.utils.AppConstants

import me.relex.circleindicator.CircleIndicator

class IntroScreensActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introscreens)
        supportActionBar?.hide()

        val adapter = ViewPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById(R.id.viewPager))
        // Registering the indicator's observer keeps its dot count in step if the adapter reports
        // a data change.
        adapter.registerDataSetObserver(findViewById<CircleIndicator>(R.id.indicator).dataSetObserver)

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // 5 is the last index because getCount returns 6; selecting any other page
                // restores the skip label and background.
                if (position == 5) {
                    findViewById<TextView>(R.id.tv_skip)?.text = getString(R.string.get_started)
                    findViewById<TextView>(R.id.tv_skip)?.background = resources.getDrawable(R.drawable.background_intro_getstarted)
                } else {
                    findViewById<TextView>(R.id.tv_skip)?.text = getString(R.string.skip_to_login)
                    findViewById<TextView>(R.id.tv_skip)?.background = resources.getDrawable(R.drawable.background_intro_skip)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        findViewById<TextView>(R.id.tv_skip)?.setOnClickListener {
            var bundle = Bundle()
            bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.intro)
            FirebaseUtils.addFirebaseEvent(this@IntroScreensActivity, AppConstants.FirEventName.skipButton, bundle)

            // Skip clears the guest flag, while the take-tour handler below sets it; apart from
            // the logged event name this is the only difference between the two paths.
            FirebaseUtils.needGuestUser = false
            startActivity(Intent(this@IntroScreensActivity, LoginSignupActivity::class.java))
            finish()
        }

        findViewById<TextView>(R.id.tv_take_tour)
            ?.setOnClickListener {
                var bundle = Bundle()
                bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.intro)
                FirebaseUtils.addFirebaseEvent(this@IntroScreensActivity, AppConstants.FirEventName.takeTourButton, bundle)

                FirebaseUtils.needGuestUser = true
                startActivity(Intent(this@IntroScreensActivity, LoginSignupActivity::class.java))
                finish()
            }

    }

    /**
     * FragmentPagerAdapter calls getItem only when it holds no fragment for that position yet, so
     * each page is built once and its position travels in the arguments bundle that IntroFragments
     * reads in initView.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val fragment = IntroFragments()
            val bundle = Bundle()
            bundle.putInt(AppConstants.POSITION, position)
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int {
            return 6
        }
    }
}
