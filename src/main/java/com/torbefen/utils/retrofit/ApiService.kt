/*
 * Declares the app's REST API as a Retrofit interface, and Retrofit builds the implementation at
 * runtime. Each method binds one HTTP verb and relative path, and its parameters become the
 * Authorization header, path segments, query strings, multipart parts or a serialized request
 * body. Every method but one returns a kotlinx Deferred, so callers start the request and await it
 * inside a coroutine; getOtherUserAccountDetailsCall returns a plain Call instead. Most calls take
 * the Authorization value as a nullable String, and Retrofit leaves the header off when it is
 * null. Relative paths resolve against whatever base URL the Retrofit instance was built with.
 */
package com.torbefen.utils.retrofit

import com.torbefen.accommodation.AccommodationListing
import com.torbefen.accommodation.AddAccommodationRequest
import com.torbefen.accommodation.BookmarkAccommodation
import com.torbefen.bookmark.BookmarkResponseModel
import com.torbefen.fcm.FcmDataModel
import com.torbefen.home.BookMarkUserResponse
import com.torbefen.home.BookmarkUserRequest
import com.torbefen.home.ReportUserRequestModel
import com.torbefen.home.ReportUserResponseModel
import com.torbefen.home.mentor.CurrencyList
import com.torbefen.home.mentor.MentorHomeListRequest
import com.torbefen.home.student.AddressRequestModel
import com.torbefen.home.student.ExamLinksModel
import com.torbefen.home.student.FellowAspirantsList
import com.torbefen.home.student.ImportantLinksModel
import com.torbefen.home.student.SampleUsersModel
import com.torbefen.home.student.UniversitiesList
import com.torbefen.home.student.UniversityFilterRequest
import com.torbefen.home.student.UsersListModel
import com.torbefen.home.student.UsersListRequestModel
import com.torbefen.loginsignup.fp.FPChangeRequestModel
import com.torbefen.loginsignup.fp.FPRequestModel
import com.torbefen.loginsignup.fp.FPResponseModel
import com.torbefen.loginsignup.login.LoginRequestModel
import com.torbefen.loginsignup.login.LoginResponseModel
import com.torbefen.loginsignup.login.UpdateTokenResponse
import com.torbefen.loginsignup.login.UserExists
import com.torbefen.loginsignup.login.UserNameModel
import com.torbefen.loginsignup.signup.SignUpReqModel
import com.torbefen.loginsignup.signup.SignUpResponseModel
import com.torbefen.notifications.AllNotifications
import com.torbefen.notifications.UpdateNotifications
import com.torbefen.onboarding.model.DropDownRespModel
import com.torbefen.onboarding.model.ServiceByCountryResponse
import com.torbefen.onboarding.model.UploadUserImageResponseModel
import com.torbefen.purchase.UpdateCoinsModel
import com.torbefen.purchase.UpgradeMembershipModel
import com.torbefen.purchase.UserCoinsModel
import com.torbefen.purchase.UserRatingRequest
import com.torbefen.questionanswer.AddCommentRequestModel
import com.torbefen.questionanswer.AskQuestionRequestModel
import com.torbefen.questionanswer.DeleteReportLikeComment
import com.torbefen.questionanswer.DeleteReportLikeQuestion
import com.torbefen.questionanswer.QuestionsListModel
import com.torbefen.questionanswer.SinglePostDetailsModel
import com.torbefen.questionanswer.TopicsModel
import com.torbefen.questionanswer.UpdateCommentModel
import com.torbefen.questionanswer.UserComments
import com.torbefen.settings.about.ChangePassModel
import com.torbefen.settings.accountsettings.HideProfileReqModel
import com.torbefen.settings.accountsettings.HideProfileRespModel
import com.torbefen.settings.accountsettings.NotificationModel
import com.torbefen.settings.accountsettings.NotificationRespModel
import com.torbefen.settings.feedback.FeedbackReqModel
import com.torbefen.settings.feedback.FeedbackRespModel
import com.torbefen.stories.AddStoryModel
import com.torbefen.stories.AllStoriesModel
import com.torbefen.stories.FollowUnfollowUserModel
import com.torbefen.stories.ReadStory
import com.torbefen.stories.ReportStoryModel
import com.torbefen.stories.SingleUploadedStory
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.DeleteUser
import com.torbefen.userprofile.model.DialogRespModel
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AdsModel
import com.torbefen.utils.BasicKeysModel

import java.util.ArrayList

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit adapts Deferred return types only when a coroutine call adapter factory is registered
 * on its builder, and it needs a converter factory for the body models; without these, invoking a
 * method throws IllegalArgumentException instead of sending a request.
 */
