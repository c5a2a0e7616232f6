/*
 * Builds the swipeable cards of a pager from one of four sources given to the constructor: a list
 * of user profiles, a single account profile, a list of accommodation listings or a list of
 * universities. instantiateItem checks the sources in that order and uses the first non-null one
 * to choose the layout and fill it. getCount checks the single profile first and then the lists.
 * Card buttons lead to shared helpers: startChat opens a chat, toggleBookMark and
 * bookmarkAccommodation show a blocking progress dialog and then launch a main-thread coroutine,
 * and openInfoDialog collects a report reason and passes it to the abstract reportUser. The only
 * mutable state besides the lists is the progress dialog held in dialog.
 */
package com.torbefen.card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.torbefen.R
import com.torbefen.accommodation.Message
import com.torbefen.activities.WebViewActivity
import com.torbefen.firebasechat.ChattingActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.BookmarkUserRequest
import com.torbefen.home.student.Universities
import com.torbefen.home.student.UserDetails
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.ViewFlipperIndicator
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Subclasses must implement reportUser. The context must be an Activity, because several card
 * paths cast it with "context as Activity", and that cast throws ClassCastException for any other
 * Context. The list parameters are held by reference, so addData and clearUsers change the
 * caller's lists.
 */
abstract class CardListViewPagerAdapter( internal val context: Context, internal val usersList: ArrayList<UserDetails>?,
                         internal val accountInfoModel: UserAccountInfoModel?,
                         internal val accommodationList: ArrayList<Message>?,
                         private val universitiesList: ArrayList<Universities>?,
                         private val type: String?)
    : PagerAdapter() {

    /**
     * Holds the progress overlay used while a bookmark request runs. setProgressDialogShow
     * replaces it and setProgressDialogHide dismisses it and sets it back to null.
     */
    private var dialog: AppCompatDialog? = null
    /**
     * instantiateItem returns the inflated page view itself as the page key, so an identity check
     * is enough to match a page to its key.
     */
    override fun isViewFromObject(v: View, `object`: Any): Boolean {
        return v === `object`
    }

    /**
     * A single profile always gives one page, even if a list was also passed. Otherwise the size
     * of the first non-null list is used, in the order users, accommodations, universities. For
     * example, with usersList null and three accommodations the count is 3; with every source null
     * it is 0.
     */
    override fun getCount(): Int {
        return if (accountInfoModel != null)
            1
        else
            usersList?.size ?: accommodationList?.size ?: universitiesList?.size ?: 0
    }

    /**
     * Appends to whichever list the adapter was built on. When usersList exists, any accommodation
     * argument is ignored. A null argument adds nothing, but notifyDataSetChanged still runs. The
     * universities list cannot be extended here.
     */
    fun addData(userList: List<UserDetails>?, accommodationListNew: List<Message>?) {
        if (usersList != null) {
            if (userList != null) usersList.addAll(userList)
        } else if (accommodationList != null && accommodationListNew != null) {
            accommodationList.addAll(accommodationListNew)
        }
        notifyDataSetChanged()
    }

    /**
     * Empties only the user list and leaves the other sources as they are. The pager is notified
     * even when there was no user list to clear.
     */
    fun clearUsers() {
        if (usersList != null) {
            usersList.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Starts with a plain empty View, so a blank page is still added and returned when every
     * source is null. Each branch below replaces it with an inflated card layout.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {

        var view = View(context)
        if (usersList != null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_card, container, false)


            // position must stay below usersList.size, which getCount reports when no single
            // profile was passed.
            val user = usersList[position]

            setVectorIcon(view)

            // Shows the first name plus only the first letter of the last name, so "Ana" and
            // "Bell" become "Ana B". If either part is null or empty, the layout's default text
            // stays.
            if (!user.first_name.isNullOrEmpty() && !user.last_name.isNullOrEmpty()) {
                view.findViewById<AppCompatTextView>(R.id.tv_name).text = user.first_name + " " + user.last_name!!.first()
            }

            // The elite badge goes to the right of the name. It is only added, never cleared,
            // which is enough because every page is freshly inflated.
            if (user.subscription_active) {
                view.findViewById<AppCompatTextView>(R.id.tv_name)
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_elite), null)
            }

            view.findViewById<AppCompatTextView>(R.id.tv_school).text = if (user.university.isNullOrEmpty())
                context.resources.getString(R.string.not_added)
            else
                user.university

            // Each non-empty part is added with a trailing ", ", and removeSuffix then strips the
            // last one. For example, city "Pune", an empty state and country "India" give "Pune,
            // India, " and then "Pune, India". If all three parts are empty, origin is used, and
            // if that is empty too, the not_added text is shown.
            var location = ""
            if (!user.location_city.isNullOrEmpty()) {
                location = user.location_city + ", "
            }
            if (!user.location_state.isNullOrEmpty()) {
                location += user.location_state + ", "
            }
            if (!user.location_country.isNullOrEmpty()) {
                location += user.location_country + ", "
            }

            location = location.removeSuffix(", ")

            if (location.isNullOrEmpty()) {
                if (!user.origin.isNullOrEmpty()) {
                    location = user.origin
                }
            }

            if(location.isNullOrEmpty()){
                location = context.resources.getString(R.string.not_added)
            }

            view.findViewById<AppCompatTextView>(R.id.tv_country).text = location

            var languages = ""
            // Joins the languages with ", ". An empty list, or one that joins to whitespace only,
            // shows the not_added text instead.
            languages = TextUtils.join(", ", user.languages)
            view.findViewById<AppCompatTextView>(R.id.tv_languages).text = if (languages.trim().isEmpty())
                context.resources.getString(R.string.not_added)
            else
                languages

            // The school text was already set above, but the line stays hidden unless the card's
            // user has the student role.
            view.findViewById<AppCompatTextView>(R.id.tv_school).visibility = View.GONE
                if (user.role_type == AppConstants.USERTYPE_STUDENT) {
                    view.findViewById<AppCompatTextView>(R.id.tv_school).visibility = View.VISIBLE
                }

            // The age goes into its own view as ", 23", so it reads as a suffix of the name. An
            // age of zero or below leaves the layout's default text.
            if (user.age > 0) {
                view.findViewById<AppCompatTextView>(R.id.tv_age).text = ", " + user.age
            }

            // The visibility and masking of the address depend on whether the viewer, not the
            // card's user, has an active subscription.
            setEmailId(view.findViewById<AppCompatTextView>(R.id.tv_email), user.email, context as Activity)

            showRatings(view.findViewById<AppCompatTextView>(R.id.rb_rate), user.average_rating)

            // The card's country code and number are combined inside setWhatsAppClick. The icon
            // state also depends on the viewer's premium and mentor status.
            setWhatsAppClick(view.findViewById<AppCompatImageView>(R.id.iv_whatsapp), user.country_code, user.whatsapp_contact)

            setImageAndBlurBackground(
                user.image,
                view.findViewById(R.id.im_user),
                view.findViewById<TextView>(R.id.tv_character),
                user.first_name
            )

            setLoginTypeImage(user.login_type, view.findViewById<AppCompatTextView>(R.id.tv_login_type))

            // The UserDetails overload. Only mentor and local-buddy roles get the video button,
            // the message-button state and the about text.
            setVideoConsultationLink(
                user,
                view.findViewById<Button>(R.id.btn_video),
                view.findViewById<Button>(R.id.btn_submit),
                view.findViewById<TextView>(R.id.tv_about)
            )


            // Guest viewers get the login prompt instead of the report dialog.
            view.findViewById<AppCompatImageView>(R.id.ib_info).setOnClickListener {
                if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                    FirebaseUtils.showLoginPopup(context as Activity)
                else
                    openInfoDialog(position)
            }

            // startChat checks again for guest and demo accounts and ignores the viewer's own
            // profile, so this listener needs no guard of its own.
            view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
                startChat(
                    user.email, user.first_name, user.last_name, user.image, user.user_id, user.role_type, user.subscription_active
                )
            }

            // The icon shows the bookmarked flag as it was when the card was bound. The same flag
            // is passed to toggleBookMark so the request knows the current state.
            if (user.bookmarked) {
                view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                    .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heart_fill))
            } else {
                view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                    .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heart_outline))
            }
            // Guests get the login prompt. Other viewers trigger the bookmark request and an
            // analytics event with no report name.
            view.findViewById<AppCompatImageView>(R.id.img_bookmark).setOnClickListener {
                if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                    FirebaseUtils.showLoginPopup(context as Activity)
                else {
                    toggleBookMark(position, user.bookmarked)
                    setAnalytics(AppConstants.FirEventName.bookmark, "")
                }
            }
        } else if (accountInfoModel != null) {
            // The single-profile branch fills the same layout from accountInfoModel.data, using
            // the same steps as the user branch.
            view = LayoutInflater.from(context).inflate(R.layout.fragment_card, container, false)


            setVectorIcon(view)

            // Same name rule as the user branch: the first name plus the first letter of the last
            // name, and only when both are non-empty.
            if (!accountInfoModel.data.first_name.isNullOrEmpty() && !accountInfoModel.data.last_name.isNullOrEmpty()) {
                view.findViewById<AppCompatTextView>(R.id.tv_name).text = accountInfoModel.data.first_name + " " + accountInfoModel.data.last_name!!.first()

            }

            if (accountInfoModel.data.subscription_active) {
                view.findViewById<AppCompatTextView>(R.id.tv_name).setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_elite), null)
            }

            view.findViewById<AppCompatTextView>(R.id.tv_school).text = if (accountInfoModel.data.university.isNullOrEmpty())
                context.resources.getString(R.string.not_added)
            else
                accountInfoModel.data.university

            // Builds the location in the same way as the user branch: city, state and country
            // joined, then origin, then not_added.
            var location = ""
            if (!accountInfoModel.data.location_city.isNullOrEmpty()) {
                location = accountInfoModel.data.location_city + ", "
            }
            if (!accountInfoModel.data.location_state.isNullOrEmpty()) {
                location += accountInfoModel.data.location_state + ", "
            }
            if (!accountInfoModel.data.location_country.isNullOrEmpty()) {
                location += accountInfoModel.data.location_country + ", "
            }

            location = location.removeSuffix(", ")

            if (location.isNullOrEmpty()) {
                if (!accountInfoModel.data.origin.isNullOrEmpty()) {
                    location = accountInfoModel.data.origin
                }
            }

            if(location.isNullOrEmpty()){
                location = context.resources.getString(R.string.not_added)
            }

            view.findViewById<AppCompatTextView>(R.id.tv_country).text = location

            var languages = ""
            languages = TextUtils.join(", ", accountInfoModel.data.languages)
            // An empty or whitespace-only join shows the not_added text.
            view.findViewById<AppCompatTextView>(R.id.tv_languages).text = if (languages.trim().isEmpty()) context.resources.getString(R.string.not_added) else languages

            view.findViewById<AppCompatTextView>(R.id.tv_school).visibility = View.GONE

            if (accountInfoModel.data.role_type == AppConstants.USERTYPE_STUDENT) {
                view.findViewById<AppCompatTextView>(R.id.tv_school).visibility = View.VISIBLE
            }

                if (accountInfoModel.data.age > 0) {
                    view.findViewById<AppCompatTextView>(R.id.tv_age).text = ", " + accountInfoModel.data.age
                }

                // The context cast requires an Activity, as in the user branch.
                setEmailId(view.findViewById<AppCompatTextView>(R.id.tv_email), accountInfoModel.data.email, context as Activity)

                showRatings(view.findViewById<AppCompatTextView>(R.id.rb_rate), accountInfoModel.data.average_rating)

                setWhatsAppClick(view.findViewById<AppCompatImageView>(R.id.iv_whatsapp), accountInfoModel.data.country_code, accountInfoModel.data.whatsapp_contact)

                setImageAndBlurBackground(
                    accountInfoModel.data.image,
                    view.findViewById(R.id.im_user),
                    view.findViewById<TextView>(R.id.tv_character),
                    accountInfoModel.data.first_name
                )

                setLoginTypeImage(accountInfoModel.data.login_type, view.findViewById<AppCompatTextView>(R.id.tv_login_type))


                // Resolves to the UserAccountInfoModel overload, which reads the role and flags
                // from data.
                setVideoConsultationLink(
                    accountInfoModel,
                    view.findViewById<Button>(R.id.btn_video),
                    view.findViewById<Button>(R.id.btn_submit),
                    view.findViewById<TextView>(R.id.tv_about)
                )

                // startChat returns without action when the profile's user_id matches the
                // signed-in account, so tapping message on your own profile does nothing.
                view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
                    startChat(
                        accountInfoModel.data.email,
                        accountInfoModel.data.first_name,
                        accountInfoModel.data.last_name,
                        accountInfoModel.data.image,
                        accountInfoModel.data.user_id,
                        accountInfoModel.data.role_type, accountInfoModel.data.subscription_active
                    )
                }


                // Unlike the user branch, this one also ignores taps when the profile is the
                // signed-in user's own, judged by comparing user_id with the stored account info.
                view.findViewById<AppCompatImageView>(R.id.ib_info).setOnClickListener {
                    if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                        FirebaseUtils.showLoginPopup(context as Activity)
                    else if (accountInfoModel.data.user_id != UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id)
                        openInfoDialog(position)
                }

                if (accountInfoModel.data.bookmarked) {
                    view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                        .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heart_fill))
                } else {
                    view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                        .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_heart_outline))
                }
                // The own-profile check also blocks bookmarking yourself. Guests still get the
                // login prompt first.
                view.findViewById<AppCompatImageView>(R.id.img_bookmark).setOnClickListener {
                    if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                        FirebaseUtils.showLoginPopup(context as Activity)
                    else if (accountInfoModel.data.user_id != UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id) {
                        toggleBookMark(position, accountInfoModel.data.bookmarked)
                        setAnalytics(AppConstants.FirEventName.bookmark, "")
                    }
                }

        } else if (accommodationList != null) {
            // The accommodation branch inflates a separate layout and sets its icons before
            // binding the listing at position.
            view = LayoutInflater.from(context).inflate(R.layout.fragment_card_accommodation, container, false)

            setVectorIconAccommodation(view)

            val message = accommodationList[position]

            view.findViewById<TextView>(R.id.tv_title).text = message.title

            // A null creation_time falls back to 0 before it is formatted.
            view.findViewById<TextView>(R.id.tv_listed_date).text =
                "Listed " + UtilFunctions.getFormatedDateFromTimestamp(message.creation_time ?: 0)

            view.findViewById<TextView>(R.id.tv_bedroom).text = message.property_type + " • " + message.rental_type

            // A null rent leaves the amount empty, so rent null with currency "EUR" shows " EUR /
            // Month". With a rent it shows the formatted price followed by " EUR / Month".
            view.findViewById<TextView>(R.id.tv_rent).text = (message.rent?.let { UtilFunctions.getFormatedPrice(it) } ?: "") + " ${message.currency ?: ""} / Month"

            view.findViewById<TextView>(R.id.tv_address).text = message.address

            // isBookmarked is compared with true, so a null value is treated the same as not
            // bookmarked.
            if (message.isBookmarked == true) {
                view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                    .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_color))
            } else {
                view.findViewById<AppCompatImageView>(R.id.img_bookmark)
                    .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_red))
            }

            // Only the first nearby college is shown. A null or empty list shows the not_added
            // text.
            if (!message.nearby_colleges.isNullOrEmpty())
                view.findViewById<TextView>(R.id.tv_near_clz).text = message.nearby_colleges!!.get(0)
            else
                view.findViewById<TextView>(R.id.tv_near_clz).text =
                    context.resources.getString(R.string.not_added)


            view.findViewById<TextView>(R.id.tv_agreement).text = "Contract: " + message.contract_type

            view.findViewById<TextView>(R.id.tv_available).text = "Move in: " + message.move_in

            // The utilities row is cleared first, then one icon per utility is added, each with
            // its drawable chosen by UtilFunctions.getUtilitiesDrawable.
            view.findViewById<LinearLayout>(R.id.ll_utilities).removeAllViews()
            if (!message.utilities.isNullOrEmpty()) {
                for (utilities in message.utilities!!) {
                    val utility = ImageView(context)

                    utility.setImageDrawable(UtilFunctions.getUtilitiesDrawable(context, utilities))

                    view.findViewById<LinearLayout>(R.id.ll_utilities).addView(utility)
                }
            }

            // The info button opens the description in an alert dialog. A null or empty
            // description makes the tap do nothing, and the OK button only closes the dialog.
            view.findViewById<AppCompatImageView>(R.id.ib_info).setOnClickListener {

                if (!message.description.isNullOrEmpty()) {

                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.description)
                    builder.setMessage(message.description)

                    builder.setPositiveButton("OK") { dialog, which ->
                    }

                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }

            // The image flipper is cleared, then given one child per image URL below.
            view.findViewById<ViewFlipperIndicator>(R.id.vf_images).removeAllViews()

            // Going back pairs slide_in_left with slide_out_right, and going forward pairs
            // slide_in_right with slide_out_left, so the images move in the direction of travel.
            val animIn1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
            val animIn2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            val animOut1 = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)
            val animOut2 = AnimationUtils.loadAnimation(context, R.anim.slide_out_right)

            // Sets the size, spacing and colours of the indicator dots: the accent colour marks
            // the current image and the gray hint colour marks the others.
            view.findViewById<ViewFlipperIndicator>(R.id.vf_images).setRadius(10)
            view.findViewById<ViewFlipperIndicator>(R.id.vf_images).setMargin(10)
            val paintCurrent = Paint()
            paintCurrent.setColor(context.resources.getColor(R.color.colorAccent))
            view.findViewById<ViewFlipperIndicator>(R.id.vf_images).setPaintCurrent(paintCurrent)
            val paintNormal = Paint()
            paintNormal.setColor(context.resources.getColor(R.color.gray_hint))
            view.findViewById<ViewFlipperIndicator>(R.id.vf_images).setPaintNormal(paintNormal)

            if (!message.images.isNullOrEmpty()) {

                // The previous and next listeners are set inside this loop, so a listing with no
                // images leaves both arrows without a click action.
                for (image in message.images!!) {
                    val imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Picasso throws IllegalArgumentException for an empty path. The catch lets
                    // that ImageView be added blank, without a placeholder, instead of failing the
                    // whole page.
                    try {
                        Picasso.get().load(image).error(R.drawable.property_placeholder).placeholder(R.drawable.property_placeholder).into(imageView)
                    } catch (e: IllegalArgumentException) {
                    }

                    // The same listeners are assigned again on every pass. The last assignment
                    // wins, and each one behaves the same.
                    view.findViewById<LinearLayout>(R.id.view_previous).setOnClickListener {
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).inAnimation = animIn1
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).outAnimation = animOut2
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).showPrevious()
                    }
                    view.findViewById<LinearLayout>(R.id.view_next).setOnClickListener {
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).inAnimation = animIn2
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).outAnimation = animOut1
                        view.findViewById<ViewFlipperIndicator>(R.id.vf_images).showNext()
                    }

                    view.findViewById<ViewFlipperIndicator>(R.id.vf_images).addView(imageView)
                }
            }

            // The message button acts only when
            // UtilFunctions.isUserTypeStudentPermanentAndWorker() is true. The chat is opened with
            // an empty email and role, premium set to false, and null name, image or id replaced
            // by "".
            view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
                if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                    startChat(
                        "", message.first_name ?: "", message.last_name ?: "", message.image ?: "", message.user_id ?: "", "", false
                    )
                    setAnalytics(AppConstants.FirEventName.messageButtonAccommodation, "")
                }
            }
            // Guests get the login prompt. Other viewers can bookmark only when the same user-type
            // check passes, and the analytics event is logged after the request is started.
            view.findViewById<AppCompatImageView>(R.id.img_bookmark).setOnClickListener {
                if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                    FirebaseUtils.showLoginPopup(context as Activity)
                else {
                    if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                        bookmarkAccommodation(message, position)
                        setAnalytics(AppConstants.FirEventName.bookmarkAccommo, "")
                    }
                }
            }
        } else if (universitiesList != null) {
            // The university branch shows each field as a localized label, ": " and the value. If
            // a field is null, Kotlin string concatenation prints it as the text null.
            view = LayoutInflater.from(context).inflate(R.layout.fragment_card_university, container, false)


            val universities = universitiesList[position]

            view.findViewById<TextView>(R.id.tv_title).text = universities.university

            view.findViewById<TextView>(R.id.tv_location).text = view.context.resources.getString(R.string.location) + ": " + universities.city
            view.findViewById<TextView>(R.id.tv_gre).text = view.context.resources.getString(R.string.gre) + ": " + universities.gre
            view.findViewById<TextView>(R.id.tv_gmat).text = view.context.resources.getString(R.string.gmat) + ": " + universities.gmat
            view.findViewById<TextView>(R.id.tv_ielts).text = view.context.resources.getString(R.string.ielts) + ": " + universities.ielts
            view.findViewById<TextView>(R.id.tv_toelf).text = view.context.resources.getString(R.string.toefl) + ": " + universities.toefl
            view.findViewById<TextView>(R.id.tv_pte).text = view.context.resources.getString(R.string.pte) + ": " + universities.pte
            view.findViewById<TextView>(R.id.tv_uni_type).text = view.context.resources.getString(R.string.university_type) + ": " + universities.university_type
            view.findViewById<TextView>(R.id.tv_scholarship).text = view.context.resources.getString(R.string.scholarship) + ": " + universities.scholarship

            // Same guard as the accommodation images: an empty logo path is skipped and the view
            // keeps whatever the layout shows.
            try {
                Picasso.get().load(universities.logo).error(R.drawable.property_placeholder).placeholder(R.drawable.property_placeholder)
                    .into(view.findViewById<ImageView>(R.id.iv_university))
            } catch (e: IllegalArgumentException) {
            }


            // Opens the university website in WebViewActivity with the university name as title,
            // after the guest check and the user-type check.
            view.findViewById<Button>(R.id.btn_submit).setOnClickListener {
                if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false))
                    FirebaseUtils.showLoginPopup(context as Activity)
                else {
                    if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                        setAnalytics(AppConstants.FirEventName.webLinkUniversityButton, "")

                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra(AppConstants.webViewTitle, universities.university)
                        intent.putExtra(AppConstants.webViewURL, universities.website)
                        context.startActivity(intent)
                    }
                }
            }
        }

        // The view is added to the container and returned as the key, which isViewFromObject
        // compares by identity and destroyItem removes.
        container.addView(view)
        return view
    }

    /**
     * Each lookup is null-checked, so this works on layouts that lack some of these ids. The
     * drawables are loaded through AppCompatResources, which can inflate vector drawables on older
     * platform versions.
     */
    private fun setVectorIcon(view: View) {
        if(view.findViewById<AppCompatImageView>(R.id.ib_info) != null){
            view.findViewById<AppCompatImageView>(R.id.ib_info).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_info_card))
        }
        if(view.findViewById<AppCompatTextView>(R.id.tv_country) != null){
            view.findViewById<AppCompatTextView>(R.id.tv_country).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_country_card), null, null, null)
        }
        if(view.findViewById<AppCompatTextView>(R.id.tv_languages) != null){
            view.findViewById<AppCompatTextView>(R.id.tv_languages).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_language_card), null, null, null)
        }
        if(view.findViewById<AppCompatTextView>(R.id.tv_school) != null){
            view.findViewById<AppCompatTextView>(R.id.tv_school).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_university_card), null, null, null)
        }
        if(view.findViewById<AppCompatTextView>(R.id.tv_email) != null){
            view.findViewById<AppCompatTextView>(R.id.tv_email).setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_mail_card), null, null, null)
        }
        if(view.findViewById<AppCompatTextView>(R.id.rb_rate) != null){
            view.findViewById<AppCompatTextView>(R.id.rb_rate).setBackgroundResource(R.drawable.ic_star_rating)
        }
    }

    /**
     * Unlike setVectorIcon, there are no null checks here. It assumes the accommodation layout
     * contains all four ids.
     */
    private fun setVectorIconAccommodation(view: View) {
        view.findViewById<AppCompatImageView>(R.id.ib_info).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_information_round))
        view.findViewById<TextView>(R.id.tv_near_clz)
            .setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_clz_small), null, null, null)
        view.findViewById<TextView>(R.id.tv_agreement)
            .setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_contract_small), null, null, null)
        view.findViewById<TextView>(R.id.tv_available)
            .setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_watch_small), null, null, null)
    }

    /**
     * The uppercased first letter of the first name, for example "ana" giving "A", is passed as
     * the fallback character for the avatar. An empty or null name passes "".
     */
    private fun setImageAndBlurBackground(imageUrl: String?, imageView: ImageView, tv_character: TextView, firstName: String?) {

        var firstChar: String? = ""

        if (!firstName.isNullOrEmpty())
            firstChar = firstName.toUpperCase().first().toString()

        UtilFunctions.setImageOrCharacter(imageUrl, imageView, firstChar, tv_character, false)
    }

    /**
     * Only mentor and local-buddy roles get a video button, a message-button state and the about
     * text. For any other role or a null model, only the video button is hidden, and the message
     * button and about text keep their inflated state.
     */
    private fun setVideoConsultationLink(userAccountInfo: UserAccountInfoModel?, btnVideoCall: Button?, btnMessage: Button?, tv_about: TextView?) {
        if (userAccountInfo?.data?.role_type == AppConstants.USERTYPE_PROF_MENTOR || userAccountInfo?.data?.role_type == AppConstants.USERTYPE_LOCAL_BUDDY) {
            userAccountInfo!!.data.run {
                // The video button is shown only when the flag is exactly true and the link is not
                // blank. A null flag hides it.
                if (can_user_make_video_call == true && !video_consultation_link.isNullOrBlank()) {

                    btnVideoCall?.visibility = View.VISIBLE
                    btnVideoCall?.setOnClickListener {
                        setAnalytics(AppConstants.FirEventName.videoCallButton, "")

                        // The consultation link is passed both as the WebViewActivity title and as
                        // its URL.
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra(AppConstants.webViewTitle, userAccountInfo.data.video_consultation_link)
                        intent.putExtra(AppConstants.webViewURL, userAccountInfo.data.video_consultation_link)
                        context.startActivity(intent)
                    }
                } else {
                    btnVideoCall?.visibility = View.GONE
                }

                // The message button is disabled only when the flag is exactly false. A null flag
                // leaves it enabled with the active background.
                if (can_user_send_message == false) {
                    btnMessage?.setBackgroundResource(R.drawable.background_button_inactive)
                    btnMessage?.setEnabled(false)
                } else {
                    btnMessage?.setBackgroundResource(R.drawable.background_button_active)
                    btnMessage?.setEnabled(true)
                }

                tv_about?.text = about
            }
        } else {
            btnVideoCall?.visibility = View.GONE
        }
    }

    /**
     * Same rules as the UserAccountInfoModel overload, reading the fields directly from
     * UserDetails.
     */
    private fun setVideoConsultationLink(userAccountInfo: UserDetails?, btnVideoCall: Button?, btnMessage: Button?, tv_about: TextView?) {
        if (userAccountInfo?.role_type == AppConstants.USERTYPE_PROF_MENTOR || userAccountInfo?.role_type == AppConstants.USERTYPE_LOCAL_BUDDY) {
            userAccountInfo!!.run {
                if (can_user_make_video_call == true && !video_consultation_link.isNullOrBlank()) {

                    btnVideoCall?.visibility = View.VISIBLE
                    btnVideoCall?.setOnClickListener {
                        setAnalytics(AppConstants.FirEventName.videoCallButton, "")

                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra(AppConstants.webViewTitle, userAccountInfo.video_consultation_link)
                        intent.putExtra(AppConstants.webViewURL, userAccountInfo.video_consultation_link)
                        context.startActivity(intent)
                    }
                } else {
                    btnVideoCall?.visibility = View.GONE
                }

                if (can_user_send_message == false) {
                    btnMessage?.setBackgroundResource(R.drawable.background_button_inactive)
                    btnMessage?.setEnabled(false)
                } else {
                    btnMessage?.setBackgroundResource(R.drawable.background_button_active)
                    btnMessage?.setEnabled(true)
                }

                tv_about?.text = about
            }
        } else {
            btnVideoCall?.visibility = View.GONE
        }
    }

    /**
     * Google and Facebook logins get their own icon. Any other value, including null, gets the
     * mail icon.
     */
    private fun setLoginTypeImage(login_type: String?, loginTypeImage: TextView) {
        if (login_type == AppConstants.GOOGLE_LOGIN) {
            loginTypeImage.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_google_square),
                null,
                null,
                null
            )
        } else if (login_type == AppConstants.FACEBOOK_LOGIN) {
            loginTypeImage.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_facebook_card),
                null,
                null,
                null
            )
        } else {
            loginTypeImage.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, R.drawable.ic_mail_card),
                null,
                null,
                null
            )
        }
    }

    /**
     * A null or empty address hides the view. A viewer with an active subscription sees the full
     * address, and everyone else sees the masked form below.
     */
    private fun setEmailId(emailView: TextView, emailId: String?, context: Activity) {
        if (emailId.isNullOrEmpty()) {
            emailView.visibility = View.GONE
        } else {
            emailView.visibility = View.VISIBLE
            val isPremiumUser = UtilFunctions.getUserPreferenceAccountInfo()?.data?.subscription_active == true

            if (isPremiumUser)
                emailView.text = emailId
            else {
                // Non-premium users only see a masked address
                emailView.text = emailId.replace(
                    "(?<=.)[^@](?=[^@]*?@)|(?:(?<=@.)|(?!^)\\G(?=[^@]*\$)).(?=.*\\.)".toRegex(),
                    "*"
                )
                // Tapping the masked address runs the premium check with its prompt. The early
                // return covers an address that masking left unchanged, since there is then
                // nothing to unlock.
                emailView.setOnClickListener {
                    if (emailView.text == emailId) {
                        return@setOnClickListener
                    }
                    UtilFunctions.isPremiumUser(context, true, true)
                }
            }
        }
    }

    /**
     * The rating is shown as the raw Float string, so 4.5 is shown as "4.5". A null rating, or one
     * of zero or below, hides the view.
     */
    private fun showRatings(ratingBar: TextView, ratings: Float?) {
        if (ratings != null && ratings > 0) {
            ratingBar.visibility = View.VISIBLE
            ratingBar.text = ratings.toString()
        } else {
            ratingBar.visibility = View.GONE
        }
    }

    /**
     * The number is the country code followed by the digits, so "+91" and 9876543210 give
     * "+919876543210". Viewers who are not premium get a disabled icon whose tap runs the premium
     * prompt. A premium viewer gets a disabled, no-op icon when there is no number or when the
     * viewer is a mentor, and otherwise gets a live icon that opens WhatsApp.
     */
    private fun setWhatsAppClick(iv_whatsapp: ImageView, countryCode: String?, whatsNumber: Long?) {
        var whatsAppNumber = ""
        if (whatsNumber != null)
            whatsAppNumber = countryCode + whatsNumber
        if (!UtilFunctions.isPremiumUser(context as Activity, false, false)) {
            iv_whatsapp.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_whatsapp_disable))

                iv_whatsapp.setOnClickListener {
                    UtilFunctions.isPremiumUser(context as Activity, true, true)
                }
        } else {
            // An empty number, meaning whatsNumber was null, or a mentor viewer gives an icon that
            // does nothing when tapped.
            if (whatsAppNumber.isEmpty() || UtilFunctions.isUserMentor()) {
                iv_whatsapp.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_whatsapp_disable))
                iv_whatsapp.setOnClickListener {
                }
            } else
                if (whatsAppNumber.length > 0 && UtilFunctions.isPremiumUser(
                        context as Activity,
                        false,
                        false
                    )
                ) {
                    iv_whatsapp.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_whatsapp))
                    iv_whatsapp.setOnClickListener {
                        openWhatsApp(whatsAppNumber)
                    }
                } else {
                    iv_whatsapp.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_whatsapp_disable))
                    iv_whatsapp.setOnClickListener {
                        UtilFunctions.isPremiumUser(context as Activity, true, true)
                    }
                }


        }
    }


    /**
     * Builds a WhatsApp send link from the number with spaces and "+" removed, so "+91 98765"
     * becomes "9198765". It starts the intent only when some activity resolves it, and any
     * exception is printed instead of thrown.
     */
    private fun openWhatsApp(number: String) {
        val pm = context.packageManager
        val uri: Uri
        val sendIntent = Intent("android.intent.action.VIEW")

        try {
            uri = Uri.parse(
                "https://api.whatsapp.com/send?phone=" + number.replace(
                    " ",
                    ""
                ).replace("+", "")
            )
            sendIntent.data = uri
            if (sendIntent.resolveActivity(pm) != null) {
                context.startActivity(sendIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The guards run in order: guest or demo accounts get the login prompt, a chat with your own
     * user_id does nothing, and incomplete account information stops the chat. Only after all
     * three is the contact's profile written through FirebaseUtils.addUserIfNotExist and
     * ChattingActivity opened with that user as sender and fromNotification set to false.
     */
    private fun startChat(email: String?, firstName: String?, lastName: String?, userImage: String?, userId: String?, role_type: String?, isPremiumUser: Boolean) {

        if (UtilFunctions.isGuestOrDemoAccount()) {
            FirebaseUtils.showLoginPopup(context as Activity)
            return
        }

        if (userId == UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id)
            return

        if (!UtilFunctions.checkCompleteAccountInformation(context))
            return

        // The profile map uses the FirebaseUtils key constants. The values may be null, which is
        // why the map type is Any?.
        val data = HashMap<String, Any?>()
        data.put(FirebaseUtils.Fir_email, email)
        data.put(FirebaseUtils.Fir_firstName, firstName)
        data.put(FirebaseUtils.Fir_lastName, lastName)
        data.put(FirebaseUtils.Fir_profileImg, userImage)
        data.put(FirebaseUtils.Fir_status, 0)
        data.put(FirebaseUtils.Fir_userId, userId)

        FirebaseUtils.addUserIfNotExist(userId, data)

        val intent = Intent(context, ChattingActivity::class.java)
        intent.putExtra(FirebaseUtils.Fir_senderID, userId)
        intent.putExtra(FirebaseUtils.Fir_fromNotification, false)
        context.startActivity(intent)

        // The message-button event is logged only after the chat activity has been started, so a
        // chat blocked by a guard is not counted.
        setAnalytics(AppConstants.FirEventName.messageButton, "")
    }

    /**
     * The report dialog is shown with builder.show() before its views are looked up, because the
     * layout's views only exist once the dialog is shown. The !! assumes the layout contains every
     * id used.
     */
    private fun openInfoDialog(position: Int) {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.CustomDialog))
        builder.setView(R.layout.fragment_dialog_report_user)
        val dialog = builder.show()
        dialog.findViewById<TextView>(R.id.tv_inappropriate_message)!!.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_inappropriate_message), null, null, null
        )
        dialog.findViewById<TextView>(R.id.tv_inappropriate_photos)!!.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_inappropriate_photos), null, null, null
        )
        dialog.findViewById<TextView>(R.id.tv_spam)!!.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_spam), null, null, null
        )
        dialog.findViewById<TextView>(R.id.tv_other)!!.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_other), null, null, null
        )

        // Each reason calls reportUser with the position, the localized reason and
        // accountInfoModel, which is null in list mode. It then closes the dialog and logs the
        // reason as the report name.
        dialog.findViewById<TextView>(R.id.tv_spam)!!.setOnClickListener {
            reportUser(position, context.getString(R.string.spam), accountInfoModel)
            dialog.cancel()
            setAnalytics(AppConstants.FirEventName.reportButton, context.getString(R.string.spam))
        }
        dialog.findViewById<TextView>(R.id.tv_inappropriate_photos)!!.setOnClickListener {
            reportUser(position, context.getString(R.string.inappropriate_photos), accountInfoModel)
            dialog.cancel()
            setAnalytics(AppConstants.FirEventName.reportButton, context.getString(R.string.inappropriate_photos))
        }
        dialog.findViewById<TextView>(R.id.tv_inappropriate_message)!!.setOnClickListener {
            reportUser(position, context.getString(R.string.inappropriate_message), accountInfoModel)
            dialog.cancel()
            setAnalytics(AppConstants.FirEventName.reportButton, context.getString(R.string.inappropriate_message))
        }
        dialog.findViewById<TextView>(R.id.tv_other)!!.setOnClickListener {
            reportUser(position, context.getString(R.string.other), accountInfoModel)
            dialog.cancel()
            setAnalytics(AppConstants.FirEventName.reportButton, context.getString(R.string.other))
        }
        dialog.findViewById<Button>(R.id.btn_cancel)!!.setOnClickListener {
            dialog.cancel()
        }
    }

    /**
     * Removes the page view that instantiateItem added and returned.
     */
    override fun destroyItem(parent: ViewGroup, position: Int, `object`: Any) {
        parent.removeView(`object` as View)
    }

    /**
     * Implemented by subclasses to send the report. position indexes the adapter's current list,
     * and userAccountInfoModel is set only in single-profile mode.
     */
    abstract fun reportUser(position: Int, s: String, userAccountInfoModel: UserAccountInfoModel?)

    /**
     * The progress dialog is shown before the request is built. The request comes from the user at
     * position, or from the single profile when there is no user list, and nothing is launched
     * when neither exists.
     */
    private fun toggleBookMark(position: Int, isBookMarked: Boolean) {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        var bookmarkUserRequest: BookmarkUserRequest? = null
        if (usersList != null) {
            bookmarkUserRequest = BookmarkUserRequest(usersList[position].user_id, usersList[position].role_type)
        } else if (accountInfoModel != null) {
            bookmarkUserRequest = BookmarkUserRequest(accountInfoModel.data.user_id, accountInfoModel.data.role_type)
        }

        if (bookmarkUserRequest != null) {

            // Copying to a val is needed because a var that the coroutine lambda captures cannot
            // be smart-cast to non-null.
            val finalBookmarkUserRequest = bookmarkUserRequest
            // The suspend overload runs on the main dispatcher and receives the adapter itself
            // along with the position, the service and the current bookmark flag.
            GlobalScope.launch(Dispatchers.Main) {
                toggleBookMark(isBookMarked, apiService, finalBookmarkUserRequest, this@CardListViewPagerAdapter, position)
            }
        }
    }

    /**
     * Shows the progress dialog, then hands the listing, the API service, the adapter and the
     * position to the suspend overload on the main dispatcher.
     */
    private fun bookmarkAccommodation(acco_deatails: Message, position: Int) {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            bookmarkAccommodation(acco_deatails, apiService, this@CardListViewPagerAdapter, position)
        }
    }

    /**
     * Any dialog that is still showing is dismissed first, so at most one overlay is open.
     * ColorDrawable(0) is fully transparent, so only the progress layout is visible. The dialog
     * cannot be cancelled, so it stays until setProgressDialogHide is called.
     */
    fun setProgressDialogShow() {
        setProgressDialogHide()
        dialog = AppCompatDialog(context)
        if (dialog?.window != null) dialog?.window!!.setBackgroundDrawable(ColorDrawable(0))
        dialog?.setContentView(R.layout.dialoag_progress)
        dialog?.setCancelable(false)
        dialog?.show()
    }

    /**
     * Dismisses and clears the dialog only when it is showing. A dialog that exists but is not
     * showing keeps its reference until the next setProgressDialogShow replaces it.
     */
    fun setProgressDialogHide() {
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
            dialog = null
        }
    }


    /**
     * Every event carries the card screen name. The report reason is added only when it is
     * non-empty, and the user id only when account info is stored. Callers pass "" for events that
     * are not reports.
     */
    private fun setAnalytics(eventName: String, reportName: String) {
        val bundle = Bundle()

        bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.card)

        if (reportName.isNotEmpty()) {
            bundle.putString(AppConstants.FirEventKey.report, reportName)
        }

        if (UtilFunctions.getUserPreferenceAccountInfo() != null) {
            bundle.putString(AppConstants.FirEventKey.userId, UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id)
        }

        FirebaseUtils.addFirebaseEvent(context, eventName, bundle)
    }

    /**
     * Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged. addData,
     * clearUsers and bookmark updates depend on this to redraw cards that are already on
     * screen.
     */
    override fun getItemPosition(position: Any): Int {
        return POSITION_NONE
    }

}
