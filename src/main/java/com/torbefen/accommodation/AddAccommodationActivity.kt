/*
 * Lets a user create a new accommodation listing or edit an existing one through a form, then
 * posts it to the server. onCreate reads the intent extras and prefills the form when a listing is
 * passed in. init then wires up the dropdown dialogs, a date picker, the utility toggles and an
 * image strip. Dropdown choices come back through the two dialog listener callbacks and are
 * written into the matching text fields. Posting runs validateFields, then uploadImages sends each
 * locally picked image to S3 one at a time; once that queue is empty, addProperty copies the form
 * into addAccommodationReq and calls the add or update endpoint. imageUrls, imageUris and
 * imagesFileList are the shared state behind both the image strip and the upload queue.
 */
package com.torbefen.accommodation

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.home.BookMarkUserResponse
import com.torbefen.userprofile.model.University
import com.torbefen.utils.AppConstants
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.dialogUtils.UniversityDialogFragment
import com.torbefen.utils.imagecropper.ChoosePhoto
import com.torbefen.utils.retrofit.ApiHandler
import com.torbefen.utils.retrofit.ApiService
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Implements both dropdown listener interfaces, so a BasicDialogFragment or
 * UniversityDialogFragment shown with this activity's fragment manager can hand its selection back
 * to onFinishSelectionItem or onFinishSelectionUniversity.
 */