interface ApiService {

    ///Auth
    @POST("does_exists")
    fun checkIfUserExists(@Body email: UserNameModel):Deferred<UserExists>

    /**
     * register, login and the two password calls below take no Authorization header, so only the
     * body model reaches the server.
     */
    @POST("register")
    fun register(@Body reqModel: SignUpReqModel): Deferred<SignUpResponseModel>

    @POST("login")
    fun login(@Body reqModel: LoginRequestModel): Deferred<LoginResponseModel>

    @POST("password/forgot")
    fun forgetPass(@Body reqModel: FPRequestModel): Deferred<FPResponseModel>

    /**
     * Parses into the same FPResponseModel as forgetPass, so both steps of the reset flow are
     * handled with one response type.
     */
    @POST("password/reset")
    fun changePassWithToken(@Body reqModel: FPChangeRequestModel): Deferred<FPResponseModel>

    /**
     * The token string is sent verbatim as the Authorization value, and Retrofit adds no scheme
     * prefix, so any prefix such as "Bearer " must already be part of the string.
     */
    @POST("fcm/update")
    fun updateFcmToken(@Header("Authorization") accessToken: String?, @Body body: FcmDataModel): Deferred<UpdateTokenResponse>

    /**
     * A ResponseBody return skips conversion and streams from the open connection, so the caller
     * must read it fully or close it to release the connection; group_code is percent-encoded into
     * the path segment.
     */
    @GET("user/{group_code}/group_logo")
    fun getGroupLogo(@Header("Authorization") token: String?, @Path("group_code") group_code: String): Deferred<ResponseBody>


    //feed

    @POST("student/matching_mentors")
    fun getStudentHomeList(@Header("Authorization") token: String?, @Body reqModel: UsersListRequestModel): Deferred<UsersListModel>

    /**
     * Returns the same UsersListModel type as getStudentHomeList; only the endpoint and request
     * model differ.
     */
    @POST("buddy/interested_students")
    fun getMentorHomeList(@Header("Authorization") token: String?, @Body reqModel: MentorHomeListRequest): Deferred<UsersListModel>

    /**
     * Nullable count, offset, is_province and group_code are left out of the URL when null, while
     * every non-null String filter always appears; for example, count 20, offset 0 and null
     * is_province give students?count=20&offset=0&age=... with no is_province key. The origin key
     * is filled from the parameter named country.
     */
    @GET("students")
    fun getStudentCoTravellers(
        @Header("Authorization") token: String?,
        @Query("count") count: Int?,
        @Query("offset") offset: Int?,
        @Query("is_province") is_province: Boolean?,
        @Query("age") age: String,
        @Query("visa_status") visa_status: String,
        @Query("university") university: String,
        @Query("languages") languages: String,
        @Query("sex") sex: String,
        @Query("origin") country: String,
        @Query("arrival_province") arrival_province: String,
        @Query("arrival_city") arrival_city: String,
        @Query("travelling_month") travelling_month: String,
        @Query("travelling_year") travelling_year: String,
        @Query("role_type") role_type: String,
        @Query("first_name") first_name: String,
        @Query("last_name") last_name: String,
        @Query("group_code") group_code: String?
    ): Deferred<FellowAspirantsList>

    /**
     * The reply comes back as a raw unparsed ResponseBody, which the caller decodes and must
     * close.
     */
    @POST("user/location")
        fun getAddressFromLatLng(@Header("Authorization") token: String?, @Body reqModel: AddressRequestModel): Deferred<ResponseBody>

    @GET("info/exams")
    fun getExamLinks(@Header("Authorization") token: String?): Deferred<ExamLinksModel>

    /**
     * Both path values are required when the call is made: Retrofit throws
     * IllegalArgumentException on a null countryName even though it is declared nullable, and each
     * value is percent-encoded, so a space becomes %20.
     */
    @GET("service/{service_type}/country/{country_name}")
    fun getServicesBanners(@Header("Authorization") token: String?, @Path("service_type")
    serviceType: String, @Path("country_name")
                           countryName: String?): Deferred<ImportantLinksModel>


    @Multipart
    @POST("account/profilepicture")
    fun uploadProfilePicture(@Header("Authorization") token: String?, @Part filePart: MultipartBody.Part): Deferred<UploadUserImageResponseModel>
    /**
     * Like getInterests, getLanguages and getFOS below, this lookup sends no Authorization header
     * and no parameters.
     */
    @GET("dropdowninfo")
    fun dropdownInfo(): Deferred<DropDownRespModel>

