/*
 * DialogFragment base tracking one progress dialog on the host activity: show first hides any
 * dialog still tracked, and hide dismisses and forgets it only while it is showing.
 */
package com.torbefen.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.torbefen.R

open class BaseDialog : DialogFragment() {

    private var dialog: AppCompatDialog? = null


    /**
     * show progress dialog
     */
    fun setProgressDialogShow()
    {
        setProgressDialogHide()
        dialog = AppCompatDialog(activity)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(R.layout.dialoag_progress)
        // Back presses and outside taps do not close it.
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    /**
     * hide progress dialog
     */
    fun setProgressDialogHide()
    {
        if ( dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
        }

    }

}
