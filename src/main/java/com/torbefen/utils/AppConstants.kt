/*
 * Holds the string and integer values the app shares across screens: key names, option labels,
 * user-type values, analytics screen and event names, product identifiers, social prefixes and
 * coin amounts. Nothing here is computed. Callers read each value by name, such as
 * AppConstants.FIRSTNAME or AppConstants.FirEventName.logout. The values are grouped into a
 * companion object and nested objects, so no instance is needed. None of them is const, and many
 * are var, so an assignment anywhere changes the value for every later reader in the process.
 * Several groups reuse the same text, so two values with different names can compare equal.
 */
package com.torbefen.utils

/**
 * AppConstants has no members of its own, so creating an instance gives access to nothing; all
 * values sit in the companion object or the nested objects.
 */
class AppConstants {
    /**
     * These properties are plain val or var, not const, so they cannot appear as annotation
     * arguments, and Java code reaches them through getters such as
     * AppConstants.Companion.getFIRSTNAME().
     */
    companion object {


        val GOOGLE_LOGIN = "google"

        /**
         * The key text mixes styles: "FirstName" and "IsLoggedIn" are capitalised, while "user_id"
         * and "login_response" are snake case, so a lookup must use the property rather than a
         * retyped spelling.
         */
        val FIRSTNAME = "FirstName"
        val EMAIL = "Email"
        val ISLOGGEDIN = "IsLoggedIn"
        val TOKEN = "Token"
        val LASTNAME = "LastName"
        val USERID = "user_id"
        val LOGIN_RESPONSE = "login_response"
        val ACCOUNT_INFO = "account_info"
        /**
         * POSITION holds "position", the same text as PutExtraKeys.positionKey, so the two compare
         * equal wherever strings are matched.
         */
        val POSITION = "position";
        val INTRO_SCREENS_VIEWED = "intro_screens_viewed"
        val ONBOARDING_DONE = "onboarding_done"
        val INFO_EXIST = "info_exist"
        /**
         * COUNTRY_TYPE_COUNTRY and COUNTRY_TYPE_NATIONALITY are lowercase ("country",
         * "nationality"), while COUNTRY_TYPE itself is "Country_Type".
         */
        val COUNTRY_TYPE = "Country_Type"
        val COUNTRY_TYPE_COUNTRY = "country"
        val COUNTRY_TYPE_NATIONALITY = "nationality"
        /**
         * NEW_COUNTRIES is a var Array, so both the reference and each element can be replaced at
         * runtime. A contains check compares whole names case-sensitively, so "new zealand" would
         * not match "New Zealand".
         */
        var NEW_COUNTRIES = arrayOf("China","France","Netherlands","New Zealand","Singapore","Russia")

        val ALLOWED_COUNTRIES  = "allowed_countries"

        val USER_COINS = "user_coins"

        val OPTION_CLICKED = "option_clicked"

        val SELECTED_ITEMS = "selected_items"
        val ALL_ITEMS = "all_items"
        val MULTISELECT_ALLOWED = "multiselect_allowed"
        val FROM = "From"
        val ALLITEMSLIST = "all_items_list"
        val FROMACTIVITY = "from_activity"

        val HAS_UK = "has_uk"

        /**
         * Several OPTION_ values equal SAVESTATE entries: "Gender", "Country", "Province" and
         * "City". OPTION_INTAKE holds "Month", so it does not equal SAVESTATE.INTAKE, which is
         * "Intake".
         */
        val OPTION_LANGUAGES = "Languages"
        val OPTION_GENDER = "Gender"
        val OPTION_COUNTRY = "Country"
        val OPTION_PROVINCE = "Province"
        val OPTION_YEAR = "Year"
        val OPTION_INTAKE = "Month"
        val OPTION_CITY = "City"
        val OPTION_FOS = "FOS"
        val OPTION_INTEREST = "Interest"
        val OPTION_EDUCATION = "Education"
        val OPTION_UNIVERSITY = "University"
        /**
         * OPTION_TOPIC and OPTION_VIDIBLETO contain spaces and capitals, so they only match text
         * with exactly that spacing and case.
         */
        val OPTION_TOPIC = "Select a topic"
        val OPTION_VIDIBLETO = "Visible to"
        val OPTION_UNIVERSITY_TYPE = "University Type"
        val OPTION_SCHOLARSHIP = "Scholarship"
        val OPTION_GRE = "GRE"
        val OPTION_GMAT = "GMAT"
        val OPTION_IELTS = "IELTS"
        val OPTION_TOEFL = "TOEFL"
        val OPTION_PTE = "PTE"
        val OPTION_RENTAL_TYPE = "Rental Type"
        val OPTION_PROPERTY_TYPE = "Property Type"
        val OPTION_CURRENCY  ="Currency Type"
        val OPTION_MOVE_IN = "Move-In"
        val OPTION_CONTRACT_TYPE = "Contract Type"
        val OPTION_VISA_STATUS = "Visa Status"
        val OPTION_COURSE = "Course"
        val OPTION_USER_TYPE = "User Type"
        val OPTION_MOVING_TYPE = "Moving"

        /**
         * USERTYPE holds the key text "UserType", while the USERTYPE_ values below hold the
         * user-type text itself.
         */
        val USERTYPE = "UserType"
        val USERIMAGE = "UserImage"

        val USERTYPE_STUDENT = "student"
        val USERTYPE_PROF_MENTOR = "mentor"
        /**
         * USERTYPE_COTRAVELLER is the only user type with a space and capitals.
         * USERTYPE_LOCAL_BUDDY is "senior_buddy" and USERTYPE_PERMANENT_RESIDENT is "pr", so the
         * text does not follow the property names.
         */
        val USERTYPE_COTRAVELLER = "Co Traveller"
        val USERTYPE_LOCAL_BUDDY = "senior_buddy"
        val USERTYPE_ADMIN = "admin"
        val USERTYPE_PERMANENT_RESIDENT = "pr"
        val USERTYPE_WORKER = "worker"

        val ANDROID = "android"
        val FACEBOOK_LOGIN = "fb"

        /**
         * USERTYPE_SELF and USERTYPE_OTHER share the USERTYPE_ prefix, but "self" and "other"
         * equal none of the user types above.
         */
        val USERTYPE_SELF = "self"
        val USERTYPE_OTHER = "other"

        /**
         * BOOKMARK holds "Profile Interests", so a search for the word bookmark in stored text
         * will not find it.
         */
        val BOOKMARK = "Profile Interests"

        /**
         * TYPE_ACCOMMODATION is a var holding "Accommodation". String equality is case-sensitive,
         * so it does not equal SERVICETYPES.SERVICE_ACCOMMODATION, which is "accommodation".
         */
        var TYPE_ACCOMMODATION = "Accommodation"
        val UNITED_KINGDOM = "United Kingdom"
        val UNITED_STATE = "United States"
        val CANADA = "Canada"
        val TYPE_UNIVERSITY = "Universities"

        /**
         * These three and the var block below are reassignable, so code that changes one, for
         * example COMINGFORCITY, changes it for every later reader in the process.
         */
        var COMINGFORCITY = "for_city_update"
        var UPDATE_ACCO = "update_accommodation"
        var ACC_DETAILS = "accommodation_details"

        var STUDENT_FILTER  = "student_filter"
        var QUESTION_OR_EVENTS = "question_or_event"
        var QUESTION = "question"
        var NEWS = "news"
        var EVENTS = "event"
        /**
         * SELF_EVENTS holds "topic8", which shares no text with EVENTS ("event"), so a check
         * against EVENTS will not match it.
         */
        var SELF_EVENTS = "topic8"
        var SP_FEEDS = "feed"
        var VIDEO_BANNER = "video"
        var QUIZ_BANNER = "quiz"
        val privacyLink = "https://studyapp.example/privacy/"
        val aboutUsLink = "https://studyapp.example/"
        val termsLink = "https://studyapp.example/terms-of-use/"
        /**
         * webViewURL and webViewTitle hold the key names "web_url" and "web_title", not an address
         * or a title.
         */
        val webViewURL = "web_url"
        val webViewTitle = "web_title"

        /**
         * These hold only entry names. AWSKEY and AWSSECRET use camel case, while the AWS_S3_
         * names below use upper snake case, so the two pairs never compare equal.
         */
        val AWSKEY = "awsKey"
        val AWSSECRET = "awsSecret"

        val AWS_S3_ACCESS_KEY_ID = "AWS_S3_ACCESS_KEY_ID"
        val AWS_S3_ACCESS_KEY_SECRET = "AWS_S3_ACCESS_KEY_SECRET"
        val SUBSCRIPTION_CLAIM_AVAILABLE = "SUBSCRIPTION_CLAIM_AVAILABLE"

        /**
         * NEED_TO_SHOW_ADS holds "ENABLE_ADS" and LINKDIN_PAGE_URL holds "LINKEDIN_URL", so the
         * text differs from the property names.
         */
        val NEED_TO_SHOW_ADS = "ENABLE_ADS"

        val FACEBOOK_PAGE_URL = "FACEBOOK_URL"
        val INSTA_PAGE_URL = "INSTAGRAM_URL"
        val LINKDIN_PAGE_URL = "LINKEDIN_URL"

        val IS_OFFERS_AVAILABLE = "IS_OFFERS_AVAILABLE"
        /**
         * The time keys LASTUPDATEDTIME, LASTVIEDADDTIME and LASTINVITETIME are stored as
         * "last_updated_time", "last_ad_time" and "last_invite_time".
         */
        val ISDONOTREMIND = "is_do_not_remind"
        val LASTUPDATEDTIME = "last_updated_time"
        val featureTitle = "feature_title"
        val featureDescription = "feature_description"
        val featureImage = "feature_image"
        val ACTIVE_BACK_BUTTON = "active_back_button"
        val LASTVIEDADDTIME = "last_ad_time"
        val LASTINVITETIME = "last_invite_time"
        val LASTWHATSAPP_POPUP = "last_whatsapp_popup"
        val CLICKED_BONUS_OFFER = "bonus_offer"
        val  HAS_SHOWN_APP_TOUR = "shown_app_tour"

        val  GROUP_LOGO = "group_logo"

    }


