/*
 * Shows a paid-membership screen. The user can buy a one-time product through the billing library,
 * watch a rewarded ad for one free month, or enter an access code, and every route ends by
 * reporting to the backend. On creation the activity picks the feature carousel and product keys
 * by user type, then connects the billing client. Once connected, it queries product details,
 * sorts them by price and fills a two-column grid whose selected index drives the purchase button.
 * Successful server calls refresh the stored account info, then either finish with RESULT_OK or
 * open the missing-information screen, whose result resumes the flow. The steps share state
 * through numberofMonths, selectedSku and needToUpdateAccessKey.
 */
package com.torbefen.purchase

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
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
import com.torbefen.activities.WebViewActivity
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.AppConstants.PurchaseProducts.ONE_YEAR
import com.torbefen.utils.AppConstants.PurchaseProducts.ONE_YEAR_PROVIDER
import com.torbefen.utils.AppConstants.PurchaseProducts.SIX_MONTH
import com.torbefen.utils.AppConstants.PurchaseProducts.SIX_MONTH_PROVIDER
import com.torbefen.utils.AppConstants.PurchaseProducts.THREE_MNTH
import com.torbefen.utils.AppConstants.PurchaseProducts.THREE_MONTH_PROVIDER
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.activity_purchase.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Registered as the billing client's PurchasesUpdatedListener, so the result of every purchase
 * flow launched here arrives in onPurchasesUpdated.
 */
class PurchaseActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Assigned in setupBillingClient during onCreate; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    var productsAdapter: ProductsAdapter? = null
    /**
     * -1 means nothing is selected. The adapter callback sets it to a grid position: 0 until the
     * product count minus one indexes skuItemsList, and a value equal to the product count means
     * the free ad-rewarded month.
     */
    var selectedItem = -1
    /**
     * Read from the launching intent; false hides the back arrow, shows the reset icon and makes
     * onBackPressed ignore the press.
     */
    var needToShowBack = true

    /**
     * Null until the product query succeeds, then ordered by ascending price, so grid positions
     * follow price rather than the order of skuList.
     */
    var skuItemsList: List<SkuDetails>? = null

    /**
     * Request code for MissingInformationActivity, matched in onActivityResult.
     */
    val ADD_MISSING_INFOS = 100
    /**
     * True only on the access-code path; it chooses the final toast and whether a returning
     * missing-info result finishes the screen or re-runs upgradeMembership.
     */
    var needToUpdateAccessKey = false

    /**
     * Months sent to the server and to analytics: 1 for the ad reward, 3, 6 or 12 from a purchase.
     * If a purchase matches none of the keys, the previous value stays.
     */
    var numberofMonths: Int = 0
    /**
     * Price and currency source for upgradeMembership; cleared to null on the free-month path so
     * no price is sent.
     */
    var selectedSku:SkuDetails? = null

    /**
     * Replaced with a freshly loading ad after every callback of a shown ad.
     */
    var rewardedAd: RewardedAd? = null


    /**
     * product keys
     */
    var skuList: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        setVectorIcon()
        // Everything else, including the billing connection, starts from init.
        init()
    }

    /**
     * Initize the view holder and data
     */
    private fun init() {
        // Only an explicit extra changes needToShowBack; without it the default true keeps the
        // back arrow.
        if (intent != null && intent.extras != null && intent.extras!!.containsKey(AppConstants.ACTIVE_BACK_BUTTON)) {
            needToShowBack = intent.extras!!.getBoolean(AppConstants.ACTIVE_BACK_BUTTON)
        }

        if (!needToShowBack) {
            iv_back?.visibility = View.GONE
            iv_reset?.visibility = View.VISIBLE
        } else {
            iv_back?.visibility = View.VISIBLE
            iv_reset?.visibility = View.GONE
        }

        iv_back?.setOnClickListener {
            onBackPressed()
        }

        iv_reset?.setOnClickListener {
            // The reset icon replaces the back arrow when back is disabled and hands account
            // deletion to UtilFunctions.
            UtilFunctions.deleteUser(this)
        }

        // Opens an in-app web page for the bonus membership; setupHeaderFeatures shows this view
        // only for the student-type branch.
        tv_bonus_membership?.setOnClickListener {
            val intent = Intent(this@PurchaseActivity, WebViewActivity::class.java)
            intent.putExtra(AppConstants.webViewTitle, getString(R.string.upgrade_membership))
            intent.putExtra(AppConstants.webViewURL, "https://pay.example/l/1month")
            startActivity(intent)
        }

        //load ad
        rewardedAd = UtilFunctions.createAndLoadRewardedAd(this)

        // setupHeaderFeatures fills skuList, which the billing connection callback reads; with
        // skuList still null, no product query would be built.
        setupHeaderFeatures()
        setupBillingClient()
    }

    private fun setVectorIcon() {
        iv_back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        iv_reset.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_restart))
    }

    /**
     * Setup header functions or features according to mentee or mentor
     */
    private fun setupHeaderFeatures() {
        // The three lists are handed together to the pager adapter; each branch builds them in the
        // same order with the same length, eight entries for students and six otherwise.
        val headerFeatureList: List<String>
        val headerDescFeatureList: List<String>
        val headerIcons: List<Int>


        // One check decides the feature carousel, the bonus-membership link, the disclaimer text
        // and which three product keys are queried from the store.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            //students functions
            tv_bonus_membership?.visibility = View.VISIBLE
            headerFeatureList = listOf(
                getString(R.string.email_connect),
                getString(R.string.unlimited_chats),
                getString(R.string.unlimited_profiles),
                getString(R.string.filter_access),
                getString(R.string.free_events),
                getString(R.string.no_ads),
                getString(R.string.one_on_one),
                getString(R.string.superior_privacy)
            )

            headerDescFeatureList = listOf(
                getString(R.string.email_connect_description),
                getString(R.string.unlimited_chats_description),
                getString(R.string.unlimited_profiles_description),
                getString(R.string.filter_access_description),
                getString(R.string.free_events_description),
                getString(R.string.no_ads_description),
                getString(R.string.one_on_one_description),
                getString(R.string.superior_privacy_description)
            )

            headerIcons = listOf(
                R.drawable.ic_email_elite,
                R.drawable.ic_chat_bubble,
                R.drawable.ic_unlimited_profiles,
                R.drawable.ic_filter_purchase,
                R.drawable.ic_event,
                R.drawable.ic_no_ads,
                R.drawable.ic_phone_in,
                R.drawable.ic_lock_outline
            )

            tv_disclaimer.text = getString(R.string.purchase_disclaimer_student)
            // Student-type product keys; handlePurchase maps each of these, as well as the
            // provider keys, to 3, 6 or 12 months.
            skuList = listOf(THREE_MNTH, SIX_MONTH, ONE_YEAR)

        } else {
            //mentor functions
            tv_bonus_membership?.visibility = View.GONE
            headerFeatureList = listOf(
                getString(R.string.email_connect),
                getString(R.string.infinite_marketing),
                getString(R.string.branding_promotion),
                getString(R.string.lead_magnet),
                getString(R.string.events_invitation),
                getString(R.string.email_marketing)
            )

            headerDescFeatureList = listOf(
                getString(R.string.email_connect_description),
                getString(R.string.infinite_marketing_description),
                getString(R.string.branding_promotion_description),
                getString(R.string.lead_magnet_description),
                getString(R.string.events_invitation_description),
                getString(R.string.email_marketing_description)
            )

            headerIcons = listOf(
                R.drawable.ic_email_elite,
                R.drawable.ic_sales,
                R.drawable.ic_branding,
                R.drawable.ic_magnet,
                R.drawable.ic_event_invitation,
                R.drawable.ic_newsletter
            )

            tv_disclaimer.text = getString(R.string.purchase_disclaimer_mentor)
            skuList = listOf(THREE_MONTH_PROVIDER, SIX_MONTH_PROVIDER, ONE_YEAR_PROVIDER)
        }

        val fragAdapter =
            PurchaseHeaderViewPagerAdapter(
                supportFragmentManager,
                headerFeatureList,
                headerDescFeatureList,
                headerIcons
            )
        // The indicator is bound to the pager and registered as an observer of the adapter, so it
        // follows the page count.
        viewPager.adapter = fragAdapter
        indicator.setViewPager(viewPager)
        fragAdapter.registerDataSetObserver(indicator.dataSetObserver)
    }

    /**
     * Func which set up the initial Billing related config
     */
    private fun setupBillingClient() {
        // The library's builder requires enablePendingPurchases before build; purchase results go
        // to this activity through setListener.
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases()
            .build()
        // The connection is asynchronous. Only an OK setup result loads products, any other code
        // is just printed, and a disconnection is only logged with no reconnect attempt.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                System.out.println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    System.out.println("BILLING | startConnection | RESULT OK")
                    onLoadProductsClicked();
                } else {
                    System.out.println("BILLING | startConnection | RESULT: " + billingResult.responseCode)
                }
            }
        })
    }


    /**
     * Queries details for skuList as one-time (INAPP) products, and only when the client reports
     * ready. A null skuList yields null params, so nothing is queried, but clearHistory still
     * runs.
     */
    fun onLoadProductsClicked() {
        if (billingClient.isReady) {
            val params = skuList?.let {
                SkuDetailsParams.newBuilder()
                    .setSkusList(it)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            }
            params?.let {
                // The first callback parameter is a BillingResult despite its name; both its code
                // must be OK and the list non-null before the grid is built.
                billingClient.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                    if (responseCode.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        println(skuDetailsList)
                        skuItemsList = skuDetailsList
                        // Sorting by priceAmountMicros puts the cheapest first, e.g. products at
                        // 14990000, 4990000 and 8990000 micros end up in the order 4.99, 8.99,
                        // 14.99.
                        skuItemsList = skuItemsList!!.sortedBy { it.priceAmountMicros }

                        loadRecyclerview()
                    } else {
                        println(responseCode)
                    }
                }
            }
            // Runs straight after the asynchronous query is issued, so it does not wait for
            // product details.
            clearHistory()

        } else {
            System.out.println("Billing Client not ready")
        }
    }


    /**
     * Load the subscription in recycler and set click listener
     */

    private fun loadRecyclerview() {
        try {
            // The query callback is not guaranteed to be on the main thread, so all view work is
            // posted with runOnUiThread.
            this.runOnUiThread {

                rv_purchase_items?.layoutManager =
                    GridLayoutManager(this, 2)

                rv_purchase_items?.addItemDecoration(
                    UtilFunctions.Companion.GridSpacingItemDecoration(
                        2, 60, false
                    )
                )

                // The click callback records the position for the purchase button and asks the
                // adapter to highlight it.
                productsAdapter = ProductsAdapter(
                    this,
                    skuItemsList
                ) { position ->
                    selectedItem = position
                    productsAdapter?.changeSelectedPosition(
                        position
                    )
                }
                rv_purchase_items?.adapter = productsAdapter

                // Purchase and access-code listeners are attached only after products load; before
                // that, the buttons have no listener set here.
                clickListeners()
            }
        } catch (e: Exception) {
            Log.e("exception", e.localizedMessage)
        }

    }

    /**
     * The branch order matters: service providers are always sent to the access-code dialog, and
     * for others an empty product list is checked before selection, so a tap before loading shows
     * a wait message.
     */
    private fun clickListeners() {
        bt_purchase.setOnClickListener {
            if (UtilFunctions.isServiceProvider()) {
                tv_access_code.performClick()
                return@setOnClickListener
            }
            // Reset because this is not the access-code path; it may still be true from an earlier
            // dialog.
            needToUpdateAccessKey = false
            when {
                skuItemsList.isNullOrEmpty() -> {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.please_wait),
                        Toast.LENGTH_LONG
                    ).show()
                }
                selectedItem == -1 -> {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.please_select_one_item),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // the entry after the last product is the free, ad-rewarded month
                selectedItem == skuItemsList?.size -> {
                    // The free month sends months 1 with no SKU, which upgradeMembership turns
                    // into a zero amount with the free-subscription flag.
                    numberofMonths = 1
                    selectedSku = null
                    showRewardedAd()
                }

                else -> {
                    // Example: with three products and selectedItem 1, the second-cheapest product
                    // is bought.
                    if (selectedItem != -1 && skuItemsList != null) {
                        val skuDetail = skuItemsList?.get(selectedItem)
                        skuDetail?.let { startPurchase(it) }
                    }
                }
            }
        }

        tv_access_code.setOnClickListener {
            // Set before the dialog opens so the later account refresh and result handling know
            // the upgrade came from an access key.
            needToUpdateAccessKey = true
            openAccessCodeDialog()
        }
    }

    /**
    Open AccessCode Dialog
     **/

    private fun openAccessCodeDialog() {
        // The dialog is made transparent and stretched to fill the screen; copyFrom keeps the
        // window's other attributes so only width and height change.
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.CustomDialog))
        builder.setView(R.layout.dialog_enter_access_code)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.show()
        dialog.window?.attributes = lp
        dialog.window?.attributes = lp

        dialog.findViewById<Button>(R.id.bt_without)!!.visibility = View.GONE

        val sourceString: String =
            resources.getString(R.string.email_admin_edaptapp)
        // Wraps the admin address inside the string resource in a colored font tag so
        // Html.fromHtml renders it highlighted; the flag overload is used from API 24, the older
        // overload below that.
        val styledText: String =
            sourceString.replace(
                "admin@mailbox.example",
                "<font color='#fe6007'>admin@mailbox.example</font>"
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dialog.findViewById<TextView>(R.id.tv_email_admin)!!.text =
                Html.fromHtml(styledText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            dialog.findViewById<TextView>(R.id.tv_email_admin)!!.text = Html.fromHtml(styledText)
        }

        dialog.findViewById<AppCompatImageView>(R.id.iv_back)!!
            .setImageDrawable(
                dialog.context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_arrow_back
                    )
                }
            )

        dialog.findViewById<AppCompatImageView>(R.id.iv_key)!!
            .setImageDrawable(
                dialog.context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_lock
                    )
                }
            )

        dialog.findViewById<AppCompatImageView>(R.id.iv_back)!!.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.bt_without)!!.setOnClickListener {
            dialog.dismiss()
        }
        // Empty input shows a field error and keeps the dialog open. The emptiness check uses the
        // untrimmed text, while the value sent is trimmed, and the dialog closes without waiting
        // for the server reply.
        dialog.findViewById<Button>(R.id.btn_ok)!!.setOnClickListener {
            if (dialog.findViewById<EditText>(R.id.edt_access_code)!!.text.toString().isEmpty()) {
                dialog.findViewById<EditText>(R.id.edt_access_code)!!.error =
                    resources.getString(R.string.please_enter_access_code)
            } else {
                val access_key =
                    dialog.findViewById<EditText>(R.id.edt_access_code)!!.text.toString()
                callAccountInfoAPI(access_key.trim())
                dialog.dismiss()
            }
        }
    }

    /**
     * Start purchase with selected subscription
     */
    fun startPurchase(skuDetail: SkuDetails) {
        // The chosen SKU is remembered so upgradeMembership can send its price; launchBillingFlow
        // shows the store UI and the outcome comes back through onPurchasesUpdated.
        selectedSku = skuDetail
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetail)
            .build()
        billingClient.launchBillingFlow(this, flowParams)
    }

    /**
     * On OK with purchases, each purchase is handled in its own coroutine on the Default
     * dispatcher, then clearHistory consumes the INAPP purchases the client reports. Cancellation
     * and every other code take no action.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                GlobalScope.launch(Dispatchers.Default) {
                    handlePurchase(purchase)
                }
            }
            clearHistory()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        }
    }

    /**
     * queryPurchases answers synchronously from the client's cache; each returned INAPP purchase
     * is consumed in its own coroutine, which lets the same one-time product be bought again.
     */
    private fun clearHistory() {
        val purchases =
            billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases_consume = purchases.purchasesList
        if (purchases_consume != null) {
            for (purchase in purchases_consume) {
                GlobalScope.launch(Dispatchers.Default) {
                    consumePurchase(purchase)
                }
            }
        }

    }

    /**
     * Uses the billing KTX suspend extension on the IO dispatcher; the result is only logged.
     */
    private suspend fun consumePurchase(purchaseResult: Purchase) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseResult.purchaseToken)
                .build()

        val consumeResult = withContext(Dispatchers.IO) {
            billingClient.consumePurchase(consumeParams)
        }
        Log.e("Consume result", consumeResult.toString())
    }


    /**
     * Only purchases in the PURCHASED state are processed, so pending ones do nothing here. The
     * SKU picks the month count, e.g. a purchase containing SIX_MONTH_PROVIDER sets 6. Then
     * upgradeMembership is called before the acknowledgement, which is sent only if the purchase
     * is not already acknowledged.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or the PurchasesUpdatedListener.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            //check the number of months according to SKU
            when {
                purchase.skus.contains(THREE_MNTH) || purchase.skus.contains(
                    THREE_MONTH_PROVIDER
                ) -> {
                    numberofMonths = 3
                }
                purchase.skus.contains(SIX_MONTH) || purchase.skus.contains(
                    SIX_MONTH_PROVIDER
                ) -> {
                    numberofMonths = 6
                }
                purchase.skus.contains(ONE_YEAR) || purchase.skus.contains(
                    ONE_YEAR_PROVIDER
                ) -> {
                    numberofMonths = 12
                }
            }
             upgradeMembership()
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                // Acknowledgement runs on the IO dispatcher through the KTX suspend extension.
                val ackPurchaseResult = withContext(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }

        }
    }


    /**
     * Shows the ad only when it has finished loading, otherwise a short failure toast. Every
     * callback swaps in a newly loading ad, since a shown rewarded ad cannot be shown again.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null && rewardedAd!!.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@PurchaseActivity)
                }

                override fun onRewardedAdClosed() {
                    // Ad closed.
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@PurchaseActivity)
                }

                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    // User earned reward.
                    checkProfileAndUpgrade()
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@PurchaseActivity)

                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    // Ad failed to display.
                    rewardedAd = UtilFunctions.createAndLoadRewardedAd(this@PurchaseActivity)

                }
            }
            rewardedAd?.show(this, adCallback)
        } else {
            Toast.makeText(this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * With complete account info the membership is upgraded at once. Otherwise the missing-info
     * screen opens, and on RESULT_OK onActivityResult calls upgradeMembership, because
     * needToUpdateAccessKey is false on this path.
     */
    fun checkProfileAndUpgrade() {
        if (UtilFunctions.checkCompleteAccountInfo()) {
            upgradeMembership()
        } else {
            startActivityForResult(
                Intent(
                    this,
                    MissingInformationActivity::class.java
                ), ADD_MISSING_INFOS
            )
        }
    }


    /**
     * Defaults are a zero amount and empty currency. With 1 month the request only sets the free
     * flag; otherwise selectedSku supplies the price as micros divided by 1,000,000, e.g. 8990000
     * becomes 8.99. A 200 reply refreshes account info, any other code shows the server message,
     * and exceptions only hide the progress dialog.
     */
    private fun upgradeMembership() {
        setAnalytics(numberofMonths)
        setProgressDialogShow()
        val upgradeMembershipReq = UpgradeMembershipModel().apply {
            device_type = "Android"
            subscription_period = numberofMonths
            subscription_amount = 0.0f
            subscription_currency = ""
        }

        if(numberofMonths == 1){
           upgradeMembershipReq.free_subscription_used = true
        }else {
            selectedSku?.let {
                upgradeMembershipReq.subscription_amount = it.priceAmountMicros / 1000000.0f
                upgradeMembershipReq.subscription_currency = it.priceCurrencyCode
            }
        }

        val service = ApiHandler.getApiService()
        // Runs on the Main dispatcher so the toast and dialog calls touch views on the UI thread
        // while await suspends for the reply.
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                service.updateUserMembershipAsync(
                    SharedPrefsUtils.getStringPreference(
                        AppConstants.TOKEN
                    ),
                    upgradeMembershipReq
                )
            try {
                val userMembershipResp = request.await()
                setProgressDialogHide()
                if (userMembershipResp.code == 200) {
                    getUserAccountInfo()
                } else {
                    Toast.makeText(
                        this@PurchaseActivity,
                        userMembershipResp.message,
                        Toast.LENGTH_SHORT
                    )
                        .show()

                }
            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }


    /**
     * Sends the trimmed access key as the only field of the account request; a 200 reply triggers
     * the same account refresh as a paid upgrade, and any other code shows the server message.
     */
    private fun callAccountInfoAPI(access_key: String) {
        setProgressDialogShow()
        val accountRequestModel = AccountRequestModel().apply {
            this.access_key = access_key
        }

        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                service.setAccountInfo(
                    SharedPrefsUtils.getStringPreference(
                        AppConstants.TOKEN
                    ),
                    accountRequestModel
                )
            try {
                val hideProfileResp = request.await()
                setProgressDialogHide()
                if (hideProfileResp.code == 200) {
                    getUserAccountInfo()
                } else {
                    Toast.makeText(
                        this@PurchaseActivity,
                        hideProfileResp.message,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * Get the user Account info so details will be updated and save the details
     */
    internal fun getUserAccountInfo() {
        // After a 200 reply the account is saved to preferences before the completeness check, so
        // the check sees fresh data. Complete accounts finish the screen; incomplete ones open the
        // missing-info screen. Other codes and exceptions only hide the progress dialog.
        setProgressDialogShow()

        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                service.getAccountInfo(
                    SharedPrefsUtils.getStringPreference(
                        AppConstants.TOKEN
                    )
                )
            try {
                val userInfo = request.await()
                setProgressDialogHide()
                if (userInfo.code == 200) {
                    saveToUserPreferenceAccountInfo(
                        userInfo
                    )
                    if (UtilFunctions.checkCompleteAccountInfo()) {
                        returnToMainScreen()
                    } else {
                        startActivityForResult(
                            Intent(
                                this@PurchaseActivity,
                                MissingInformationActivity::class.java
                            ), ADD_MISSING_INFOS
                        )
                    }
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /*
      * return to main screen
      */
    internal fun returnToMainScreen() {

        // The access-key path shows a longer message that names the access key; the purchase and
        // ad paths show the plain upgrade message.
        if (needToUpdateAccessKey) {
            Toast.makeText(
                this,
                getString(R.string.membership_upgraded_access_key),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.membership_upgraded),
                Toast.LENGTH_SHORT
            )
                .show()
        }
        // The caller receives RESULT_OK with an empty intent, and then this screen closes.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * for add missing account info activity result.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only when the missing-info screen returns OK for our request code and the account
        // is now complete. The access-key path has already been applied, so it just finishes; the
        // other paths re-send the upgrade with the current month count and SKU.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_MISSING_INFOS && UtilFunctions
                    .checkCompleteAccountInfo()
            ) {
                if (needToUpdateAccessKey)
                    returnToMainScreen()
                else
                    upgradeMembership()
            }
        }
    }

    /**
     * Logs the purchase event with the screen name and the month count as a string; the user id is
     * added only when stored account info exists.
     */
    private fun setAnalytics(typeOfMembership: Int) {
        val bundle = Bundle().apply {
            putString(
                FirEventKey.screenName,
                FirEventScreen.purchaseScreen
            )
            putString(
                FirEventKey.typeOfMembership,
                typeOfMembership.toString()
            )
            val account_preference =
                getUserPreferenceAccountInfo()
            if (account_preference != null) {
                putString(
                    FirEventKey.userId, account_preference.data?.user_id
                )
            }
        }

        FirebaseUtils.addFirebaseEvent(this, FirEventName.purchaseButton, bundle)
    }

    /**
     * Back is ignored when needToShowBack is false, so the user stays on this screen; otherwise
     * the default handling runs and finish closes the activity.
     */
    override fun onBackPressed() {
        if (needToShowBack) {
            super.onBackPressed()
            finish()
        }
    }
}
