/*
 * Builds one posting form for several kinds of post, chosen by the QUESTION_OR_EVENTS extra:
 * events, news/video/quiz banners, feeds, and otherwise a topic-based question. init reads that
 * kind first, and setupQuestionOrEventViews shows or hides fields to match. The dropdown dialogs
 * report back through the listener methods, which fill the text fields that postQuestionAndEvent
 * later validates in a fixed order, showing a toast for the first empty one. A valid form goes
 * either straight to askQuestion, or through uploadImages, which calls askQuestion with the
 * uploaded image's URL once the upload completes. The pickers share minimumDateForEndDate and
 * endDateTimeMillis, and imagesFile and countriesList carry state from the UI into the request.
 */
package com.torbefen.questionanswer

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.purchase.CoinsUtilFunctions
import com.torbefen.userprofile.model.Data
import com.torbefen.utils.AppConstants
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.imagecropper.ChoosePhoto
import com.torbefen.utils.retrofit.ApiHandler
import com.torbefen.utils.retrofit.ApiService
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_ask_question.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Receives results from both dropdown dialogs through the two listener interfaces and from the
 * photo and crop screens through onActivityResult.
 */
class AskQuestionActivity : BaseActivity(),
    BasicDialogFragment.DropdownDialogListener,
    CountryDialogFragment.DropdownDialogListener {
    /**
     * getListToPass lowercases each topic name before checking it against these entries, so a
     * topic named "Saved Posts" is still left out.
     */
    var itemsTobeSkipped = arrayOf("saved posts", "all posts", "my posts")
    /**
     * Set from the crop result and set back to null by the delete icon. postQuestionAndEvent sends
     * the post through uploadImages when this is non-null, and straight to askQuestion when it is
     * null.
     */
    var imagesFile: File? = null
    /**
     * Flipped by the elite-only button and sent as paid_event. Every post kind sends it, though
     * the button is only made visible for events.
     */
    var forEliterOnly = false
    var util: S3TransferUtil? = null
    private var transferUtility: TransferUtility? = null
    /**
     * Stays "" when the extra is missing, and "" matches none of the named kinds, so the screen
     * then behaves as the topic-question form.
     */
    var questionsOrEvents = ""
    /**
     * End of the event in millis. Each assignment raises it to at least minimumDateForEndDate, so
     * when it is set it is never before the start.
     */
    var endDateTimeMillis: Long = 0
    /**
     * Start of the event in millis, sent as event_start_time, and also the lowest date the end
     * picker allows. Zero or less means no start date has been picked yet, and both the end date
     * and time fields refuse to open in that state.
     */
    var minimumDateForEndDate: Long = 0
    /**
     * Kept as a field so onActivityResult can hand the gallery or camera result back to the same
     * instance that the banner tap created.
     */
    private var choosePhoto: ChoosePhoto? = null
    /**
     * Rebuilt from the countries field text on each post attempt, just before the request is
     * built.
     */
    var countriesList: ArrayList<String>? = null
    /**
     * Holds the selected countries' country_id values, comma-separated with a trailing comma, for
     * example "1,2,". It is passed back to the country dialog as ALL_ITEMS each time that dialog
     * opens.
     */
    var countryIdList: String? = String()

    /**
     * The layout must be set before setVectorIcon and init, because both reach views through the
     * synthetic layout accessors.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question)
        setVectorIcon()
        init()

    }

    private fun setVectorIcon() {
        iv_back.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_arrow_back
            )
        )
        iv_delete.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_clear
            )
        )
    }

    /**
     * Reads the post kind before calling setupQuestionOrEventViews, because the field visibility
     * and titles set there depend on it. All click handlers are wired here.
     */
    private fun init() {
        val extras = intent.extras
        if (extras != null && extras.containsKey(AppConstants.QUESTION_OR_EVENTS)) {
            questionsOrEvents =
                extras.getString(AppConstants.QUESTION_OR_EVENTS, "")
        }
        util = S3TransferUtil()
        // Binds the upload client to the accommodation bucket, and uploadImages uses it for every
        // image. The URL that uploadImages builds uses ApiHandler.awsUploadAccommodationUrl as its
        // base.
        transferUtility = util!!.getTransferUtility(this, ApiHandler.accommodationBucketName)
        setupQuestionOrEventViews()
        btn_ask.setOnClickListener {
            // A guest user, meaning the GUESTUSER preference is true, gets the login popup and
            // never reaches validation.
            if (SharedPrefsUtils.getBooleanPreference(
                    AppConstants.GuestUserAndTerm.GUESTUSER,
                    false
                )
            ) {
                FirebaseUtils.showLoginPopup(this)
            } else {
                postQuestionAndEvent()
            }
        }

        iv_back.setOnClickListener { onBackPressed() }

        // Opens a single-choice topic dialog. It passes the current field text as the current
        // selection and the filtered topic names as the full list, and the choice comes back
        // through onFinishSelectionItem with OPTION_TOPIC.
        edt_topic.setOnClickListener {
            val bundle =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_TOPIC,
                    edt_topic.text.toString(),
                    multiselection = false,
                    fromActivity = true
                )
            bundle.putStringArrayList(
                AppConstants.ALLITEMSLIST,
                getListToPass(true)
            )
            val dialogFragment = BasicDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.show(supportFragmentManager, "add_dropdown_dialog")
        }
        // Opens the same dialog type for the audience field, with the four fixed options from
        // getListToPass(false), and the result returns with OPTION_VIDIBLETO.
        edt_visible.setOnClickListener {
            val bundle =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_VIDIBLETO,
                    edt_visible.text.toString(),
                    multiselection = false,
                    fromActivity = true
                )
            bundle.putStringArrayList(
                AppConstants.ALLITEMSLIST,
                getListToPass(false)
            )
            val dialogFragment = BasicDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.show(supportFragmentManager, "add_dropdown_dialog")
        }
        // Picking a start date resets the end date and time fields and sets minimumDateForEndDate.
        edt_start_date.setOnClickListener { v: View? -> showDatePickerDialog(true) }
        // The end date needs a start first, because the end picker's minimum date is
        // minimumDateForEndDate.
        edt_end_date.setOnClickListener { v: View? ->
            if (minimumDateForEndDate <= 0) {
                Toast.makeText(
                    this@AskQuestionActivity,
                    getString(R.string.please_select_start_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showDatePickerDialog(false)
            }
        }
        // The time is applied onto the start date's millis inside showTimePickerDialog, so a start
        // date must exist before a time can be picked.
        edt_time.setOnClickListener { v: View? ->
            if (minimumDateForEndDate <= 0) {
                Toast.makeText(
                    this@AskQuestionActivity,
                    getString(R.string.please_select_start_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showTimePickerDialog(edt_time)
            }
        }
        // Multi-select country dialog. It receives the country ids picked earlier, and the
        // selection returns through onFinishSelectionCountry.
        edt_countries.setOnClickListener {
            val bundle =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_COUNTRY,
                    edt_countries.text.toString(),
                    multiselection = true,
                    fromActivity = true
                )
            bundle.putString(AppConstants.ALL_ITEMS, countryIdList)
            bundle.putString(
                AppConstants.COUNTRY_TYPE,
                AppConstants.COUNTRY_TYPE_COUNTRY
            )
            // For feeds, the dialog is limited to the user's service countries. A non-empty list
            // is joined with commas (for example [3, 7] gives "3,7"); otherwise the single
            // service_at_country value is turned into a string.
            if (questionsOrEvents == AppConstants.SP_FEEDS) {
                val info = getUserPreferenceAccountInfo()
                var allowedCountries: String? = ""
                val select_country = info?.data?.service_at_countries
                allowedCountries = if (select_country == null || select_country.isEmpty()) {
                    info?.data?.service_at_country.toString() + ""
                } else {
                    TextUtils.join(",", select_country)
                }
                bundle.putString(
                    AppConstants.ALLOWED_COUNTRIES,
                    allowedCountries
                )
            }
            val dialogFragment = CountryDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.show(supportFragmentManager, "add_dropdown_dialog")
        }
        tv_event_banner.setOnClickListener {
            // Only constructs the chooser and keeps it. Whatever it starts reports back through
            // onActivityResult, which needs this field to be set.
            choosePhoto = ChoosePhoto(
                this@AskQuestionActivity, null, true
            )
        }
        iv_delete.setOnClickListener { addImageOrAddedImageView(false) }

        // The background is chosen from the state before the flip: when forEliterOnly is true, the
        // inactive background is set and the flag then becomes false.
        tv_elite_only?.setOnClickListener {
            if (forEliterOnly) {
                tv_elite_only?.setBackgroundResource(R.drawable.background_button_inactive)
            } else {
                tv_elite_only?.setBackgroundResource(R.drawable.background_button_active)
            }
            forEliterOnly = !forEliterOnly
        }
    }

    /**
     * Swaps between the "add banner" prompt and the preview-with-delete views. Passing false also
     * clears imagesFile, so a removed image is neither uploaded nor sent.
     */
    private fun addImageOrAddedImageView(imageAdded: Boolean) {
        if (imageAdded) {
            tv_event_banner.visibility = View.GONE
            iv_delete.visibility = View.VISIBLE
            iv_camera.visibility = View.VISIBLE
        } else {
            imagesFile = null
            tv_event_banner.visibility = View.VISIBLE
            iv_delete.visibility = View.GONE
            iv_camera.visibility = View.GONE
        }
    }

    /**
     * Splits into three paths: events; the remaining kinds other than the banner kinds (feeds and
     * topic questions); and the news/video/quiz banners. Each path checks its fields one at a time
     * and stops at the first empty one with a toast.
     */
    private fun postQuestionAndEvent() {
        if (questionsOrEvents == AppConstants.EVENTS) {
            // An event needs description, start date, end date, time and countries, checked in
            // that order.
            val question = edt_question?.text.toString().trim()

            if (question.isEmpty()) {
                Toast.makeText(
                    this@AskQuestionActivity,
                    getString(R.string.please_fill_event),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val startDate = edt_start_date?.text.toString().trim()
                if (startDate.isEmpty()) {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_select_a_start_date),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val endDate = edt_end_date?.text.toString().trim()
                    if (endDate.isEmpty()) {
                        Toast.makeText(
                            this@AskQuestionActivity,
                            getString(R.string.please_select_an_end_date),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val time = edt_time?.text.toString().trim()
                        if (time.isEmpty()) {
                            Toast.makeText(
                                this@AskQuestionActivity,
                                getString(R.string.please_select_a_time),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            val countries = edt_countries?.text.toString().trim()
                            if (countries.isEmpty()) {
                                Toast.makeText(
                                    this@AskQuestionActivity,
                                    getString(R.string.please_select_a_country),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // A non-premium user whose coins are below the event price gets
                                // the insufficient-balance dialog and nothing is posted. For
                                // example, with a price of 10 and a balance of 6, the user sees
                                // the dialog.
                                if (!UtilFunctions.isPremiumUser(
                                        this@AskQuestionActivity,
                                        false,
                                        true
                                    ) && FirebaseUtils.userCurrentCoins < AppConstants.CoinDeduction.eventUpload
                                ) {
                                    CoinsUtilFunctions.openInsufficientBalanceDialog(
                                        this@AskQuestionActivity
                                    )
                                } else {
                                    // Non-premium users pay coins for posting an event
                                    if (!UtilFunctions.isPremiumUser(
                                            this@AskQuestionActivity,
                                            false,
                                            true
                                        )
                                    ) {
                                        // The local balance and the remote update both happen
                                        // here, before the image upload or the request is started.
                                        FirebaseUtils.userCurrentCoins =
                                            FirebaseUtils.userCurrentCoins - AppConstants.CoinDeduction.eventUpload
                                        CoinsUtilFunctions.updateUserCoins(AppConstants.CoinDeduction.eventUpload)
                                        CoinsUtilFunctions.setAddedDialog(
                                            this@AskQuestionActivity,
                                            true,
                                            AppConstants.CoinDeduction.eventUpload
                                        )
                                    }
                                    val countryListString =
                                        edt_countries?.text.toString().trim()
                                    countriesList = ArrayList()
                                    if (countryListString.isNotEmpty()) {
                                        // Each comma-separated part is trimmed, so "India, Nepal"
                                        // becomes ["India", "Nepal"].
                                        countriesList = countryListString.split(",").map {
                                            it.trim()
                                        } as ArrayList<String>?
                                    }
                                    // Without an image, the event is posted at once with an empty
                                    // image URL. With one, the upload runs first and posts on
                                    // completion, using EVENTS as the topic.
                                    if (imagesFile == null) {
                                        askQuestion(
                                            edt_question!!.text.toString().trim(),
                                            AppConstants.EVENTS,
                                            ""
                                        )
                                    } else {
                                        uploadImages(AppConstants.EVENTS)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (questionsOrEvents != AppConstants.NEWS && questionsOrEvents != AppConstants.VIDEO_BANNER && questionsOrEvents != AppConstants.QUIZ_BANNER) {
            // A feed needs only a description and countries. There is no coin check, and the post
            // kind itself is sent as the topic.
            if (questionsOrEvents == AppConstants.SP_FEEDS) {
                val question = edt_question?.text.toString().trim()
                if (question.isEmpty()) {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_fill_feed),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val countries = edt_countries?.text.toString().trim()
                    if (countries.isEmpty()) {
                        Toast.makeText(
                            this@AskQuestionActivity,
                            getString(R.string.please_select_a_country),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val countryListString = edt_countries?.text.toString().trim()
                        countriesList = ArrayList()
                        if (countryListString.isNotEmpty()) {
                            countriesList = countryListString.split(",").map {
                                it.trim()
                            } as ArrayList<String>?
                        }
                        if (imagesFile == null) {
                            askQuestion(
                                edt_question?.text.toString().trim(),
                                questionsOrEvents,
                                ""
                            )
                        } else {
                            uploadImages(questionsOrEvents)
                        }
                    }
                }
            } else {
                // A question needs a description and a topic. It goes nowhere when
                // FirebaseUtils.allTopics is null, because the outer check then skips posting with
                // no toast.
                val question = edt_question.text.toString().trim()
                if (question.isEmpty()) {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_fill_question),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val topics = edt_topic!!.text.toString().trim()

                    if (topics.isEmpty()) {
                        Toast.makeText(
                            this@AskQuestionActivity,
                            getString(R.string.please_select_topic),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (FirebaseUtils.allTopics != null) {
                            try {
                                // A stored value of 0 means the forum terms were not accepted. The
                                // terms dialog opens instead of posting, so the user has to tap
                                // the button again afterwards.
                                if (SharedPrefsUtils.getIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FORUM, 0) == 0) {
                                    UtilFunctions.openTermDialogForum(this)
                                } else {
                                    // Turns the shown topic name into its topic id with a
                                    // case-insensitive match. If nothing matches, id stays "" and
                                    // is sent as is.
                                    val currentTopic = edt_topic.text.toString()
                                    var id = ""
                                    for (details in FirebaseUtils.allTopics) {
                                        if (details.topic_name.equals(currentTopic, true)) {
                                            id = details.topic
                                            break
                                        }
                                    }
                                    if (imagesFile == null) {
                                        askQuestion(
                                            edt_question.text.toString().trim(),
                                            id, ""
                                        )
                                    } else {
                                        uploadImages(id)

                                    }
                                }
                            } catch (ignored: NumberFormatException) {
                            }
                        }
                    }
                }
            }
        } else {
            // The banner kinds need a description, a blog URL and countries. The blog URL check
            // returns early, and the toast wording for an empty description depends on whether the
            // kind is news.
            val question = edt_question?.text.toString().trim()
            if (question.isEmpty()) {
                if (questionsOrEvents == AppConstants.NEWS) {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_fill_news),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_fill_description),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                var blogUrl = ""
                if (questionsOrEvents == AppConstants.NEWS || questionsOrEvents == AppConstants.VIDEO_BANNER || questionsOrEvents == AppConstants.QUIZ_BANNER) {
                    blogUrl = et_blog_url?.text.toString().trim()
                    if (blogUrl.isEmpty()) {
                        Toast.makeText(
                            this@AskQuestionActivity,
                            getString(R.string.please_fill_blog_url),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                val countries = edt_countries?.text.toString().trim()

                if (countries.isEmpty()) {
                    Toast.makeText(
                        this@AskQuestionActivity,
                        getString(R.string.please_select_a_country),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val countryListString = edt_countries?.text.toString().trim()
                    countriesList = ArrayList()
                    if (countryListString.isNotEmpty()) {
                        countriesList = countryListString.split(",").map {
                            it.trim()
                        } as ArrayList<String>?
                    }
                    if (imagesFile == null) {
                        askQuestion(
                            edt_question?.text.toString().trim(),
                            questionsOrEvents,
                            ""
                        )
                    } else {
                        uploadImages(questionsOrEvents)
                    }
                }
            }
        }
    }

    /**
     * The banner branch and the feed branch hide the date and time fields, while the event branch
     * leaves them at the layout's visibility. The final branch (topic questions) hides dates,
     * countries and blog URL, and keeps the topic field. Every path ends by resetting the image
     * views and clearing imagesFile.
     */
    private fun setupQuestionOrEventViews() {
        if (questionsOrEvents == AppConstants.EVENTS) {
            tv_title.text = resources.getString(R.string.events)
            tv_title_ask.text = resources.getString(R.string.create_event)
            edt_question.hint = resources.getString(R.string.description_event)
            btn_ask.text = resources.getString(R.string.post)
            edt_topic.visibility = View.GONE
            et_blog_url?.visibility = View.GONE
            edt_countries.visibility = View.VISIBLE
            tv_elite_only?.visibility = View.VISIBLE
        } else if (questionsOrEvents == AppConstants.NEWS || questionsOrEvents == AppConstants.VIDEO_BANNER || questionsOrEvents == AppConstants.QUIZ_BANNER) {
            // Sets the news title first, then overwrites it for the video and quiz kinds.
            tv_title?.text = resources.getString(R.string.updates)
            tv_title_ask?.text = resources.getString(R.string.add_news)
            if (questionsOrEvents == AppConstants.VIDEO_BANNER) {
                tv_title_ask?.text = resources.getString(R.string.add_video)
            } else if (questionsOrEvents == AppConstants.QUIZ_BANNER) {
                tv_title_ask?.text = resources.getString(R.string.add_quiz)
            }
            edt_question!!.hint =
                resources.getString(R.string.description_news)
            btn_ask.text = resources.getString(R.string.post)
            edt_topic.visibility = View.GONE
            edt_countries.visibility = View.VISIBLE
            et_blog_url?.visibility = View.VISIBLE
            edt_start_date.visibility = View.GONE
            edt_end_date.visibility = View.GONE
            edt_time.visibility = View.GONE
        } else if (questionsOrEvents == AppConstants.SP_FEEDS) {
            tv_title.text = resources.getString(R.string.feeds)
            tv_title_ask.text = resources.getString(R.string.add_feeds)
            edt_question.hint = resources.getString(R.string.description_feeds)
            btn_ask.text = resources.getString(R.string.post)
            edt_topic.visibility = View.GONE
            edt_countries.visibility = View.VISIBLE
            et_blog_url?.visibility = View.GONE
            edt_start_date.visibility = View.GONE
            edt_end_date.visibility = View.GONE
            edt_time.visibility = View.GONE
        } else {
            edt_start_date.visibility = View.GONE
            edt_end_date.visibility = View.GONE
            edt_time.visibility = View.GONE
            edt_countries.visibility = View.GONE
            et_blog_url?.visibility = View.GONE
        }
        addImageOrAddedImageView(false)
    }

    /**
     * With true, returns the loaded topic names minus the skipped ones, or an empty list if topics
     * are not loaded. With false, returns the four fixed audience labels in display order.
     */
    private fun getListToPass(isTopic: Boolean): ArrayList<String> {
        val itemsList: ArrayList<String> = ArrayList()
        if (isTopic) {
            if (FirebaseUtils.allTopics != null) {
                for (details in FirebaseUtils.allTopics) {
                    if (!itemsTobeSkipped.contains(details.topic_name.toLowerCase())) {
                        itemsList.add(details.topic_name)
                    }
                }
            }
        } else {
            itemsList.add(resources.getString(R.string.show_all))
            itemsList.add(resources.getString(R.string.service_experts))
            itemsList.add(resources.getString(R.string.senior_buddies_local_mentors))
            itemsList.add(resources.getString(R.string.fellow_aspirants))
        }
        return itemsList
    }

    /**
     * The calendar starts at the current moment and only its date fields are changed. The picked
     * day therefore keeps the current clock time until showTimePickerDialog replaces the hour and
     * minute.
     */
    private fun showDatePickerDialog(selectStarDate: Boolean) {
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerDialog(
            this,
            { _, year, month, day ->
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = day
                val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                if (selectStarDate) {
                    edt_start_date.text = dateFormat.format(calendar.time)
                    // Changing the start date clears the shown end date, because the end picker's
                    // minimum is the new start and the old end may now fall before it. The shown
                    // time is cleared too, since the new start carries no picked time of day.
                    edt_end_date.text = ""
                    edt_time.text = ""
                    minimumDateForEndDate = calendar.timeInMillis
                } else {
                    // Keeps the end from falling before the start. If the start is day D at 18:00
                    // and the end is picked as day D while the clock reads 10:00,
                    // endDateTimeMillis becomes D at 18:00, although the field shows only the
                    // date.
                    endDateTimeMillis = maxOf(calendar.timeInMillis, minimumDateForEndDate)
                    edt_end_date.text = dateFormat.format(calendar.time)
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        // The start cannot be before now, and the end cannot be before the stored start millis.
        if (selectStarDate) {
            datePicker.datePicker.minDate = Calendar.getInstance().timeInMillis
        } else {
            datePicker.datePicker.minDate = minimumDateForEndDate
        }
        datePicker.show()
    }

    /**
     * The picked time becomes part of the start, not the end. Because of this, endDateTimeMillis
     * is raised afterwards if the start moved past it.
     */
    private fun showTimePickerDialog(tvTime: TextView) {
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val timePickerDialog = TimePickerDialog(
            this,
            { view, hourOfDay, minute ->
                val newTime =
                    hourOfDay >= 12
                // Resets the calendar to the start date, so the hour and minute land on that day
                // rather than today. Seconds and milliseconds stay as they were in the start
                // value.
                calendar.timeInMillis = minimumDateForEndDate
                calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                calendar[Calendar.MINUTE] = minute
                minimumDateForEndDate = calendar.timeInMillis
                endDateTimeMillis = maxOf(endDateTimeMillis, minimumDateForEndDate)

                // Show the selected time in 12-hour format
                val time =
                    String.format(
                        "%02d:%02d %s",
                        if (hourOfDay == 12 || hourOfDay == 0) 12 else hourOfDay % 12, minute,
                        if (newTime) "PM" else "AM"
                    )
                tvTime.text = time
            },
            hour,
            minute,
            false
        )

        timePickerDialog.show()
    }

    /**
     * Builds one request shape for every post kind. Event timing, image URL, countries, blog URL
     * and the paid flag are read from the current screen state at this moment, even for kinds that
     * hide some of those fields.
     */
    private fun askQuestion(question: String, topic: String, imageUrl: String) {
        val apiService: ApiService = ApiHandler.getApiService()
        setProgressDialogShow()

        // Runs on the main dispatcher, so the views and toasts below are touched from the main
        // thread, while await suspends until the call finishes.
        GlobalScope.launch(Dispatchers.Main) {
            val request = AskQuestionRequestModel()
            request.question = question
            request.topic = topic
            request.event_start_time = minimumDateForEndDate.toString()
            request.event_end_time = endDateTimeMillis.toString()
            request.event_image = imageUrl
            // countriesList is only assigned in the country-requiring paths, so a topic question
            // sends whatever value the field holds (null if no earlier attempt set it).
            request.event_countries = countriesList
            request.blog_url = et_blog_url?.text.toString().trim()
            request.paid_event = forEliterOnly

            val response = apiService.postQuestion(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                request
            )
            try {
                // await throws on a failed call, and that lands in the catch, which hides the
                // progress dialog and shows the generic failure toast.
                val answers = response.await()
                setProgressDialogHide()
                // The screen closes with RESULT_OK and the server message only when both the code
                // is 200 and status is true. Otherwise it stays open with the progress dialog
                // hidden and the server's message shown.
                if (answers.code == 200 && answers.status) {
                    val intent = Intent()
                    intent.putExtra("result", answers.message)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    Toast.makeText(this@AskQuestionActivity, answers.message, Toast.LENGTH_SHORT).show()
                }
            } catch (exception: Throwable) {
                setProgressDialogHide()
                exception.printStackTrace()
                Toast.makeText(this@AskQuestionActivity, R.string.request_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Joins the selected values with commas and removes the trailing comma, so {"5"="Visa"} shows
     * "Visa". An empty selection leaves the field unchanged, and any other clickedItem is ignored.
     */
    override fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?) {
        var selectedItems = ""
        var itemIds = ""
        if (clickedItem == AppConstants.OPTION_TOPIC) {
            if (selectedItemSet.size > 0) {
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    selectedItems += "$value,"
                    itemIds += "$key,"
                }
                edt_topic.text = selectedItems.substring(0, selectedItems.length - 1)
            }
        } else if (clickedItem == AppConstants.OPTION_VIDIBLETO) {
            if (selectedItemSet.size > 0) {
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    selectedItems += "$value,"
                }
                edt_visible.text = selectedItems.substring(0, selectedItems.length - 1)
            }
        }
    }

    /**
     * The map keys go into the countries field, and the values' country_id go into countryIdList.
     * For example, keys India and Nepal with ids 1 and 2 show "India,Nepal" and store "1,2,". The
     * order follows HashMap iteration, not the order the user picked.
     */
    override fun onFinishSelectionCountry(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        var selectedItems = ""
        if (selectedItemSet.size > 0) {
            if (clickedItem == AppConstants.OPTION_COUNTRY) {
                countryIdList = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    selectedItems += "$key,"
                    countryIdList += "${value.country_id},"
                }
                // The shown text is what postQuestionAndEvent later splits into countriesList, so
                // the keys become event_countries.
                edt_countries.text = selectedItems.substring(0, selectedItems.length - 1)
            }
        }
    }

    /**
     * Only RESULT_OK is handled. A photo result with a data URI is treated as a gallery pick;
     * otherwise it is treated as a camera capture, using the URI kept by choosePhoto.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ChoosePhoto.CHOOSE_PHOTO_INTENT) {
                if (data != null && data.data != null) {
                    choosePhoto?.handleGalleryResult(data)
                } else {
                    choosePhoto?.handleCameraResult(choosePhoto?.cameraUri)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val resultUri: Uri? = result.getUri()
                // The cropped file's path becomes imagesFile, which switches the next post attempt
                // to the upload path.
                imagesFile = File(resultUri!!.path!!)
                iv_camera.setImageURI(result.getUri())
                addImageOrAddedImageView(true)
            }
        }
    }

    /**
     * Uploads under a random UUID key. Only COMPLETED goes on to posting, and the public URL is
     * built by adding that same key to the fixed base URL.
     */
    private fun uploadImages(postType: String) {
        if (imagesFile != null) {
            setProgressDialogShow()

            val random = UUID.randomUUID().toString()
            val observer = transferUtility?.upload(random, imagesFile)
            observer?.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    if (TransferState.COMPLETED == state) {
                        //Success
                        setProgressDialogHide()
                        val imageUrl =
                            ApiHandler.awsUploadAccommodationUrl + random
                        askQuestion(edt_question.text.toString().trim(), postType, imageUrl)
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // For example, 512 of 2048 bytes logs 25%. With a total of 0, the float
                    // division gives NaN, and NaN.toInt() is 0.
                    val percentDone = (bytesCurrent.toFloat() / bytesTotal.toFloat() * 100).toInt()
                    Log.d(
                        "YourActivity",
                        "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentDone%"
                    )
                }

                // On failure the dialog is hidden and the exception's message is shown. Nothing is
                // posted, but imagesFile is kept, so another tap retries the upload.
                override fun onError(id: Int, ex: Exception) {
                    setProgressDialogHide()
                    Log.e("Error upload", ex.localizedMessage)
                    Toast.makeText(
                        this@AskQuestionActivity,
                        ex.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * The toolbar back arrow calls this too, through the iv_back listener set in init.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED, Intent())
        finish()
    }
}