    /**
     * ADD_FRAGMENT is 0 and REPLACE_FRAGMENT is 1. Any other Int, for example 2, matches neither
     * when compared with == or used in a when branch.
     */
    object FragmentTransType {
        val ADD_FRAGMENT = 0
        val REPLACE_FRAGMENT = 1
    }

    /**
     * The four TERMAGREE strings are all distinct, so a flag stored under "termagree" does not
     * answer a lookup under "termagree_forum", "termagree_story" or "termagree_fellow_aspirants".
     */
    object GuestUserAndTerm {
        var GUESTUSER = "guest"
        var TERMAGREE = "termagree"
        var TERMAGREE_FORUM = "termagree_forum"
        var TERMAGREE_STORY = "termagree_story"
        var TERMAGREE_FELLOW_ASPIRANTS = "termagree_fellow_aspirants"
        var GUESTID = "guest.user@mail.example"
        var GUESTID_P = "GUEST_PASSWORD_PLACEHOLDER"
    }

    /**
     * The SAVESTATE keys are capitalised words. NATIONALITY_STATE and NATIONALITY_CITY carry a
     * prefix, so they do not equal PROVINCE or CITY.
     */
    object SAVESTATE {
        val COUNTRY = "Country"
        val COUNTRY_ID = "Country_Id"
        val SERVICE = "Service"
        val SERVICE_ID = "Service_Id"
        val PROVINCE = "Province"
        val CITY = "City"
        val GENDER = "Gender"
        val PHOTO = "Photo"
        val YEAR = "Year"
        val INTAKE = "Intake"
        val LANGUAGE = "Language"
        val NATIONALITY = "Nationality"

