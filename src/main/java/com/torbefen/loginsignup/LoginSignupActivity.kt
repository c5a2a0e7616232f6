/*
 * Shows the login and signup container screen with the action bar hidden and places a
 * LoginFragment in its container as soon as the activity is created.
 */
package com.torbefen.loginsignup

import android.os.Bundle

import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.loginsignup.login.LoginFragment
import com.torbefen.utils.AppConstants

class LoginSignupActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loginsignupbase)
        supportActionBar?.hide()

        fragmentTransaction(R.id.container, AppConstants.FragmentTransType.ADD_FRAGMENT, LoginFragment(), false, null)
    }
}
