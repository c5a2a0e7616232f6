/*
 * Singleton that lazily builds one Retrofit ApiService against the base URL from STATIC_URLS and
 * caches it for later calls. It also holds payment links, form links, storage upload targets and
 * ad unit ids that other code reads directly.
 */
package com.torbefen.utils.retrofit

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.torbefen.App
import com.torbefen.firebasechat.FirebaseUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiHandler {
    /**
     * Given in milliseconds and used for both read and connect timeouts, so 30000 means 30 seconds
     * each.
     */
    private const val HTTP_TIMEOUT: Long = 30000

    val buildType = BUILDTYPE.PROD

    /**
     * Stays null until the first getApiService call builds and stores the service.
     */
    private var apiService: ApiService? = null

    const val studentPurchase3Months = "https://rzp.io/l/PAYMENT_LINK_ID_3_MONTHS"
    const val studentPurchase6Months = "https://rzp.io/l/PAYMENT_LINK_ID_6_MONTHS"
    const val studentPurchase12Months = "https://rzp.io/l/PAYMENT_LINK_ID_12_MONTHS"
    const val studentBonus1Month = "https://rzp.io/l/PAYMENT_LINK_ID_BONUS_MONTH"
    const val adminVideoSupportFree = "https://rzp.io/l/PAYMENT_LINK_ID_SUPPORT_FREE"
    const val adminVideoSupportPremium = "https://rzp.io/l/PAYMENT_LINK_ID_SUPPORT_PREMIUM"

    /**
     * Read from STATIC_URLS once, when the object is first initialized; as vars they can be
     * reassigned later at runtime.
     */
    var awsUploadAccommodationUrl = STATIC_URLS.URLS.getUploadAccommodationURL()
    var awsUploadStoryUrl = STATIC_URLS.URLS.getUploadStoryURL()
    var storyBucketName = STATIC_URLS.URLS.getStoryBucket()
    var accommodationBucketName = STATIC_URLS.URLS.getAccommodationBucket()
    var blogsUrl = "https://studyabroad.example/blog/"
    const val collegepondUrl = "https://counselling.example/unidirect/"
    var directPartnersWebLink = "https://www.applyboard.com/partners/studyabroad"
    var serviceProviderVerification = "https://forms.gle/FORM_ID_SERVICE_PROVIDER"
    var localMentorVerification = "https://forms.gle/FORM_ID_LOCAL_MENTOR"

    fun getApiService(): ApiService {
        FirebaseUtils.isNetworkAvailable(App.applicationContext())
        // The service is built once and reused afterwards
        if (apiService == null) {
            val interceptor = HttpLoggingInterceptor()
            // BASIC logs request and response lines only, not headers or bodies.
            interceptor.level = HttpLoggingInterceptor.Level.BASIC
            val client = OkHttpClient.Builder()
                    .readTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(interceptor).build()
            // Gson converts the JSON bodies, and the coroutine adapter lets service methods return
            // Deferred results.
            val retrofit = Retrofit.Builder()
                    .baseUrl(STATIC_URLS.URLS.getBaseURL())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .client(client)
                    .build()
            apiService = retrofit.create(ApiService::class.java)
        }
        // The cast succeeds because the branch above assigns apiService whenever it was null.
        return apiService as ApiService
    }

    /**
     * Like the URLs above, these ids are taken from STATIC_URLS once, at object initialization.
     */
    val adUnitId: String = STATIC_URLS.URLS.getInterstitialAdId()
    val rewardedAdUnitId: String = STATIC_URLS.URLS.getRewardedAdId()
    val demoUsers = arrayOf("demo@mail.example")

}