        val NATIONALITY_STATE = "Nationality_State"
        val NATIONALITY_CITY = "Nationality_City"

        val ISINTERNATIONALLY = "IsInternationally"

    }

    /**
     * The service values are lowercase single words, compared exactly; "Accommodation" with a
     * capital letter would not match SERVICE_ACCOMMODATION.
     */
    object SERVICETYPES {
        var SERVICE_ACCOMMODATION = "accommodation"
        var SERVICE_JOB = "job"
        var SERVICE_SCHOLARSHIP = "scholarship"
    }

    /**
     * These hold display-style text with spaces and mixed case, such as "Electricity Bill" and
     * "WiFi", so matches depend on that exact form.
     */
    object UTILITIESLIST {
        var ELECTRICITY_BILL = "Electricity Bill"
        var HEATER = "Heater"
        var WATER = "Water"
        var WIFI = "WiFi"
        var PARKING = "Parking"
        var CABLE_TV = "Cable TV"
    }

    /**
     * Each screen name is CamelCase ending in "Screen". whenNwhere holds "When&WhereScreen", which
     * includes an ampersand.
     */
    object FirEventScreen {
        var intro = "IntroScreen"
        var login = "LoginScreen"
        var onboarding = "OnboardingScreen"
        var serviceSelection = "ServiceSelectionScreen"
        var visitingLocation ="VisitingLocationScreen"
        var home = "HomeScreen"
        var card = "CardScreen"
        var menu = "MenuScreen"
        var accountSetting = "AccountSettingScreen"
        var whenNwhere = "When&WhereScreen"
        var profile = "UserProfileScreen"
        var chat ="ChatScreen"
        var purchaseScreen = "PurchaseScreen"