    @POST("info/colleges")
    fun getUniversitiesBasedOnFilter(@Header("Authorization") token: String?, @Body reqModel: UniversityFilterRequest): Deferred<UniversitiesList>


    /**
     * usertype fills a path segment, so a null value throws IllegalArgumentException when the call
     * is created.
     */
    @GET("service/{usertype}")
    fun service(@Header("Authorization") token: String?, @Path("usertype") usertype: String?): Deferred<ServiceByCountryResponse>

    @GET("interests")
    fun getInterests(): Deferred<DialogRespModel>

    @GET("countries")
    fun countries(@Query("type") type: String): Deferred<DialogRespModel>

    /**
     * encoded = true tells Retrofit that country is already percent-encoded, so an existing %20 in
     * it is kept as is rather than becoming %2520.
     */
    @GET("universities")
    fun getUniversities(@Query(value = "country", encoded = true) country: String): Deferred<DialogRespModel>

    /**
     * country_id is written into the path as a number, and the offered_by query takes its value
     * from the parameter named type.
     */
    @GET("services/{country_id}")
    fun serviceBasedOnCountry(@Header("Authorization") token: String?, @Path("country_id") country_id: Int, @Query("offered_by") type: String): Deferred<ServiceByCountryResponse>

    @GET("languages")
    fun getLanguages(): Deferred<DialogRespModel>

    @GET("fos")
    fun getFOS(): Deferred<DialogRespModel>

    @POST("questions")
    fun postQuestion(@Header("Authorization") token: String?, @Body askQuestionRequestModel: AskQuestionRequestModel): Deferred<UploadUserImageResponseModel>

    /**
     * Paging is done in path segments, not in the query: q_count 10 and q_offset 20 give
     * questions/count/10/offset/20?topic=...&type=..., and group_code is added only when non-null.
     * The nullable counts must still be non-null, or Retrofit throws.
     */
    @GET("questions/count/{q_count}/offset/{q_offset}")
    fun getQuestionsWithComment(
        @Header("Authorization") token: String?,
        @Path("q_count") q_count: Int?,
        @Path("q_offset") q_offset: Int?,
        @Query("topic") q_topic: String,
        @Query("type") q_type: String,
        @Query("group_code") group_code: String?
    ): Deferred<QuestionsListModel>

    @GET("topics")
    fun getTopicsList(@Header("Authorization") token: String?): Deferred<TopicsModel>

    @POST("comments")
    fun addComment(@Header("Authorization") token: String?, @Body reqModel: AddCommentRequestModel): Deferred<UpdateCommentModel>

    /**
     * post_id is percent-encoded into the path segment, so an id containing "/" does not add extra
     * segments.
     */
    @GET("post/{post_id}/info")
    fun getSinglePostDetailsFromNotification(@Header("Authorization") token: String?, @Path("post_id") post_id: String): Deferred<SinglePostDetailsModel>

    /**
     * The body is parsed straight into a list rather than a wrapper model; java.util.ArrayList is
     * the same class Kotlin's ArrayList aliases.
     */
    @GET("comments/{question_id}")
    fun getCommentsForQuestion(@Header("Authorization") token: String?, @Path("question_id") question_id: String): Deferred<ArrayList<UserComments>>

    /**
     * The like_unlike string becomes the last path segment as given, so one method covers both
     * directions and the caller chooses the endpoint.
     */
    @POST("question/{like_unlike}")
    fun likeUnlikeQuestion(@Header("Authorization") token: String?, @Path("like_unlike") like_unlike: String, @Body reqModel: DeleteReportLikeQuestion): Deferred<BookMarkUserResponse>

    /**
     * Works like likeUnlikeQuestion, but for comments and with a DeleteReportLikeComment body.
     */
    @POST("comment/{like_unlike}")
    fun likeUnlikeComment(@Header("Authorization") token: String?, @Path("like_unlike") like_unlike: String, @Body reqModel: DeleteReportLikeComment): Deferred<BookMarkUserResponse>

    @HTTP(method = "DELETE", path = "questions", hasBody = true)
    fun deleteQuestion(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeQuestion): Deferred<BookMarkUserResponse>
    @HTTP(method = "DELETE", path = "comments", hasBody = true)
    fun deleteComment(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeComment): Deferred<BookMarkUserResponse>

    @POST("bookmark/question")
    fun bookmarkQuestion(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeQuestion): Deferred<BookMarkUserResponse>

    /**
     * Mirrors bookmarkQuestion, with the same path and body; only the verb changes from POST to
     * DELETE, as it also does for the listing and profile bookmark pairs.
     */
    @HTTP(method = "DELETE", path = "bookmark/question", hasBody = true)
    fun unbookmarkQuestion(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeQuestion): Deferred<BookMarkUserResponse>

