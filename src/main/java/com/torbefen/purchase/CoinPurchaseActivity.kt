/*
 * Screen that lists coin offers, Google Play coin packs and free-coin tasks in one vertical
 * container, and grants coins through server calls. onCreate draws the offer rows and then
 * connects the BillingClient. The paid rows, followed by the free rows, are appended only when the
 * product query succeeds, so ll_main is cleared only once, in setOfferItems. Every tap first
 * stores the amount to grant in numberofCoins; upgradeCoins later adds that amount to
 * FirebaseUtils.userCurrentCoins and sends it to the server. Paid packs go through
 * launchBillingFlow, then onPurchasesUpdated, then handlePurchase, and clearHistory consumes owned
 * in-app purchases. Follow tasks grant on the next onResume, while ad, invite and profile steps
 * grant from their own callbacks.
 */
package com.torbefen.purchase

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.torbefen.R
import com.torbefen.activities.MissingInformationActivity
import com.torbefen.activities.MobileVerificationActivity
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.android.synthetic.main.activity_coin_purchase.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own PurchasesUpdatedListener, so every Play purchase result arrives in
 * onPurchasesUpdated below.
 */
class CoinPurchaseActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Request codes matched in onActivityResult: MissingInformationActivity is started under 100
     * and MobileVerificationActivity under 105.
     */
    val ADD_MISSING_INFOS = 100
    val MOBILE_VERIFICATION = 105
    /**
     * Assigned in setupBillingClient during onCreate; onLoadProductsClicked and clearHistory read
     * it, and reading it before that assignment throws.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Product ids to query, chosen in init by user type; while it is null, onLoadProductsClicked
     * sends no query.
     */
    var skuList: List<String>? = null
    /**
     * Set by startPurchase to the pack being bought.
     */
    var selectedSku: SkuDetails? = null
    /**
     * Coins that the next upgradeCoins call grants and reports. Every tap handler sets it first:
     * 25 for free tasks, or the pack's description parsed as an Int for paid ones. Nothing resets
     * it after a grant.
     */
    var numberofCoins: Int = 0
    var rewardedAd: RewardedAd? = null
    /**
     * The follow flags stay null until their button is tapped. onResume passes them to
     * upgradeCoins, where a null flag leaves that field out of the request.
     */
    var clickedFbFollow: Boolean? = null
    var clickedInstaFollow: Boolean? = null
    var clickedLinkedinFollow: Boolean? = null
    var clickedYoutubeFollow: Boolean? = null
    /**
     * Set when a follow link or an invite leaves or waits on the app; onResume clears it and then
     * runs upgradeCoins.
     */
    var needToRefreshList: Boolean = false
    /**
     * Blocks repeated invite taps during the 25-second delay before the invite is rewarded.
     */
    var inviteButtonEnabled: Boolean = true
    /**
     * Query result sorted by price, cheapest first. The first entry sets the base per-coin price
     * for every discount label.
     */
    var skuItemsList: List<SkuDetails>? = null

    /**
     * The layout must be set before setVectorIcon and init, because both reach views through
     * synthetic properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coin_purchase)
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
    }

    private fun init() {
        // Starts loading an ad now, so showRewardedAd can find one already loaded later.
        rewardedAd = UtilFunctions.createAndLoadRewardedAd(this)
        // When isUserTypeStudentPermanentAndWorker is true, the COINS_FIRST to COINS_THIRD ids are
        // queried; otherwise the matching _SERVICE ids are.
        skuList =
            if (UtilFunctions.isUserTypeStudentPermanentAndWorker())
                listOf(
                    AppConstants.PurchaseProducts.COINS_FIRST,
                    AppConstants.PurchaseProducts.COINS_SECOND,
                    AppConstants.PurchaseProducts.COINS_THIRD
                )
            else
                listOf(
                    AppConstants.PurchaseProducts.COINS_FIRST_SERVICE,
                    AppConstants.PurchaseProducts.COINS_SECOND_SERVICE,
                    AppConstants.PurchaseProducts.COINS_THIRD_SERVICE
                )
        // Offer rows must come first because setOfferItems clears ll_main. The billing setup below
        // appends the paid and free rows later, asynchronously.
        setOfferItems()
        setupBillingClient()
        iv_back.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupBillingClient() {
        // The billing library requires enablePendingPurchases before build; setListener routes
        // every purchase update to this activity.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // The connection is asynchronous. Products load only from onBillingSetupFinished with OK,
        // and a disconnect is only logged.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                System.out.println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    System.out.println("BILLING | startConnection | RESULT OK")
                    onLoadProductsClicked()
                } else {
                    System.out.println("BILLING | startConnection | RESULT: ${billingResult.responseCode}")
                }
            }
        })
    }

    fun onLoadProductsClicked(){
        if (billingClient.isReady) {
            val params = skuList?.let {
                SkuDetailsParams
                    .newBuilder()
                    .setSkusList(it)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            }
            // Queries only when skuList is set. On an OK, non-null result the rows are drawn; on
            // any other result the failure is printed and no paid or free rows are added.
            if (params != null) {
                billingClient.querySkuDetailsAsync(params) { billingResult,
                                                             skuItemsList ->
                    // Process the result.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        && skuItemsList != null
                    ) {
                        System.out.println(skuItemsList)
                        // Sorting by micros puts, for example, a 1,990,000 pack before an
                        // 8,990,000 one, so index 0 is the cheapest pack.
                        this.skuItemsList = skuItemsList.sortedBy { it.getPriceAmountMicros() }
                        setPurchasableItems()
                    } else {
                        System.out.println(billingResult)
                    }
                }
            }
            // Runs right after the query is sent, not after it returns, so owned in-app purchases
            // are consumed every time products load.
            clearHistory()
        } else {
            println("Billing Client not ready")
        }
    }

    private fun setOfferItems() {

        // This is the only place that clears the container; every later row builder appends to it.
        ll_main.removeAllViews()

        // Offer rows appear only when the remote flag string equals Y and the user-type check
        // passes; otherwise the container stays empty until the paid rows arrive.
        if(FirebaseUtils.isOffersAvailable == "Y" && UtilFunctions.isUserTypeStudentPermanentAndWorker())
        {
            var i = 0

            val description_list = mutableListOf(resources.getString(R.string.one_month_offer), resources.getString(R.string.one_year_offer))

            val tv = TextView(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextAppearance(R.style.style_textview_header);
            } else {
                tv.setTextAppearance(this, R.style.style_textview_header);
            }
            tv.gravity = Gravity.CENTER_HORIZONTAL
            tv.textSize=20f
            tv.text=tv.resources.getString(R.string.offers_for_you).toString()
            tv.setPadding(0,0,0,50)
            ll_main.addView(tv)

            // The post-increment means the body sees i as 1 and then 2, so description_list[i-1]
            // reads indexes 0 and 1 and the when below picks each row.
            while (i++ < 2) {
                val view = LayoutInflater.from(this).inflate(
                    R.layout.coins_item,
                    null, false
                )

                view.findViewById<TextView>(R.id.tv_description)
                    .setTextColor(AppCompatResources.getColorStateList(
                        this,
                        R.color.showAllYellowColor
                    ))

                view.findViewById<TextView>(R.id.tv_coins).text = description_list[i-1]

                view.findViewById<TextView>(R.id.tv_description).text = ""

                view.findViewById<Button>(R.id.bt_submit).text = view.resources.getString(R.string.go)


                when(i)
                {
                    // One-month offer: the button is active only with stored account info, a
                    // passing user-type check, has_used_100kOffer not true and no premium status.
                    // Otherwise it is gray and gets no listener.
                    1 -> {

                        if (getUserPreferenceAccountInfo() != null && UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                            if(getUserPreferenceAccountInfo()?.data?.has_used_100kOffer != true
                                && !UtilFunctions.isPremiumUser(this, needToOpenPurchase = false, needToshowBackButton = false)) {
                                view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                                view.findViewById<Button>(R.id.bt_submit).setOnClickListener {
                                    oneMonthMembershipDialog()
                                }
                            }
                            else {
                                view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                            }
                        } else {
                            view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                        }
                    }

                    // Verification offer: active only for non-premium users whose number is not
                    // yet verified. The verified number returns in onActivityResult under
                    // MOBILE_VERIFICATION.
                    2 -> {
                        if(UtilFunctions.isPremiumUser(this, needToOpenPurchase = false, needToshowBackButton = false)){
                            view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                        }
                        else {
                            if (getUserPreferenceAccountInfo()?.data?.is_number_verified != true) {
                                view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                                view.findViewById<Button>(R.id.bt_submit).setOnClickListener {
                                    startActivityForResult(
                                        Intent(
                                            view.context,
                                            MobileVerificationActivity::class.java
                                        ), MOBILE_VERIFICATION
                                    )
                                }
                            }
                            else {
                                view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                            }
                        }
                    }
                }

                ll_main.addView(view)
            }
        }
    }

    /**
     * Appends a header and six free rows worth 25 coins each. It is called only from
     * setPurchasableItems, so these rows appear only after a successful product query.
     */
    private fun setFreeItems(){
        var i = 0
        val coins_list = mutableListOf(25,25,25,25,25,25)
        val description_list = mutableListOf(resources.getString(R.string.free_subscription), resources.getString(R.string.follow_facebook),
                resources.getString(R.string.follow_instagram), resources.getString(R.string.follow_linkedin),
                resources.getString(R.string.follow_youtube), resources.getString(R.string.invite_friend))

        val tv = TextView(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(R.style.style_textview_header);
        } else {
            tv.setTextAppearance(this, R.style.style_textview_header);
        }
        tv.gravity = Gravity.CENTER_HORIZONTAL
        tv.textSize=20f
        tv.text=tv.resources.getString(R.string.get_free_coins).toString()
        tv.setPadding(0,100,0,50)
        ll_main.addView(tv)

        // Inside the body i runs from 1 to 6, and coins_list and description_list are read at i-1.
        while (i++ < 6) {
            val view = LayoutInflater.from(this).inflate(
                R.layout.coins_item,
                null, false
            )

            view.findViewById<TextView>(R.id.tv_description)
                .setTextColor(AppCompatResources.getColorStateList(
                    this,
                    R.color.showAllYellowColor
                ))

            view.findViewById<TextView>(R.id.tv_coins).text = coins_list[i-1].toString()

            view.findViewById<TextView>(R.id.tv_description).text = description_list[i-1]

            view.findViewById<AppCompatImageView>(R.id.iv_coin).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_coin)
            )

            view.findViewById<Button>(R.id.bt_submit).text = view.resources.getString(R.string.go)


            when(i)
            {
                // Ad row: non-premium users get an active button, and canPlayVideoAds requires an
                // hour between rewarded views before showRewardedAd runs.
                1 -> {
                    if(UtilFunctions.isPremiumUser(this, needToOpenPurchase = false, needToshowBackButton = false)){
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                    }
                    else {
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                if (canPlayVideoAds()) {
                                    showRewardedAd()
                                }
                            }
                    }
                }

                // Rows 2 to 5 turn gray once the server coin info marks that follow as done. A tap
                // only opens the page and primes state; the grant happens in onResume when the
                // user comes back.
                2 -> {
                    if(CoinsUtilFunctions.getUserCoinInfo()?.message?.fb_follow == true){
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                    }
                    else {
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                needToRefreshList = true
                                clickedFbFollow = true
                                UtilFunctions.openFacebookPageURL(view.context)
                                numberofCoins = 25
                            }
                    }
                }

                3 -> {
                    if(CoinsUtilFunctions.getUserCoinInfo()?.message?.insta_follow == true){
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                    }
                    else {
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                needToRefreshList = true
                                clickedInstaFollow = true
                                UtilFunctions.openInstagramPage(view.context)
                                numberofCoins = 25
                            }
                    }
                }

                4 -> {
                    if(CoinsUtilFunctions.getUserCoinInfo()?.message?.linkedin_follow == true){
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                    }
                    else {
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                needToRefreshList = true
                                clickedLinkedinFollow = true
                                UtilFunctions.openLinkedinPage(
                                    view.context
                                )
                                numberofCoins = 25
                            }
                    }
                }

                5 -> {
                    if(CoinsUtilFunctions.getUserCoinInfo()?.message?.youtube_follow == true){
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg_gray)
                    }
                    else {
                        view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                needToRefreshList = true
                                clickedYoutubeFollow = true
                                UtilFunctions.openYouTubeChannel(
                                    view.context
                                )
                                numberofCoins = 25
                            }
                    }
                }

                // The invite row is always active; repeat taps are limited by inviteButtonEnabled
                // and the 24-hour check in canInviteFriend.
                6 -> {

                    view.findViewById<Button>(R.id.bt_submit).setBackgroundResource(R.drawable.btn_bg)

                    view.findViewById<Button>(R.id.bt_submit)
                        .setOnClickListener {
                            if (inviteButtonEnabled && canInviteFriend()) {

                                UtilFunctions.shareTheApp(
                                    view.context
                                )

                                inviteButtonEnabled = false
                                // After 25000 ms on this thread's Handler, the runnable stores the
                                // invite time, re-enables the button and grants 25 coins with no
                                // follow fields. It also sets needToRefreshList for onResume.
                                Handler().postDelayed(
                                    {
                                        SharedPrefsUtils.setLongPreference(
                                            AppConstants.LASTINVITETIME,
                                            System.currentTimeMillis()
                                        )
                                        inviteButtonEnabled = true
                                        needToRefreshList = true
                                        numberofCoins = 25
                                        upgradeCoins(
                                            null,
                                            null,
                                            null,
                                            null
                                        )
                                    },
                                    25000)
                            }
                        }
                }
            }

            ll_main.addView(view)
        }
    }

    /**
     * Called from the query callback. On the UI thread it appends a header, one row per sorted
     * pack, and then the free rows.
     */
    private fun setPurchasableItems() {
        try{
        runOnUiThread {

            val tv = TextView(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextAppearance(R.style.style_textview_header);
            } else {
                tv.setTextAppearance(this, R.style.style_textview_header);
            }
            tv.gravity = Gravity.CENTER_HORIZONTAL
            tv.textSize=20f
            tv.text=tv.resources.getString(R.string.buy_coins).toString()
            tv.setPadding(0,100,0,50)
            ll_main.addView(tv)

            // The guard keeps the do-while off an empty list, so loopCount is at least 1 inside.
            if (skuItemsList != null && !skuItemsList!!.isEmpty()) {
                var loopCount = skuItemsList?.size ?: 0
                var basePrice = 0.0
                if (loopCount > 0) {
                    var i = 0

                    do {
                        // basePrice is computed once, from the cheapest pack: its price in
                        // currency units divided by the coin count parsed from its description.
                        // Example: 1,990,000 micros with description 100 gives 1.99 / 100 = 0.0199
                        // per coin.
                        if(i == 0) {
                            basePrice =
                                ((skuItemsList?.get(i)?.priceAmountMicros ?: 0L) / 1000000f).toDouble() / (skuItemsList?.get(
                                    i
                                )
                                    ?.description?.toDouble() ?: 0.0)
                        }

                        val view =
                            LayoutInflater.from(
                                this
                            ).inflate(
                                R.layout.coins_item,
                                null,
                                false
                            )

                        view.findViewById<TextView>(R.id.tv_description)
                            .setTextColor(AppCompatResources.getColorStateList(
                                this,
                                R.color.showAllYellowColor
                            ))

                        // The description is shown as the coin count and is also parsed as a
                        // number below and in the click handler, so it has to hold a plain number.
                        view.findViewById<TextView>(R.id.tv_coins).text =
                            skuItemsList?.get(i)
                                ?.description

                        view.findViewById<AppCompatImageView>(R.id.iv_coin).setImageDrawable(
                            ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_coin
                            )
                        )

                        // Same per-coin formula for this pack. Example: 8,990,000 micros for 500
                        // coins gives 0.01798, which getDiscountedPercentageCoin receives together
                        // with basePrice; for the first row the two values are equal.
                        val perCoinValue: Double =
                            ((skuItemsList?.get(i)?.priceAmountMicros ?: 0L) / 1000000f).toDouble() / (skuItemsList?.get(
                                i
                            )
                                ?.description?.toDouble() ?: 0.0)

                        view.findViewById<TextView>(R.id.tv_description).text =
                            CoinsUtilFunctions.getDiscountedPercentageCoin(
                                basePrice,
                                perCoinValue,
                                view.context
                            )

                        // The button shows Play's formatted price string, or nothing if it is
                        // missing.
                        view.findViewById<Button>(R.id.bt_submit).text =
                            skuItemsList?.get(i)
                                ?.price ?: ""

                        // The listener keeps its own copy of the current index
                        val index = i
                        view.findViewById<Button>(R.id.bt_submit)
                            .setOnClickListener {
                                skuItemsList?.let {
                                    skuItemsList?.get(index)
                                }?.let {
                                    // The description parsed as an Int becomes the amount that
                                    // upgradeCoins grants once the purchase comes back as
                                    // PURCHASED; a missing description gives 0.
                                    numberofCoins =
                                        skuItemsList?.get(index)?.description?.toInt() ?: 0
                                    startPurchase(it)
                                }
                            }

                        ll_main.addView(view)

                        i++
                    } while (i < loopCount)
                }
            }

            setFreeItems()
        }
        }
        catch (e: java.lang.Exception){
            // If this is already the UI thread, runOnUiThread runs the block at once, so
            // exceptions from the row building land here and are only logged.
            Log.e("exception", e.localizedMessage)
        }
    }

    /**
     * Remembers the pack and opens Play's purchase sheet; the outcome comes back in
     * onPurchasesUpdated.
     */
    private fun startPurchase(skuDetail: SkuDetails) {
        selectedSku = skuDetail
        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .setSkuDetails(skuDetail).build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * On OK, each purchase is handled in its own coroutine on Dispatchers.Default, and then owned
     * purchases are consumed. USER_CANCELED and other codes do nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<com.android.billingclient.api.Purchase>?) {
        //successful purchase
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                GlobalScope.launch(Dispatchers.Default) { handlePurchase(purchase) }
            }
            clearHistory()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Consumes each in-app purchase returned by queryPurchases so the same pack can be bought
     * again; a null list does nothing.
     */
    private fun clearHistory(){
        val purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        if (purchaseList != null) {
            for (purchase in purchaseList) {
                GlobalScope.launch(Dispatchers.Default) { consumePurchase(purchase) }
            }
        }
    }

    /**
     * The ktx suspend extension runs on Dispatchers.IO, and its result is only logged.
     */
    private suspend fun consumePurchase(purchaseResult: com.android.billingclient.api.Purchase)
    {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseResult.purchaseToken)
            .build()
        val consumeResult = withContext(Dispatchers.IO) {
            billingClient.consumePurchase(consumeParams)
        }
        Log.e("Consume result", consumeResult.toString())
    }

    /**
     * Only the PURCHASED state grants coins, so a pending purchase grants nothing here. The grant
     * uses numberofCoins as set by the tapped row, and the purchase is acknowledged afterwards
     * when it is not yet acknowledged.
     */
    private suspend fun handlePurchase(purchase: com.android.billingclient.api.Purchase) {
        if (purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {

            upgradeCoins(null,null,null,null)

            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }
        }
    }

    /**
     * Shows the ad only when it exists and is loaded; otherwise a failure toast appears. All four
     * callbacks assign a newly loaded ad, so a fresh one is requested after an open, a close, a
     * reward or a show failure.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null && rewardedAd!!.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@CoinPurchaseActivity)
                }

                override fun onRewardedAdClosed() {
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@CoinPurchaseActivity)
                }

                // Stores the view time first, so canPlayVideoAds counts the hour from this reward,
                // and then either grants coins or asks for missing profile data.
                override fun onUserEarnedReward(@NonNull reward: RewardItem) {
                    SharedPrefsUtils.setLongPreference(
                        AppConstants.LASTVIEDADDTIME,
                        System.currentTimeMillis()
                    )
                    checkProfileAndUpgrade()
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@CoinPurchaseActivity)
                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@CoinPurchaseActivity)
                }
            }
            rewardedAd?.show(this, adCallback)
        } else {
            Toast.makeText(this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Grants 25 coins only when the account info is complete. Otherwise it opens
     * MissingInformationActivity, and a RESULT_OK from it comes back here through
     * onActivityResult.
     */
    private fun checkProfileAndUpgrade(){
        if(UtilFunctions.checkCompleteAccountInfo()){
            numberofCoins = 25
            upgradeCoins(null,null,null,null)
        }
        else{
            startActivityForResult(
                Intent(this, MissingInformationActivity::class.java), ADD_MISSING_INFOS
            )
        }
    }

    /**
     * Repeats the conditions from setOfferItems' first offer row before showing a dialog that
     * cannot be cancelled by back or outside taps.
     */
    private fun oneMonthMembershipDialog() {

        if(getUserPreferenceAccountInfo() != null && UtilFunctions.isUserTypeStudentPermanentAndWorker())
        {
            if(getUserPreferenceAccountInfo()?.data?.has_used_100kOffer != true
                && !UtilFunctions.isPremiumUser(this, needToOpenPurchase = false, needToshowBackButton = false)) {

                val builder: AlertDialog.Builder = AlertDialog.Builder(
                    ContextThemeWrapper(this, R.style.CustomDialog)
                )
                builder.setView(R.layout.dialog_one_month_membership)
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)

                // An AlertDialog built from a layout id has its views only after show, so the
                // findViewById calls must come after it; the safe calls handle a null result.
                dialog.show()

                dialog.findViewById<AppCompatImageView>(R.id.iv_cancel)?.setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_clear)
                )

                dialog.findViewById<AppCompatImageView>(R.id.iv_cancel)?.setOnClickListener {
                    dialog.dismiss()
                }

                // Claim dismisses the dialog and sends account info with numberOfMonth 1, which
                // sets has_used_100kOffer in the request.
                dialog.findViewById<Button>(R.id.bt_claim)?.setOnClickListener {
                    dialog.dismiss()
                    callAccountInfoAPI(null, null, 1)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled. For missing information the completeness check is repeated.
        // For verification, the returned mobile (0 if absent) and country code are sent with
        // numberOfMonth 12, which sets is_number_verified.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_MISSING_INFOS) {
                if (UtilFunctions.checkCompleteAccountInfo()) {
                    checkProfileAndUpgrade()
                }
            } else if (requestCode == MOBILE_VERIFICATION && data != null) {
                callAccountInfoAPI(
                    data.getLongExtra("mobile", 0),
                    data.getStringExtra("countryCode"),
                    12
                )
            }
        }
    }

    /**
     * Logs analytics, shows progress and adds numberofCoins to the in-memory
     * FirebaseUtils.userCurrentCoins. It then sends the same amount, plus any non-null follow
     * flags, to the server on the main dispatcher. Example: with only Facebook tapped, the request
     * carries add 25 and fb_follow true, and the other follow fields are left unset.
     */
    private fun upgradeCoins(isFbFollow: Boolean?, isInstaFollow: Boolean?, isLinkedinFollow: Boolean?, isYouTubeFollow: Boolean?) {
        setAnalytics()

        setProgressDialogShow()
        FirebaseUtils.userCurrentCoins += numberofCoins
        val modal = UpdateCoinsModel()
        modal.add = numberofCoins
        if (isFbFollow != null) {
            modal.fb_follow = isFbFollow
        }
        if (isInstaFollow != null) {
            modal.insta_follow = isInstaFollow
        }
        if (isLinkedinFollow != null) {
            modal.linkedin_follow = isLinkedinFollow
        }
        if (isYouTubeFollow != null) {
            modal.youtube_follow = isYouTubeFollow
        }

        val apiService = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            //API call
            upgradeCoinsApi(
                apiService, modal,
                this@CoinPurchaseActivity
            )
        }
    }

    /**
     * Logs a purchase-button event with the screen name and coin count, plus user_id when stored
     * account info exists.
     */
    private fun setAnalytics() {
        val bundle = Bundle()
        bundle.putString(
            AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.coinPurchaseScreen
        )
        bundle.putString(
            AppConstants.FirEventKey.numberOfCoins,
            numberofCoins.toString()
        )
        if (getUserPreferenceAccountInfo() != null) {
            bundle.putString(
                AppConstants.FirEventKey.userId, (
                        getUserPreferenceAccountInfo()
                    )?.data?.user_id
            )
        }
        FirebaseUtils.addFirebaseEvent(
            this, AppConstants.FirEventName.purchaseButton,
            bundle
        )
    }

    /**
     * The difference is counted in whole minutes, and a missing stored time reads as 0, which
     * makes the difference large enough to allow the ad. Example: a view 45 minutes ago gives diff
     * 45, returns false and shows 15 minutes in the toast.
     */
    private fun canPlayVideoAds(): Boolean {

        val lastVideoAddTime = SharedPrefsUtils.getLongPreference(AppConstants.LASTVIEDADDTIME, 0)

        val currentTime = System.currentTimeMillis()

        //Calculate how much time has passed since last video is watched
        val diff = (currentTime - lastVideoAddTime) / (60 * 1000)

        if (diff >= 60) {
            return true
        }
        else
        {
            Toast.makeText(this,"Please try after ${60 - diff} minutes", Toast.LENGTH_LONG).show()
        }

        return false
    }

    /**
     * Same pattern in whole hours with a 24-hour window. Example: an invite 30 hours ago returns
     * true, while one 5 hours ago shows 19 hours. The time is stored only when the delayed invite
     * reward runs.
     */
    private fun canInviteFriend(): Boolean {

        val lastInviteTime = SharedPrefsUtils.getLongPreference(AppConstants.LASTINVITETIME, 0)
        val currentTime = System.currentTimeMillis()

        //Calculate how much time has passed since last invite
        val diff = (currentTime - lastInviteTime) / (60 * 60 * 1000)
        if (diff >= 24) {
            return true
        }
        else
        {
            Toast.makeText(this,"Please try after ${24 - diff} hours", Toast.LENGTH_LONG).show()
        }

        return false
    }

    /**
     * Fills an AccountRequestModel with the given fields only: mobile and country when non-null,
     * has_used_100kOffer for 1 and is_number_verified for 12; any other number sets neither flag.
     * numberOfMonth is also passed on to callAccountInfoApi.
     */
    private fun callAccountInfoAPI(mobileNumber: Long?, countryCode: String?, numberOfMonth: Int) {

        setProgressDialogShow()

        val modal = AccountRequestModel()

        if (mobileNumber != null) {
            modal.whatsapp_contact = mobileNumber
        }

        if (countryCode != null) {
            modal.country_code = countryCode
        }

        if (numberOfMonth == 1) {
            modal.has_used_100kOffer = true
        }

        if (numberOfMonth == 12) {
            modal.is_number_verified = true
        }

        val apiService = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            //API call
            callAccountInfoApi(
                apiService, modal,
                this@CoinPurchaseActivity, numberOfMonth
            )
        }
    }

    /**
     * Requests a membership upgrade for the given period with amount 0, an empty currency and
     * device type Android.
     */
    fun upgradeMembership(numberofMonths: Int) {
        setProgressDialogShow()
        val modal = UpgradeMembershipModel()
        modal.device_type = "Android"
        modal.subscription_period = numberofMonths
        modal.subscription_amount = 0f
        modal.subscription_currency = ""

        val apiService = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            //API call
            upgradeMembershipApi(
                apiService, modal,
                this@CoinPurchaseActivity
            )
        }
    }

    /**
     * Shows progress and fetches account info through getUserAccountInfoApi on the main
     * dispatcher.
     */
    fun getUserAccountInfo()
    {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            //API call
            getUserAccountInfoApi(
                apiService,
                this@CoinPurchaseActivity
            )
        }
    }

    /**
     * Coming back from a follow link, or after an invite grant, lands here. The flag is cleared
     * before upgradeCoins so that a later resume does not repeat the call.
     */
    override fun onResume() {
        super.onResume()

        if(needToRefreshList)
        {
            needToRefreshList = false

            upgradeCoins(clickedFbFollow,clickedInstaFollow,clickedLinkedinFollow,clickedYoutubeFollow)
        }
    }
}
