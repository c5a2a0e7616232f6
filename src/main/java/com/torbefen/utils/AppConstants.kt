package com.torbefen.utils

class AppConstants {
    /**
     * None of these vals is const, so each read goes through a generated getter, and none can be
     * used as an annotation argument.
     */
    companion object {


        val GOOGLE_LOGIN = "google"

        val FIRSTNAME = "FirstName"
        val EMAIL = "Email"
        val ISLOGGEDIN = "IsLoggedIn"
        val TOKEN = "Token"
        val LASTNAME = "LastName"
        val USERID = "user_id"
        val LOGIN_RESPONSE = "login_response"
        val ACCOUNT_INFO = "account_info"
        val POSITION = "position";
        val INTRO_SCREENS_VIEWED = "intro_screens_viewed"
        val ONBOARDING_DONE = "onboarding_done"
        val INFO_EXIST = "info_exist"
        val COUNTRY_TYPE = "Country_Type"
        val COUNTRY_TYPE_COUNTRY = "country"
        val COUNTRY_TYPE_NATIONALITY = "nationality"
        /**
         * This is a var holding an array, so both the reference and each element can be replaced
         * at run time, and every reader sees the change. Entries are exact strings with capitals
         * and spaces, for example "New Zealand", so only an identical string matches one.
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

        val USERTYPE = "UserType"
        val USERIMAGE = "UserImage"

        val USERTYPE_STUDENT = "student"
        val USERTYPE_PROF_MENTOR = "mentor"
        /**
         * Unlike the other user types, this value has capitals and a space, so it must be matched
         * exactly as written.
         */
        val USERTYPE_COTRAVELLER = "Co Traveller"
        val USERTYPE_LOCAL_BUDDY = "senior_buddy"
        val USERTYPE_ADMIN = "admin"
        val USERTYPE_PERMANENT_RESIDENT = "pr"
        val USERTYPE_WORKER = "worker"

        val ANDROID = "android"
        val FACEBOOK_LOGIN = "fb"

        val USERTYPE_SELF = "self"
        val USERTYPE_OTHER = "other"

        val BOOKMARK = "Profile Interests"

        var TYPE_ACCOMMODATION = "Accommodation"
        val UNITED_KINGDOM = "United Kingdom"
        val UNITED_STATE = "United States"
        val CANADA = "Canada"
        val TYPE_UNIVERSITY = "Universities"

        var COMINGFORCITY = "for_city_update"
        var UPDATE_ACCO = "update_accommodation"
        var ACC_DETAILS = "accommodation_details"

        var STUDENT_FILTER  = "student_filter"
        var QUESTION_OR_EVENTS = "question_or_event"
        var QUESTION = "question"
        var NEWS = "news"
        var EVENTS = "event"
        var SELF_EVENTS = "topic8"
        var SP_FEEDS = "feed"
        var VIDEO_BANNER = "video"
        var QUIZ_BANNER = "quiz"
        val privacyLink = "https://studyapp.example/privacy/"
        val aboutUsLink = "https://studyapp.example/"
        val termsLink = "https://studyapp.example/terms-of-use/"
        val webViewURL = "web_url"
        val webViewTitle = "web_title"

        val AWSKEY = "awsKey"
        val AWSSECRET = "awsSecret"

        val AWS_S3_ACCESS_KEY_ID = "AWS_S3_ACCESS_KEY_ID"
        val AWS_S3_ACCESS_KEY_SECRET = "AWS_S3_ACCESS_KEY_SECRET"
        val SUBSCRIPTION_CLAIM_AVAILABLE = "SUBSCRIPTION_CLAIM_AVAILABLE"

        val NEED_TO_SHOW_ADS = "ENABLE_ADS"

        val FACEBOOK_PAGE_URL = "FACEBOOK_URL"
        val INSTA_PAGE_URL = "INSTAGRAM_URL"
        val LINKDIN_PAGE_URL = "LINKEDIN_URL"

        val IS_OFFERS_AVAILABLE = "IS_OFFERS_AVAILABLE"
        val ISDONOTREMIND = "is_do_not_remind"
        val LASTUPDATEDTIME = "last_updated_time"
        val FeatureTitle = "feature_title"
        val FeatureDescription = "feature_description"
        val FeatureImage = "feature_image"
        val ACTIVE_BACK_BUTTON = "active_back_button"
        val LASTVIEDADDTIME = "last_ad_time"
        val LASTINVITETIME = "last_invite_time"
        val LASTWHATSAPP_POPUP = "last_whatsapp_popup"
        val CLICKED_BONUS_OFFER = "bonus_offer"
        val  HAS_SHOWN_APP_TOUR = "shown_app_tour"

        val  GROUP_LOGO = "group_logo"

    }