    @POST("report/question")
    fun reportQuestion(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeQuestion): Deferred<BookMarkUserResponse>
    @POST("report/comment")
    fun reportComment(@Header("Authorization") token: String?, @Body reqModel: DeleteReportLikeComment): Deferred<BookMarkUserResponse>


    @POST("report_user")
    fun reportUser(@Header("Authorization") token: String?, @Body reportUserRequestModel: ReportUserRequestModel): Deferred<ReportUserResponseModel>

    /**
     * addAccommodation and updateAccommodation share path and body model; only the verb, POST or
     * PUT, tells the server whether this is a create or an edit.
     */
    @POST("acco/listing")
    fun addAccommodation
            (@Header("Authorization") token: String?,
             @Body reqModel: AddAccommodationRequest
    ): Deferred<BookMarkUserResponse>

    @PUT("acco/listing")
    fun updateAccommodation
            (@Header("Authorization") token: String?,
             @Body reqModel: AddAccommodationRequest
    ): Deferred<BookMarkUserResponse>

    @POST("bookmark/listing")
    fun bookmarkAccommodation
            (@Header("Authorization") token: String?,
             @Body reqModel: BookmarkAccommodation
    ): Deferred<BookMarkUserResponse>

    /**
     * Deletion sends a BookmarkAccommodation body, not the AddAccommodationRequest used to create
     * the listing.
     */
    @HTTP(method = "DELETE", path = "acco/listing", hasBody = true)
    fun deleteAccommodation
            (@Header("Authorization") token: String?, @Body reqModel: BookmarkAccommodation
    ): Deferred<BookMarkUserResponse>

    @HTTP(method = "DELETE", path = "bookmark/listing", hasBody = true)
    fun deletebookmarkAccommodation
            (@Header("Authorization") token: String?, @Body reqModel: BookmarkAccommodation
    ): Deferred<BookMarkUserResponse>


    /**
     * Paged through path segments like getQuestionsWithComment; each options entry becomes one
     * key=value query pair, so a two-entry map adds two pairs and an empty map adds none.
     */
    @GET("acco/listing/count/{q_count}/offset/{q_offset}")
    fun getAccommodationList
            (@Header("Authorization") token: String?,
             @Path("q_count") q_count: Int?,
             @Path("q_offset") q_offset: Int?,
             @QueryMap options: Map<String,String>
             ): Deferred<AccommodationListing>

    @GET("bookmark/listing")
    fun getAccommodationListBookmarked
            (@Header("Authorization") token: String?): Deferred<AccommodationListing>

    @POST("bookmark/profile")
    fun bookMarkUserAsync(@Header("Authorization") token: String?, @Body reqModel: BookmarkUserRequest): Deferred<BookMarkUserResponse>

    @HTTP(method = "DELETE", path = "bookmark/profile", hasBody = true)
    fun deleteBookmarkUserAsync(@Header("Authorization") token: String?, @Body reqModel: BookmarkUserRequest): Deferred<BookMarkUserResponse>

    @GET("bookmark/profile")
    fun getBookmarkUsers(@Header("Authorization") token: String?): Deferred<BookmarkResponseModel>


    /**
     * Same endpoint as getOtherUserAccountDetailsCall below; this variant is awaited in a
     * coroutine.
     */
    @GET("user/details/{user_id}")
    fun getOtherUserAccountDetails(@Header("Authorization") token: String?,
                                   @Path("user_id") user_id: String):Deferred<UserAccountInfoModel>

    /**
     * A Call runs with execute() on the current thread or enqueue() with a callback, and each Call
     * runs only once, so a retry needs clone().
     */
    @GET("user/details/{user_id}")
    fun getOtherUserAccountDetailsCall(@Header("Authorization") token: String?,
                                   @Path("user_id") user_id: String):Call<UserAccountInfoModel>

    //SETTINGS
    @POST("/user/rating")
    fun updateUserRating(@Header("Authorization") token:String?,
                         @Body reqModel: UserRatingRequest):Deferred<HideProfileRespModel>

    @POST("user/pwd")
    fun changePass(@Header("Authorization") token: String?, @Body reqModel: ChangePassModel): Deferred<FPResponseModel>

    @POST("user/notification")
    fun notification(@Header("Authorization") token: String?, @Body reqModel: NotificationModel): Deferred<NotificationRespModel>

    /**
     * Returns the same model as getOtherUserAccountDetails but takes no user id; only the
     * Authorization header accompanies the request.
     */
    @GET("khuser_detail")
    fun getAccountInfo(@Header("Authorization") token: String?): Deferred<UserAccountInfoModel>