        var addStoryScreen = "AddStoryScreen"
        var viewStoryScreen = "ViewStoryScreen"

        var coinPurchaseScreen ="CoinPurchaseScreen"
        var genderSelection = "GenderSelectionScreen"
        var countryLanguageSelection = "CountryLanguageSelectionScreen"
        var uploadPicture = "UploadPictureScreen"

    }

    /**
     * positionKey holds "position", the same text as AppConstants.POSITION.
     */
    object PutExtraKeys {
        var positionKey ="position"
        var typeKey = "type"
        var pageTitleKey = "pageTitle"
        var allStories ="allStories"
        var currentStory ="currentStory"
        var singleUserStory ="singleUserStory"
        var adsImageURL ="adsImageURL"
        var adsBrowserURL ="adsBrowserURL"
    }

    /**
     * Most event names are lowercase snake case, but FBLogin ends in uppercase "FB" and
     * googleLogin is "login_usign_google". Anything matching these events must use those exact
     * strings.
     */
    object FirEventName{

        var skipButton = "skip_button"
        var takeTourButton = "take_tour_button"
        var termsCondition =  "terms_condition"
        var privacyPolicy = "privacy_policy"
        var continueAsGuest = "guest_button"
        var registerBtn = "register_button"
        var FBLogin = "login_using_FB"
        var googleLogin = "login_usign_google"
        var nextButton = "onboarding_next_button"
        var submitButton = "onboarding_submit_button"
        var onboardingHideProfile="onboarding_hide_profile"
        var onbordingBackBtn="onboarding_back_button"
        var homesection = "home_section"
        var homebtn = "home_button"
        var chatbtn = "chat_button"
        var discussionbtn = "discussion_button"
        var bookmarkbtn = "bookmark_button"
        var menubtn = "menu_button"
        var adminSupportBanner = "admin_consult_banner"
        var collegePondBanner = "college_pond_banner_ad"
        var messageButton = "card_message_button"

