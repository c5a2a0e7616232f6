/*
 * Shows a full-screen chooser of user categories and stores the pick under the
 * AppConstants.USERTYPE key through SharedPrefsUtils, then closes and notifies the target
 * fragment. The code that shows it must set a target fragment that implements DialogListener,
 * because onCreate casts it and finishSelf calls it. Local buddy and professional mentor store
 * their value at once. The student icon opens a nested AlertDialog whose radio group refines the
 * choice into student, permanent resident or worker. Each text label forwards its tap to the
 * matching icon, so every category runs a single handler.
 */
package com.torbefen.loginsignup.signup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.torbefen.R
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils

class UserTypeDialogFragment : DialogFragment() {

    /**
     * Set from targetFragment in onCreate and called by finishSelf after each completed choice;
     * because it is lateinit, reading it before onCreate throws.
     */
    lateinit var dialogListener: DialogListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before onCreateDialog builds the dialog, so it is called here to
        // give a full-screen light theme with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)

        // Precondition: the caller must set a target fragment that implements DialogListener,
        // otherwise this cast throws in onCreate.
        dialogListener = targetFragment as DialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before any content is added to the window, so it is
        // requested here, ahead of the layout from onCreateView; the !! assumes the new dialog has
        // a window.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialog: Dialog? = dialog
        dialog?.setTitle(getString(R.string.app_name))
        return inflater.inflate(R.layout.fragment_onboarding_usertype, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setVectorIcon depends on requireView, so it can only run once the view exists, which is
        // why it is called from onViewCreated.
        setVectorIcon()
        // Student users
        requireView().findViewById<AppCompatImageView>(R.id.iv_student)
            .setOnClickListener {
                // Student is not stored directly; a second dialog turns it into one of three
                // values.
                showStudentTypeDialog()
            }
        requireView().findViewById<TextView>(R.id.edt_student)
            .setOnClickListener {
                // Label taps are routed to the icon, so the icon's listener is the only place the
                // choice is handled.
                requireView().findViewById<AppCompatImageView>(R.id.iv_student).performClick()
            }

        // Local Buddy users
        requireView().findViewById<AppCompatImageView>(R.id.iv_local)
            .setOnClickListener {
                // The value is written before finishSelf, so it is already stored when the
                // listener is notified.
                SharedPrefsUtils.setStringPreference(
                    AppConstants.USERTYPE,
                    AppConstants.USERTYPE_LOCAL_BUDDY
                )
                finishSelf()
            }

        requireView().findViewById<TextView>(R.id.edt_local_buddy)
            .setOnClickListener {
                requireView().findViewById<AppCompatImageView>(R.id.iv_local).performClick()
            }

        // Professional Mentor users
        requireView().findViewById<AppCompatImageView>(R.id.iv_mentor)
            .setOnClickListener {
                SharedPrefsUtils.setStringPreference(
                    AppConstants.USERTYPE,
                    AppConstants.USERTYPE_PROF_MENTOR
                )
                finishSelf()
            }
        requireView().findViewById<TextView>(R.id.edt_prof_mentor).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.iv_mentor).performClick()
        }
    }

    /**
     * Loads each icon through ContextCompat; if the fragment has no context, null is passed and
     * the image is cleared.
     */
    private fun setVectorIcon() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_student)
            .setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.ic_student_selection
                )
            })

        requireView().findViewById<AppCompatImageView>(R.id.iv_local)
            .setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.ic_local_mentor_selection
                )
            })

        requireView().findViewById<AppCompatImageView>(R.id.iv_mentor)
            .setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.ic_service_expert_selection
                )
            })
    }

    private fun finishSelf() {
        // Dismissal is requested first and the listener is notified second.
        this@UserTypeDialogFragment.dismiss()
        dialogListener.onFinishUserSelectDialog()
    }

    private fun showStudentTypeDialog() {
        val dialog =
            context?.let { AlertDialog.Builder(it, R.style.CustomDialog) }
        dialog?.setView(R.layout.dialog_student_selection)
        val getDialog: AlertDialog? = dialog?.create()
        // The no-title feature must be requested before show installs the dialog's content.
        getDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        getDialog?.setCancelable(true)
        // show comes before the findViewById calls because an AlertDialog's layout views cannot be
        // found until it is shown, and earlier lookups would return null.
        getDialog?.show()
        getDialog?.findViewById<AppCompatImageView>(R.id.iv_head)
            ?.setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_moving_as
                    )
                }
            )
        getDialog?.findViewById<Button>(R.id.bt_submit)
            ?.setOnClickListener(View.OnClickListener {
                // checkedRadioButtonId is -1 when no button is checked; -1 matches no branch and
                // falls through to else.
                val id = getDialog!!.findViewById<RadioGroup>(R.id.rg_user_type)!!.checkedRadioButtonId

                when (id) {
                    R.id.rb_student -> {
                        SharedPrefsUtils.setStringPreference(
                            AppConstants.USERTYPE,
                            AppConstants.USERTYPE_STUDENT
                        )
                        // Each branch closes the nested dialog and then this fragment through
                        // finishSelf, so one submit ends the whole selection.
                        getDialog.dismiss()
                        finishSelf()
                    }

                    R.id.rb_permanent -> {
                        SharedPrefsUtils.setStringPreference(
                            AppConstants.USERTYPE,
                            AppConstants.USERTYPE_PERMANENT_RESIDENT
                        )
                        getDialog.dismiss()
                        finishSelf()
                    }

                    R.id.rb_worker -> {
                        SharedPrefsUtils.setStringPreference(
                            AppConstants.USERTYPE,
                            AppConstants.USERTYPE_WORKER
                        )
                        getDialog.dismiss()
                        finishSelf()
                    }

                    else -> {
                        // Nothing is stored here and both dialogs stay open, so the user can
                        // choose again.
                        Toast.makeText(
                            context, getString(R.string.please_select_an_item),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Implemented by the target fragment and called after each completed selection, once the
     * USERTYPE value has been written.
     */
    interface DialogListener {
        fun onFinishUserSelectDialog()
    }

}