    @HTTP(method = "DELETE", path = "user/delete", hasBody = true)
    fun deleteUser(@Header("Authorization") token: String?, @Body reqModel: DeleteUser): Deferred<BookMarkUserResponse>

    /**
     * Sends no Authorization header; only the feedback model goes to the server.
     */
    @POST("feedback")
    fun feedback(@Body reqModel: FeedbackReqModel): Deferred<FeedbackRespModel>


    //STORIES
    @GET("sample_users")
    fun getSampleUsers(): Deferred<SampleUsersModel>

    /**
     * group_code is omitted from the query when null.
     */
    @GET("stories")
    fun getAllStories(@Header("Authorization") token: String?, @Query("group_code") group_code: String?): Deferred<AllStoriesModel>

    @POST("stories/report")
    fun reportStory(@Header("Authorization") token: String?, @Body reqModel: ReportStoryModel): Deferred<BookMarkUserResponse>

    @POST("stories/read")
    fun readStoryAsync(@Header("Authorization") token: String?, @Body reqModel: ReadStory): Deferred<BookMarkUserResponse>

    @GET("me/stories")
    fun getSelfStories(@Header("Authorization") token: String?): Deferred<AllStoriesModel>

    /**
     * The whole list goes out as one request body, so several stories upload in one call, and the
     * reply parses as a single SingleUploadedStory.
     */
    @POST("me/stories")
    fun addStoryApi(@Header("Authorization") token: String?, @Body reqModel: ArrayList<AddStoryModel>): Deferred<SingleUploadedStory>

    /**
     * Follow and unfollow use separate POST paths with the same body model, not a verb switch on
     * one path.
     */
    @POST("stories/follow-user")
    fun followUser(@Header("Authorization") token: String?, @Body reqModel: FollowUnfollowUserModel): Deferred<BookMarkUserResponse>


    @POST("stories/unfollow-user")
    fun unfollowUser(@Header("Authorization") token: String?, @Body reqModel: FollowUnfollowUserModel): Deferred<BookMarkUserResponse>

    /**
     * story_id fills the path, so a null value throws IllegalArgumentException before any request
     * is sent.
     */
    @HTTP(method = "DELETE", path = "me/stories/{story_id}", hasBody = true)
    fun deleteStory(@Header("Authorization") token: String?,
                    @Path("story_id") story_id: String?
                    ): Deferred<BookMarkUserResponse>


    /**
     * setMentorInfo, setStudentInfo and setAccountInfo each post a different model but all parse
     * the reply as HideProfileRespModel.
     */
    @POST("khmentor")
    fun setMentorInfo(@Header("Authorization") token: String?, @Body accountModel: MentorRequestModel): Deferred<HideProfileRespModel>

    @POST("khstudent")
    fun setStudentInfo(@Header("Authorization") token: String?, @Body accountModel: StudentRequestModel): Deferred<HideProfileRespModel>

    @POST("khuser_account")
    fun setAccountInfo(@Header("Authorization") token: String?, @Body accountModel: AccountRequestModel)
            : Deferred<HideProfileRespModel>


    @GET("notifications")
    fun getNotifications(@Header("Authorization") token: String?): Deferred<AllNotifications>

    /**
     * Reads and updates share the notifications path, GET versus PUT.
     */
    @PUT("notifications")
    fun updateNotifications(@Header("Authorization") token: String?,
                            @Body reqModel: UpdateNotifications): Deferred<BookMarkUserResponse>

    @POST("student/hideprofile")
    fun hideProfile(@Header("Authorization") token: String?, @Body reqModel: HideProfileReqModel): Deferred<HideProfileRespModel>

    @GET("keys")
    fun getBasicKeys(@Header("Authorization") token: String?): Deferred<BasicKeysModel>

    @GET("app/ads")
    fun getAdsAsync(@Header("Authorization") token: String?): Deferred<AdsModel>

    @POST("subscription")
    fun updateUserMembershipAsync(@Header("Authorization") token: String?,@Body reqModel: UpgradeMembershipModel): Deferred<HideProfileRespModel>

    /**
     * GET and POST on user/coins read and update the balance on the same path.
     */
    @GET("user/coins")
    fun getUserCoinsAsync(@Header("Authorization") token: String?): Deferred<UserCoinsModel>

    @POST("user/coins")
    fun updateUserCoinsAsync(@Header("Authorization") token: String?,@Body reqModel: UpdateCoinsModel): Deferred<BookMarkUserResponse>

    @GET("currency")
    fun getCurrencyList(@Header("Authorization") token: String?): Deferred<CurrencyList>
}
