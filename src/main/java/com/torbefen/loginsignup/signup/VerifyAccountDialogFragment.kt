/*
 * Tells the user that a verification email was sent to the address passed in arguments under
 * AppConstants.EMAIL, with that address shown in the active button colour. Like
 * UserTypeDialogFragment, it needs a target fragment that implements DialogListener, which
 * onCreate casts. Pressing OK dismisses the dialog and then notifies that listener, and onStart
 * stretches the window to full width.
 */
package com.torbefen.loginsignup.signup

import android.app.Dialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torbefen.R
import com.torbefen.utils.AppConstants

class VerifyAccountDialogFragment : DialogFragment() {
    /**
     * Set from targetFragment in onCreate; in this class only the OK button calls it.
     */
    lateinit var dialogListener: DialogListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogListener = targetFragment as DialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Remove the default dialog title; the superclass still builds the Dialog.
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (null != window) window.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialog: Dialog? = dialog
        dialog?.setTitle(getString(R.string.app_name))
        return inflater.inflate(R.layout.dialog_verifyaccount, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val email = arguments?.getString(AppConstants.EMAIL)
        // Worked example: for a 6-character address the coloured span runs from index 20 up to 26,
        // exclusive, covering just the address.
        val span: Spannable =
            SpannableString("We sent an email to " + email + " to verify your account.\nCheck your Spam folder once if you didn't receive the email.")
        // Highlight the e-mail address, which starts right after the 20-character prefix
        span.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.color_button_active)),
            20,
            20 + email?.trim()?.length.toString()
                .toInt(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view.findViewById<TextView>(R.id.tv_message).text = span

        // Closing the dialog by any other means does not reach this handler, so the listener is
        // not notified.
        view.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            this@VerifyAccountDialogFragment.dismiss()
            dialogListener.onFinishEditDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window = dialog.window
            if (null != window)
                // onStart runs once the dialog is shown, so this setting overrides the window's
                // default size: full width, with height fitted to the content.
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
        }
    }

    interface DialogListener {
        fun onFinishEditDialog()
    }

}