    object FragmentTransType {
        val ADD_FRAGMENT = 0
        val REPLACE_FRAGMENT = 1
    }

    object GuestUserAndTerm {
        /**
         * Every member of this object is var, so any code can reassign these strings, and the new
         * value holds for all callers for the rest of the process.
         */
        var GUESTUSER = "guest"
        var TERMAGREE = "termagree"
        var TERMAGREE_FORUM = "termagree_forum"
        var TERMAGREE_STORY = "termagree_story"
        var TERMAGREE_FELLOW_ASPIRANTS = "termagree_fellow_aspirants"
        var GUESTID = "guest.user@mail.example"
        var GUESTID_P = "GUEST_PASSWORD_PLACEHOLDER"
    }

    object SAVESTATE {
        /**
         * Several values here are the same strings as companion constants. "Country", "Province",
         * "City", "Gender" and "Year" equal OPTION_COUNTRY, OPTION_PROVINCE, OPTION_CITY,
         * OPTION_GENDER and OPTION_YEAR, so comparing the text cannot show which constant it came
         * from.
         */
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

    object SERVICETYPES {
        var SERVICE_ACCOMMODATION = "accommodation"
        var SERVICE_JOB = "job"
        var SERVICE_SCHOLARSHIP = "scholarship"
    }

    object UTILITIESLIST {
        var ELECTRICITY_BILL = "Electricity Bill"
        var HEATER = "Heater"
        var WATER = "Water"
        var WIFI = "WiFi"
        var PARKING = "Parking"
        var CABLE_TV = "Cable TV"
    }

    object FirEventScreen {
        var Intro = "IntroScreen"
        var Login = "LoginScreen"
        var Onboarding = "OnboardingScreen"
        var ServiceSelection = "ServiceSelectionScreen"
        var VisitingLocation ="VisitingLocationScreen"
        var Home = "HomeScreen"
        var Card = "CardScreen"
        var Menu = "MenuScreen"
        var AccountSetting = "AccountSettingScreen"
        var WhenNwhere = "When&WhereScreen"
        var Profile = "UserProfileScreen"
        var Chat ="ChatScreen"
        var PurchaseScreen = "PurchaseScreen"

        var AddStoryScreen = "AddStoryScreen"
        var ViewStoryScreen = "ViewStoryScreen"

        var CoinPurchaseScreen ="CoinPurchaseScreen"
        var GenderSelection = "GenderSelectionScreen"
        var CountryLanguageSelection = "CountryLanguageSelectionScreen"
        var UploadPicture = "UploadPictureScreen"

    }

    object PutExtraKeys {
        /**
         * Same string as AppConstants.POSITION, so the two are interchangeable wherever only the
         * text matters.
         */
        var positionKey ="position"
        var typeKey = "type"
        var pageTitleKey = "pageTitle"
        var allStories ="allStories"
        var currentStory ="currentStory"
        var singleUserStory ="singleUserStory"
        var adsImageURL ="adsImageURL"
        var adsBrowserURL ="adsBrowserURL"
    }

    object FirEventName{