        var messageButtonAccommodation = "card_accommodation_message_button"
        var webLinkUniversityButton = "card_university_link_button"
        var reportButton ="card_report"
        var bookmark = "card_bookmark"
        var bookmarkAccommo = "card_bookmark_accommodation"
        var cardScroll ="card_scroll"
        var cardScrollAcco ="card_scroll_accommodation"
        var videoCallButton ="make_video_call_button"
        var imageClick = "menu_image_click"
        var accHideProfile = "account_hide_profile"
        var notificationOnOff = "notification_switch"
        var logout = "logout"
        var DELETEACCOUNT = "delete_account"
        var whenWhereUpdate = "when&where_update"
        var shareApp = "share_app"
        var changeService = "change_service"
        var profileSubmit = "profile_submit"
        var profileImageChagne = "profile_image_change"
        var searchButton = "chat_searchTextview"
        var blockButton = "chat_block_button"
        var accommodationProperties = "accommodation_properties"
        var accommodationWebsite = "accommodation_websites"
        var examPreparation = "exam_preparation"
        val purchaseButton = "purchase_button"
        val addStoryBtn = "add_story_btn"
        val viewStoryCard = "view_story_card"
    }

    object AdsType{
        var fullScreen ="full_screen"
        /**
         * This value contains a space, while fullScreen uses an underscore, so an exact match
         * needs the space.
         */
        var horizontalBanner = "horizontal banner"
    }

    object FirEventKey {

        var screenName="screen_name"
        var userId = "userId"
        /**
         * Same string as FirEventName.homesection, so this key and that name are identical once
         * reduced to text.
         */
        var section ="home_section"
        var report = "report"
        var typeOfMembership ="type_of_membership"

        var numberOfCoins = "number_of_coins"
    }

    /**
     * The three subscription identifiers use underscores, while the provider and coin identifiers
     * use dotted names. Each is a var, so a reassignment changes which identifier later readers
     * get.
     */
    object PurchaseProducts{
        var THREE_MNTH ="edapt_one_month"
        var SIX_MONTH ="edapt_three_month"
        var ONE_YEAR ="edapt_one_year"
        var THREE_MONTH_PROVIDER ="com.elite.provider.threemonth"
        var SIX_MONTH_PROVIDER ="com.elite.provider.sixmonth"
        var ONE_YEAR_PROVIDER ="com.elite.provider.oneyear"

        var COINS_FIRST = "com.elite.coins.first"
        var COINS_SECOND = "com.elite.coins.second"
        var COINS_THIRD = "com.elite.coins.third"

        var COINS_FIRST_SERVICE = "com.elite.coins.service.first"
        var COINS_SECOND_SERVICE = "com.elite.coins.service.second"
        var COINS_THIRD_SERVICE = "com.elite.coins.service.third"

    }

      /**
       * FB_URL_SCHEMA_NEW_VERSION ends with "href=", and FB_PAGE_URL, FB_WEB_URL and
       * LINKEDIN_WEB_URL end with "/". A page id or path appended straight to them therefore needs
       * no extra separator.
       */
      object SocialPackages {

              var FB_PACKAGE = "com.facebook.katana"

              var FB_URL_SCHEMA_NEW_VERSION = "fb://facewebmodal/f?href="
              var FB_NEW_VERSION_NUMBER = 3002850
              var FB_WEB_URL = "https://www.facebook.com/"
              var FB_PAGE_URL = "fb://page/"
              var INSTAGRAM_PACKAGE_NAME = "com.instagram.android"

              var LINKEDIN_WEB_URL = "https://www.linkedin.com/company/"
              var LINKEDIN_SCHEMA = "linkedin://"

              var YOUTUBE_CHANNEL_URL = "https://youtube.com/channel/EXAMPLE_CHANNEL_ID"
      }

     /**
      * ChatStartRequest and filterUse are both 25, emailUnlock is 10 and eventUpload is 100. As
      * vars they can be changed at runtime, and any read after a change sees the new amount.
      */
     object CoinDeduction{

         var ChatStartRequest = 25
            var  emailUnlock = 10

         var  filterUse = 25
         var  eventUpload = 100

     }

    object OnboardingSteps{
        /**
         * Both counters are var and shared across the process, so a change made on one screen is
         * seen by all the others. currentStep starts at 1, not 0, and totalSteps is 5.
         */
        var  totalSteps = 5
        var  currentStep = 1

    }

}