class AddAccommodationActivity : BaseActivity(), BasicDialogFragment.DropdownDialogListener,
    UniversityDialogFragment.DropdownDialogListener {
    /**
     * The listing passed in for editing. It stays null for a new listing, and
     * fillAccommodationData then changes nothing.
     */
    private var accommodationDetails: Message? = null
    /**
     * Created when the add-image tile is tapped and kept, so that onActivityResult and
     * onRequestPermissionsResult can pass picker, camera and permission results to the same
     * instance. It is null until the first tap.
     */
    private var choosePhoto: ChoosePhoto? = null
    /**
     * Records which college field (1, 2 or 3) opened the university dialog, so
     * onFinishSelectionUniversity knows where to write. It starts at 0, which matches no branch
     * there, so a selection arriving before any college field was tapped is dropped.
     */
    private var collegeTextClicked: Int = 0


    /**
     * True when the intent asked for an edit; addProperty then calls updateAccommodation instead
     * of addAccommodation.
     */
    private var comeForUpdate: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_accomodation_new)
        // The transfer utility must exist before uploadImages runs. It is bound to the
        // accommodation bucket, so every upload key is stored under that bucket.
        util = S3TransferUtil()
        transferUtility =
            util?.getTransferUtility(this, ApiHandler.accommodationBucketName)
        val extra = intent
        if (extra != null) {
            val bundle = extra.extras
            if (bundle != null) {
                // The title text is swapped whenever the update key is present, whatever its
                // value, while comeForUpdate takes the stored boolean itself.
                if (bundle.containsKey(AppConstants.UPDATE_ACCO)) {
                    comeForUpdate = bundle.getBoolean(AppConstants.UPDATE_ACCO)
                    findViewById<TextView>(R.id.tv_title).text =
                        resources.getString(R.string.edit_listing)
                }

                if (bundle.containsKey(AppConstants.ACC_DETAILS)) {
                    accommodationDetails = bundle.getParcelable(AppConstants.ACC_DETAILS)
                    // Filling happens before init, so the utility toggles are checked while they
                    // have no listeners yet. The image strip is drawn once here and again by init.
                    fillAccommodationData()

                }
            }
        }
        // Runs for both new and edited listings: starts the currency fetch, attaches every click
        // listener and draws the image strip from whatever the image lists hold now.
        init()
    }

    private fun init() {
        // The currency request runs asynchronously, so currencyStrings may still be empty if the
        // currency dropdown is opened right away.
        getCurrencyList()
        findViewById<AppCompatImageView>(R.id.iv_back).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_arrow_back
            )
        )
        // The back arrow goes through onBackPressed, so it behaves exactly like the system back
        // action.
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        onClickListeners()
        addImagestoView()
        // Toggle listeners are attached here, after any prefill, so later taps keep utilitiesList
        // in step with the checked toggles.
        setUtilityDrawables()
    }

    /**
     * Each dropdown field opens a single-select dialog whose bundle carries an option key and the
     * field's current text. The option key comes back as clickedItem in the finish callback and
     * decides which field receives the result.
     */
    private fun onClickListeners() {
        findViewById<TextView>(R.id.tv_rent_type).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_RENTAL_TYPE,
                findViewById<TextView>(R.id.tv_rent_type).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // The rental list is rebuilt on each tap from getListofRentalType, so the dialog
            // always gets the same six fixed choices.
            argument.putStringArrayList(AppConstants.ALLITEMSLIST, getListofRentalType())
            val dialog = BasicDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            // All dialogs share one fragment tag; only the option key in their arguments tells
            // their results apart.
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
        }

        findViewById<TextView>(R.id.tv_property_type).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_PROPERTY_TYPE,
                findViewById<TextView>(R.id.tv_property_type).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // The property dialog gets the three fixed choices from getPropertyTypeData.
            argument.putStringArrayList(AppConstants.ALLITEMSLIST, getPropertyTypeData())
            val dialog = BasicDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
        }

        findViewById<TextView>(R.id.tv_currency).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_CURRENCY,
                findViewById<TextView>(R.id.tv_currency).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // Uses the list filled by getCurrencyList; until that request succeeds, the dialog
            // gets the empty starting list.
            argument.putStringArrayList(AppConstants.ALLITEMSLIST, currencyStrings)
            val dialog = BasicDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
        }

        // The three college fields share the university dialog. Each one sets collegeTextClicked
        // right after showing it; the result callback only runs later, on user selection, so the
        // value is in place by then.
        findViewById<TextView>(R.id.tv_clz_1).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_UNIVERSITY,
                findViewById<TextView>(R.id.tv_clz_1).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // Unlike the basic dropdowns, no ALLITEMSLIST entry is put into these arguments.
            val dialog =
                UniversityDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
            collegeTextClicked = 1
        }


        findViewById<TextView>(R.id.tv_clz_2).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_UNIVERSITY,
                findViewById<TextView>(R.id.tv_clz_2).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            val dialog =
                UniversityDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
            collegeTextClicked = 2

        }



        findViewById<TextView>(R.id.tv_clz_3).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_UNIVERSITY,
                findViewById<TextView>(R.id.tv_clz_3).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            val dialog =
                UniversityDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
            collegeTextClicked = 3
        }

        // Move-in uses a date picker rather than a dropdown; the picker's listener writes the
        // field's text directly.
        findViewById<TextView>(R.id.tv_move_in).setOnClickListener {
            showDatePickerDialog()
        }
        findViewById<TextView>(R.id.tv_contract_type).setOnClickListener {
            val argument = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_CONTRACT_TYPE,
                findViewById<TextView>(R.id.tv_contract_type).text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // The contract dialog gets the two fixed choices from getListofContractType.
            argument.putStringArrayList(AppConstants.ALLITEMSLIST, getListofContractType())
            val dialog = BasicDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = argument
            dialog.show(supportFragmentManager, "add_dropdown_dialog")
        }

        // Posting starts only when every check in validateFields passes. uploadImages then leads
        // to addProperty once all local images are uploaded.
        findViewById<Button>(R.id.btn_post_acc).setOnClickListener {
            if (validateFields()) {
                uploadImages()
            }
        }
    }

    /**
     * Copies the listing's fields into the form and keeps its id in addAccommodationReq, so an
     * update request carries the id of the listing being edited.
     */
    private fun fillAccommodationData() {
        accommodationDetails?.let {
            addAccommodationReq.acco_id = it.acco_id
            findViewById<EditText>(R.id.et_title).setText(it.title)
            findViewById<TextView>(R.id.tv_rent_type).setText(it.rental_type)
            findViewById<TextView>(R.id.tv_property_type).setText(it.property_type)
            // A null rent shows as an empty field, which validateFields rejects until it is filled
            // in.
            findViewById<EditText>(R.id.et_rent).setText(it.rent?.toString() ?: "")
            findViewById<TextView>(R.id.tv_currency).setText(it.currency)
            findViewById<EditText>(R.id.et_address).setText(it.address)
            findViewById<EditText>(R.id.et_zip).setText(it.zip)
            it.nearby_colleges?.apply {
                // Branches are checked largest first. A list of five fills three fields and
                // ignores the rest, a list of two fills the first two, and an empty list leaves
                // all three as they are.
                when {
                    size >= 3 -> {
                        findViewById<TextView>(R.id.tv_clz_1).setText(get(0))
                        findViewById<TextView>(R.id.tv_clz_2).setText(get(1))
                        findViewById<TextView>(R.id.tv_clz_3).setText(get(2))
                    }
                    size >= 2 -> {
                        findViewById<TextView>(R.id.tv_clz_1).setText(get(0))
                        findViewById<TextView>(R.id.tv_clz_2).setText(get(1))
                    }
                    size >= 1 -> {
                        findViewById<TextView>(R.id.tv_clz_1).setText(get(0))
                    }
                }
            }
            findViewById<TextView>(R.id.tv_move_in).setText(it.move_in)
            findViewById<TextView>(R.id.tv_contract_type).setText(it.contract_type)
            findViewById<EditText>(R.id.et_description).setText(it.description)

            // A null or empty utility list skips this block, leaving utilitiesList empty and every
            // toggle unchecked.
            if (it.utilities != null && it.utilities?.isNotEmpty()!!) {
                it.utilities?.apply {
                    // The toggles' listeners are not set yet, so the stored names are kept here.
                    utilitiesList.addAll(this)
                    // Each stored name that equals a utility constant checks its toggle. Names
                    // that match no constant stay in utilitiesList and are sent back unchanged.
                    if (contains(AppConstants.UTILITIESLIST.ELECTRICITY_BILL)) {
                        findViewById<ToggleButton>(R.id.tb_bill).isChecked = true
                    }
                    if (contains(AppConstants.UTILITIESLIST.HEATER)) {
                        findViewById<ToggleButton>(R.id.tb_heater).isChecked = true
                    }
                    if (contains(AppConstants.UTILITIESLIST.WATER)) {
                        findViewById<ToggleButton>(R.id.tb_water).isChecked = true
                    }
                    if (contains(AppConstants.UTILITIESLIST.WIFI)) {
                        findViewById<ToggleButton>(R.id.tb_wifi).isChecked = true
                    }
                    if (contains(AppConstants.UTILITIESLIST.PARKING)) {
                        findViewById<ToggleButton>(R.id.tb_parking).isChecked = true
                    }
                    if (contains(AppConstants.UTILITIESLIST.CABLE_TV)) {
                        findViewById<ToggleButton>(R.id.tb_tv).isChecked = true
                    }
                }
            }
            // The listing's image URLs become the strip's remote images. Deleting one later
            // removes it from this list, which addDataToModel sends as images.
            imageUrls = it.images!!
            addImagestoView()
        }
    }


    /**
     * Built in onCreate from util for the accommodation bucket and used by uploadImages.
     */
    private var transferUtility: TransferUtility? = null
    var util: S3TransferUtil? = null
    /**
     * Local image files waiting for upload, kept in the same order as imageUris. uploadImages
     * always takes index 0 and drops it from both lists on completion.
     */
    var imagesFileList: ArrayList<File> = ArrayList()
    private var imageUris: ArrayList<Uri> = ArrayList()
    /**
     * Remote image URLs: those of an edited listing plus each uploaded image's URL. These are what
     * addDataToModel sends as the listing's images.
     */
    var imageUrls: ArrayList<String> = ArrayList()
    /**
     * Rebuilds the whole image strip on each call: remote URL tiles first, then local URI tiles,
     * then an add tile if the total is under four. Every add, delete and finished upload calls it
     * again, so the strip matches the lists.
     */
    private fun addImagestoView() {
        // Clearing first keeps repeated calls from stacking duplicate tiles.
        findViewById<LinearLayout>(R.id.ll_images).removeAllViews()
        var imageCount = 0
        imageUrls.forEach {
            val imagesLayout =
                LayoutInflater.from(this).inflate(R.layout.property_images_layout, null, false)
            // A width of 0 with weight 1 splits the row evenly, so every tile, including the add
            // tile, gets the same share of the width.
            val lp = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
            imagesLayout.layoutParams = lp
            // Counts URL and URI tiles together; the total decides whether the add tile appears.
            imageCount++
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property_add).visibility =
                View.GONE
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_clear
                    )
                )
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property_add)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_add_plus
                    )
                )
            // Picasso loads the URL into the tile, showing the placeholder while loading and on
            // failure. An IllegalArgumentException thrown here, for example for an empty URL
            // string, is swallowed, and the tile is still added without a loaded picture.
            try {
                Picasso.get()
                    .load(it)
                    .placeholder(R.drawable.property_placeholder)
                    .error(R.drawable.property_placeholder)
                    .into(imagesLayout.findViewById<ImageView>(R.id.iv_property))
            } catch (ob: IllegalArgumentException) {

            }
            // Deleting a remote image removes the first equal URL from imageUrls and redraws.
            // Nothing reaches the server until the listing is posted.
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete)
                .setOnClickListener { _ ->
                    imageUrls.remove(it)
                    addImagestoView()
                }

            findViewById<LinearLayout>(R.id.ll_images).addView(imagesLayout)
        }

        // Local picks are shown straight from their URIs with setImageURI rather than through
        // Picasso.
        imageUris.forEach {
            val imagesLayout =
                LayoutInflater.from(this).inflate(R.layout.property_images_layout, null, false)
            val lp = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
            imagesLayout.layoutParams = lp
            imageCount++
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property).setImageURI(it)
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property_add).visibility =
                View.GONE
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_clear
                    )
                )
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property_add)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_add_plus
                    )
                )
            // Removes the file at the URI's position before removing the URI itself, so both lists
            // stay index-aligned for uploadImages.
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete)
                .setOnClickListener { _ ->
                    if (imagesFileList.size > 0)
                        imagesFileList.removeAt(imageUris.indexOf(it))
                    imageUris.remove(it)
                    addImagestoView()
                }

            findViewById<LinearLayout>(R.id.ll_images).addView(imagesLayout)
        }
        // Show the "add image" tile while fewer than four images are present
        if (imageCount < 4) {
            // With two remote URLs and one local pick, imageCount is 3, so this tile is added. A
            // fourth image hides it, and deleting one brings it back on the next redraw.
            val imagesLayout =
                LayoutInflater.from(this).inflate(R.layout.property_images_layout, null, false)
            val lp = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
            imagesLayout.layoutParams = lp
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property)
                .setImageResource(R.drawable.ic_add_plus)
            imagesLayout.setPadding(20, 20, 20, 20)
            // In the add tile only iv_property_add stays visible, showing the plus drawable set
            // below; the picture and delete icons are hidden.
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete).visibility =
                View.GONE
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property).visibility =
                View.GONE
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_delete)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_clear
                    )
                )
            imagesLayout.findViewById<AppCompatImageView>(R.id.iv_property_add)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        imagesLayout.context,
                        R.drawable.ic_add_plus
                    )
                )
            // Tapping the add tile replaces choosePhoto with a new instance. onActivityResult and
            // onRequestPermissionsResult then route picker, camera and permission results to it.
            imagesLayout.setOnClickListener {
                choosePhoto = ChoosePhoto(this, null, false)
            }
            findViewById<LinearLayout>(R.id.ll_images).addView(imagesLayout)
        }

    }

    /**
     * Mirrors the utility toggles. An edited listing's stored names are put in when the form is
     * filled; after that they are added and removed by the toggle listeners below.
     */
    private val utilitiesList: ArrayList<String> = ArrayList()
    /**
     * Sets the icon beside each utility label and attaches the toggle listeners. Each toggle maps
     * to one AppConstants.UTILITIESLIST name.
     */
    private fun setUtilityDrawables() {
        findViewById<TextView>(R.id.tv_bill).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_light
            ), null, null, null
        )
        findViewById<TextView>(R.id.tv_heater).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_heater
            ), null, null, null
        )
        findViewById<TextView>(R.id.tv_water).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_water
            ), null, null, null
        )
        findViewById<TextView>(R.id.tv_wifi).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_wifi
            ), null, null, null
        )
        findViewById<TextView>(R.id.tv_parking).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_parking
            ), null, null, null
        )
        findViewById<TextView>(R.id.tv_tv).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_tv
            ), null, null, null
        )

        // The listener fires only when the checked state changes, so toggles checked during
        // prefill do not add their names a second time.
        findViewById<ToggleButton>(R.id.tb_bill).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.ELECTRICITY_BILL)

        }
        findViewById<ToggleButton>(R.id.tb_heater).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.HEATER)
        }
        findViewById<ToggleButton>(R.id.tb_water).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.WATER)
        }
        findViewById<ToggleButton>(R.id.tb_wifi).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.WIFI)
        }
        findViewById<ToggleButton>(R.id.tb_parking).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.PARKING)

        }
        findViewById<ToggleButton>(R.id.tb_tv).setOnCheckedChangeListener { _, isChecked ->
            addOrRemoveUtilities(isChecked, AppConstants.UTILITIESLIST.CABLE_TV)

        }

    }

    /**
     * Adds the name when a toggle is checked and removes one matching entry when it is unchecked.
     * Removing a name that is absent leaves the list unchanged.
     */
    private fun addOrRemoveUtilities(isChecked: Boolean, name: String) {
        if (isChecked) {
            utilitiesList.add(name)
        } else {
            utilitiesList.remove(name)
        }
    }

    /**
     * Filled by getCurrencyList and passed to the currency dropdown as its choices.
     */
    var currencyStrings: ArrayList<String> = ArrayList()
    /**
     * One request object is reused for every post. acco_id is set only by fillAccommodationData,
     * and addDataToModel overwrites the other fields on each call.
     */
    private var addAccommodationReq: AddAccommodationRequest = AddAccommodationRequest()
    /**
     * Returns a fresh list on each call. The chosen string is shown in the field and ends up in
     * rental_type.
     */
    private fun getListofRentalType(): ArrayList<String> {
        val typeList = ArrayList<String>()
        typeList.add("Apartment")
        typeList.add("Condo")
        typeList.add("Basement")
        typeList.add("House")
        typeList.add("Townhouse")
        typeList.add("Duplex/Triplex")
        return typeList
    }

    /**
     * The chosen entry ends up in property_type.
     */
    private fun getPropertyTypeData(): ArrayList<String> {
        val typeList = ArrayList<String>()
        typeList.add("Private")
        typeList.add("Shared")
        typeList.add("Entire Place")
        return typeList
    }

    /**
     * The chosen entry ends up in contract_type.
     */
    private fun getListofContractType(): ArrayList<String> {
        val typeList = ArrayList<String>()
        typeList.add("Month to Month")
        typeList.add("Yearly")
        return typeList
    }

    /**
     * Checks the fields in form order and stops at the first gap, showing one toast for it. Typed
     * fields also get focus, while dropdown-filled fields only get the toast. Text is trimmed, so
     * whitespace alone counts as empty. Colleges, description and utilities are optional.
     */
    private fun validateFields(): Boolean {
        val title = findViewById<EditText>(R.id.et_title).text.toString()
        if (title.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_add_title),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<EditText>(R.id.et_title).requestFocus()
            return false
        }
        val rentType = findViewById<TextView>(R.id.tv_rent_type).text.toString()
        if (rentType.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_select_rental),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        val propertyType = findViewById<TextView>(R.id.tv_property_type).text.toString()

        if (propertyType.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_select_property_type),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        val rent = findViewById<EditText>(R.id.et_rent).text.toString()
        if (rent.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_enter_rent),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<EditText>(R.id.et_rent).requestFocus()
            return false
        }
        val currency = findViewById<TextView>(R.id.tv_currency).text.toString()
        if (currency.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_select_currency),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        val address = findViewById<EditText>(R.id.et_address).text.toString()
        if (address.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_add_address),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<EditText>(R.id.et_address).requestFocus()
            return false
        }
        val zip = findViewById<EditText>(R.id.et_zip).text.toString()
        if (zip.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_add_zip),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<EditText>(R.id.et_zip).requestFocus()
            return false
        }
        val moveIn = findViewById<TextView>(R.id.tv_move_in).text.toString()
        if (moveIn.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_select_move_in),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        val contractType = findViewById<TextView>(R.id.tv_contract_type).text.toString()
        if (contractType.trim().isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.please_select_contract),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // At least one image is needed, either a remote URL or a local pick.
        if (imageUris.size <= 0 && imageUrls.size <= 0) {
            Toast.makeText(
                this,
                getString(R.string.please_add_one_image),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        return true
    }

    /**
     * Copies the form into addAccommodationReq just before the request. A college field is added
     * only when it has text, so empty fields leave no gaps; for example, filling only fields 1 and
     * 3 gives a two-item list.
     */
    private fun addDataToModel() {
        val array: ArrayList<String> = arrayListOf()
        if (findViewById<TextView>(R.id.tv_clz_1).text.isNotEmpty())
            array.add(findViewById<TextView>(R.id.tv_clz_1).text.toString().trim())
        if (findViewById<TextView>(R.id.tv_clz_2).text.isNotEmpty())
            array.add(findViewById<TextView>(R.id.tv_clz_2).text.toString().trim())
        if (findViewById<TextView>(R.id.tv_clz_3).text.isNotEmpty())
            array.add(findViewById<TextView>(R.id.tv_clz_3).text.toString().trim())
        addAccommodationReq.apply {
            title = findViewById<EditText>(R.id.et_title).text.toString().trim()
            rental_type = findViewById<TextView>(R.id.tv_rent_type).text.toString().trim()
            property_type = findViewById<TextView>(R.id.tv_property_type).text.toString().trim()
            rent = findViewById<EditText>(R.id.et_rent).text.toString().trim().toDouble()
            currency = findViewById<TextView>(R.id.tv_currency).text.toString().trim()
            address = findViewById<EditText>(R.id.et_address).text.toString().trim()
            zip = findViewById<EditText>(R.id.et_zip).text.toString().trim()
            nearby_colleges = array
            images = arrayListOf()
            move_in = findViewById<TextView>(R.id.tv_move_in).text.toString().trim()
            contract_type = findViewById<TextView>(R.id.tv_contract_type).text.toString().trim()
            description = findViewById<EditText>(R.id.et_description).text.toString().trim()
            utilities = utilitiesList
            // By the time addProperty runs, each uploaded image's URL has been appended to
            // imageUrls, so this list carries them along with any remote images.
            images = imageUrls
        }
    }

    /**
     * Opens a date picker that starts at today and writes the chosen day into the move-in field as
     * dd/MM/yyyy.
     */
    private fun showDatePickerDialog() {
        val myCalendar = Calendar.getInstance()
        // The listener gets a zero-based month, as Calendar.MONTH expects, and MM prints it
        // one-based. Day 5 with monthOfYear 2 becomes "05/03/" followed by the four-digit year.
        val datePicker = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = "dd/MM/yyyy"
            // Locale.US keeps the digits in Western form whatever the device locale is.
            val sdf = SimpleDateFormat(myFormat, Locale.US)
            findViewById<TextView>(R.id.tv_move_in).text = sdf.format(myCalendar.time)
        }

        val dialog = DatePickerDialog(
            this,
            datePicker,
            myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // minDate is the current moment, so days before today cannot be picked.
        dialog.datePicker.minDate = Calendar.getInstance().timeInMillis
        dialog.show()
    }

    /**
     * Handles results from BasicDialogFragment. The values of the selected map are joined with
     * commas, and the trailing comma is cut: one entry "Condo" gives "Condo", two give "A,B" in
     * map order, and an empty map writes an empty string. clickedItem, the option key sent when
     * the dialog was opened, chooses the field; unknown keys change nothing.
     */
    override fun onFinishSelectionItem(
        selectedItemSet: HashMap<String, String>,
        clickedItem: String?
    ) {
        var msg = ""
        var selectedItem = ""
        if (selectedItemSet.size > 0) {
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                msg += "$value,"
                selectedItem += "$key,"
            }
            // The cut runs only when something was selected, since substring on an empty msg would
            // get an end index of -1.
            msg = msg.substring(0, msg.length - 1)
        }
        if (clickedItem == AppConstants.OPTION_RENTAL_TYPE) {
            findViewById<TextView>(R.id.tv_rent_type).text = msg
        } else if (clickedItem == AppConstants.OPTION_PROPERTY_TYPE) {
            findViewById<TextView>(R.id.tv_property_type).text = msg
        } else if (clickedItem == AppConstants.OPTION_CURRENCY) {
            findViewById<TextView>(R.id.tv_currency).text = msg
        } else if (clickedItem == AppConstants.OPTION_MOVE_IN) {
            findViewById<TextView>(R.id.tv_move_in).text = msg
        } else if (clickedItem == AppConstants.OPTION_CONTRACT_TYPE) {
            findViewById<TextView>(R.id.tv_contract_type).text = msg
        }
    }

    /**
     * Handles the university dialog. Keys, not values, are joined, and the result goes to the
     * college field recorded in collegeTextClicked. Unlike the basic dropdowns, an empty selection
     * leaves the field unchanged, and results for other option keys are ignored.
     */
    override fun onFinishSelectionUniversity(
        selectedItemSet: HashMap<String, University>,
        clickedItem: String?
    ) {
        if (clickedItem == AppConstants.OPTION_UNIVERSITY) {
            if (selectedItemSet.size > 0) {
                var msg = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    // Two keys k1 and k2 give "k1,k2,", and the substring below drops the last
                    // comma.
                    msg += "$key,"
                }
                when (collegeTextClicked) {
                    1 -> {
                        findViewById<TextView>(R.id.tv_clz_1).text =
                            msg.substring(0, msg.length - 1)
                    }
                    2 -> {
                        findViewById<TextView>(R.id.tv_clz_2).text =
                            msg.substring(0, msg.length - 1)
                    }
                    3 -> {
                        findViewById<TextView>(R.id.tv_clz_3).text =
                            msg.substring(0, msg.length - 1)

                    }
                }
            }

        }
    }

    /**
     * Uploads run one file at a time. Each COMPLETED callback records the URL, drops the heads of
     * imagesFileList and imageUris and calls this method again. When the queue is empty it calls addProperty. If
     * no local files are pending, existing URLs alone are enough to post. If there are no images
     * at all, nothing is sent.
     */
    fun uploadImages() {
        // Each call starts one upload under a new random UUID key and shows the progress dialog
        // again. The dialog is hidden by addProperty or by onError.
        if (imagesFileList.size > 0) {
            setProgressDialogShow()
            val idImage: String = UUID.randomUUID().toString()
            val transferObserver = transferUtility?.upload(idImage, imagesFileList[0])
            transferObserver?.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    if (TransferState.COMPLETED == state) {
                        // The stored URL is the configured base plus the same UUID key used for
                        // the upload.
                        val imageUrl = ApiHandler.awsUploadAccommodationUrl + idImage
                        imageUrls.add(imageUrl)
                        // Both heads are dropped together because index 0 of each list refers to
                        // the same picked image. The redraw then shows that image as a remote
                        // tile.
                        imagesFileList.removeAt(0)
                        imageUris.removeAt(0)
                        addImagestoView()
                        // Three pending images give three uploads in a row, and addProperty runs
                        // after the third completes.
                        if (imagesFileList.size > 0)
                            uploadImages()
                        else
                            addProperty()
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // 512 of 2048 bytes gives 25. Because the division is done in float, a zero
                    // bytesTotal does not throw.
                    val percentage = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
                    Log.d(
                        "YourActivity",
                        "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%"
                    )
                }

                // A failed upload is logged, the progress dialog is hidden and the error is shown.
                // The queue does not advance and addProperty is not called.
                override fun onError(id: Int, ex: Exception) {
                    Log.e("Error upload", ex.localizedMessage)
                    setProgressDialogHide()
                    // Shows the exception's message, or its string form when the message is null.
                    Toast.makeText(
                        this@AddAccommodationActivity,
                        ex.localizedMessage ?: ex.toString(), Toast.LENGTH_LONG
                    ).show()
                }

            })
        } else {
            if (imageUrls.size > 0)
                addProperty()
        }

    }

    /**
     * Reads the form into addAccommodationReq and sends it to the update or add endpoint,
     * depending on comeForUpdate. Success requires both code 200 and a true status. The message is
     * then returned under "result" with RESULT_OK and the screen finishes. Any other response
     * shows the server message. A thrown error hides the progress dialog and shows the error.
     */
    fun addProperty() {
        // addDataToModel runs first, so addAccommodationReq holds the current form, plus acco_id
        // for an edited listing, when the request is made.
        addDataToModel()
        val apiService: ApiService = ApiHandler.getApiService()
        setProgressDialogShow()
        // Runs on the main dispatcher, so the UI calls after await happen on the main thread;
        // await suspends rather than blocks it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val apiResponse: BookMarkUserResponse =
                    if (comeForUpdate) apiService.updateAccommodation(
                        SharedPrefsUtils.getStringPreference(
                            AppConstants.TOKEN
                        ),
                        addAccommodationReq
                    ).await() else apiService.addAccommodation(
                        SharedPrefsUtils.getStringPreference(
                            AppConstants.TOKEN
                        ),
                        addAccommodationReq
                    ).await()

                setProgressDialogHide()
                // A response with code 200 but a false status counts as a failure and only shows
                // its message.
                if (apiResponse.code == 200 && apiResponse.status) {
                    val intent = Intent()
                    // The caller reads the server message from the "result" extra.
                    intent.putExtra("result", apiResponse.message)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    Toast.makeText(
                        this@AddAccommodationActivity,
                        apiResponse.message, Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Throwable) {
                // Network errors, HTTP errors and any other throwable end here, and the progress
                // dialog is hidden as on the normal path.
                setProgressDialogHide()
                e.printStackTrace()
                Toast.makeText(
                    this@AddAccommodationActivity,
                    e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Fetches currencies on the main dispatcher each time init runs. On code 200 the list is
     * cleared and refilled with each entry's currency string, so a repeated fetch leaves no
     * duplicates. Any other code keeps the list as it was, and errors are only printed.
     */
    private fun getCurrencyList() {
        val apiService: ApiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val apiResponse =
                    apiService.getCurrencyList(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                        .await()
                if (apiResponse.code == 200) {
                    currencyStrings.clear()
                    apiResponse.message.forEach { cu ->
                        currencyStrings.add(cu.currency)
                    }
                }
            } catch (e: HttpException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Routes results. A picker result with data.data is handled as a gallery pick, and one without
     * as a camera capture using choosePhoto's cameraUri. A crop result adds its URI and file
     * together, so both lists keep the same order. Results that are not RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ChoosePhoto.CHOOSE_PHOTO_INTENT) {
                if (data?.data != null) {
                    choosePhoto?.let { it.handleGalleryResult(data) }
                } else {
                    choosePhoto?.let {
                        it.handleCameraResult(it.cameraUri)
                    }
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val file: File
                val result: CropImage.ActivityResult = CropImage.getActivityResult(data)
                val resultUri = result.uri
                // The cropped image's URI path is used as the local file path for the later
                // upload.
                file = File(resultUri.path)
                imageUris.add(resultUri)
                imagesFileList.add(file)
                addImagestoView()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. When it is granted, choosePhoto's alert dialog
        // is shown; a denial does nothing.
        if (requestCode == ChoosePhoto.SELECT_PICTURE_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhoto?.let {
                    it.showAlertDialog()
                }
            }
        }
    }

    /**
     * finish runs after the default back handling. The top arrow calls this too, so leaving either
     * way sets no result.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
