/*
 * Edits a university filter whose values live in shared FirebaseUtils fields, one text field per
 * criterion. On create, the stored values are copied into the fields. Tapping a field opens a
 * BasicDialogFragment with a fixed option list, and the dialog reports back through
 * onFinishSelectionItem, which writes the joined choice into the field matching the returned
 * option key. Submit copies the trimmed field text back into FirebaseUtils and finishes with
 * RESULT_OK, but only when UtilFunctions.isPremiumUser passes. Reset clears the stored filter and
 * reloads the fields from it.
 */
package com.torbefen.home.student

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment

import kotlinx.android.synthetic.main.activity_university_filter.*

class UniversityFilterActivity : BaseActivity(), BasicDialogFragment.DropdownDialogListener {

    // setContentView must run before setVectorIcon and initView, because the synthetic view
    // properties look up views in the inflated layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_university_filter)
        setVectorIcon()
        initView()
    }

    private fun initView() {
        // The fields are filled from the stored filter before any listener is attached, so the
        // first thing the user sees is the saved state.
        addExistingData()

        addListners()
    }

    private fun setVectorIcon() {
        iv_back.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        )
        iv_reset.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_restart)
        )
    }

    // Shared by onCreate and the reset button, so the fields always mirror whatever FirebaseUtils
    // currently holds.
    private fun addExistingData() {

        et_course.setText(FirebaseUtils.universityFilteredCourse)
        et_uni_type.setText(FirebaseUtils.universityFilteredUniType)
        et_scholarship.setText(FirebaseUtils.universityFilteredScholarship)
        et_gre.setText(FirebaseUtils.universityFilteredGRE)
        et_gmat.setText(FirebaseUtils.universityFilteredGMAT)
        et_ielts.setText(FirebaseUtils.universityFilteredIELTS)
        et_toefl.setText(FirebaseUtils.universityFilteredTOEFL)
        et_pte.setText(FirebaseUtils.universityFilteredPTE)

    }

    private fun addListners() {

        iv_reset.setOnClickListener {

            // The order matters: the stored filter is reset first and reloaded after, so the
            // fields show the post-reset values rather than the old text.
            FirebaseUtils.resetUniversityFilter()

            addExistingData()

            Toast.makeText(
                this,
                getString(R.string.filter_has_cleared),
                Toast.LENGTH_SHORT
            ).show()

        }

        iv_back.setOnClickListener {
            onBackPressed()
        }

        btn_submit.setOnClickListener {

            // When the check fails, the handler returns early: the stored filter is left unchanged
            // and the screen stays open.
            if (!UtilFunctions.isPremiumUser(this, true, true))
                return@setOnClickListener

            // The stored filter is written only here, so dropdown picks that were never submitted
            // are lost on back or finish. Surrounding whitespace is trimmed before storing.
            FirebaseUtils.universityFilteredCourse = et_course.text.toString().trim()

            FirebaseUtils.universityFilteredUniType = et_uni_type.text.toString().trim()

            FirebaseUtils.universityFilteredScholarship = et_scholarship.text.toString().trim()

            FirebaseUtils.universityFilteredGRE = et_gre.text.toString().trim()

            FirebaseUtils.universityFilteredGMAT = et_gmat.text.toString().trim()

            FirebaseUtils.universityFilteredIELTS = et_ielts.text.toString().trim()

            FirebaseUtils.universityFilteredTOEFL = et_toefl.text.toString().trim()

            FirebaseUtils.universityFilteredPTE = et_pte.text.toString().trim()

            // The result Intent carries no extras; the new filter travels only through the
            // FirebaseUtils fields.
            setResult(RESULT_OK, Intent())
            finish()
        }

        // The option key passed here comes back as clickedItem in onFinishSelectionItem, which is
        // how the selection is routed to this field. The current text is passed along with it.
        et_course.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_COURSE, et_course.text.toString(), false, true)

            // The choices the dialog offers are supplied under ALLITEMSLIST in the same Bundle.
            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getCourseList())

            val basicDialog = BasicDialogFragment()

            // The style is set before show so that the dialog is created with CustomDialog.
            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            // All eight dialogs use the same tag, so a field is identified only by its option key,
            // not by the tag.
            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_uni_type.setOnClickListener {

            // The university-type choices are built inline here rather than by a helper like the
            // other fields.
            val listUniType: ArrayList<String> = ArrayList()
            listUniType.add("Public")
            listUniType.add("Private")

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_UNIVERSITY_TYPE,
                    et_uni_type.text.toString(),
                    false,
                    true
                )

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, listUniType)

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_scholarship.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_SCHOLARSHIP,
                    et_scholarship.text.toString(),
                    false,
                    true
                )

            // Scholarship is the only field that uses the Yes/No list.
            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListYesNo())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        // GRE, GMAT, IELTS, TOEFL and PTE all share the Needed / Not Needed list.
        et_gre.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_GRE, et_gre.text.toString(), false, true)

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListNeededNotNeeded())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_gmat.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_GMAT, et_gmat.text.toString(), false, true)

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListNeededNotNeeded())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_ielts.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_IELTS, et_ielts.text.toString(), false, true)

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListNeededNotNeeded())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_toefl.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_TOEFL, et_toefl.text.toString(), false, true)

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListNeededNotNeeded())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

        et_pte.setOnClickListener {

            val getFragmentBundles =
                UtilFunctions.getFragmentBundles(AppConstants.OPTION_PTE, et_pte.text.toString(), false, true)

            getFragmentBundles.putStringArrayList(AppConstants.ALLITEMSLIST, getListNeededNotNeeded())

            val basicDialog = BasicDialogFragment()

            basicDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            basicDialog.arguments = getFragmentBundles

            basicDialog.show(
                supportFragmentManager,
                "add_dropdown_dialog"
            )
        }

    }

    // Each call returns a new list, so no dialog shares a list instance with another.
    private fun getListNeededNotNeeded(): ArrayList<String> {

        val listNeededNotNeeded: ArrayList<String> = ArrayList()
        listNeededNotNeeded.add("Needed")
        listNeededNotNeeded.add("Not Needed")

        return listNeededNotNeeded
    }

    private fun getListYesNo(): ArrayList<String> {

        val listYesNo: ArrayList<String> = ArrayList()
        listYesNo.add("Yes")
        listYesNo.add("No")

        return listYesNo

    }

    // The courses appear in the dialog in the order they are added here.
    private fun getCourseList(): ArrayList<String> {

        val listProgram: ArrayList<String> = ArrayList()
        listProgram.add("Bachelor of Business Administration (BBA)")
        listProgram.add("Master in Management (MIM)")
        listProgram.add("Bachelor of Engineering / Technology (BE/BTech)")
        listProgram.add("Master of Science (MS)")
        listProgram.add("Master of Business Administration (MBA)")
        listProgram.add("Bachelor of Science (BSc)")
        listProgram.add("Master of Arts (MA)")
        listProgram.add("Bachelor of Hotel Management (BHM)")
        listProgram.add("Master of Engineering Management (MEM)")
        listProgram.add("Master of Architecture (MArch)")
        listProgram.add("Bachelor of Medicine & Surgery (MBBS)")
        listProgram.add("Master of Pharmacy (MPharm)")
        listProgram.add("Master of Fine Arts (MFA)")
        listProgram.add("Master of Finance (MFin)")
        listProgram.add("Master of Engineering (MEng)")
        listProgram.add("Master of Applied Science (MASc)")

        return listProgram
    }

    // Joins the selected values with commas. For example, a map {a=Master of Arts (MA), b=Master
    // of Science (MS)} gives "Master of Arts (MA),Master of Science (MS)". HashMap iteration order
    // is not defined, so a multi-item result can come out in either order. An empty map yields "",
    // which clears the target field.
    override fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?) {

        var selectedValues = ""
        var selectedKeys = ""

        // This guard keeps the substring call below from running on an empty string, where length
        // - 1 would be -1.
        if (selectedItemSet.size > 0) {

            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedValues += "$value,"
                selectedKeys += "$key,"
            }
            // Drops the trailing comma added by the loop.
            selectedValues = selectedValues.substring(0, selectedValues.length - 1)

        }

        // A null or unrecognised clickedItem matches no branch, so no field changes.
        when (clickedItem) {

            AppConstants.OPTION_COURSE -> {
                et_course.setText(selectedValues)
            }

            AppConstants.OPTION_UNIVERSITY_TYPE -> {
                et_uni_type.setText(selectedValues)
            }

            AppConstants.OPTION_SCHOLARSHIP -> {
                et_scholarship.setText(selectedValues)
            }

            AppConstants.OPTION_GRE -> {
                et_gre.setText(selectedValues)
            }

            AppConstants.OPTION_GMAT -> {
                et_gmat.setText(selectedValues)
            }

            AppConstants.OPTION_IELTS -> {
                et_ielts.setText(selectedValues)
            }

            AppConstants.OPTION_TOEFL -> {
                et_toefl.setText(selectedValues)
            }

            AppConstants.OPTION_PTE -> {
                et_pte.setText(selectedValues)
            }

        }
    }
}