        var SkipButton = "skip_button"
        var TakeTourButton = "take_tour_button"
        var TermsCondition =  "terms_condition"
        var PrivacyPolicy = "privacy_policy"
        var ContinueAsGuest = "guest_button"
        var RegisterBtn = "register_button"
        var FBLogin = "login_using_FB"
        var GoogleLogin = "login_usign_google"
        var NextButton = "onboarding_next_button"
        var SubmitButton = "onboarding_submit_button"
        var OnboardingHideProfile="onboarding_hide_profile"
        var OnbordingBackBtn="onboarding_back_button"
        var Homesection = "home_section"
        var Homebtn = "home_button"
        var Chatbtn = "chat_button"
        var Discussionbtn = "discussion_button"
        var Bookmarkbtn = "bookmark_button"
        var Menubtn = "menu_button"
        var AdminSupportBanner = "admin_consult_banner"
        var CollegePondBanner = "college_pond_banner_ad"
        var MessageButton = "card_message_button"

        var MessageButtonAccommodation = "card_accommodation_message_button"
        var WebLinkUniversityButton = "card_university_link_button"
        var ReportButton ="card_report"
        var Bookmark = "card_bookmark"
        var BookmarkAccommo = "card_bookmark_accommodation"
        var CardScroll ="card_scroll"
        var CardScrollAcco ="card_scroll_accommodation"
        var VideoCallButton ="make_video_call_button"
        var ImageClick = "menu_image_click"
        var AccHideProfile = "account_hide_profile"
        var NotificationOnOff = "notification_switch"
        var Logout = "logout"
        var DELETEACCOUNT = "delete_account"
        var WhenWhereUpdate = "when&where_update"
        var ShareApp = "share_app"
        var ChangeService = "change_service"
        var ProfileSubmit = "profile_submit"
        var ProfileImageChagne = "profile_image_change"
        var SearchButton = "chat_searchTextview"
        var BlockButton = "chat_block_button"
        var AccommodationProperties = "accommodation_properties"
        var AccommodationWebsite = "accommodation_websites"
        var ExamPreparation = "exam_preparation"
        val PurchaseButton = "purchase_button"
        val AddStoryBtn = "add_story_btn"
        val ViewStoryCard = "view_story_card"
    }

    object AdsType{
        var FullScreen ="full_screen"
        /**
         * This value contains a space, while FullScreen uses an underscore, so an exact match
         * needs the space.
         */
        var HorizontalBanner = "horizontal banner"
    }

    object FirEventKey {

        var ScreenName="screen_name"
        var UserId = "userId"
        /**
         * Same string as FirEventName.Homesection, so this key and that name are identical once
         * reduced to text.
         */
        var Section ="home_section"
        var Report = "report"
        var TypeOfMembership ="type_of_membership"

        var NumberOfCoins = "number_of_coins"
    }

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

      object SocialPackages {

              var FB_PACKAGE = "com.facebook.katana"

              /**
               * This is a prefix that ends at "href=". Whatever is appended becomes that query
               * parameter's value, and it must be URL-encoded if it has its own "?" or "&".
               */
              var FB_URL_SCHEMA_NEW_VERSION = "fb://facewebmodal/f?href="
              var FB_NEW_VERSION_NUMBER = 3002850
              /**
               * This, FB_PAGE_URL and LINKEDIN_WEB_URL are prefixes. Each needs an identifier
               * appended to form a complete address.
               */
              var FB_WEB_URL = "https://www.facebook.com/"
              var FB_PAGE_URL = "fb://page/"
              var INSTAGRAM_PACKAGE_NAME = "com.instagram.android"

              var LINKEDIN_WEB_URL = "https://www.linkedin.com/company/"
              var LINKEDIN_SCHEMA = "linkedin://"

              var YOUTUBE_CHANNEL_URL = "https://youtube.com/channel/EXAMPLE_CHANNEL_ID"
      }

     object CoinDeduction{

         /**
          * These amounts are var, so an assignment anywhere changes them for every later reader in
          * the process. As they stand, one eventUpload (100) equals four ChatStartRequest or
          * filterUse amounts (25 each), and emailUnlock (10) is the smallest.
          */
         var ChatStartRequest = 25
            var  emailUnlock = 10

         var  filterUse = 25
         var  eventUpload = 100

     }

    object OnboardingSteps{
        /**
         * Both counters are var and shared across the process, so a change made on one screen is
         * seen by all the others. CurrentStep starts at 1, not 0, and TotalSteps is 5.
         */
        var  TotalSteps = 5
        var  CurrentStep = 1

    }

}
